package com.dalvorio.app.ui.screens

object `HomeTabScreenKt$HomeTabScreen$lambda$14$lambda$13$lambda$12$$inlined$items$default$1` : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
