/*
 * Renders the signed-in user's profile page from two shared state flows, the auth profile and the
 * selected server, and recomposes whenever either emits. A header sits above a lazily built list
 * of cards and actions. Logout takes two steps: the logout button only sets a remembered
 * confirmation flag, and the dialog shown while that flag is true is the only place that calls
 * logout on the auth view model.
 */
package com.example.workbench.feature.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.workbench.core.AppGraph
import com.example.workbench.feature.auth.AuthState
import com.example.workbench.feature.auth.AuthViewModel
import com.example.workbench.ui.PageHeader

/**
 * The view model defaults to the instance scoped to the nearest ViewModelStoreOwner, so repeated
 * recompositions reuse the same one.
 */
@Composable
fun MeScreen(authVm: AuthViewModel = viewModel()) {
    val profile by AuthState.profile.collectAsState()
    val server by AppGraph.servers.selected.collectAsState()
    var confirmLogout by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The title falls back to the same default label when the profile is null and when the
        // nickname is blank. The subtitle becomes null when the account is missing or blank.
        PageHeader(title = profile?.nickname?.ifBlank { "我的" } ?: "我的", subtitle = profile?.account?.takeIf { it.isNotBlank() })
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
        item { ProfileCard(profile) }
        item {
            Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(Color.White)) {
                Column(Modifier.padding(18.dp)) {
                    Text("当前连接", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(12.dp))
                    // The selected server value is passed through unchanged, so this row always
                    // reflects the latest emission.
                    InfoRow(Icons.Rounded.Cloud, "地址", server)
                }
            }
        }
        item { MenuCard(onPrivacy = { }, onTerms = { }) }
        item { AboutCard() }
        // Tapping only opens the confirmation dialog; no session state changes here.
        item { LogoutButton(onClick = { confirmLogout = true }) }
        item { Footer() }
        }
    }

    // The dialog is declared outside the Column, so it overlays the page rather than taking a slot
    // in the list.
    if (confirmLogout) {
        // Confirming clears the flag before calling logout, which closes the dialog even if logout
        // changes what is shown. Dismissing by tapping outside or pressing cancel only resets the
        // flag.
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = {
                Button(
                    onClick = { confirmLogout = false; authVm.logout() },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD92D20)),
                ) { Text("退出登录") }
            },
            dismissButton = {
                OutlinedButton(onClick = { confirmLogout = false }) {
                    Text("取消")
                }
            },
            title = { Text("退出登录？") },
            text = { Text("退出后需要重新输入账号密码才能进入工作台。") },
            shape = RoundedCornerShape(18.dp),
        )
    }
}
