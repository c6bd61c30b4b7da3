package com.dalvorio.app.ui.screens

/** Which step of the permission gate the user is on. */
enum class GateStep { INTENT, CATEGORIES, FOLDERS }
