/*
 * The start (run by start.sh, not by `mvn test`): launches MainActivity under Robolectric, the
 * host, against the server in the `server_url` setting, prints the first screen's text and saves
 * target/screen.png. With -Daccount= and -Dpassword= it signs in first and shows the main screen.
 */
package com.example.workbench

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchMain {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("登录")).fetchSemanticsNodes().isNotEmpty() }
        val account = System.getProperty("account")
        if (!account.isNullOrEmpty()) {
            rule.onNodeWithText("账号").performTextInput(account)
            rule.onNodeWithText("密码").performTextInput(System.getProperty("password").orEmpty())
            rule.onNodeWithText("登录").performClick()
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("概览")).fetchSemanticsNodes().isNotEmpty() }
            Thread.sleep(2_000)
            rule.waitForIdle()
        }
        println(rule.onRoot(useUnmergedTree = true).printToString())
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
