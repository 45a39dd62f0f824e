/*
 * Plants Timber's debug tree first, so logging works during setup, then builds the AppContainer
 * that every component reads through INSTANCE.
 */
package com.zalvavio.videoreverse

import android.app.Application
import app.di.AppContainer
import timber.log.Timber

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        AppContainer.INSTANCE = AppContainer(this)
    }
}
