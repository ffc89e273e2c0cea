/*
 * Turns an OmsData snapshot into a single composable item for a lazy list. The returned lambda
 * captures data and reads its dashboard each time it composes. When that dashboard is present, it
 * lays out five stat cards in three rows; when it is null, it shows an error note instead. Counts
 * are passed to the cards through toString, while money values go through formatAmount.
 */
package com.example.workbench.feature.oms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Today
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.workbench.ui.ErrorNote
import com.example.workbench.ui.StatCard
import com.example.workbench.ui.formatAmount
import com.example.workbench.ui.theme.brandAmber
import com.example.workbench.ui.theme.brandEmerald
import com.example.workbench.ui.theme.brandIndigo
import com.example.workbench.ui.theme.brandRose
import com.example.workbench.ui.theme.brandSky

/** OMS 数据看板：统计卡们；没有看板数据时显示错误提示。 */
internal fun omsContentItem(data: OmsData): @Composable LazyItemScope.() -> Unit = {
    val d = data.dashboard
    if (d != null) {
        // The rows stack with the same 14 dp gap used between cards within a row, so vertical and
        // horizontal spacing match.
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                // Each card gets Modifier.weight(1f), so the two cards in this row split the width
                // left after the 14 dp gap equally.
                StatCard(
                    Icons.Filled.ShoppingCart,
                    brandIndigo,
                    d.orders.total.toString(),
                    "订单总数",
                    Modifier.weight(1f),
                    "已完成 ${d.orders.done} · 取消 ${d.orders.cancelled}",
                )
                StatCard(
                    Icons.Filled.LocalShipping,
                    brandAmber,
                    d.orders.toShip.toString(),
                    "待发货",
                    Modifier.weight(1f),
                    "待付款 ${d.orders.unpaid} · 售后 ${d.orders.afterSale}",
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                // The card gets today's order count as its value, and today's item quantity goes
                // into the trailing text argument.
                StatCard(
                    Icons.Filled.Today,
                    brandSky,
                    d.sales.todayOrderCount.toString(),
                    "今日订单",
                    Modifier.weight(1f),
                    "今日 ${d.sales.todayQty} 件",
                )
                // monthAmount is used here only in the trailing text, and again as the value of
                // the card in the next row.
                StatCard(
                    Icons.Filled.Payments,
                    brandRose,
                    formatAmount(d.sales.todayAmount),
                    "今日销售额",
                    Modifier.weight(1f),
                    "本月 ${formatAmount(d.sales.monthAmount)}",
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                // This is the only weighted child in its row, so it takes the full row width
                // rather than half.
                StatCard(
                    Icons.AutoMirrored.Filled.TrendingUp,
                    brandEmerald,
                    formatAmount(d.sales.monthAmount),
                    "本月销售额",
                    Modifier.weight(1f),
                    "累计 ${formatAmount(d.sales.totalAmount)}",
                )
            }
        }
    } else {
        // If dashboard is null and dashboardError is also null, the note falls back to a fixed
        // message.
        ErrorNote(data.dashboardError ?: "看板数据加载失败")
    }
}
