/*
 * Enumerates exactly two media kinds: still photos and videos.
 */
package com.dalvorio.app.remote

enum class MediaType { PHOTO, VIDEO }
