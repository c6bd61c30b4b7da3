/*
 * Checks that DataStoreSettingsStore persists whole AppSettings values through successive update
 * transforms, each of which sees the result of the one before. It also checks that
 * resolvedDeviceName uses the stored name, or Build.MODEL when the name is null.
 */
package com.dalvorio.app.data.settings

import android.os.Build
import androidx.test.core.app.ApplicationProvider
import com.dalvorio.app.core.model.FolderSelection
import com.dalvorio.app.core.model.SelectionMode
import com.dalvorio.app.core.model.USB_CATEGORIES_COMPLETE
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataStoreSettingsStoreTest {
    @Test
    fun updatesPersistNestedPartsAndABlankNameFallsBackToTheModel() = runBlocking {
        val store = DataStoreSettingsStore(ApplicationProvider.getApplicationContext())
        val folders = FolderSelection(SelectionMode.SELECTED_FOLDERS, listOf("DCIM/Camera"))
        store.update { it.copy(deviceName = "Celular da Ana", folderSelection = folders, usbCategorySelection = USB_CATEGORIES_COMPLETE) }
        // This transform reads knownDrives from the first update's result, so a later partial copy
        // keeps the earlier folder and category selections.
        store.update { it.copy(knownDrives = it.knownDrives + KnownDrive("d1", "SANDISK")) }
        val saved = store.settings.first()
        // The first AppSettings field stays null because neither update set it.
        assertEquals(AppSettings(null, "Celular da Ana", folders, USB_CATEGORIES_COMPLETE, listOf(KnownDrive("d1", "SANDISK"))), saved)
        assertEquals("Celular da Ana", resolvedDeviceName(saved))

        // Clearing the name must leave the stored folder selection as it was.
        store.update { it.copy(deviceName = null) }
        assertEquals(Build.MODEL, resolvedDeviceName(store.settings.first()))
        assertEquals(folders, store.settings.first().folderSelection)
    }
}
