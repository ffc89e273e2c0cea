/*
 * Loads the TMS screen's four data sets through the shared repository and publishes the outcome as
 * one UI state stream plus a refreshing flag. load() sets the flag, starts four async fetches,
 * waits for all of them, then folds their results into either a Success with per-section data and
 * error messages or a single Error. The refreshing flag is what keeps calls from overlapping, and
 * it is cleared in finally.
 */
package com.example.workbench.feature.tms

import androidx.lifecycle.viewModelScope
import com.example.workbench.core.AppGraph
import com.example.workbench.core.ui.BaseViewModel
import com.example.workbench.core.ui.UiState
import com.example.workbench.core.ui.displayMessage
import com.example.workbench.data.repository.WorkbenchRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * TMS 业务域 ViewModel：并发加载看板、订单、车辆与司机数据。
 *
 * - 所有 Repository 调用使用 viewModelScope 隔离生命周期，避免屏幕销毁后泄漏协程。
 * - 仅当全部资源加载失败时进入错误状态，否则部分失败以各自的错误信息展示。
 */
class TmsViewModel : BaseViewModel() {

    private val repo: WorkbenchRepository = AppGraph.repository

    private val _state = MutableStateFlow<UiState<TmsData>>(UiState.Loading)
    val state: StateFlow<UiState<TmsData>> = _state.asStateFlow()

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    fun load(force: Boolean = false) {
        // A call made while a load is in flight is dropped, not queued, so force has no effect in
        // that case.
        if (_refreshing.value) return
        _refreshing.value = true
        viewModelScope.launch {
            try {
                // Without force, an existing Success stays on screen during a refresh instead of
                // switching back to Loading.
                if (force || _state.value !is UiState.Success) _state.value = UiState.Loading
                // 四个只读资源并发拉取：dashboard / orders / vehicles / drivers
                val dash = async { runCatching { repo.tmsDashboard() } }
                val orders = async { runCatching { repo.tmsOrders() } }
                val vehicles = async { runCatching { repo.tmsVehicles() } }
                val drivers = async { runCatching { repo.tmsDrivers() } }
                val dashResult = dash.await()
                val ordersResult = orders.await()
                val vehiclesResult = vehicles.await()
                val driversResult = drivers.await()
                val results = listOf(dashResult, ordersResult, vehiclesResult, driversResult)
                val allFailed = results.all { it.isFailure }
                if (allFailed) {
                    // Every result failed here, so the dashboard's exception is non-null and is
                    // the one shown, while the other three messages are dropped.
                    val err = results.first().exceptionOrNull()!!
                    _state.value = UiState.Error(err.displayMessage())
                } else {
                    // Example: if only vehicles fails, the UI gets dashboard, orders and drivers
                    // plus vehiclesError, with vehicles as an empty list.
                    _state.value = UiState.Success(
                        TmsData(
                            dashboard = dashResult.getOrNull(),
                            dashboardError = dashResult.exceptionOrNull()?.displayMessage(),
                            orders = ordersResult.getOrNull() ?: emptyList(),
                            ordersError = ordersResult.exceptionOrNull()?.displayMessage(),
                            vehicles = vehiclesResult.getOrNull() ?: emptyList(),
                            vehiclesError = vehiclesResult.exceptionOrNull()?.displayMessage(),
                            drivers = driversResult.getOrNull() ?: emptyList(),
                            driversError = driversResult.exceptionOrNull()?.displayMessage(),
                        ),
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation of viewModelScope propagates instead of becoming
                // an Error state.
                throw e
            } catch (e: Throwable) {
                _state.value = UiState.Error(e.displayMessage())
            } finally {
                _refreshing.value = false
            }
        }
    }

}
