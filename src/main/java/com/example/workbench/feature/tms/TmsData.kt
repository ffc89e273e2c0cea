/*
 * Holds the dashboard, orders, vehicles and drivers in one value, each paired with its own
 * nullable error string so sections fail separately.
 */
package com.example.workbench.feature.tms

import com.example.workbench.data.TmsDashboard
import com.example.workbench.data.TmsDriver
import com.example.workbench.data.TmsOrder
import com.example.workbench.data.TmsVehicle

/**
 * Every field defaults to null or an empty list, so TmsData() holds no content and no errors.
 */
data class TmsData(
    val dashboard: TmsDashboard? = null,
    val dashboardError: String? = null,
    val orders: List<TmsOrder> = emptyList(),
    val ordersError: String? = null,
    val vehicles: List<TmsVehicle> = emptyList(),
    val vehiclesError: String? = null,
    val drivers: List<TmsDriver> = emptyList(),
    val driversError: String? = null
)
