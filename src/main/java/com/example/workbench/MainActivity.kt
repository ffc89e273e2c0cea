/*
 * The launcher: sets up AppGraph, then shows the sign-in screen without a session and the main
 * screen once the profile is loaded.
 */
package com.example.workbench

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.workbench.core.AppGraph
import com.example.workbench.feature.auth.AuthState
import com.example.workbench.feature.auth.AuthViewModel
import com.example.workbench.feature.auth.LoginScreen
import com.example.workbench.feature.main.MainScreen
import com.example.workbench.ui.theme.WorkbenchTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!AppGraph.isInitialized) AppGraph.init(applicationContext)
        setContent {
            WorkbenchTheme {
                Surface(Modifier.fillMaxSize()) {
                    val auth: AuthViewModel = viewModel()
                    val checking by auth.checking.collectAsState()
                    val profile by AuthState.profile.collectAsState()
                    when {
                        checking -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                        profile == null -> LoginScreen(auth)
                        else -> MainScreen()
                    }
                }
            }
        }
    }
}
