/*
 * Renders the fleet operations dashboard as a lazy-list item built from TmsData. If the dashboard
 * snapshot is missing it shows an error note; otherwise it lays out a two-by-two grid of stat
 * cards for orders, vehicles and drivers, each with a headline count and a breakdown line.
 */
package com.example.workbench.feature.tms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AirportShuttle
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.workbench.ui.ErrorNote
import com.example.workbench.ui.StatCard
import com.example.workbench.ui.theme.brandAmber
import com.example.workbench.ui.theme.brandEmerald
import com.example.workbench.ui.theme.brandIndigo
import com.example.workbench.ui.theme.brandSky

// ─── 车队运营看板 ──────────────────────────────────────────────────────────────

/** Fleet operations dashboard: orders / vehicles / drivers stat grid. */
@Composable
fun LazyItemScope.TmsDashboardItem(data: TmsData) {
    val d = data.dashboard
    // Returning early keeps the grid from reading a null snapshot, and a null error text falls
    // back to the built-in load-failure message.
    if (d == null) { ErrorNote(data.dashboardError ?: "看板数据加载失败"); return }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Both cards use weight(1f), so they split the row width equally after the 14 dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            StatCard(Icons.Filled.LocalShipping, brandSky, "${d.totalOrders}", "总订单", Modifier.weight(1f),
                "待处理 ${d.pendingOrders}")
            StatCard(Icons.Filled.AirportShuttle, brandEmerald, "${d.inTransitOrders}", "运输中", Modifier.weight(1f),
                "已完成 ${d.completedOrders}")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // The breakdown joins two counts with a middle dot, e.g. 5 active and 2 idle gives "活跃
            // 5 · 闲置 2".
            StatCard(Icons.Filled.DirectionsCar, brandIndigo, "${d.totalVehicles}", "车辆", Modifier.weight(1f),
                "活跃 ${d.activeVehicles} · 闲置 ${d.idleVehicles}")
            StatCard(Icons.Filled.Person, brandAmber, "${d.totalDrivers}", "司机", Modifier.weight(1f),
                "在岗 ${d.onDutyDrivers} · 休息 ${d.offDutyDrivers}")
        }
    }
}
