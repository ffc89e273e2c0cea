/*
 * Sign-in: the shared signed-in profile, the view model that checks the stored session, signs in
 * and out, and the sign-in screen.
 */
package com.example.workbench.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.workbench.core.AppGraph
import com.example.workbench.core.ui.displayMessage
import com.example.workbench.data.Profile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 当前登录用户，即仓库的 profile。 */
object AuthState {
    val profile: StateFlow<Profile?> get() = AppGraph.repository.profile
}

class AuthViewModel : ViewModel() {
    private val repo = AppGraph.repository

    /** 启动时正在用已存会话拉取资料。 */
    private val _checking = MutableStateFlow(true)
    val checking: StateFlow<Boolean> = _checking.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        viewModelScope.launch {
            // 资料拉取失败（如 token 过期）时留在登录页。
            if (repo.isLoggedIn()) runCatching { repo.me() }
            _checking.value = false
        }
    }

    fun login(account: String, password: String) {
        if (_busy.value) return
        if (account.isBlank() || password.isEmpty()) {
            _error.value = "请输入账号和密码"
            return
        }
        _busy.value = true
        _error.value = null
        viewModelScope.launch {
            try {
                repo.login(account, password)
            } catch (e: Exception) {
                _error.value = e.displayMessage()
            } finally {
                _busy.value = false
            }
        }
    }

    fun logout() {
        viewModelScope.launch { repo.logout() }
    }
}

@Composable
fun LoginScreen(vm: AuthViewModel) {
    var account by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    val busy by vm.busy.collectAsState()
    val error by vm.error.collectAsState()
    Column(
        Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
    ) {
        Text("员工工作台", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text("请使用工作账号登录", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedTextField(account, { account = it }, Modifier.fillMaxWidth(), label = { Text("账号") }, singleLine = true)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(),
            label = { Text("密码") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        Button(onClick = { vm.login(account, password) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text(if (busy) "登录中…" else "登录")
        }
    }
}
