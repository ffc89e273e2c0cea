/*
 * Renders the WMS page from the view model's UI state, showing a spinner, an error message, or the
 * loaded content under a pull-to-refresh container. The screen starts a load once on entry and a
 * `load(true)` on each pull, and reads `state` and `refreshing` as separate flows. Success data
 * goes to `WmsContent`, which stacks KPI stats and three card lists (warehouses, inventory, stock
 * records) in one `LazyColumn`. Each list has its own row composable. Status and record-type codes
 * go through the two label lookups at the bottom, which fall back to a gray tag for codes not in
 * the maps.
 */
package com.example.workbench.feature.wms

import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalGroceryStore
import androidx.compose.material.icons.filled.Warehouse
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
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
import com.example.workbench.data.WmsInventory
import com.example.workbench.data.WmsStockRecord
import com.example.workbench.data.WmsWarehouse
import com.example.workbench.ui.EmptyState
import com.example.workbench.ui.Label
import com.example.workbench.ui.PageHeader
import com.example.workbench.ui.WbCard
import com.example.workbench.ui.WbDivider
import com.example.workbench.ui.WbGrid
import com.example.workbench.ui.WbStat
import com.example.workbench.ui.WbTag
import com.example.workbench.ui.formatDateTime
import com.example.workbench.ui.theme.brandAmber
import com.example.workbench.ui.theme.brandEmerald
import com.example.workbench.ui.theme.brandIndigo
import com.example.workbench.ui.theme.brandSky

/** 仓库状态标签映射 */
private val WAREHOUSE_STATUS = mapOf(
    "ACTIVE" to Label("启用", brandEmerald),
    "INACTIVE" to Label("停用", Color(0xFF98A2B3)),
    "MAINTENANCE" to Label("维护中", Color(0xFFD92D20)),
)

/** 出入库记录类型标签映射 */
private val STOCK_TYPE = mapOf(
    "INBOUND" to Label("入库", brandSky),
    "OUTBOUND" to Label("出库", brandAmber),
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WmsScreen(vm: WmsViewModel = viewModel()) {
    // The collected values drive the whole body, so each new emission recomposes it.
    val state by vm.state.collectAsState()
    val refreshing by vm.refreshing.collectAsState()
    // The `Unit` key means this runs when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    Column(modifier = Modifier.fillMaxSize()) {
        PageHeader("仓储管理", "WMS · 仓库、库存与出入库")
        // The indicator follows the separate `refreshing` flow, so a pull-refresh can show the
        // spinner over the content already on screen.
        PullToRefreshBox(refreshing, { vm.load(true) }, Modifier.fillMaxSize()) {
            // Copying the delegated `state` into `s` allows smart casts, so the branches can read
            // `s.message` and `s.data`.
            when (val s = state) {
                is UiState.Loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(30.dp),
                        strokeWidth = 3.dp,
                    )
                }
                is UiState.Error -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    Text(s.message, style = MaterialTheme.typography.bodyMedium)
                }

                is UiState.Success -> WmsContent(s.data)
            }
        }
    }
}

/**
 * Lays out the loaded data as five lazy items: the KPI grid, three cards and a bottom spacer. Each
 * card is a single item holding all its rows, so a long list is composed as a whole rather than
 * lazily row by row.
 */
