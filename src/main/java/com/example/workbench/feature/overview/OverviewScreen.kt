/*
 * Builds the overview page from the view model's state and the signed-in profile. OverviewScreen
 * collects four flows: load state, refresh flag, selected section and profile. It starts one load,
 * derives permission flags for the subtitle, then routes Loading, Error or Success into the
 * pull-to-refresh area. OverviewContent fills one LazyColumn in a fixed order: an optional pending
 * card, tabs, the ops or CRM blocks, then the footer. opsBlocks and crmBlocks each show only an
 * error note when their data is null.
 */
package com.example.workbench.feature.overview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AssignmentTurnedIn
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.ThumbUp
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.workbench.core.ui.UiState
import com.example.workbench.feature.auth.AuthState
import com.example.workbench.ui.Label
import com.example.workbench.ui.ErrorNote
import com.example.workbench.ui.PageHeader
import com.example.workbench.ui.SectionCard
import com.example.workbench.ui.StatCard
import com.example.workbench.ui.WbTag
import com.example.workbench.ui.formatMoney
import com.example.workbench.ui.greeting
import com.example.workbench.ui.todayText
import com.example.workbench.ui.theme.brandAmber
import com.example.workbench.ui.theme.brandEmerald
import com.example.workbench.ui.theme.brandIndigo
import com.example.workbench.ui.theme.brandRose
import com.example.workbench.ui.theme.brandSky

/**
 * The opt-in is required because PullToRefreshBox is an experimental Material3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OverviewScreen(
    vm: OverviewViewModel = viewModel()
) {
    val uiState by vm.state.collectAsState()
    val refreshing by vm.refreshing.collectAsState()
    val selectedSection by vm.selected.collectAsState()
    // The profile comes from the shared AuthState rather than the view model, so the subtitle and
    // permissions recompose when the signed-in profile changes.
    val profile by AuthState.profile.collectAsState()
    // The Unit key makes this run once each time the screen enters composition, not on every
    // recomposition; later reloads come only from pull-to-refresh.
    LaunchedEffect(Unit) { vm.load() }
    // A null profile gives an empty list, so both flags are false and the subtitle takes the last,
    // no-permission branch.
    val permissions = profile?.permissionCodes.orEmpty()
    // 同时拥有用户列表与仪表盘查看权限才算可查看运营数据。
    val canViewOps = "user:list" in permissions && "dashboard:view" in permissions
    val canViewCrm = "crm:read" in permissions

    Column(Modifier.fillMaxSize()) {
        // A nickname of only spaces is skipped in favour of the account. The account is not
        // checked for blank, and the literal greeting is used only when both are null.
        val name = profile?.nickname?.takeIf { it.isNotBlank() } ?: profile?.account ?: "你好"
        PageHeader(
            title = "${greeting()}，$name",
            subtitle = todayText() + " · " + when {
                canViewOps && canViewCrm -> "运营数据与业务数据，分段切换查看"
                canViewOps -> "用户注册与运营概览"
                canViewCrm -> "只显示与你相关的客户、商机与跟进"
                else -> "当前账号没有可查看的数据权限"
            }
        )
        // The refresh indicator is driven by the separate refreshing flow, so a pull-to-refresh
        // can show its spinner independently of the load state below.
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { vm.load(force = true) },
            modifier = Modifier.fillMaxSize(),
        ) {
            // Binding the state to s lets each branch smart-cast and read message or data.
            when (val s = uiState) {
                is UiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(30.dp), strokeWidth = 3.dp)
                }
                is UiState.Error -> OverviewError(s.message)
                is UiState.Success -> {
                    val data = s.data
                    // 已选分段不在当前可见分段中时，回落到第一个分段。
                    val activeSection = selectedSection?.takeIf { it in data.tabs } ?: data.tabs.firstOrNull()
                    // The selection is handed back through vm::select. The resolved
                    // activeSection is not written back, so a stale selection stays in the view
                    // model until the user taps a tab.
                    OverviewContent(data, activeSection, vm::select, permissions)
                }
            }
        }
    }
}

@Composable
private fun OverviewError(message: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(message, style = MaterialTheme.typography.bodyMedium)
            Text("下拉可重试", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun OverviewContent(
    data: OverviewData,
    active: OverviewSection?,
    onSelect: (OverviewSection) -> Unit,
    permissions: List<String>
) {
    // Everything is one LazyColumn, so the pending card, tabs and section cards scroll together
    // under the fixed PageHeader.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The pending card appears when there is at least one approval waiting or when the user's
        // own request has any status.
        if (data.pendingApprovals > 0 || data.myRequestStatus != null) {
            item { overviewPendingCard(data) }
        }
        // A single visible section needs no switcher, so tabs appear only from two sections up.
        if (data.tabs.size > 1) {
            item { overviewTabs(data, active, onSelect) }
        }
        when {
            // With no tabs, active is null and only the permission hint is shown. When tabs exist,
            // active is never null, so every section other than OPS falls to the CRM blocks.
            data.tabs.isEmpty() -> item { overviewEmptyHint(permissions) }
            active == OverviewSection.OPS -> opsBlocks(data)
            else -> crmBlocks(data)
        }
        // The footer is added last in every branch, including the empty and error cases.
        item { overviewFooter() }
    }
}

/**
 * This extension adds list items rather than drawing directly. A null ops adds one error item and
 * returns, using the specific opsError when present.
 */
