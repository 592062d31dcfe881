package com.lorvotix.mobile1c

import android.app.Application
import androidx.work.Configuration
import com.lorvotix.mobile1c.core.di.AppContainer

/**
 * The application: builds the [AppContainer] once. WorkManager is initialised on demand from
 * [workManagerConfiguration], since no library manifest is merged into the app's.
 */
class App : Application(), Configuration.Provider {

    val container: AppContainer by lazy { AppContainer(this) }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
