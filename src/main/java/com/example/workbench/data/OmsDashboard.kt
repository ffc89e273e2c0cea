/*
 * Serializable bundle of order stats, sales stats and top styles, each defaulting when absent from
 * input.
 */
package com.example.workbench.data

import kotlinx.serialization.Serializable

@Serializable
data class OmsDashboard(
    val orders: OmsOrderStats = OmsOrderStats(),
    val sales: OmsSalesStats = OmsSalesStats(),
    val topStyles: List<OmsTopStyle> = emptyList()
)
