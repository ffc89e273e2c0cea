/*
 * Serializable models of the back end's answers and requests; every field that may be absent has
 * a default.
 */
package com.example.workbench.data

import kotlinx.serialization.Serializable

// ───────── 会话 ─────────

@Serializable
data class Profile(
    val id: Long = 0,
    val account: String = "",
    val nickname: String? = null,
    val permissionCodes: List<String> = emptyList(),
)

@Serializable
data class LoginRequest(val account: String, val password: String)

@Serializable
data class TokenResponse(val accessToken: String, val refreshToken: String? = null)

@Serializable
data class RefreshRequest(val refreshToken: String)

@Serializable
data class PageResult<T>(val list: List<T> = emptyList(), val total: Long = 0)

// ───────── 昵称申请 ─────────

@Serializable
data class MyNicknameRequest(val id: Long? = null, val newNickname: String? = null, val status: String? = null)

@Serializable
data class NicknameRequestRow(
    val id: Long = 0,
    val account: String = "",
    val oldNickname: String = "",
    val newNickname: String = "",
    val status: String = "",
    val createdAt: String = "",
    val reviewedAt: String? = null,
    val reviewNote: String? = null,
)

@Serializable
data class PendingCount(val count: Long = 0)

// ───────── 管理仪表盘 ─────────

@Serializable
data class AdminDashboard(
    val totals: Totals = Totals(),
    val roleDistribution: List<RoleCount> = emptyList(),
    val trend: List<TrendPoint> = emptyList(),
)

@Serializable
data class Totals(
    val totalUsers: Long = 0,
    val disabledUsers: Long = 0,
    val activeUsers: Long = 0,
    val monthActiveUsers: Long = 0,
    val todayRegistrations: Long = 0,
    val weekRegistrations: Long = 0,
)

@Serializable
data class RoleCount(val name: String = "", val count: Long = 0)

@Serializable
data class TrendPoint(val date: String = "", val registrations: Long = 0)

// ───────── CRM 工作台 ─────────

@Serializable
data class CrmWorkbench(
    val stats: CrmStats = CrmStats(),
    val todos: List<CrmTodo> = emptyList(),
    val opportunities: List<CrmOpportunity> = emptyList(),
    val customers: List<CrmCustomer> = emptyList(),
    val followUps: List<CrmFollowUp> = emptyList(),
)

@Serializable
data class CrmStats(
    val customers: Long = 0,
    val weekNew: Long = 0,
    val following: Long = 0,
    val deal: Long = 0,
    val oppActive: Long = 0,
    val oppAmount: Double = 0.0,
    val winAmount: Double = 0.0,
    val overdue: Long = 0,
    val today: Long = 0,
    val upcoming: Long = 0,
)

/** due：OVERDUE / TODAY / UPCOMING */
@Serializable
data class CrmTodo(val customerName: String = "", val content: String = "", val nextTime: String = "", val due: String = "")

@Serializable
data class CrmOpportunity(val name: String = "", val customerName: String = "", val amount: Double = 0.0, val stage: String = "")

@Serializable
data class CrmCustomer(val name: String = "", val level: String = "", val status: String = "", val createdAt: String = "")

@Serializable
data class CrmFollowUp(val customerName: String = "", val content: String = "", val createdAt: String = "")

// ───────── TMS ─────────

@Serializable
data class TmsDashboard(
    val totalOrders: Long = 0,
    val pendingOrders: Long = 0,
    val inTransitOrders: Long = 0,
    val completedOrders: Long = 0,
    val totalVehicles: Long = 0,
    val activeVehicles: Long = 0,
    val idleVehicles: Long = 0,
    val totalDrivers: Long = 0,
    val onDutyDrivers: Long = 0,
    val offDutyDrivers: Long = 0,
)

@Serializable
data class TmsOrder(val orderNo: String = "", val origin: String = "", val destination: String = "", val status: String = "")

@Serializable
data class TmsVehicle(val plateNumber: String = "", val model: String = "", val status: String = "")

@Serializable
data class TmsDriver(val name: String = "", val phone: String = "", val status: String = "")

// ───────── WMS ─────────

@Serializable
data class WmsDashboard(
    val totalWarehouses: Long = 0,
    val totalSku: Long = 0,
    val totalInventory: Long = 0,
    val lowStockCount: Long = 0,
    val inboundToday: Long = 0,
    val outboundToday: Long = 0,
    val monthInbound: Long = 0,
    val monthOutbound: Long = 0,
)

@Serializable
data class WmsWarehouse(val name: String = "", val location: String = "", val capacity: Long = 0, val status: String = "")

@Serializable
data class WmsInventory(val productName: String = "", val sku: String = "", val warehouseName: String = "", val quantity: Long = 0)

@Serializable
data class WmsStockRecord(
    val productName: String = "",
    val warehouseName: String = "",
    val type: String = "",
    val quantity: Long = 0,
    val createdAt: String = "",
)

// ───────── OMS ─────────

@Serializable
data class OmsOrderStats(
    val total: Long = 0,
    val unpaid: Long = 0,
    val toShip: Long = 0,
    val done: Long = 0,
    val cancelled: Long = 0,
    val afterSale: Long = 0,
)

@Serializable
data class OmsSalesStats(
    val todayOrderCount: Long = 0,
    val todayQty: Long = 0,
    val todayAmount: Double = 0.0,
    val monthAmount: Double = 0.0,
    val totalAmount: Double = 0.0,
)

@Serializable
data class OmsTopStyle(val styleNo: String = "", val name: String = "", val qty: Long = 0, val amount: Double = 0.0)

@Serializable
data class OmsOrder(
    val id: Long = 0,
    val orderNo: String = "",
    val channel: String = "",
    val status: String = "",
    val customerName: String = "",
    val qty: Long = 0,
    val amount: Double = 0.0,
    val createdAt: String = "",
    val address: String = "",
)

@Serializable
data class OmsProduct(
    val id: Long = 0,
    val styleNo: String = "",
    val name: String = "",
    val price: Double = 0.0,
    val stock: Long = 0,
    val status: String = "",
)

// ───────── 网关 ─────────

@Serializable
data class GatewayComponent(val name: String = "", val status: String = "UNKNOWN")
