// Stand-in for a USB drive under Robolectric: a removable, mounted StorageVolume on a folder (Robolectric's
// StorageVolumeBuilder and ShadowStorageManager), with its size given to ShadowStatFs. detach() unplugs it.
package com.dalvorio.app.stubs

import android.content.Context
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.StorageVolumeBuilder

object UsbDriveStandIn {
    private fun storage(context: Context) = shadowOf(context.getSystemService(StorageManager::class.java))

    /** Mounts [dir] as a removable drive; sizes in 4 KiB blocks (ShadowStatFs.BLOCK_SIZE). */
    fun attach(context: Context, dir: File, label: String = "PENDRIVE", uuid: String = "1A2B-3C4D", totalBlocks: Int = 262144, freeBlocks: Int = 131072) {
        dir.mkdirs()
        ShadowStatFs.registerStats(dir, totalBlocks, freeBlocks, freeBlocks)
        storage(context).addStorageVolume(
            StorageVolumeBuilder("public:$uuid", dir, label, Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsRemovable(true).setFsUuid(uuid).build(),
        )
    }

    /** Unplugs the drive with [uuid]: its volume leaves the list and its folder is gone. */
    fun detach(context: Context, uuid: String) {
        val sm = storage(context)
        val keep = sm.volumeList.filter { it.uuid != uuid }
        val gone = sm.volumeList.filter { it.uuid == uuid }
        sm.resetStorageVolumeList()
        keep.forEach { sm.addStorageVolume(it) }
        gone.forEach { it.directory?.deleteRecursively() }
    }
}
