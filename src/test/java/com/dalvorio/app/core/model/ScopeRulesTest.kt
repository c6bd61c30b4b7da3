/*
 * Unit tests for the pure scope rules in core.model: which media permissions the USB category gate
 * asks for, how denied grants shrink a selection and change its inferred profile, the resolver's
 * default, and folder-list normalization. None of them needs an Android runtime.
 */
package com.dalvorio.app.core.model

import com.dalvorio.app.core.model.UsbCategoryPermissionGate.READ_MEDIA_AUDIO
import com.dalvorio.app.core.model.UsbCategoryPermissionGate.READ_MEDIA_VIDEO
import org.junit.Assert.assertEquals
import org.junit.Test

class ScopeRulesTest {
    @Test
    fun permissionGateAsksOnlyForMissingMediaPermissionsFromAndroid13() {
        // SDK 32 is below 33, so even the complete profile asks for nothing.
        assertEquals(emptyList<String>(), UsbCategoryPermissionGate.permissionsToRequest(USB_CATEGORIES_COMPLETE, 32, emptySet()))
        assertEquals(listOf(READ_MEDIA_VIDEO, READ_MEDIA_AUDIO), UsbCategoryPermissionGate.permissionsToRequest(USB_CATEGORIES_COMPLETE, 33, emptySet()))
        // Video is already granted, so only audio is left; messenger media needs both.
        assertEquals(listOf(READ_MEDIA_AUDIO), UsbCategoryPermissionGate.permissionsToRequest(USB_CATEGORIES_COMPLETE, 35, setOf(READ_MEDIA_VIDEO)))
        assertEquals(emptyList<String>(), UsbCategoryPermissionGate.permissionsToRequest(UsbCategorySelection(photos = true, documents = true), 35, emptySet()))
    }

    @Test
    fun deniedGrantReducesTheSelectionAndItsProfile() {
        // Denying audio turns off audio and messenger media, leaving photos, videos and documents,
        // which matches neither profile.
        val reduced = UsbCategoryPermissionGate.applyGrantResult(USB_CATEGORIES_COMPLETE, mapOf(READ_MEDIA_VIDEO to true, READ_MEDIA_AUDIO to false))
        assertEquals(UsbCategorySelection(photos = true, videos = true, documents = true, chosen = true), reduced)
        assertEquals(UsbCategoryProfile.CUSTOM, reduced.inferredProfile())
        // A permission absent from the result map does not count as denied.
        assertEquals(USB_CATEGORIES_ESSENTIAL, UsbCategoryPermissionGate.applyGrantResult(USB_CATEGORIES_ESSENTIAL, mapOf(READ_MEDIA_VIDEO to true)))
        assertEquals(UsbCategoryProfile.ESSENTIAL, UsbCategoryResolver.resolve(UsbCategorySelection()).inferredProfile())
        // The chosen flag is ignored when inferring the profile.
        assertEquals(UsbCategoryProfile.COMPLETE, USB_CATEGORIES_COMPLETE.copy(chosen = false).inferredProfile())
    }

    @Test
    fun normalizedFoldersTrimsDedupesAndSorts() {
        // " / " trims to "/" and then to "", so it is dropped; "DCIM/Camera/" duplicates "
        // DCIM/Camera" once trimmed.
        assertEquals(
            listOf("DCIM/Camera", "Pictures"),
            FolderSelection.normalizedFolders(listOf("/Pictures/", " DCIM/Camera", "", "DCIM/Camera/", " / ")),
        )
    }
}
