/*
 * Drives the app's screens against stubbed server answers. Each test stubs paths on Backend,
 * launches the app with a profile JSON, opens a tab and waits for texts to appear. Some tests also
 * read the requests the app sent, to check the query parameters used or that a call was skipped.
 * The 3000dp-tall configuration gives each screen room to lay out content below the first view.
 */
package com.example.workbench

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Each tab's screen, opened from the main screen, against the server's answers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class ScreensTest {
    @get:Rule val backend = Backend()
    /**
     * The empty compose rule starts no activity; Backend.launch starts the app for each test.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val crm = """{"stats":{"customers":5},"customers":[{"name":"华东物流","level":"A","status":"DEAL"}],
        "todos":[{"customerName":"远航贸易","content":"回访报价","nextTime":"2026-12-24T10:00:00","due":"OVERDUE"}]}"""

    /**
     * Waits for the tab label before clicking, because the main screen appears only after launch
     * finishes loading.
     */
    private fun open(profile: String, tab: String) {
        backend.launch(profile)
        compose.waitForText(tab)
        compose.onNodeWithText(tab).performClick()
    }

    /** The status filter of each request-list call received since the last look. */
    private fun listStatuses() = backend.requests().filter { it.requestUrl!!.encodedPath == "/api/nickname-requests" }
        .map { it.requestUrl!!.queryParameter("status") }

    /**
     * disabledUsers 3 is shown as "停用 3" and the pending count 2 as the card text; the CRM part
     * appears only after switching to "业务数据".
     */
    @Test fun overviewShowsOpsAndCrmSectionsWithPendingCard() {
        backend.reply("/api/admin/dashboard", """{"totals":{"totalUsers":12,"disabledUsers":3},"roleDistribution":[{"name":"ADMIN","count":1}]}""")
        backend.reply("/api/crm/workbench", crm)
        backend.reply("/api/nickname-requests/pending-count", """{"count":2}""")
        backend.launch(ALICE)
        compose.waitForText("停用 3")
        compose.waitForText("待审批昵称申请 2 条")
        compose.onNodeWithText("业务数据").performClick()
        compose.waitForText("华东物流")
        compose.waitForText("逾期 1")
    }

    /**
     * The admin dashboard error is shown inside its own section while the CRM section still loads
     * its data.
     */
    @Test fun overviewSectionFailureStaysInItsSection() {
        backend.error("/api/admin/dashboard", 500, "统计服务异常")
        backend.reply("/api/crm/workbench", crm)
        backend.launch(ALICE)
        compose.waitForText("统计服务异常")
        compose.onNodeWithText("业务数据").performClick()
        compose.waitForText("华东物流")
    }

    /**
     * When every section fails, the screen shows the first error's message with a pull-to-retry
     * hint.
     */
    @Test fun overviewAllSectionsFailedShowsScreenError() {
        backend.error("/api/admin/dashboard", 500, "统计服务异常")
        backend.error("/api/crm/workbench", 500, "客户服务异常")
        backend.launch(ALICE)
        compose.waitForText("统计服务异常")
        compose.waitForText("下拉可重试")
    }

    /**
     * Without an admin permission code the ops section is not drawn and its dashboard request is
     * never sent.
     */
    @Test fun overviewSectionsFollowPermissionCodes() {
        backend.reply("/api/crm/workbench", crm)
        backend.launch("""{"id":5,"account":"erin","nickname":"Erin","permissionCodes":["user:list","crm:read"]}""")
        compose.waitForText("华东物流")
        assertFalse(compose.onAllNodesExist("运营数据"))
        assertTrue(backend.requests().none { it.path!!.startsWith("/api/admin/dashboard") })
    }

    @Test fun noPermissionShowsHint() {
        backend.launch("""{"id":3,"account":"carol","nickname":"Carol","permissionCodes":[]}""")
        compose.waitForText("当前账号没有任何权限，请联系管理员开通")
    }

    /**
     * Each status tab triggers a new list request.
     */
    @Test fun approvalsTabsReloadByStatus() {
        backend.reply("/api/nickname-requests", """{"list":[{"id":1,"account":"bob","oldNickname":"Bob","newNickname":"Bobby","status":"PENDING","createdAt":"2026-12-24T08:00:00"}],"total":1}""")
        backend.reply("/api/nickname-requests/pending-count", """{"count":1}""")
        open(ALICE, "审批")
        compose.waitForText("Bob → Bobby")
        compose.waitForText("待审核 1")
        compose.onNodeWithText("已通过").performClick()
        compose.waitForText("已通过（1）")
        compose.onNodeWithText("全部").performClick()
        compose.waitForText("全部（1）")
        // "全部" sends no status parameter, so queryParameter gives null.
        assertEquals(listOf("PENDING", "APPROVED", null), listStatuses().takeLast(3))
    }

    /**
     * A tab chosen while a slow load is still running must still be loaded once that load ends.
     */
    @Test fun approvalsTabSwitchedDuringALoadIsLoadedAfterIt() {
        val list = """{"list":[{"id":1,"account":"bob","oldNickname":"Bob","newNickname":"Bobby","status":"PENDING"}],"total":1}"""
        backend.reply("/api/nickname-requests", list)
        open(ALICE, "审批")
        compose.waitForText("Bob → Bobby")
        // From here on, each list answer is held back for one second.
        backend.reply("/api/nickname-requests", list, delayMs = 1000)
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("审批").performClick()
        compose.onNodeWithText("已通过").performClick()
        // Real time passes between the looper runs, for the delayed answers to arrive.
        val statuses = mutableListOf<String?>()
        // Polls for up to about ten seconds; statuses collects the requests seen in every round,
        // because each look returns only the new ones.
        repeat(100) {
            // Stops sleeping once an APPROVED request has been seen.
            if ("APPROVED" !in statuses) {
                Thread.sleep(100)
                compose.waitForIdle()
                statuses += listStatuses()
            }
        }
        assertTrue(statuses.toString(), "APPROVED" in statuses)
    }

    /**
     * A 403 on the review list becomes a hint on screen, while the user's own requests from
     * "/mine" are still listed.
     */
    @Test fun approvalsWithoutReviewPermissionShowHintAndOwnRequests() {
        backend.error("/api/nickname-requests", 403, "没有权限（需要 nickname:review）")
        backend.reply("/api/nickname-requests/mine", """{"list":[{"id":3,"account":"bob","oldNickname":"Bob","newNickname":"Bobby","status":"PENDING"}],"total":1}""")
        open(BOB, "审批")
        compose.waitForText("没有权限（需要 nickname:review）")
        compose.waitForText("Bob → Bobby")
    }

    /**
     * The orders error appears only in its card, prefixed "运输订单：", while the dashboard, vehicle
     * and driver cards still show their data.
     */
    @Test fun tmsListErrorStaysInItsCard() {
        backend.reply("/api/tms/dashboard", """{"totalVehicles":3,"activeVehicles":2,"idleVehicles":1}""")
        backend.error("/api/tms/orders", 500, "订单服务异常")
        backend.reply("/api/tms/vehicles", """[{"plateNumber":"沪A12345","model":"厢式货车","status":"ACTIVE"}]""")
        backend.reply("/api/tms/drivers", """[{"name":"王师傅","phone":"13800000001","status":"ON_DUTY"}]""")
        open(BOB, "运输")
        compose.waitForText("运输订单：订单服务异常")
        compose.waitForText("活跃 2 · 闲置 1")
        compose.waitForText("沪A12345")
        compose.waitForText("王师傅")
    }

    /**
     * Only the dashboard is stubbed; the screen-wide error shows its message, and no text
     * containing "运输订单" appears.
     */
    @Test fun tmsAllFailedIsScreenErrorWithDashboardMessage() {
        backend.error("/api/tms/dashboard", 500, "看板服务异常")
        open(BOB, "运输")
        compose.waitForText("看板服务异常")
        assertFalse(compose.onAllNodesExist("运输订单", substring = true))
    }

    /**
     * The totals 440 and 200 and "SKU 4" come from the dashboard; "一号仓" and "T恤" come from the two
     * lists.
     */
    @Test fun wmsShowsDashboardFiguresAndLists() {
        backend.reply("/api/wms/dashboard", """{"totalWarehouses":1,"totalSku":4,"totalInventory":440,"monthInbound":200,"monthOutbound":20}""")
        backend.reply("/api/wms/warehouses", """[{"name":"一号仓","location":"上海","capacity":500,"status":"ACTIVE"}]""")
        backend.reply("/api/wms/stock-records", """[{"productName":"T恤","warehouseName":"一号仓","type":"INBOUND","quantity":30}]""")
        open(BOB, "仓储")
        compose.waitForText("440")
        compose.waitForText("200")
        compose.waitForText("SKU 4")
        compose.waitForText("一号仓")
        compose.waitForText("T恤")
    }

    /**
     * Order 7's detail loads and closes, order 8's 404 message is shown, and a detail closed
     * before its delayed answer arrives does not reopen.
     */
    @Test fun omsOrderDetailOpensClosesAndShowsItsError() {
        backend.reply("/api/oms/orders", """{"list":[{"id":7,"orderNo":"O7","channel":"天猫","status":"DONE"},{"id":8,"orderNo":"O8","status":"UNPAID"}],"total":2}""")
        backend.reply("/api/oms/orders/7", """{"id":7,"orderNo":"O7","channel":"天猫","status":"DONE","address":"上海市"}""")
        backend.error("/api/oms/orders/8", 404, "订单不存在")
        open(BOB, "订单")
        compose.waitForText("O7")
        compose.onNodeWithText("O7").performClick()
        compose.waitForText("地址：上海市")
        compose.onNodeWithText("关闭").performClick()
        // Closing happens through recomposition, so the test waits instead of asserting at once.
        compose.waitUntil(10_000) { !compose.onAllNodesExist("订单详情") }
        compose.onNodeWithText("O8").performClick()
        compose.waitForText("订单不存在")
        // A detail closed before its answer arrives stays closed.
        backend.reply("/api/oms/orders/7", """{"id":7,"orderNo":"O7","status":"DONE"}""", delayMs = 500)
        // Closes the dialog that shows order 8's error.
        compose.onNodeWithText("关闭").performClick()
        compose.onNodeWithText("O7").performClick()
        compose.waitForText("订单详情")
        compose.onNodeWithText("关闭").performClick()
        // Waits longer than the 500 ms delay, so the late answer for order 7 has arrived before
        // the check.
        Thread.sleep(1500)
        compose.waitForIdle()
        assertFalse(compose.onAllNodesExist("订单详情"))
    }
}
