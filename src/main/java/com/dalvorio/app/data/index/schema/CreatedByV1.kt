/*
 * Serializable creator stamp holding app, version and platform, where only version has no default.
 */
package com.dalvorio.app.data.index.schema

import kotlinx.serialization.Serializable

@Serializable
data class CreatedByV1(
    val app: String = "BACK YOU AAPP",
    val version: String,
    val platform: String = "android",
)
