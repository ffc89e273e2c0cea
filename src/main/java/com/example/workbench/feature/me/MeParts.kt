/*
 * The cards of the "me" page: profile, info rows, menu, about, the logout button and the footer.
 */
package com.example.workbench.feature.me

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Badge
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Policy
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.workbench.data.Profile
import com.example.workbench.ui.theme.brandIndigo

@Composable
private fun WhiteCard(content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(Color.White)) {
        Column(Modifier.padding(18.dp)) { content() }
    }
}

@Composable
internal fun ProfileCard(profile: Profile?) = WhiteCard {
    Row(verticalAlignment = Alignment.CenterVertically) {
        val name = profile?.nickname?.ifBlank { null } ?: profile?.account ?: "未登录"
        Box(Modifier.size(48.dp).background(brandIndigo, CircleShape), contentAlignment = Alignment.Center) {
            Text(name.take(1), color = Color.White, style = MaterialTheme.typography.titleLarge)
        }
        Spacer(Modifier.size(14.dp))
        Column {
            Text(name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text("账号 ${profile?.account.orEmpty()}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    Spacer(Modifier.height(12.dp))
    InfoRow(Icons.Rounded.Badge, "编号", profile?.id?.toString() ?: "-")
    InfoRow(Icons.Rounded.Key, "权限", profile?.permissionCodes?.joinToString()?.ifBlank { null } ?: "无")
}

@Composable
internal fun InfoRow(icon: ImageVector, label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(18.dp), tint = brandIndigo)
        Spacer(Modifier.size(10.dp))
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.size(12.dp))
        Text(value, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.End)
    }
}

@Composable
internal fun MenuCard(onPrivacy: () -> Unit, onTerms: () -> Unit) = WhiteCard {
    Text("隐私政策", Modifier.fillMaxWidth().clickable(onClick = onPrivacy).padding(vertical = 10.dp))
    Text("用户协议", Modifier.fillMaxWidth().clickable(onClick = onTerms).padding(vertical = 10.dp))
}

@Composable
internal fun AboutCard() = WhiteCard {
    Text("关于", style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(8.dp))
    InfoRow(Icons.Rounded.Info, "应用", "员工工作台")
    InfoRow(Icons.Rounded.Description, "内容", "概览 · 审批 · TMS · WMS · OMS")
    InfoRow(Icons.Rounded.Policy, "说明", "仅限内部员工使用")
}

@Composable
internal fun LogoutButton(onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text("退出登录", color = Color(0xFFD92D20))
    }
}

@Composable
internal fun Footer() {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text("Workbench", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
    }
}
