/*
 * Lets the user pick images and videos with the system document picker, lists the chosen items by
 * display name, and on request passes the selected URIs and a delete-original flag to
 * VaultGraph.import.pickAndEncrypt. The returned counts are shown as a summary, after which
 * VaultGraph.tryAutoSync is called. All screen state lives in the remembered variables below. A
 * new pick replaces the selection and clears the last result, and the import coroutine sets and
 * clears the importing flag around the call.
 */
package com.zensarix.vault.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.zensarix.vault.VaultGraph
import com.zensarix.vault.ui.components.TopBar
import com.zensarix.vault.ui.icons.Lucide
import com.zensarix.vault.ui.icons.LucideIcon
import com.zensarix.vault.ui.theme.Tokens
import com.zensarix.vault.vault.ImportMedia
import kotlinx.coroutines.launch

@Composable
fun ImportScreen(nav: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These use remember rather than rememberSaveable, so the selection, toggle and result reset
    // whenever the activity is recreated.
    var uris by remember { mutableStateOf(emptyList<Uri>()) }
    var importing by remember { mutableStateOf(false) }
    var deleteOriginal by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<ImportMedia.ImportResult?>(null) }

    // OpenMultipleDocuments yields an empty list when the user cancels, which sends the screen
    // back to the picker button. Clearing result stops counts from a previous import showing next
    // to a new selection.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { sel ->
        uris = sel
        result = null
    }

    Column(Modifier.fillMaxSize().background(Tokens.background)) {
        TopBar("导入到保险箱", onBack = { nav.popBackStack() })

        // 隐私说明卡
        Box(
            Modifier
                .fillMaxWidth()
                .padding(12.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Tokens.surface)
                .padding(12.dp),
        ) {
            Row(verticalAlignment = Alignment.Top) {
                LucideIcon(Lucide.info, tint = Tokens.primary, size = 20)
                Column(Modifier.padding(start = 8.dp)) {
                    Text("从系统相册选择照片，将被加密保存到本应用私密保险箱。", color = Tokens.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Text("系统原图不会受到影响；可选在导入后删除系统原图以释放空间。", color = Tokens.textSecondary, fontSize = 13.sp)
                }
            }
        }

        // An empty selection shows only the picker button; any selection switches to the list, the
        // toggle and the import controls.
        if (uris.isEmpty()) {
            Box(Modifier.fillMaxSize().weight(1f), contentAlignment = Alignment.Center) {
                Button(
                    onClick = { picker.launch(arrayOf("image/*", "video/*")) },
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Tokens.primary),
                ) {
                    LucideIcon(Lucide.plus, tint = Tokens.textInverse, size = 16)
                    Text("  选择系统相册中的照片", color = Tokens.textInverse)
                }
            }
        } else {
            LazyColumn(
                Modifier.fillMaxWidth().weight(1f).padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Each row calls nameOf, which runs a content resolver query every time the row is
                // composed.
                items(uris) { u ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(Tokens.surface)
                            .clip(RoundedCornerShape(8.dp))
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        LucideIcon(Lucide.image, tint = Tokens.textSecondary, size = 20)
                        Text(
                            nameOf(context, u),
                            Modifier.padding(start = 8.dp).weight(1f),
                            color = Tokens.textPrimary,
                            fontSize = 14.sp,
                        )
                        // The check mark is drawn for every selected item and does not reflect the
                        // import outcome.
                        LucideIcon(Lucide.check, tint = Tokens.success, size = 18)
                    }
                }
            }

            Row(
                Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("导入后删除系统原图", Modifier.weight(1f), color = Tokens.textPrimary, fontSize = 14.sp)
                // The toggle value is read only when the import starts and is passed unchanged as
                // the second argument to pickAndEncrypt.
                Switch(
                    checked = deleteOriginal,
                    onCheckedChange = { deleteOriginal = it },
                    colors = SwitchDefaults.colors(checkedTrackColor = Tokens.primary),
                )
            }

            // importing is true only between the start of the pickAndEncrypt call and its return.
            if (importing) {
                Text("正在加密 ${uris.size} 项…", Modifier.fillMaxWidth().padding(horizontal = 12.dp), color = Tokens.textSecondary, fontSize = 14.sp)
            }
            // The colour and wording depend only on failed. For example, success 5 and failed 0
            // gives the success colour with a count of 5, while success 3 and failed 2 gives the
            // warning colour with both counts.
            result?.let {
                Text(
                    if (it.failed == 0) "已加密导入 ${it.success} 张到保险箱" else "成功 ${it.success} 张，失败 ${it.failed} 张",
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    color = if (it.failed == 0) Tokens.success else Tokens.warning,
                    fontSize = 14.sp,
                )
            }

            Button(
                onClick = {
                    scope.launch {
                        // Setting the flag first disables the import button through enabled =
                        // !importing and shows the progress line. This keeps a second tap from
                        // starting another import of the same URIs.
                        importing = true
                        result = VaultGraph.import.pickAndEncrypt(uris, deleteOriginal)
                        importing = false
                        // Sync is attempted after importing is cleared, so the button is enabled
                        // again while sync runs. It runs whatever the failure count.
                        VaultGraph.tryAutoSync()
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(12.dp).height(48.dp),
                enabled = !importing,
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Tokens.primary),
            ) {
                Text("导入并加密（已选 ${uris.size} 张）", color = Tokens.textInverse)
            }

            // The done link appears only when nothing failed; with any failure the user stays on
            // the screen and can retry with the same selection.
            result?.let { r ->
                if (r.failed == 0) {
                    Text(
                        "完成",
                        Modifier
                            .fillMaxWidth()
                            .clickable { nav.popBackStack() }
                            .padding(12.dp),
                        color = Tokens.primary,
                        fontSize = 14.sp,
                    )
                }
            }
        }
    }
}

/**
 * The lookup queries DISPLAY_NAME through the application context's resolver, and use closes the
 * cursor. Each miss falls through to the URI's last path segment and then to the fixed label: a
 * null cursor, no rows, a missing column, or a null or empty name.
 */
private fun nameOf(context: Context, uri: Uri): String {
    context.applicationContext.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) {
            val idx = it.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
            // getString can return null for the column; orEmpty turns that into an empty string,
            // which ifEmpty then replaces with the fallback.
            if (idx >= 0) return it.getString(idx).orEmpty().ifEmpty { uri.lastPathSegment ?: "未命名" }
        }
    }
    return uri.lastPathSegment ?: "未命名"
}
