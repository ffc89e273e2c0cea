/*
 * Serializable tally of count and amount per channel; every field has a default.
 */
package com.example.workbench.data

import kotlinx.serialization.Serializable

@Serializable
data class OmsChannelCount(
    val channel: String = "",
    val count: Long = 0,
    val amount: Double = 0.0
)
