package com.dalvorio.app.ui.screens

import com.dalvorio.app.core.model.MediaType

/** Stable identity of a usage-bar segment. */
sealed interface UsageSegmentId {
    data class Category(val type: MediaType) : UsageSegmentId
    data object Other : UsageSegmentId
    data object Free : UsageSegmentId
}
