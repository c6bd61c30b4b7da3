package com.dalvorio.app.core.model

import kotlinx.serialization.Serializable

/** Categoria de mídia copiada para o Drive. */
@Serializable
enum class MediaType { PHOTO, VIDEO, DOCUMENT, AUDIO, MESSENGER_MEDIA }
