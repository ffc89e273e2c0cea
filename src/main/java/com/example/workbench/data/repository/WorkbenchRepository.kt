/*
 * Wraps one ApiService client for session, profile, nickname-request, admin-dashboard and
 * TMS/WMS/OMS queries. Every public network method runs inside call, so failures reach callers as
 * ApiException. Endpoints that return a Retrofit Response also pass through unwrapResponse. Login
 * and logout go through cleanApi; all other requests use api. SessionStore holds the tokens, which
 * login saves before it fetches the profile, and the profile StateFlow is set by me and login and
 * reset to null by logout.
 */
package com.example.workbench.data.repository

import com.example.workbench.core.network.ApiException
import com.example.workbench.core.network.toApiException
import com.example.workbench.core.store.SessionStore
import com.example.workbench.data.AdminDashboard
import com.example.workbench.data.ApiService
import com.example.workbench.data.CrmWorkbench
import com.example.workbench.data.LoginRequest
import com.example.workbench.data.MyNicknameRequest
import com.example.workbench.data.NicknameRequestRow
import com.example.workbench.data.OmsDashboard
import com.example.workbench.data.OmsOrder
import com.example.workbench.data.OmsProduct
import com.example.workbench.data.PageResult
import com.example.workbench.data.Profile
import com.example.workbench.data.RefreshRequest
import com.example.workbench.data.TmsDashboard
import com.example.workbench.data.TmsDriver
import com.example.workbench.data.TmsOrder
import com.example.workbench.data.TmsVehicle
import com.example.workbench.data.Totals
import com.example.workbench.data.WmsDashboard
import com.example.workbench.data.WmsInventory
import com.example.workbench.data.WmsStockRecord
import com.example.workbench.data.WmsWarehouse

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import retrofit2.Response

/**
 * 聚合仓库：把会话、工作台、昵称申请、管理仪表盘以及 TMS / WMS / OMS 的查询接口收口到一处。
 *
 * 错误处理：所有调用失败统一转换为 [ApiException][com.example.workbench.core.network.ApiException] 抛出。
 */
