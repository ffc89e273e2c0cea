/*
 * Renders the customer records held by a CrmWorkbench as a vertical list of rows, or a placeholder
 * box when there are none. Each row turns the raw creation time, level and status into display
 * text with shared formatting helpers from the ui package.
 */
package com.example.workbench.feature.overview

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.workbench.data.CrmWorkbench
import com.example.workbench.ui.EmptyBox
import com.example.workbench.ui.WbTag
import com.example.workbench.ui.formatDateTime
import com.example.workbench.ui.levelLabel
import com.example.workbench.ui.statusLabel

/**
 * 客户建档列表：姓名、建档时间、等级、状态。
 */
@Composable
internal fun CrmCustomerList(workbench: CrmWorkbench) {
    // An empty list returns early with the placeholder, so the Column and its bottom padding are
    // never emitted.
    if (workbench.customers.isEmpty()) {
        EmptyBox("还没有建档的客户")
        return
    }
    Column(
        modifier = Modifier.padding(bottom = 8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // This is a plain loop rather than a lazy list, so every customer is composed at once, in
        // the list's own order.
        for (customer in workbench.customers) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the text column all leftover width, which keeps both tags at the
                // row's right edge whatever the name length.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        customer.name,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        "建档于 ${formatDateTime(customer.createdAt)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.size(8.dp))
                WbTag(levelLabel(customer.level))
                // The gap between the two tags is 6 dp, narrower than the 8 dp gap between the
                // text and the first tag.
                Spacer(Modifier.size(6.dp))
                WbTag(statusLabel(customer.status))
            }
        }
    }
}
