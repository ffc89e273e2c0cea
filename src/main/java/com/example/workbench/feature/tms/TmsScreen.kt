/*
 * The TMS page: the dashboard grid, then the orders, vehicles and drivers lists, each list with
 * its own error note, under pull to refresh.
 */
package com.example.workbench.feature.tms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.workbench.core.ui.UiState
import com.example.workbench.feature.overview.RowItem
import com.example.workbench.ui.EmptyState
import com.example.workbench.ui.ErrorNote
import com.example.workbench.ui.Label
import com.example.workbench.ui.PageHeader
import com.example.workbench.ui.WbCard
import com.example.workbench.ui.WbDivider
import com.example.workbench.ui.theme.brandAmber
import com.example.workbench.ui.theme.brandEmerald
import com.example.workbench.ui.theme.brandSky

private val STATUS = mapOf(
    "PENDING" to Label("待处理", brandAmber),
    "IN_TRANSIT" to Label("运输中", brandSky),
    "COMPLETED" to Label("已完成", brandEmerald),
    "ACTIVE" to Label("活跃", brandEmerald),
    "IDLE" to Label("闲置", brandAmber),
    "ON_DUTY" to Label("在岗", brandEmerald),
    "OFF_DUTY" to Label("休息", Color(0xFF98A2B3)),
)

private fun statusTag(code: String) = STATUS[code] ?: Label(code.ifBlank { "未知" }, Color(0xFF98A2B3))

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TmsScreen(vm: TmsViewModel = viewModel()) {
    val state by vm.state.collectAsState()
    val refreshing by vm.refreshing.collectAsState()
    LaunchedEffect(Unit) { vm.load() }
    Column(Modifier.fillMaxSize()) {
        PageHeader("运输管理", "TMS · 订单、车辆与司机")
        PullToRefreshBox(refreshing, { vm.load(true) }, Modifier.fillMaxSize()) {
            when (val s = state) {
                is UiState.Loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(30.dp), strokeWidth = 3.dp)
                }
                is UiState.Error -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    Text(s.message, style = MaterialTheme.typography.bodyMedium)
                }
                is UiState.Success -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    item { TmsDashboardItem(s.data) }
                    listCard("运输订单", s.data.orders, s.data.ordersError) { RowItem(it.orderNo, "${it.origin} → ${it.destination}", statusTag(it.status)) }
                    listCard("车辆", s.data.vehicles, s.data.vehiclesError) { RowItem(it.plateNumber, it.model, statusTag(it.status)) }
                    listCard("司机", s.data.drivers, s.data.driversError) { RowItem(it.name, it.phone, statusTag(it.status)) }
                }
            }
        }
    }
}

/** 一张列表卡；该列表加载失败时只显示它自己的错误提示。 */
private fun <T> LazyListScope.listCard(title: String, rows: List<T>, error: String?, row: @Composable (T) -> Unit) {
    item {
        if (error != null) {
            ErrorNote("$title：$error")
        } else {
            WbCard(title, "共 ${rows.size} 条") {
                if (rows.isEmpty()) EmptyState(null, "暂无$title")
                rows.forEachIndexed { i, r ->
                    row(r)
                    if (i < rows.size - 1) WbDivider()
                }
            }
        }
    }
}
