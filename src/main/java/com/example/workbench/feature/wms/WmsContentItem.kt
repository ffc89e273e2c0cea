/*
 * Renders the warehouse dashboard as a two-by-two grid of stat cards inside a lazy list item,
 * reading every figure from the dashboard held in WmsData. When that dashboard is null, it shows
 * an error note instead, using the supplied dashboard error text or a fixed fallback message.
 */
package com.example.workbench.feature.wms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalGroceryStore
import androidx.compose.material.icons.filled.Warehouse
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.workbench.ui.StatCard
import com.example.workbench.ui.ErrorNote
import com.example.workbench.ui.theme.brandAmber
import com.example.workbench.ui.theme.brandEmerald
import com.example.workbench.ui.theme.brandIndigo
import com.example.workbench.ui.theme.brandSky

/** 看板四宫格统计（仓库 / 库存 / 入库 / 出库）；无看板数据时显示错误提示。 */
@Composable
fun LazyItemScope.WmsContentItem(data: WmsData) {
    // Copying dashboard into a local lets the null check smart-cast d for every card below.
    val d = data.dashboard
    if (d != null) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Each card carries weight 1f, so the two cards split the row's width equally after
            // the 14 dp gap.
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // The warehouse count card shows the SKU total as its note.
                StatCard(
                    Icons.Filled.Warehouse, brandIndigo, d.totalWarehouses.toString(),
                    "仓库", Modifier.weight(1f),
                    note = "SKU ${d.totalSku}",
                )
                // Total stock is paired with the low-stock count as its note.
                StatCard(
                    Icons.Filled.Inventory2, brandEmerald, d.totalInventory.toString(),
                    "总库存", Modifier.weight(1f),
                    note = "低库存 ${d.lowStockCount}",
                )
            }
            // The second row holds today's inbound and outbound counts, each noted in pieces.
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                StatCard(
                    Icons.Filled.LocalGroceryStore, brandSky, d.inboundToday.toString(),
                    "今日入库", Modifier.weight(1f), note = "件",
                )
                // Outbound reuses the inbound icon and differs only by its amber colour and label.
                StatCard(
                    Icons.Filled.LocalGroceryStore, brandAmber, d.outboundToday.toString(),
                    "今日出库", Modifier.weight(1f), note = "件",
                )
            }
        }
    } else ErrorNote(data.dashboardError ?: "看板数据加载失败")
}
