package com.example.workbench.data

import kotlinx.serialization.Serializable

/** Gateway health — detail if available. */
@Serializable
data class GatewayHealth(
    val reachable: Boolean = false,
    val status: String = "UNKNOWN",
    val diskFree: Long? = null,
    val diskTotal: Long? = null,
    val redisStatus: String? = null,
    val redisVersion: String? = null,
    val components: List<GatewayComponent> = emptyList(),
)
