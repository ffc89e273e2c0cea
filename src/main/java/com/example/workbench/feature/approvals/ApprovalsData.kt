/*
 * Holds one snapshot of the approvals screen: a page of requests, the user's own pending requests,
 * the pending total, and the 403 review state.
 */
package com.example.workbench.feature.approvals

import com.example.workbench.data.NicknameRequestRow
import com.example.workbench.data.PageResult

data class ApprovalsData(
    val requests: PageResult<NicknameRequestRow>,
    val mine: List<NicknameRequestRow>,
    val pendingCount: Long,
    val reviewForbidden: Boolean,
    /** 后端 403 的 message，用于提示文案 */
    val reviewForbiddenHint: String?,
)
