package com.dalvorio.app.domain

import com.dalvorio.app.core.model.MediaType

object DriveCategoryStats {
    /** Soma, por categoria, os bytes de [a] e [b]. */
    fun mergeBytes(a: Map<MediaType, Long>, b: Map<MediaType, Long>): Map<MediaType, Long> =
        (a.keys + b.keys).associateWith { (a[it] ?: 0L) + (b[it] ?: 0L) }
}

/** Ocupação do Drive; [otherBytes] é o usado que não é backup protegido. */
data class DriveUsageBreakdown(
    val usedBytes: Long,
    val otherBytes: Long,
    val freeBytes: Long,
    val percentUsed: Int,
)

object DriveUsage {
    fun breakdown(totalBytes: Long, freeBytes: Long, protectedByCategory: Map<MediaType, Long>): DriveUsageBreakdown {
        val total = totalBytes.coerceAtLeast(0L)
        val free = freeBytes.coerceIn(0L, total)
        val used = total - free
        val protected = protectedByCategory.values.sum()
        val percent = if (total > 0L) (used * 100 / total).toInt() else 0
        return DriveUsageBreakdown(used, (used - protected).coerceAtLeast(0L), free, percent)
    }
}
