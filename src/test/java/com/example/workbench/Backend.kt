/*
 * Test helper: a MockWebServer that answers by path, with the real AppGraph pointed at it, and the
 * wait for a text to show under the Compose test rule.
 */
package com.example.workbench

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.workbench.core.AppGraph
import com.example.workbench.core.store.SessionStore
import com.example.workbench.data.TokenResponse
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource

const val ALICE = """{"id":1,"account":"alice","nickname":"Alice","permissionCodes":["user:list","dashboard:view","crm:read","nickname:review"]}"""
const val BOB = """{"id":2,"account":"bob","nickname":"Bob","permissionCodes":["crm:read"]}"""

class Backend : ExternalResource() {
    private val server = MockWebServer()
    private val routes = ConcurrentHashMap<String, MockResponse>()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val session get() = SessionStore(context)
    val url get() = server.url("/").toString()

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                routes[request.requestUrl!!.encodedPath] ?: MockResponse().setResponseCode(404)
        }
        server.start()
        AppGraph.init(context, url)
    }

    override fun after() = server.shutdown()

    /** Answers [path] with [body], [delayMs] after the request arrives. */
    fun reply(path: String, body: String, code: Int = 200, delayMs: Long = 0) {
        routes[path] = MockResponse().setResponseCode(code).setBody(body).setHeadersDelay(delayMs, TimeUnit.MILLISECONDS)
    }

    fun error(path: String, code: Int, message: String) = reply(path, """{"code":"e$code","message":"$message"}""", code)

    /** A stored session whose profile the server answers with. */
    fun signedIn(profile: String) {
        session.save(TokenResponse("access-1", "refresh-1"))
        reply("/api/auth/me", profile)
    }

    /** Launches MainActivity, first storing a session for [profile] when one is given. */
    fun launch(profile: String? = null): ActivityScenario<MainActivity> {
        profile?.let(::signedIn)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** The requests received so far, oldest first. */
    fun requests(): List<RecordedRequest> = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.toList()
}

fun ComposeTestRule.onAllNodesExist(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitUntil(10_000) { onAllNodesExist(text, substring) }
