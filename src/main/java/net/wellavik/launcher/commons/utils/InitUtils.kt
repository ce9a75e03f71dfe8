package net.wellavik.launcher.commons.utils

import android.content.Context
import com.google.firebase.FirebaseApp

object InitUtils {

    /**
     * Starts Firebase with the app's own options (its google_app_id, google_api_key and project_id
     * strings).
     */
    fun init(context: Context) {
        FirebaseApp.initializeApp(context)
    }
}
