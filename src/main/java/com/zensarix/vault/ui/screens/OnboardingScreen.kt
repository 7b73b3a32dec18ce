/*
 * Shows a first-run welcome screen and leaves it for the "all" route once the vault holds any
 * media. It collects the browse media flow, starting from an empty list. A LaunchedEffect
 * navigates as soon as that list becomes non-empty. Otherwise it renders a centred column: an icon
 * tile, a title and description, then EmptyVaultGuide with the same NavController.
 */
package com.zensarix.vault.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.zensarix.vault.VaultGraph

import com.zensarix.vault.ui.icons.Lucide
import com.zensarix.vault.ui.icons.LucideIcon
import com.zensarix.vault.ui.theme.Tokens

/** 首次引导：展示应用说明与空保险箱引导。 */
@Composable
fun OnboardingScreen(nav: NavController) {
    // Back from the import screen with items in the vault, the grid takes over.
    val media by VaultGraph.browse.allMediaFlow().collectAsState(initial = emptyList())
    // Keyed on the Boolean, so the effect restarts only when emptiness flips, not on every list
    // emission; the empty initial value means nothing navigates until the flow emits items.
    LaunchedEffect(media.isNotEmpty()) {
        // Popping "onboarding" inclusively drops this screen from the back stack, so Back from the
        // grid does not return here.
        if (media.isNotEmpty()) nav.navigate("all") { popUpTo("onboarding") { inclusive = true } }
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(Tokens.background)
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Clip comes before background so the fill takes the 20dp rounded shape.
        Box(
            Modifier.size(72.dp).clip(RoundedCornerShape(20.dp)).background(Tokens.selectionBg),
            contentAlignment = Alignment.Center,
        ) {
            LucideIcon(Lucide.camera, tint = Tokens.primary, size = 40)
        }
        Spacer(Modifier.height(20.dp))
        Text("欢迎使用加密相册", color = Tokens.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(8.dp))
        Text(
            "把私密照片从系统相册安全抽离，加密保存在本地保险箱。全程不上传任何服务器。",
            color = Tokens.textSecondary,
            fontSize = 14.sp,
        )
        Spacer(Modifier.height(28.dp))
        EmptyVaultGuide(nav, Modifier.fillMaxSize())
    }
}
