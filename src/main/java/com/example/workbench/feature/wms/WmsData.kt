/*
 * Holds the dashboard, warehouses, inventory and stock records in one value, each paired with its
 * own nullable error string so sections fail separately.
 */
package com.example.workbench.feature.wms

import com.example.workbench.data.WmsDashboard
import com.example.workbench.data.WmsInventory
import com.example.workbench.data.WmsStockRecord
import com.example.workbench.data.WmsWarehouse

/**
 * All fields are vals with empty defaults, so changing one section means building a new instance,
 * for example with copy().
 */
data class WmsData(
    val dashboard: WmsDashboard? = null,
    val dashboardError: String? = null,
    val warehouses: List<WmsWarehouse> = emptyList(),
    val warehousesError: String? = null,
    val inventory: List<WmsInventory> = emptyList(),
    val inventoryError: String? = null,
    val records: List<WmsStockRecord> = emptyList(),
    val recordsError: String? = null
) {
    /** KPI 取自服务端看板；看板加载失败时为 0，由 [WmsContentItem] 显示错误。 */
    val totalStock: Long get() = dashboard?.totalInventory ?: 0
    val monthInbound: Long get() = dashboard?.monthInbound ?: 0
    val monthOutbound: Long get() = dashboard?.monthOutbound ?: 0
}
