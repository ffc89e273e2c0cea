package com.example.workbench

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.workbench.data.TokenResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Start, sign in, the main tabs and sign out, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class AppTest {
    @get:Rule val backend = Backend()
    @get:Rule val compose = createEmptyComposeRule()

    private fun signIn(account: String, password: String) {
        compose.onNodeWithText("账号").performTextInput(account)
        compose.onNodeWithText("密码").performTextInput(password)
        compose.onNodeWithText("登录").performClick()
    }

    @Test fun startWithoutSessionShowsSignIn() {
        backend.launch()
        compose.waitForText("员工工作台")
        compose.onNodeWithText("账号").assertExists()
        assertTrue(backend.requests().isEmpty())
    }

    @Test fun startWithStoredSessionLoadsProfileIntoMainScreen() {
        backend.launch(BOB)
        compose.waitForText("好，Bob", substring = true)
        assertEquals("Bearer access-1", backend.requests().first { it.path == "/api/auth/me" }.getHeader("Authorization"))
    }

    @Test fun expiredSessionReturnsToSignIn() {
        backend.session.save(TokenResponse("old"))
        backend.error("/api/auth/me", 401, "登录已过期")
        backend.launch()
        compose.waitForText("员工工作台")
    }

    @Test fun signInSavesTokensAndOpensMainScreen() {
        backend.reply("/api/auth/login", """{"accessToken":"a-9","refreshToken":"r-9"}""")
        backend.reply("/api/auth/me", BOB)
        backend.launch()
        compose.waitForText("登录")
        signIn(" bob ", "bob123")
        compose.waitForText("好，Bob", substring = true)
        assertEquals("a-9", backend.session.accessToken())
        val login = backend.requests().first { it.path == "/api/auth/login" }
        assertEquals("""{"account":"bob","password":"bob123"}""", login.body.readUtf8())
        assertNull(login.getHeader("Authorization"))
    }

    @Test fun wrongPasswordShowsServerMessageAndEmptyFieldAsksWithoutRequest() {
        backend.error("/api/auth/login", 401, "账号或密码错误")
        backend.launch()
        compose.waitForText("登录")
        compose.onNodeWithText("登录").performClick()
        compose.waitForText("请输入账号和密码")
        assertTrue(backend.requests().isEmpty())
        signIn("bob", "nope")
        compose.waitForText("账号或密码错误")
        assertNull(backend.session.accessToken())
    }

    @Test fun approvalsTabShowsPendingBadgeAndTabsOpenTheirScreens() {
        backend.reply("/api/nickname-requests/pending-count", """{"count":7}""")
        backend.launch(ALICE)
        compose.waitForText("7")
        compose.onNodeWithText("运输").performClick()
        compose.waitForText("运输管理")
        compose.onNodeWithText("仓储").performClick()
        compose.waitForText("仓储管理")
    }

    @Test fun logoutAfterConfirmationRevokesAndReturnsToSignIn() {
        backend.reply("/api/auth/logout", "")
        backend.launch(BOB)
        compose.waitForText("我的")
        compose.onNodeWithText("我的").performClick()
        compose.waitForText(backend.url)
        compose.onNodeWithText("退出登录").performClick()
        compose.waitForText("退出登录？")
        compose.onAllNodesWithText("退出登录").onLast().performClick()
        compose.waitForText("登录") // the sign-in button; the Me page also shows the app's name
        val logout = backend.requests().first { it.path == "/api/auth/logout" }
        assertEquals("Bearer access-1", logout.getHeader("Authorization"))
        assertEquals("""{"refreshToken":"refresh-1"}""", logout.body.readUtf8())
        assertNull(backend.session.accessToken())
    }
}
