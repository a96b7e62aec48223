// Stand-in for Firebase's FirebaseApp, whose push service cannot be had here: it only keeps the
// application context for FirebaseMessaging.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val context: Context) {
    companion object {
        internal var instance: FirebaseApp? = null

        /**
         * Always returns an app, unlike Firebase, which returns null without configuration.
         */
        fun initializeApp(context: Context): FirebaseApp? {
            instance = FirebaseApp(context.applicationContext)
            return instance
        }
    }
}
