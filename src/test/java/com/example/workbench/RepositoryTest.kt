/*
 * Checks how AppGraph.repository turns server answers into ApiException fields, and what session
 * and profile state remains when a login or logout call fails. The Backend rule stubs answers by
 * path; each test stubs first, then calls the repository through runBlocking and inspects the
 * result or the thrown exception.
 */
package com.example.workbench

import com.example.workbench.core.AppGraph
import com.example.workbench.core.network.ApiException
import com.example.workbench.data.MyNicknameRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** WorkbenchRepository's error rules and session handling, against a MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    @get:Rule val backend = Backend()
    /**
     * A getter, so each use reads AppGraph.repository again rather than keeping one instance from
     * construction.
     */
    private val repo get() = AppGraph.repository

    /**
     * Runs the suspend block to completion and returns the ApiException it threw; the test fails
     * if nothing is thrown or the exception has another type.
     */
    private fun failure(block: suspend () -> Any) = assertThrows(ApiException::class.java) { runBlocking { block() } }

    @Test fun failedAnswersBecomeApiExceptions() {
        backend.error("/api/tms/orders", 403, "没有权限")
        failure { repo.tmsOrders() }.run { assertEquals(listOf("e403", "没有权限", 403), listOf(code, message, httpCode)) }
        // An HTML body on a 500 carries no server message, so the code and message are built from
        // the status: "http_500" and "请求失败（500）".
        backend.reply("/api/tms/orders", "<html>oops</html>", 500)
        failure { repo.tmsOrders() }.run { assertEquals(listOf("http_500", "请求失败（500）", 500), listOf(code, message, httpCode)) }
        // A successful status whose body cannot be parsed gives "bad_response".
        backend.reply("/api/tms/orders", "not json")
        assertEquals("bad_response", failure { repo.tmsOrders() }.code)
        // For the dashboard, a 204 with no body is an "empty_body" error, unlike the nickname
        // request below.
        backend.reply("/api/tms/dashboard", "", 204)
        failure { repo.tmsDashboard() }.run { assertEquals(listOf("empty_body", 204), listOf(code, httpCode)) }
    }

    @Test fun myNicknameRequestWithNoContentIsEmptyButServerErrorThrows() {
        backend.reply("/api/nickname-requests/mine/latest", "", 204)
        // For this call a 204 yields a default MyNicknameRequest instead of throwing.
        assertEquals(MyNicknameRequest(), runBlocking { repo.myNicknameRequest() })
        backend.error("/api/nickname-requests/mine/latest", 500, "服务异常")
        assertEquals(500, failure { repo.myNicknameRequest() }.httpCode)
    }

    @Test fun loginWhoseProfileFailsLeavesNoSession() {
        backend.reply("/api/auth/login", """{"accessToken":"a-1","refreshToken":"r-1"}""")
        backend.error("/api/auth/me", 500, "资料服务异常")
        // The profile call's error message comes through login unchanged, and the tokens from the
        // login answer must not be kept.
        assertEquals("资料服务异常", failure { repo.login("alice", "alice123") }.message)
        assertNull(backend.session.accessToken())
        assertNull(repo.profile.value)
    }

    @Test fun logoutClearsSessionEvenWhenServerFails() {
        backend.signedIn(BOB)
        // Loads a profile first, so that logout clearing it is really checked.
        runBlocking { repo.me() }
        backend.error("/api/auth/logout", 500, "服务异常")
        runBlocking { repo.logout() }
        assertFalse(runBlocking { repo.isLoggedIn() })
        assertNull(repo.profile.value)
    }
}
