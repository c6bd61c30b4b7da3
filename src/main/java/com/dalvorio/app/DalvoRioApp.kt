package com.dalvorio.app

import android.app.Application
import android.util.Log
import androidx.work.Configuration
import com.dalvorio.app.remote.scheduleRemoteWork

/** The app's Application: builds [AppGraph] and schedules the remote workers; WorkManager starts on demand. */
class DalvoRioApp : Application(), Configuration.Provider {
    lateinit var appGraph: AppGraph
        private set

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setMinimumLoggingLevel(Log.INFO).build()

    override fun onCreate() {
        super.onCreate()
        appGraph = AppGraph(this)
        scheduleRemoteWork(this)
    }
}
