/*
 * Loads four warehouse data sets in parallel from the shared repository and publishes them as one
 * UI state, alongside a separate refreshing flag. Each fetch is wrapped in runCatching, so a
 * failed request becomes a per-section error message inside a Success state. Error is published
 * only when all four fail or something outside the fetches throws.
 */
package com.example.workbench.feature.wms

import androidx.lifecycle.viewModelScope
import com.example.workbench.core.AppGraph
import com.example.workbench.core.ui.BaseViewModel
import com.example.workbench.core.ui.UiState
import com.example.workbench.core.ui.displayMessage
import com.example.workbench.data.repository.WorkbenchRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class WmsViewModel : BaseViewModel() {
    private val repo: WorkbenchRepository = AppGraph.repository

    private val _state = MutableStateFlow<UiState<WmsData>>(UiState.Loading)
    val state: StateFlow<UiState<WmsData>> = _state.asStateFlow()

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    fun load(force: Boolean = false) {
        // A call made while a load is in flight returns immediately, even if force is true.
        if (_refreshing.value) return
        _refreshing.value = true
        viewModelScope.launch {
            try {
                // On a plain refresh, already shown data stays visible; the state switches to
                // Loading only when forced or when no Success exists yet.
                if (force || _state.value !is UiState.Success) {
                    _state.value = UiState.Loading
                }
                // Each request is held as a Result value, so a failure is kept instead of
                // cancelling the sibling requests.
                val dashboard = async { runCatching { repo.wmsDashboard() } }
                val warehouses = async { runCatching { repo.wmsWarehouses() } }
                val inventory = async { runCatching { repo.wmsInventory() } }
                val records = async { runCatching { repo.wmsStockRecords() } }

                val d = dashboard.await()
                val w = warehouses.await()
                val inv = inventory.await()
                val rec = records.await()

                val results = listOf(d, w, inv, rec)
                if (results.all { it.isFailure }) {
                    // Every result failed at this point, so d always holds an exception, and the
                    // dashboard's message stands for all four.
                    val error = d.exceptionOrNull()!!
                    _state.value = UiState.Error(error.displayMessage())
                } else {
                    _state.value = UiState.Success(
                        WmsData(
                            dashboard = d.getOrNull(),
                            dashboardError = d.exceptionOrNull()?.displayMessage(),
                            warehouses = w.getOrNull() ?: emptyList(),
                            warehousesError = w.exceptionOrNull()?.displayMessage(),
                            inventory = inv.getOrNull() ?: emptyList(),
                            inventoryError = inv.exceptionOrNull()?.displayMessage(),
                            records = rec.getOrNull() ?: emptyList(),
                            recordsError = rec.exceptionOrNull()?.displayMessage(),
                        ),
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of showing an error
                // state.
                throw e
            } catch (e: Throwable) {
                _state.value = UiState.Error(e.displayMessage())
            } finally {
                // The flag is cleared after success, error or cancellation, so later load calls
                // are not blocked.
                _refreshing.value = false
            }
        }
    }
}
