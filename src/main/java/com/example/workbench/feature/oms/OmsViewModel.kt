/*
 * Loads order-management data for a screen and exposes it as state flows for the UI to observe.
 * load fetches a dashboard, an order list and a product list in parallel into one OmsData, and
 * refreshing guards it against overlapping runs. A separate detail flow holds a single order
 * fetched by id, cleared again by closeDetail, which also cancels a fetch still running. The
 * selected tab is a plain string that callers set from the companion constants.
 */
package com.example.workbench.feature.oms

import androidx.lifecycle.viewModelScope
import com.example.workbench.core.AppGraph
import com.example.workbench.core.ui.BaseViewModel
import com.example.workbench.core.ui.UiState
import com.example.workbench.core.ui.displayMessage
import com.example.workbench.data.OmsOrder
import com.example.workbench.data.repository.WorkbenchRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class OmsViewModel : BaseViewModel() {
    private val repo = AppGraph.repository

    private val _state = MutableStateFlow<UiState<OmsData>>(UiState.Loading)
    val state: StateFlow<UiState<OmsData>> = _state.asStateFlow()

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    private val _tab = MutableStateFlow(TAB_ORDERS)
    val tab: StateFlow<String> = _tab.asStateFlow()

    fun switchTab(tab: String) { _tab.value = tab }

    fun load(force: Boolean = false) {
        // A load still in flight makes later calls return at once, including forced ones, so only
        // one fetch runs at a time.
        if (_refreshing.value) return
        _refreshing.value = true
        viewModelScope.launch {
            try {
                // On a non-forced refresh after a success, the old data stays visible instead of a
                // spinner.
                if (force || _state.value !is UiState.Success) _state.value = UiState.Loading
                // 三个模块独立：某一个失败降级，其余正常展示
                val dash = async { runCatching { repo.omsDashboard() } }
                val ord  = async { runCatching { repo.omsOrders() } }
                val prod = async { runCatching { repo.omsProducts() } }
                // runCatching keeps each failure inside its own result, so one failed call does
                // not cancel the other two; the later await calls return these same finished
                // results.
                val results = listOf(dash.await(), ord.await(), prod.await())
                // Example: the dashboard fails and both lists succeed, giving Success with a null
                // dashboard, its error message, and both lists filled.
                if (results.any { it.isSuccess }) {
                    _state.value = UiState.Success(
                        OmsData(
                            dash.await().getOrNull(),  dash.await().exceptionOrNull()?.displayMessage(),
                            ord.await().getOrNull()?.list ?: emptyList(), ord.await().exceptionOrNull()?.displayMessage(),
                            prod.await().getOrNull()?.list ?: emptyList(), prod.await().exceptionOrNull()?.displayMessage(),
                        ),
                    )
                } else {
                    // All three failed here, so only the dashboard's message is shown.
                    _state.value = UiState.Error(results.first().exceptionOrNull()!!.displayMessage())
                }
            } catch (e: CancellationException) { throw e }
            catch (e: Throwable) { _state.value = UiState.Error(e.displayMessage()) }
            finally { _refreshing.value = false }
        }
    }

    private val _detail = MutableStateFlow<UiState<OmsOrder>?>(null)
    val detail: StateFlow<UiState<OmsOrder>?> = _detail.asStateFlow()
    private var detailJob: Job? = null

    fun openDetail(id: Long) {
        // A detail request already loading blocks a second one until it finishes.
        if (_detail.value is UiState.Loading) return
        _detail.value = UiState.Loading
        detailJob = viewModelScope.launch {
            try { _detail.value = UiState.Success(repo.omsOrderDetail(id)) }
            catch (e: CancellationException) { throw e }
            catch (e: Throwable) { _detail.value = UiState.Error(e.displayMessage()) }
        }
    }

    /**
     * A null detail means no detail is being shown.
     */
    fun closeDetail() { detailJob?.cancel(); _detail.value = null }

    companion object {
        const val TAB_ORDERS = "ORDERS"
        const val TAB_PRODUCTS = "PRODUCTS"
        const val TAB_TOP = "TOP"
    }
}