private fun LazyListScope.opsBlocks(data: OverviewData) {
    val ops = data.ops
    if (ops == null) {
        item { ErrorNote(data.opsError ?: "运营数据加载失败，下拉可重试") }
        return
    }
    // The four stat cards share one lazy item as a 2×2 grid; Modifier.weight(1f) splits each row's
    // width equally between its two cards.
    item {
        val t = ops.totals
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                StatCard(
                    Icons.Filled.People,
                    brandIndigo,
                    t.totalUsers.toString(),
                    "总用户",
                    Modifier.weight(1f),
                    "停用 ${t.disabledUsers}"
                )
                StatCard(
                    Icons.Filled.GroupAdd,
                    brandSky,
                    t.todayRegistrations.toString(),
                    "今日注册",
                    Modifier.weight(1f),
                    "本周 ${t.weekRegistrations}"
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                StatCard(
                    Icons.Filled.Person,
                    brandEmerald,
                    t.activeUsers.toString(),
                    "活跃用户",
                    Modifier.weight(1f),
                    "近 30 天 ${t.monthActiveUsers} 人"
                )
                // An empty role distribution joins to an empty string, so ifBlank replaces it with
                // the no-data text while the count shows 0.
                StatCard(
                    Icons.Filled.Shield,
                    brandAmber,
                    ops.roleDistribution.size.toString(),
                    "角色数",
                    Modifier.weight(1f),
                    ops.roleDistribution.joinToString(" / ") { "${it.name} ${it.count}" }.ifBlank { "暂无角色数据" }
                )
            }
        }
    }
    // The guard is needed because maxOf throws on an empty list.
    if (ops.trend.isNotEmpty()) {
        item {
            // 至少为 1，避免按比例绘制时除以 0。
            val max = ops.trend.maxOf { it.registrations }.coerceAtLeast(1L)
            SectionCard("近 ${ops.trend.size} 天注册") {
                overviewTrendBars(ops, max)
            }
        }
    }
}

/**
 * This mirrors opsBlocks: a null crm becomes a single error item, and otherwise the stat grid and
 * four list sections follow.
 */
private fun LazyListScope.crmBlocks(data: OverviewData) {
    val crm = data.crm
    if (crm == null) {
        item { ErrorNote(data.crmError ?: "数据加载失败，下拉可重试") }
        return
    }
    val stats = crm.stats
    item {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                StatCard(
                    Icons.Filled.Groups,
                    brandSky,
                    stats.customers.toString(),
                    "我的客户",
                    Modifier.weight(1f),
                    "近 7 天新增 ${stats.weekNew}"
                )
                StatCard(
                    Icons.Filled.ThumbUp,
                    brandEmerald,
                    stats.following.toString(),
                    "跟进中",
                    Modifier.weight(1f),
                    "成交 ${stats.deal} 个"
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                StatCard(
                    Icons.Filled.RocketLaunch,
                    brandAmber,
                    stats.oppActive.toString(),
                    "进行中商机",
                    Modifier.weight(1f),
                    "在手 ${formatMoney(stats.oppAmount)}"
                )
                StatCard(
                    Icons.Filled.Payments,
                    brandRose,
                    formatMoney(stats.winAmount),
                    "赢单金额",
                    Modifier.weight(1f),
                    "历史累计"
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // The main figure is today plus upcoming. Any overdue count turns the card red,
                // and the subtitle prefers overdue over today: with overdue 2 and today 3, it
                // shows the overdue message.
                StatCard(
                    Icons.Filled.AssignmentTurnedIn,
                    if (stats.overdue > 0L) Color(0xFFF04438) else brandSky,
                    (stats.today + stats.upcoming).toString(),
                    "待跟进",
                    Modifier.weight(1f),
                    when {
                        stats.overdue > 0L -> "${stats.overdue} 条已逾期，优先处理"
                        stats.today > 0L -> "其中 ${stats.today} 条就在今天"
                        else -> "未来 7 天没有积压"
                    }
                )
                StatCard(
                    Icons.Filled.PersonAdd,
                    Color(0xFF2E90FA),
                    stats.weekNew.toString(),
                    "近 7 天新增",
                    Modifier.weight(1f),
                    "按建档时间统计"
                )
            }
        }
    }
    item {
        val overdue = crm.todos.count { it.due == "OVERDUE" }
        SectionCard(
            "跟进待办（${crm.todos.size}）",
            action = { overviewOverdueBadge(overdue) }
        ) {
            overviewTodoList(crm)
        }
    }
    item {
        // Each section header shows the size of its loaded list, and the action slot carries a
        // summary built from the stats totals.
        SectionCard(
            "我的商机（${crm.opportunities.size}）",
            action = { overviewOpportunitySummary(stats) }
        ) {
            overviewOpportunityList(crm)
        }
    }
    // Each section is its own lazy item, so off-screen sections are composed only when scrolled
    // into view.
    item {
        SectionCard("最近客户（${crm.customers.size}）") {
            overviewCustomerList(crm)
        }
    }
    item {
        SectionCard("最近跟进（${crm.followUps.size}）") {
            overviewFollowUpList(crm)
        }
    }
}

/**
 * A shared row layout with title and description on the left and a tag on the right.
 */
@Composable
internal fun RowItem(title: String, desc: String, tag: Label) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // weight(1f) gives the text column all width left after the spacer and tag, so long text
        // wraps instead of pushing the tag off the row.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Text(desc, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.size(8.dp))
        WbTag(tag)
    }
}
