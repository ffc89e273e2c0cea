/*
 * Shows nickname-change requests, driven by three view-model state flows: a UiState holding the
 * loaded data, a refreshing flag and the selected tab. Loading starts on first composition and
 * again on pull-to-refresh. A Success state is handed, with the current tab, to a lazy list built
 * from separate section composables. Two row composables lay out a NicknameRequestRow: one leads
 * with the nickname change, the other with the account, review date and rejection note.
 */
package com.example.workbench.feature.approvals

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.workbench.core.ui.UiState
import com.example.workbench.data.NicknameRequestRow
import com.example.workbench.ui.EmptyState
import com.example.workbench.ui.PageHeader
import com.example.workbench.ui.SectionCard
import com.example.workbench.ui.WbDivider
import com.example.workbench.ui.WbTag
import com.example.workbench.ui.formatDate
import com.example.workbench.ui.formatDateTime
import com.example.workbench.ui.requestStatusLabel
import com.example.workbench.ui.theme.brandAmber
import com.example.workbench.ui.theme.brandIndigo

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ApprovalsScreen(vm: ApprovalsViewModel = viewModel()) {
    val state by vm.state.collectAsState()
    val refreshing by vm.refreshing.collectAsState()
    val tab by vm.tab.collectAsState()
    // Keyed on Unit, the effect runs once each time the screen enters composition rather than on
    // every recomposition, so state changes do not trigger another load; only the refresh gesture
    // passes true.
    LaunchedEffect(Unit) { vm.load() }
    Column(Modifier.fillMaxSize()) {
        PageHeader("审批中心", "申请进度仅查看，审批操作请到管理台")
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { vm.load(true) },
            modifier = Modifier.fillMaxSize()
        ) {
        // Each UiState branch fills the whole refresh box, so a Loading or Error state replaces
        // the list content instead of overlaying it.
        when (val s = state) {
            is UiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(30.dp), strokeWidth = 3.dp)
            }
            is UiState.Error -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(s.message, style = MaterialTheme.typography.bodyMedium)
            }
            is UiState.Success -> ApprovalsContent(
                data = s.data,
                tab = tab,
                onSwitchTab = vm::switchTab
            )
        }
        }
    }
}

@Composable
private fun ApprovalsContent(
    data: ApprovalsData,
    tab: String,
    onSwitchTab: (String) -> Unit
) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { ApprovalsHeader(data) }
        item { ApprovalsTabs(data, tab, onSwitchTab) }
        // When reviewForbidden is set, the request list is left out entirely, while the header,
        // tabs and footer are still shown.
        if (!data.reviewForbidden) item { ApprovalsRequestList(data, tab) }
        item { ApprovalsFooter() }
    }
}

@Composable
private fun MyRequestRow(row: NicknameRequestRow) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) makes the nickname text take the remaining row width, so the status tag
            // is pushed to the right edge.
            Text(
                "${row.oldNickname} → ${row.newNickname}",
                Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall
            )
            WbTag(requestStatusLabel(row.status))
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "提交于 ${formatDateTime(row.createdAt)}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
private fun RequestRow(row: NicknameRequestRow) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                row.account,
                Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall
            )
            WbTag(requestStatusLabel(row.status))
        }
        Spacer(Modifier.height(4.dp))
        Text("${row.oldNickname} → ${row.newNickname}", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(2.dp))
        // The review date is appended only when reviewedAt is non-null: a row with both timestamps
        // reads "提交于 <date-time> · <date>", while a null reviewedAt yields an empty suffix through
        // orEmpty.
        Text(
            "提交于 ${formatDateTime(row.createdAt)}" + (row.reviewedAt?.let { " · ${formatDate(it)}" }.orEmpty()),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The note is shown only when it is non-null and not blank, so a whitespace-only note adds
        // neither the spacer nor the text; it is drawn in the error colour under the
        // rejection-reason label.
        row.reviewNote?.let { note ->
            if (note.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "驳回理由：$note",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}

/** 待审总数、无审核权限时的提示，以及我自己待处理的申请。 */
@Composable
private fun ApprovalsHeader(data: ApprovalsData) {
    Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(Color.White)) {
        Column(Modifier.fillMaxWidth().padding(vertical = 14.dp)) {
            Row(Modifier.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("待审核", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                Text(data.pendingCount.toString(), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = brandAmber)
            }
            if (data.reviewForbidden) {
                Text(
                    data.reviewForbiddenHint ?: "你没有审核权限",
                    Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            if (data.mine.isNotEmpty()) {
                Text("我的申请", Modifier.padding(start = 14.dp, top = 10.dp), style = MaterialTheme.typography.titleSmall)
                data.mine.forEach { MyRequestRow(it) }
            }
        }
    }
}

private val TABS = listOf("PENDING" to "待审核", "APPROVED" to "已通过", "REJECTED" to "已驳回", "ALL" to "全部")

@Composable
private fun ApprovalsTabs(data: ApprovalsData, tab: String, onSwitchTab: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        TABS.forEach { (status, title) ->
            val selected = status == tab
            Text(
                if (status == "PENDING" && !data.reviewForbidden) "$title ${data.pendingCount}" else title,
                Modifier.weight(1f)
                    .background(if (selected) brandIndigo else Color.Transparent, RoundedCornerShape(10.dp))
                    .clickable { onSwitchTab(status) }
                    .padding(vertical = 8.dp),
                color = if (selected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun ApprovalsRequestList(data: ApprovalsData, tab: String) {
    val rows = data.requests.list
    SectionCard("${TABS.first { it.first == tab }.second}（${data.requests.total}）") {
        if (rows.isEmpty()) {
            EmptyState(null, "暂无申请")
        } else {
            rows.forEachIndexed { i, row ->
                RequestRow(row)
                if (i < rows.size - 1) WbDivider()
            }
        }
    }
}

@Composable
private fun ApprovalsFooter() {
    Text(
        "如需审批，请登录管理台操作",
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.outline,
        textAlign = TextAlign.Center,
    )
}
