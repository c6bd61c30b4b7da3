/*
 * Checks the per-category byte merge and the drive usage breakdown, where used is total minus free
 * and other is used minus the category bytes.
 */
package com.dalvorio.app.domain

import com.dalvorio.app.core.model.MediaType
import org.junit.Assert.assertEquals
import org.junit.Test

class DriveUsageTest {
    @Test
    fun mergeAddsBytesPerCategory() {
        val merged = DriveCategoryStats.mergeBytes(
            mapOf(MediaType.PHOTO to 100L, MediaType.VIDEO to 5L),
            mapOf(MediaType.PHOTO to 20L, MediaType.AUDIO to 7L),
        )
        // Keys found in one map only are carried over; shared keys are summed.
        assertEquals(mapOf(MediaType.PHOTO to 120L, MediaType.VIDEO to 5L, MediaType.AUDIO to 7L), merged)
    }

    @Test
    fun breakdownSplitsUsedIntoProtectedAndOther() {
        // Total 1000 and free 400 give used 600, and 300+150 category bytes leave other at 150,
        // with 600 of 1000 shown as 60 percent. In the second case used is 999 against 1200
        // category bytes.
        assertEquals(
            DriveUsageBreakdown(usedBytes = 600, otherBytes = 150, freeBytes = 400, percentUsed = 60),
            DriveUsage.breakdown(1000, 400, mapOf(MediaType.PHOTO to 300L, MediaType.VIDEO to 150L)),
        )
        // Live bytes ahead of the free-space reading never make "other" negative; 99.9% is not rounded up to 100.
        assertEquals(
            DriveUsageBreakdown(usedBytes = 999, otherBytes = 0, freeBytes = 1, percentUsed = 99),
            DriveUsage.breakdown(1000, 1, mapOf(MediaType.PHOTO to 1200L)),
        )
        // A zero total with no categories yields all zeros, percentage included, without an error.
        assertEquals(DriveUsageBreakdown(0, 0, 0, 0), DriveUsage.breakdown(0, 0, emptyMap()))
    }
}
