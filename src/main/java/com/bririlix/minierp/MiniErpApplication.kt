package com.bririlix.minierp

import android.app.Application
import androidx.work.Configuration

/** Hands WorkManager its configuration, so it starts on first use wherever the app runs. */
class MiniErpApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
