/*
 * Shows nickname-change requests, driven by three view-model state flows: a UiState holding the
 * loaded data, a refreshing flag and the selected tab. Loading starts on first composition and
 * again on pull-to-refresh. A Success state is handed, with the current tab, to a lazy list built
 * from separate section composables. Two row composables lay out a NicknameRequestRow: one leads
 * with the nickname change, the other with the account, review date and rejection note.
 */
package com.example.workbench.feature.approvals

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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.workbench.core.ui.UiState
import com.example.workbench.data.NicknameRequestRow
import com.example.workbench.ui.PageHeader
import com.example.workbench.ui.WbTag
import com.example.workbench.ui.formatDate
import com.example.workbench.ui.formatDateTime
import com.example.workbench.ui.requestStatusLabel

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
        // When reviewForbidden is set, the pending section is left out entirely, while the header,
        // tabs and footer are still shown.
        if (!data.reviewForbidden) item { ApprovalsPending(data, tab) }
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
