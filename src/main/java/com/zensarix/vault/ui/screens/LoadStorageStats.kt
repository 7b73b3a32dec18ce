/*
 * Sums every file's length under the vault directory, recursively, and reads the media count.
 */
package com.zensarix.vault.ui.screens

import androidx.compose.runtime.MutableState
import com.zensarix.vault.VaultGraph

/** 读取私密空间文件大小（MB）与媒体条数。 */
internal suspend fun loadStorageStats(sizeMb: MutableState<Long>, count: MutableState<Int>) {
    sizeMb.value = VaultGraph.fileRepo.vaultDir
        .walkTopDown().filter { it.isFile }.map { it.length() }.sum() / (1024 * 1024)
    count.value = VaultGraph.dao.countMedia()
}
