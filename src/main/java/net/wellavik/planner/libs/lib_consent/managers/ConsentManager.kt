package net.wellavik.planner.libs.lib_consent.managers

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import net.wellavik.launcher.R
import net.wellavik.launcher.commons.data.utils.PrefsHelper

/**
 * The user's tracking consent: asked in a dialog, kept in the app's preferences, and handed to
 * the web views as a script that sets window.appConsent to true or false.
 */
class ConsentManager(private val context: Context) {

    private val scripts = BehaviorSubject.create<String>()

    init {
        if (PrefsHelper.hasKey(context, CONSENT)) {
            scripts.onNext(script(PrefsHelper.getBoolean(context, CONSENT)))
        }
    }

    /** The script of each consent given, the stored one first. */
    val javascript: Observable<String>
        get() = scripts

    fun show(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.consent_title)
            .setMessage(R.string.consent_message)
            .setPositiveButton(R.string.consent_accept) { _, _ -> setConsent(true) }
            .setNegativeButton(R.string.consent_reject) { _, _ -> setConsent(false) }
            .show()
    }

    private fun setConsent(accepted: Boolean) {
        PrefsHelper.setBoolean(context, CONSENT, accepted)
        scripts.onNext(script(accepted))
    }

    private fun script(accepted: Boolean) = "window.appConsent = $accepted;"

    private companion object {
        const val CONSENT = "Consent\$Accepted"
    }
}
