/*
 * The brand colours and the app's Material theme.
 */
package com.example.workbench.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val brandIndigo = Color(0xFF4F46E5)
val brandSky = Color(0xFF0EA5E9)
val brandEmerald = Color(0xFF10B981)
val brandAmber = Color(0xFFF59E0B)
val brandRose = Color(0xFFF43F5E)

@Composable
fun WorkbenchTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = brandIndigo,
            secondary = brandSky,
            background = Color(0xFFF5F6FA),
            surface = Color(0xFFF5F6FA),
        ),
        content = content,
    )
}
