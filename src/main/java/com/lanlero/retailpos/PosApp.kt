package com.lanlero.retailpos

import android.app.Application

class PosApp : Application() {
    /**
     * Registers the sync work at process start: the scheduled sync and an
     * immediately enqueued one.
     */
    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs on every process start, so both calls repeat each launch.
        Sync.schedule(this)
        Sync.enqueue(this)
    }
}
