/*
 * Shows a warning screen and, once the user confirms, exports the items whose IDs are in
 * NavArgs.selectedIds into a folder they pick. The system folder picker returns a tree Uri. A
 * coroutine then sets exporting, calls VaultGraph.export.batchExport with the IDs and that Uri,
 * stores the returned count in result, and clears exporting. Those two state values decide whether
 * the bottom area shows progress text, the count with a done button, or the pick-and-export
 * button.
 */
package com.zensarix.vault.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.zensarix.vault.VaultGraph
import com.zensarix.vault.ui.components.TopBar
import com.zensarix.vault.ui.icons.Lucide
import com.zensarix.vault.ui.icons.LucideIcon
import com.zensarix.vault.ui.navigation.NavArgs
import com.zensarix.vault.ui.theme.Tokens
import kotlinx.coroutines.launch

@Composable
fun ExportScreen(nav: NavController) {
    val scope = rememberCoroutineScope()
    // The value is read on first composition and kept by remember across recompositions.
    val ids = remember { NavArgs.selectedIds }
    var exporting by remember { mutableStateOf(false) }
    // Null means no export has finished yet. A number is the count batchExport returned.
    var result by remember { mutableStateOf<Int?>(null) }

    // OpenDocumentTree gives null when the user cancels. In that case nothing runs and the pick
    // button stays on screen.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree: Uri? ->
        if (tree != null) {
            // The scope is tied to this composition, so leaving the screen cancels an export that
            // is still running.
            scope.launch {
                exporting = true
                result = VaultGraph.export.batchExport(ids, tree)
                exporting = false
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(Tokens.background)) {
        TopBar("导出", { nav.popBackStack() })
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LucideIcon(Lucide.alert, tint = Tokens.warning, size = 48)
            Spacer(modifier = Modifier.height(16.dp))
            Text(text = "即将离开加密区", color = Tokens.textPrimary, fontSize = 20.sp)
            Spacer(modifier = Modifier.height(8.dp))
            // The warning says exported photos are saved unencrypted and readable by any app, and
            // it includes ids.size as the number about to be exported.
            Text(
                text = "导出后照片将以明文保存到系统相册/文件，设备上的任何应用都能读取。确认要导出 ${ids.size} 张吗？",
                color = Tokens.textSecondary,
                fontSize = 14.sp,
            )
            Spacer(modifier = Modifier.height(24.dp))
            // Branch order matters. Exporting is checked first, and result is only set after
            // batchExport returns, so a finished export of 3 items shows "3" with a done button.
            // The pick button is gone by then, so it cannot start a second export.
            when {
                exporting -> Text(text = "正在导出…", color = Tokens.textSecondary, fontSize = 14.sp)
                result != null -> {
                    Text(text = "已导出 ${result} 张", color = Tokens.success, fontSize = 16.sp)
                    Spacer(modifier = Modifier.height(12.dp))
                    Button(
                        onClick = { nav.popBackStack() },
                        colors = ButtonDefaults.buttonColors(containerColor = Tokens.primary),
                        content = { Text("完成") },
                    )
                }
                else -> Button(
                    onClick = { picker.launch(null) },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Tokens.primary),
                    content = { Text("选择文件夹并导出") },
                )
            }
        }
    }
}