@Composable
private fun WmsContent(data: WmsData) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // 4 KPI：仓库数（动画）· 库存总量 · 本月入库 · 本月出库
        item {
            // `animateIntAsState` starts at its first target. A count that is already present on
            // first display shows without animating, and later changes (for example 3 to 5 after a
            // refresh) tick over 800 ms.
            val animWarehouses by animateIntAsState(
                targetValue = data.warehouses.size,
                animationSpec = tween(800),
                label = "wms_warehouses",
            )
            // Only the warehouse count is animated. The other three stats are passed as plain
            // `toString()` values.
            WbGrid(
                listOf(
                    { WbStat("仓库数量", "$animWarehouses 个", "运营中", brandIndigo) },
                    { WbStat("库存总量", data.totalStock.toString(), "产品总量", brandSky) },
                    { WbStat("本月入库", data.monthInbound.toString(), "累计入库", brandEmerald) },
                    { WbStat("本月出库", data.monthOutbound.toString(), "累计出库", brandAmber) },
                )
            )
        }
        item { WmsContentItem(data) }
        // 仓库列表
        item {
            WbCard(title = "仓库列表", subtitle = "共 ${data.warehouses.size} 个") {
                // An empty list shows the empty-state placeholder instead of rows, while the
                // subtitle still reads a count of 0.
                if (data.warehouses.isEmpty()) {
                    EmptyState(null, "暂无仓库")
                } else {
                    data.warehouses.forEachIndexed { i, w ->
                        WarehouseRow(w)
                        // A divider goes only between rows. With 3 warehouses, indexes 0 and 1 get
                        // one and index 2 does not, giving 2 dividers.
                        if (i < data.warehouses.size - 1) WbDivider()
                    }
                }
            }
        }
        // 库存列表
        item {
            // Uses the same empty/divider pattern as the warehouse card, keyed on `inventory`.
            WbCard(title = "库存列表", subtitle = "共 ${data.inventory.size} 条") {
                if (data.inventory.isEmpty()) {
                    EmptyState(null, "暂无库存")
                } else {
                    data.inventory.forEachIndexed { i, inv ->
                        InventoryRow(inv)
                        if (i < data.inventory.size - 1) WbDivider()
                    }
                }
            }
        }
        // 出入库记录列表
        item {
            // Uses the same empty/divider pattern again, keyed on `records`.
            WbCard(title = "出入库记录", subtitle = "共 ${data.records.size} 条") {
                if (data.records.isEmpty()) {
                    EmptyState(null, "暂无记录")
                } else {
                    data.records.forEachIndexed { i, r ->
                        StockRecordRow(r)
                        if (i < data.records.size - 1) WbDivider()
                    }
                }
            }
        }
        // 底部留白
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/**
 * Shows one warehouse as a tinted icon circle, a weighted name/location column that takes the
 * spare width, and a status tag on the right.
 */
@Composable
private fun WarehouseRow(w: WmsWarehouse) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(32.dp).background(brandIndigo.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Warehouse, null, Modifier.size(18.dp), tint = brandIndigo)
        }
        Spacer(Modifier.size(10.dp))
        Column(Modifier.weight(1f)) {
            Text(w.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            // String concatenation turns `capacity` into text, so a location "A区" with capacity
            // 500 reads "A区 · 容量 500".
            Text(
                w.location + " · 容量 " + w.capacity,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.size(8.dp))
        // Unknown or blank status codes still render a tag, through the fallback in
        // `warehouseStatusLabel`.
        WbTag(warehouseStatusLabel(w.status))
    }
}

/**
 * Uses the warehouse row's layout, with the quantity in bold emerald on the right instead of a
 * tag.
 */
@Composable
private fun InventoryRow(inv: WmsInventory) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(32.dp).background(brandEmerald.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Inventory2, null, Modifier.size(18.dp), tint = brandEmerald)
        }
        Spacer(Modifier.size(10.dp))
        Column(Modifier.weight(1f)) {
            Text(inv.productName, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Text(
                inv.warehouseName + " · " + inv.sku,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.size(8.dp))
        Text(
            inv.quantity.toString(),
            style = MaterialTheme.typography.titleSmall,
            color = brandEmerald,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Shows one stock movement. The icon color, the type tag and the right column with quantity and
 * time depend only on this record.
 */
@Composable
private fun StockRecordRow(r: WmsStockRecord) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the exact code "INBOUND" gets sky. Every other value, including "OUTBOUND", blank
        // or unknown codes, gets amber. An unknown type therefore shows an amber icon next to a
        // gray fallback tag.
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(
                    if (r.type == "INBOUND") brandSky.copy(alpha = 0.12f)
                    else brandAmber.copy(alpha = 0.12f),
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.LocalGroceryStore,
                null,
                Modifier.size(18.dp),
                tint = if (r.type == "INBOUND") brandSky else brandAmber,
            )
        }
        Spacer(Modifier.size(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(r.productName, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.size(6.dp))
                WbTag(stockTypeLabel(r.type))
            }
            Text(r.warehouseName, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.size(8.dp))
        // The `End` alignment keeps quantity and timestamp flush right even when their widths
        // differ.
        Column(horizontalAlignment = Alignment.End) {
            Text(r.quantity.toString(), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Text(
                formatDateTime(r.createdAt),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * A code found in the map returns its label. Otherwise the raw code is shown in gray, so
 * "ARCHIVED" becomes a gray "ARCHIVED" tag. A blank code, either empty or whitespace-only, shows
 * "未知" instead.
 */
private fun warehouseStatusLabel(code: String) =
    WAREHOUSE_STATUS[code] ?: Label(code.ifBlank { "未知" }, Color(0xFF98A2B3))

/**
 * Follows the same fallback rules as `warehouseStatusLabel`, applied to record types.
 */
private fun stockTypeLabel(code: String) =
    STOCK_TYPE[code] ?: Label(code.ifBlank { "未知" }, Color(0xFF98A2B3))
