/*
 * The OMS page: the dashboard item, tabs for orders, products and top styles, and the order
 * detail dialog that a tapped order opens.
 */
package com.example.workbench.feature.oms

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.workbench.core.ui.UiState
import com.example.workbench.data.OmsDashboard
import com.example.workbench.data.OmsOrder
import com.example.workbench.data.OmsProduct
import com.example.workbench.feature.overview.RowItem
import com.example.workbench.ui.EmptyState
import com.example.workbench.ui.ErrorNote
import com.example.workbench.ui.Label
import com.example.workbench.ui.PageHeader
import com.example.workbench.ui.WbCard
import com.example.workbench.ui.formatAmount
import com.example.workbench.ui.formatDateTime
import com.example.workbench.ui.theme.brandAmber
import com.example.workbench.ui.theme.brandEmerald
import com.example.workbench.ui.theme.brandIndigo
import com.example.workbench.ui.theme.brandSky

/** 看板、订单、商品，各带自己的错误信息。 */
data class OmsData(
    val dashboard: OmsDashboard?,
    val dashboardError: String?,
    val orders: List<OmsOrder>,
    val ordersError: String?,
    val products: List<OmsProduct>,
    val productsError: String?,
)

private val TABS = listOf(
    OmsViewModel.TAB_ORDERS to "订单",
    OmsViewModel.TAB_PRODUCTS to "商品",
    OmsViewModel.TAB_TOP to "热销款",
)

private val STATUS = mapOf(
    "UNPAID" to Label("待付款", brandAmber),
    "TO_SHIP" to Label("待发货", brandSky),
    "DONE" to Label("已完成", brandEmerald),
    "CANCELLED" to Label("已取消", Color(0xFF98A2B3)),
    "AFTER_SALE" to Label("售后", Color(0xFFD92D20)),
    "ON_SALE" to Label("在售", brandEmerald),
    "OFF_SALE" to Label("下架", Color(0xFF98A2B3)),
)

private fun statusTag(code: String) = STATUS[code] ?: Label(code.ifBlank { "未知" }, Color(0xFF98A2B3))

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OmsScreen(vm: OmsViewModel = viewModel()) {
    val state by vm.state.collectAsState()
    val refreshing by vm.refreshing.collectAsState()
    val tab by vm.tab.collectAsState()
    val detail by vm.detail.collectAsState()
    LaunchedEffect(Unit) { vm.load() }
    Column(Modifier.fillMaxSize()) {
        PageHeader("订单管理", "OMS · 订单、商品与热销款")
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
                    item(content = omsContentItem(s.data))
                    item { OmsTabs(tab, vm::switchTab) }
                    item { OmsTabContent(s.data, tab, vm::openDetail) }
                }
            }
        }
    }
    detail?.let { OrderDetailDialog(it, vm::closeDetail) }
}

@Composable
private fun OmsTabs(tab: String, onSwitch: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        TABS.forEach { (key, title) ->
            val selected = key == tab
            Text(
                title,
                Modifier.weight(1f)
                    .background(if (selected) brandIndigo else Color.Transparent, RoundedCornerShape(10.dp))
                    .clickable { onSwitch(key) }
                    .padding(vertical = 8.dp),
                color = if (selected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun OmsTabContent(data: OmsData, tab: String, onOpen: (Long) -> Unit) {
    when (tab) {
        OmsViewModel.TAB_ORDERS -> data.ordersError?.let { ErrorNote(it) } ?: WbCard("订单", "共 ${data.orders.size} 条") {
            if (data.orders.isEmpty()) EmptyState(null, "暂无订单")
            data.orders.forEach { o ->
                Box(Modifier.clickable { onOpen(o.id) }) {
                    RowItem(o.orderNo, "${o.customerName} · ${o.channel} · ${formatAmount(o.amount)}", statusTag(o.status))
                }
            }
        }
        OmsViewModel.TAB_PRODUCTS -> data.productsError?.let { ErrorNote(it) } ?: WbCard("商品", "共 ${data.products.size} 个") {
            if (data.products.isEmpty()) EmptyState(null, "暂无商品")
            data.products.forEach { p -> RowItem(p.name, "${p.styleNo} · ${formatAmount(p.price)} · 库存 ${p.stock}", statusTag(p.status)) }
        }
        else -> {
            val top = data.dashboard?.topStyles.orEmpty()
            WbCard("热销款", "共 ${top.size} 款") {
                if (top.isEmpty()) EmptyState(null, "暂无热销数据")
                top.forEach { t -> RowItem(t.name, "${t.styleNo} · ${formatAmount(t.amount)}", Label("${t.qty} 件", brandEmerald)) }
            }
        }
    }
}

@Composable
private fun OrderDetailDialog(detail: UiState<OmsOrder>, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("关闭") } },
        title = { Text("订单详情") },
        text = {
            when (detail) {
                is UiState.Loading -> CircularProgressIndicator(Modifier.size(30.dp), strokeWidth = 3.dp)
                is UiState.Error -> Text(detail.message, color = MaterialTheme.colorScheme.error)
                is UiState.Success -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    val o = detail.data
                    Text("订单号：${o.orderNo}")
                    Text("状态：${statusTag(o.status).text}")
                    Text("渠道：${o.channel}")
                    Text("客户：${o.customerName}")
                    Text("件数：${o.qty}")
                    Text("金额：${formatAmount(o.amount)}")
                    Text("地址：${o.address}")
                    Text("下单时间：${formatDateTime(o.createdAt)}")
                }
            }
        },
    )
}
