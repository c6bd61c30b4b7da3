package com.dalvorio.app.core.model

import kotlinx.serialization.Serializable

/** Categorias que o backup USB copia; [chosen] diz se o usuário já escolheu. */
@Serializable
data class UsbCategorySelection(
    val photos: Boolean = false,
    val videos: Boolean = false,
    val documents: Boolean = false,
    val audio: Boolean = false,
    val messengerMedia: Boolean = false,
    val chosen: Boolean = false,
) {
    val anySelected: Boolean get() = photos || videos || documents || audio || messengerMedia

    val selectedTypes: Set<MediaType>
        get() = buildSet {
            if (photos) add(MediaType.PHOTO)
            if (videos) add(MediaType.VIDEO)
            if (documents) add(MediaType.DOCUMENT)
            if (audio) add(MediaType.AUDIO)
            if (messengerMedia) add(MediaType.MESSENGER_MEDIA)
        }
}

enum class UsbCategoryProfile { ESSENTIAL, COMPLETE, CUSTOM }

val USB_CATEGORIES_ESSENTIAL = UsbCategorySelection(photos = true, videos = true, chosen = true)

val USB_CATEGORIES_COMPLETE = UsbCategorySelection(
    photos = true, videos = true, documents = true, audio = true, messengerMedia = true, chosen = true,
)

/** O perfil cujas categorias batem com a seleção (o flag [UsbCategorySelection.chosen] não conta). */
fun UsbCategorySelection.inferredProfile(): UsbCategoryProfile = when (selectedTypes) {
    USB_CATEGORIES_ESSENTIAL.selectedTypes -> UsbCategoryProfile.ESSENTIAL
    USB_CATEGORIES_COMPLETE.selectedTypes -> UsbCategoryProfile.COMPLETE
    else -> UsbCategoryProfile.CUSTOM
}

object UsbCategoryResolver {
    /** A seleção efetiva: enquanto o usuário não escolheu, vale o perfil essencial. */
    fun resolve(selection: UsbCategorySelection): UsbCategorySelection =
        if (selection.chosen) selection else USB_CATEGORIES_ESSENTIAL
}

/**
 * Permissões de mídia que cada categoria ainda precisa. Fotos e (abaixo do Android 13)
 * READ_EXTERNAL_STORAGE vêm do onboarding; aqui só entram vídeo e áudio do Android 13+.
 */
object UsbCategoryPermissionGate {
    const val READ_MEDIA_VIDEO = "android.permission.READ_MEDIA_VIDEO"
    const val READ_MEDIA_AUDIO = "android.permission.READ_MEDIA_AUDIO"

    fun permissionsToRequest(
        selection: UsbCategorySelection,
        sdkInt: Int,
        grantedVideoAudio: Set<String>,
    ): List<String> {
        if (sdkInt < 33) return emptyList()
        val needed = buildList {
            if (selection.videos || selection.messengerMedia) add(READ_MEDIA_VIDEO)
            if (selection.audio || selection.messengerMedia) add(READ_MEDIA_AUDIO)
        }
        return needed.filterNot { it in grantedVideoAudio }
    }

    /** Desliga as categorias cuja permissão foi negada; as demais ficam como estavam. */
    fun applyGrantResult(selection: UsbCategorySelection, results: Map<String, Boolean>): UsbCategorySelection {
        val videoDenied = results[READ_MEDIA_VIDEO] == false
        val audioDenied = results[READ_MEDIA_AUDIO] == false
        return selection.copy(
            videos = selection.videos && !videoDenied,
            audio = selection.audio && !audioDenied,
            messengerMedia = selection.messengerMedia && !videoDenied && !audioDenied,
        )
    }
}
