/*
 * Loads the approvals screen and publishes it as UiState flows. switchTab changes the status
 * filter and forces a reload. load fetches the requests for that filter, the user's own pending
 * requests and a pending count, then combines them into one ApprovalsData. A 403 on the request
 * list becomes a forbidden flag instead of an error, and the refreshing flag stops loads from
 * overlapping; a tab switched during a load is loaded when that load ends.
 */
package com.example.workbench.feature.approvals

import androidx.lifecycle.viewModelScope
import com.example.workbench.core.AppGraph
import com.example.workbench.core.network.ApiException
import com.example.workbench.core.ui.BaseViewModel
import com.example.workbench.core.ui.UiState
import com.example.workbench.core.ui.displayMessage
import com.example.workbench.data.PageResult
import com.example.workbench.feature.main.PendingBadge
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ApprovalsViewModel : BaseViewModel() {

    private val repo = AppGraph.repository

    private val _state = MutableStateFlow<UiState<ApprovalsData>>(UiState.Loading)
    val state: StateFlow<UiState<ApprovalsData>> = _state.asStateFlow()

    /** 正在加载标志，加载期间忽略重复触发 */
    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    private val _tab = MutableStateFlow("PENDING")
    val tab: StateFlow<String> = _tab.asStateFlow()

    fun switchTab(status: String) {
        if (_tab.value == status) return
        _tab.value = status
        load(force = true)
    }

    fun load(force: Boolean = false) {
        // The flag is checked and set on the calling thread before launching, so a call made while
        // a load runs returns at once, even with force.
        if (_refreshing.value) return
        _refreshing.value = true
        val loadedTab = _tab.value
        viewModelScope.launch {
            try {
                // force=true 时强制回到 Loading，否则仅在无数据时置 Loading
                if (force || _state.value !is UiState.Success) _state.value = UiState.Loading
                // ALL becomes a null status, meaning no filter; any other tab value, such as
                // PENDING, is passed through as is.
                val status = loadedTab.takeIf { it != "ALL" }
                var forbidden = false
                var forbiddenHint: String? = null
                // Only an ApiException with HTTP 403 falls back to an empty PageResult, marking the
                // data forbidden and keeping its message; any other failure shows as the error.
                val requests = runCatching { repo.nicknameRequests(status) }
                    .onFailure { if (it is ApiException && it.httpCode == 403) { forbidden = true; forbiddenHint = it.message } else throw it }
                    .getOrNull() ?: PageResult()
                // A failure here becomes an empty list, so it never turns the whole screen into
                // Error.
                val mine = runCatching { repo.myNicknameRequests() }.getOrNull()?.list
                    ?.filter { it.status == "PENDING" }  // 仅保留自己待处理的申请
                    ?: emptyList()
                // 无审核权限时为 0；待审 tab 直接取总数，否则单独查询待审数
                val pendingCount = when {
                    forbidden -> 0L
                    status == "PENDING" -> requests.total
                    else -> runCatching { repo.pendingNicknameCount() }.getOrDefault(0L)
                }
                // The shared badge is left alone when forbidden, so the 0 caused by missing
                // permission does not overwrite it.
                if (!forbidden) PendingBadge.update(pendingCount)
                _state.value = UiState.Success(ApprovalsData(requests, mine, pendingCount, forbidden, forbiddenHint))
            } catch (e: Throwable) {
                // Cancellation is rethrown so a cleared scope ends the coroutine instead of
                // showing an error.
                if (e is CancellationException) throw e
                _state.value = UiState.Error(e.displayMessage())
            } finally {
                // Reset in finally so every outcome, including cancellation, lets the next load
                // run; a tab switched meanwhile is loaded now.
                _refreshing.value = false
                if (_tab.value != loadedTab) load(force = true)
            }
        }
    }
}
