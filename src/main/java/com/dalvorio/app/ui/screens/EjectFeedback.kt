package com.dalvorio.app.ui.screens

/** Feedback shown after an eject request. */
enum class EjectFeedback {
    /**
     * Only two outcomes exist, so an exhaustive when needs both branches.
     */
    INSTRUCTED,

    UNAVAILABLE,
}
