/*
 * Drives the overview screen by working out which sections the current permissions allow, keeping
 * the selected tab within them, and loading every visible section, the pending badge count and the
 * user's own nickname request in parallel inside one coroutine. Results go to the state flow as
 * Loading, Success or Error. The refreshing flag guards against overlapping loads and is always
 * cleared in finally.
 */
package com.example.workbench.feature.overview

import androidx.lifecycle.viewModelScope
import com.example.workbench.core.AppGraph
import com.example.workbench.core.ui.BaseViewModel
import com.example.workbench.core.ui.UiState
import com.example.workbench.core.ui.displayMessage
import com.example.workbench.feature.auth.AuthState
import com.example.workbench.feature.main.PendingBadge
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 工作台·概览页。
 *
 * 根据权限决定可见区块（[OverviewSection.OPS]/[OverviewSection.CRM]），
 * 进入时并发拉取各区块数据，并刷新待办徽标。
 */
class OverviewViewModel : BaseViewModel() {
    private val repo = AppGraph.repository
    private val _state = MutableStateFlow<UiState<OverviewData>>(UiState.Loading)
    val state: StateFlow<UiState<OverviewData>> = _state.asStateFlow()
    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    /** 当前选中子标签；[load] 开始时按可见 tabs 校准，不可见时取首个可见 tab。 */
    private val _selected = MutableStateFlow<OverviewSection?>(null)
    val selected: StateFlow<OverviewSection?> = _selected.asStateFlow()

    fun select(section: OverviewSection) { _selected.value = section }

    /** 按当前用户的权限码计算可见子标签列表。 */
    private fun visibleTabs(): List<OverviewSection> {
        // With no profile the list is empty, so load requests no section and ends in Success with
        // no section data rather than Error.
        val codes = AuthState.profile.value?.permissionCodes ?: return emptyList()
        return buildList {
            // OPS appears only when both codes are held.
            if ("user:list" in codes && "dashboard:view" in codes) add(OverviewSection.OPS)
            if ("crm:read" in codes) add(OverviewSection.CRM)
        }
    }

    /**
     * 并发拉取：可见 tabs 的区块接口 + 待办徽标 + 我的昵称申请。
     * 任一区块失败仅记该区块错误，不影响其它区块；**全部区块均失败**才升级为
     * [UiState.Error]。
     */
    fun load(force: Boolean = false) {
        // A call made while a load is running is dropped, not queued, even when force is true.
        if (_refreshing.value) return
        _refreshing.value = true
        viewModelScope.launch {
            try {
                // A plain reload after a success keeps the old data on screen instead of showing
                // Loading.
                if (force || _state.value !is UiState.Success) _state.value = UiState.Loading
                val visible = visibleTabs()
                // If CRM was selected but only OPS is visible, OPS is selected; if nothing is
                // visible, the selection becomes null.
                _selected.value = _selected.value?.takeIf { it in visible } ?: visible.firstOrNull()
                // 待办徽标（失败=0）+ 两个区块拉取 + 昵称申请，彼此独立 → 并发。
                val pending = async { runCatching { repo.pendingNicknameCount() }.getOrDefault(0L) }
                val myReq = async { runCatching { repo.myNicknameRequest() }.getOrNull() }
                // Null means the section is hidden, which differs from a failed Result;
                // listOfNotNull below drops hidden sections.
                val ops = async { if (OverviewSection.OPS in visible) runCatching { repo.adminDashboard() } else null }
                val crm = async { if (OverviewSection.CRM in visible) runCatching { repo.workbench() } else null }
                // The badge updates before the section results are checked, so it updates even
                // when every section fails.
                val pendingCount = pending.await()
                PendingBadge.update(pendingCount)
                val opsRes = ops.await()
                val crmRes = crm.await()
                val allResults = listOfNotNull(opsRes, crmRes)
                // If OPS fails and CRM succeeds, the result is Success with opsError set and opsData
                // null; only when both visible sections fail does the state become Error with the
                // OPS message.
                if (allResults.isNotEmpty() && allResults.all { it.isFailure }) {
                    // 全败升级顶层错误；部分成功时由区块自身展示错误。
                    _state.value = UiState.Error(allResults.first().exceptionOrNull()!!.displayMessage())
                    return@launch
                }
                val crmData = crmRes?.getOrNull()
                val crmError = crmRes?.exceptionOrNull()?.displayMessage()
                val opsData = opsRes?.getOrNull()
                val opsError = opsRes?.exceptionOrNull()?.displayMessage()
                // 我的昵称申请：仅保留待审批/被驳回状态。
                val reqStatus = myReq.await()
                    ?.status?.takeIf { it == "PENDING" || it == "REJECTED" }
                _state.value = UiState.Success(OverviewData(visible, crmData, crmError, opsData, opsError, pendingCount, reqStatus))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing the scope is not reported as an Error.
                throw e
            } catch (e: Throwable) {
                // 兜底：未预期异常统一转为顶层错误。
                _state.value = UiState.Error(e.displayMessage())
            } finally { _refreshing.value = false }
        }
    }
}