class WorkbenchRepository(
    private val api: ApiService,
    private val session: SessionStore,
    /** 登录与登出使用的客户端。 */
    private val cleanApi: ApiService,
) {
    /**
     * Holds null until me or login succeeds, and again after logout; observers read it through
     * profile.
     */
    private val _profile = MutableStateFlow<Profile?>(null)
    val profile: StateFlow<Profile?> = _profile.asStateFlow()

    /** 把 Throwable 统一收口成 ApiException，让调用方仅有一种异常类型可捕获。 */
    private suspend fun <T> call(block: suspend () -> T): T =
        try {
            // The block runs exactly once, with no retry, and its result is returned unchanged.
            block()
        } catch (e: Throwable) {
            // Any failure from the block, including an ApiException already thrown by
            // unwrapResponse, passes through toApiException before reaching the caller.
            throw e.toApiException()
        }

    /**
     * 拆 Retrofit `Response<T>`：非成功状态时由 [ApiException.from] 转换后抛出，
     * `response.body()` 为空则抛一个 `empty_body` 的 [ApiException]。
     */
    private fun <T : Any> unwrapResponse(response: Response<T>): T {
        // Retrofit counts only 2xx codes as successful, so the empty-body check below runs only
        // for 2xx responses; for example, a 204 with no body becomes empty_body with httpCode 204.
        if (!response.isSuccessful) throw ApiException.from(response)
        return response.body()
            ?: throw ApiException(code = "empty_body", message = "服务返回了空响应", httpCode = response.code())
    }

    // ───────── 会话 ─────────

    /** 是否存在已登录会话。 */
    suspend fun isLoggedIn(): Boolean = session.isLoggedIn()

    /** 拉取当前用户并更新 [profile]。 */
    suspend fun me(): Profile = call { api.me() }.also { _profile.value = it }

    /**
     * 账号密码登录：先用 [cleanApi] 换取 token 并保存，再拉取当前用户资料。
     * 任一步失败都向上抛出 [ApiException][com.example.workbench.core.network.ApiException]。
     */
    suspend fun login(account: String, password: String): Profile = call {
        // Only the account is trimmed, so " alice " is sent as "alice", while the password is sent
        // exactly as typed.
        val tokens = cleanApi.login(LoginRequest(account = account.trim(), password = password))
        // The tokens are stored before the profile fetch, and the fetch below clears them again on
        // failure, so no session is left without a loaded profile.
        session.save(tokens)
        // 资料拉取失败时先清空刚保存的凭据，再把异常抛出。
        runCatching { api.me() }
            .onFailure { session.clear() }
            .getOrThrow()
    }.also { _profile.value = it }

    /** 退出：尝试通知服务端登出，无论结果如何都清空本地凭据。 */
    suspend fun logout() {
        // Both tokens are read before session.clear, which would otherwise erase them; a missing
        // token is sent as null rather than as an empty header or body.
        val access = session.accessToken()
        val refresh = session.refreshToken()
        // The server call's result and any failure are discarded, so logout never throws from this
        // step.
        runCatching {
            cleanApi.logout(
                access?.let { "Bearer $it" },
                refresh?.let { RefreshRequest(it) },
            )
        }
        session.clear()
        _profile.value = null
    }

    // ───────── 工作台 ─────────

    suspend fun workbench(): CrmWorkbench = call { api.workbench() }

    // ───────── 昵称申请 ─────────

    /**
     * 当前用户的"我的昵称申请"。
     */
    suspend fun myNicknameRequest(): MyNicknameRequest = call {
        // HTTP 状态码在 200..399 之间的失败（如空 body 的 `empty_body`）视为未提交申请，
        // 降级为默认空模型；其余错误照常向上抛出。
        try {
            // unwrapResponse is called directly here so that its ApiException can be inspected
            // before call sees it.
            unwrapResponse(api.myNicknameRequest())
        } catch (e: ApiException) {
            // A 204 with no body gives empty_body with httpCode 204, which falls in range and
            // yields a default MyNicknameRequest(); a 404 or 500 is rethrown.
            if (e.httpCode in 200..399) MyNicknameRequest() else throw e
        }
    }

    /**
     * 当前用户自己的昵称申请历史（分页），失败时直接抛出 [ApiException]。
     */
    suspend fun myNicknameRequests(
        page: Int = 1,
        size: Int = 20,
    ): PageResult<NicknameRequestRow> = call {
        // The page and size values are forwarded unchecked, and the defaults ask for the first
        // page of 20 rows.
        unwrapResponse(api.myNicknameRequests(page, size))
    }

    /**
     * 昵称申请列表，`status` 为空时不按状态过滤。
     */
    suspend fun nicknameRequests(
        status: String? = null,
        page: Int = 1,
        size: Int = 20,
    ): PageResult<NicknameRequestRow> = call {
        // A null status is passed to the API as null, not as an empty string.
        unwrapResponse(api.nicknameRequests(status, page, size))
    }

    /** 待审核数量。 */
    suspend fun pendingNicknameCount(): Long = call {
        // Only the count field of the response body is returned.
        unwrapResponse(api.pendingNicknameCount()).count
    }

    // ───────── 管理仪表盘 ─────────

    /**
     * 管理仪表盘，统计周期由 days 指定。
     */
    suspend fun adminDashboard(days: Int = 14): AdminDashboard = call {
        // The days value is forwarded unchecked, and the default is a 14-day period.
        unwrapResponse(api.adminDashboard(days))
    }

    /**
     * 汇总数据：取 1 天周期的 [AdminDashboard.totals]。
     */
    suspend fun totals(): Totals =
        call { unwrapResponse(api.adminDashboard(1)).totals }

    // ───────── TMS 运输 ─────────

    suspend fun tmsDashboard(): TmsDashboard = call { unwrapResponse(api.tmsDashboard()) }

    /**
     * A successful response with an empty JSON array returns an empty list rather than throwing.
     */
    suspend fun tmsOrders(): List<TmsOrder> = call { unwrapResponse(api.tmsOrders()) }

    suspend fun tmsVehicles(): List<TmsVehicle> = call { unwrapResponse(api.tmsVehicles()) }

    suspend fun tmsDrivers(): List<TmsDriver> = call { unwrapResponse(api.tmsDrivers()) }

    // ───────── WMS 仓储 ─────────

    suspend fun wmsDashboard(): WmsDashboard = call { unwrapResponse(api.wmsDashboard()) }

    suspend fun wmsWarehouses(): List<WmsWarehouse> = call { unwrapResponse(api.wmsWarehouses()) }

    suspend fun wmsInventory(): List<WmsInventory> = call { unwrapResponse(api.wmsInventory()) }

    suspend fun wmsStockRecords(): List<WmsStockRecord> = call { unwrapResponse(api.wmsStockRecords()) }

    // ───────── OMS 订单 ─────────

    suspend fun omsDashboard(): OmsDashboard = call { unwrapResponse(api.omsDashboard()) }

    /**
     * Each null filter is forwarded as null, so only the filters that are set narrow the query.
     */
    suspend fun omsOrders(
        page: Int = 1,
        size: Int = 20,
        keyword: String? = null,
        status: String? = null,
        channel: String? = null,
    ): PageResult<OmsOrder> = call {
        unwrapResponse(
            api.omsOrders(
                page,
                size,
                keyword,
                status,
                channel,
            ),
        )
    }

    /**
     * No local cache is used, so every call issues a new request for the given id.
     */
    suspend fun omsOrderDetail(id: Long): OmsOrder = call {
        unwrapResponse(api.omsOrderDetail(id))
    }

    // ───────── OMS 商品 ─────────

    suspend fun omsProducts(
        page: Int = 1,
        size: Int = 20,
        keyword: String? = null,
        status: String? = null,
    ): PageResult<OmsProduct> = call {
        // Same paging defaults as omsOrders, but with no channel filter.
        unwrapResponse(
            api.omsProducts(
                page,
                size,
                keyword,
                status,
            ),
        )
    }
}
