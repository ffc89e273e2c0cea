/*
 * The back end's REST interface, as the repository calls it. Paths are relative to the selected
 * server address.
 */
package com.example.workbench.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    // ───────── 会话 ─────────
    @GET("api/auth/me")
    suspend fun me(): Profile

    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): TokenResponse

    @POST("api/auth/logout")
    suspend fun logout(
        @Header("Authorization") authorization: String?,
        @Body body: RefreshRequest?,
    ): Response<Unit>

    // ───────── 工作台 ─────────
    @GET("api/crm/workbench")
    suspend fun workbench(): CrmWorkbench

    // ───────── 昵称申请 ─────────
    @GET("api/nickname-requests/mine/latest")
    suspend fun myNicknameRequest(): Response<MyNicknameRequest>

    @GET("api/nickname-requests/mine")
    suspend fun myNicknameRequests(
        @Query("page") page: Int,
        @Query("size") size: Int,
    ): Response<PageResult<NicknameRequestRow>>

    @GET("api/nickname-requests")
    suspend fun nicknameRequests(
        @Query("status") status: String?,
        @Query("page") page: Int,
        @Query("size") size: Int,
    ): Response<PageResult<NicknameRequestRow>>

    @GET("api/nickname-requests/pending-count")
    suspend fun pendingNicknameCount(): Response<PendingCount>

    // ───────── 管理仪表盘 ─────────
    @GET("api/admin/dashboard")
    suspend fun adminDashboard(@Query("days") days: Int): Response<AdminDashboard>

    // ───────── TMS ─────────
    @GET("api/tms/dashboard")
    suspend fun tmsDashboard(): Response<TmsDashboard>

    @GET("api/tms/orders")
    suspend fun tmsOrders(): Response<List<TmsOrder>>

    @GET("api/tms/vehicles")
    suspend fun tmsVehicles(): Response<List<TmsVehicle>>

    @GET("api/tms/drivers")
    suspend fun tmsDrivers(): Response<List<TmsDriver>>

    // ───────── WMS ─────────
    @GET("api/wms/dashboard")
    suspend fun wmsDashboard(): Response<WmsDashboard>

    @GET("api/wms/warehouses")
    suspend fun wmsWarehouses(): Response<List<WmsWarehouse>>

    @GET("api/wms/inventory")
    suspend fun wmsInventory(): Response<List<WmsInventory>>

    @GET("api/wms/stock-records")
    suspend fun wmsStockRecords(): Response<List<WmsStockRecord>>

    // ───────── OMS ─────────
    @GET("api/oms/dashboard")
    suspend fun omsDashboard(): Response<OmsDashboard>

    @GET("api/oms/orders")
    suspend fun omsOrders(
        @Query("page") page: Int,
        @Query("size") size: Int,
        @Query("keyword") keyword: String?,
        @Query("status") status: String?,
        @Query("channel") channel: String?,
    ): Response<PageResult<OmsOrder>>

    @GET("api/oms/orders/{id}")
    suspend fun omsOrderDetail(@Path("id") id: Long): Response<OmsOrder>

    @GET("api/oms/products")
    suspend fun omsProducts(
        @Query("page") page: Int,
        @Query("size") size: Int,
        @Query("keyword") keyword: String?,
        @Query("status") status: String?,
    ): Response<PageResult<OmsProduct>>
}
