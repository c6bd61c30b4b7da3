/*
 * Maps each media category to its display color and label resource, and turns byte counts and
 * date-time text into pt-BR display strings. Both mappers are exhaustive whens over the category
 * enum, so a new category will not compile until it has an entry in each. Unparseable date text
 * comes back unchanged.
 */
package com.dalvorio.app.ui

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color
import com.dalvorio.app.R
import com.dalvorio.app.core.model.MediaType
import com.dalvorio.app.ui.theme.dalvorioAmber
import com.dalvorio.app.ui.theme.dalvorioGreen
import com.dalvorio.app.ui.theme.dalvorioViolet
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val ptBr: Locale = Locale.forLanguageTag("pt-BR")

fun colorForCategory(type: MediaType): Color = when (type) {
    MediaType.PHOTO -> dalvorioViolet
    MediaType.VIDEO -> Color(0xFF3FA7F5)
    MediaType.DOCUMENT -> dalvorioAmber
    MediaType.AUDIO -> dalvorioGreen
    MediaType.MESSENGER_MEDIA -> Color(0xFFE45FB5)
}

@StringRes
fun categoryLabelRes(type: MediaType): Int = when (type) {
    MediaType.PHOTO -> R.string.usb_category_photos
    MediaType.VIDEO -> R.string.usb_category_videos
    MediaType.DOCUMENT -> R.string.usb_category_documents
    MediaType.AUDIO -> R.string.usb_category_audio
    MediaType.MESSENGER_MEDIA -> R.string.usb_category_messenger_media
}

/** 1024-based units with a pt-BR decimal comma: 512 → "512 B", 1536 → "1,5 KB". */
fun formatBytesHuman(bytes: Long): String {
    // Small values skip the division and print as whole bytes, so 1023 gives "1023 B" and a
    // negative count such as -5 gives "-5 B".
    if (bytes < 1024) return "$bytes B"
    var value = bytes.toDouble()
    var unit = 0
    val units = listOf("B", "KB", "MB", "GB", "TB", "PB")
    // Each pass moves up one unit, so 5 242 880 bytes divides twice to 5.0 and prints "5,0 MB".
    // The unit cap keeps sizes beyond PB in PB rather than running off the list.
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    return String.format(ptBr, "%.1f %s", value, units[unit])
}

/** An ISO-8601 instant or local date-time as "dd/MM/yyyy HH:mm" in the device zone; other text unchanged. */
fun formatDateTimePtBr(raw: String): String {
    val zone = ZoneId.systemDefault()
    // Parsers are tried from instant to offset to local date-time. Local text is read as
    // device-zone time, and if all three fail the raw text is returned.
    val time = runCatching { Instant.parse(raw).atZone(zone) }
        .recoverCatching { OffsetDateTime.parse(raw).atZoneSameInstant(zone) }
        .recoverCatching { LocalDateTime.parse(raw).atZone(zone) }
        .getOrNull() ?: return raw
    return time.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", ptBr))
}
