/*
 * Text helpers shared by the screens: dates, money, the greeting, and the tags for status codes.
 */
package com.example.workbench.ui

import androidx.compose.ui.graphics.Color
import com.example.workbench.ui.theme.brandAmber
import com.example.workbench.ui.theme.brandEmerald
import com.example.workbench.ui.theme.brandIndigo
import com.example.workbench.ui.theme.brandRose
import com.example.workbench.ui.theme.brandSky
import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale

private val Gray = Color(0xFF98A2B3)

/** ISO 时间 "2026-12-24T09:30:00" → "2026-12-24"；空值为 "-"。 */
fun formatDate(iso: String?): String = iso?.takeIf { it.isNotBlank() }?.take(10) ?: "-"

/** ISO 时间 "2026-12-24T09:30:00" → "2026-12-24 09:30"；空值为 "-"。 */
fun formatDateTime(iso: String?): String =
    iso?.takeIf { it.isNotBlank() }?.replace('T', ' ')?.take(16) ?: "-"

/** 金额：满万以“万”计，否则保留两位小数，前缀 ¥。 */
fun formatMoney(amount: Double): String =
    if (amount >= 10_000) "¥" + String.format(Locale.ROOT, "%.1f万", amount / 10_000)
    else formatAmount(amount)

/** 金额：千分位，两位小数，前缀 ¥。 */
fun formatAmount(amount: Double): String = "¥" + String.format(Locale.ROOT, "%,.2f", amount)

fun greeting(hour: Int = LocalTime.now().hour): String = when (hour) {
    in 5..10 -> "早上好"
    in 11..12 -> "中午好"
    in 13..17 -> "下午好"
    else -> "晚上好"
}

fun todayText(date: LocalDate = LocalDate.now()): String {
    val week = "一二三四五六日"[date.dayOfWeek.value - 1]
    return "${date.monthValue}月${date.dayOfMonth}日 星期$week"
}

private fun lookup(map: Map<String, Label>, code: String?): Label =
    map[code] ?: Label(code?.ifBlank { null } ?: "未知", Gray)

private val REQUEST_STATUS = mapOf(
    "PENDING" to Label("待审核", brandAmber),
    "APPROVED" to Label("已通过", brandEmerald),
    "REJECTED" to Label("已驳回", brandRose),
)

private val CUSTOMER_LEVEL = mapOf(
    "A" to Label("A 级", brandRose),
    "B" to Label("B 级", brandAmber),
    "C" to Label("C 级", brandSky),
)

private val CUSTOMER_STATUS = mapOf(
    "NEW" to Label("新建", brandSky),
    "FOLLOWING" to Label("跟进中", brandIndigo),
    "DEAL" to Label("已成交", brandEmerald),
    "LOST" to Label("已流失", Gray),
)

fun requestStatusLabel(code: String?): Label = lookup(REQUEST_STATUS, code)

fun levelLabel(code: String?): Label = lookup(CUSTOMER_LEVEL, code)

fun statusLabel(code: String?): Label = lookup(CUSTOMER_STATUS, code)
