// Stand-in for Firebase's FirebaseMessaging: Google's push servers cannot be reached here, so the
// registration token is a random one made once for this install and kept in its preferences.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val app: FirebaseApp) {
    val token: Task<String>
        get() {
            val prefs = app.context.getSharedPreferences("firebase_messaging", 0)
            val token = prefs.getString("token", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
            // Completes immediately with a stored random UUID, unlike Firebase, which gets its
            // token from its servers.
            return Tasks.forResult(token)
        }

    companion object {
        fun getInstance() = FirebaseMessaging(checkNotNull(FirebaseApp.instance) { "FirebaseApp is not initialized" })
    }
}
