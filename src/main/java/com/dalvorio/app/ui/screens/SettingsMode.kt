package com.dalvorio.app.ui.screens

/** Which PIN flow the PIN card shows. */
enum class SettingsMode { IDLE, ENABLE_CREATE, CHANGE_PIN_CURRENT, CHANGE_PIN_NEW, DISABLE }
