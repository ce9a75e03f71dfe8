package net.wellavik.launcher.presentation.screens.main.updateappalert

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import net.wellavik.framework.network.AppVersion
import net.wellavik.launcher.commons.domain.managers.RemoteConfigManager

/**
 * A screen that stops the user while the installed app is older than remote config's minimum
 * version: an alert that can't be dismissed sends them to the store.
 */
interface UpdateAppAlertViewContract {
    val updateAppAlertViewModel: UpdateAppAlertViewModel

    fun checkAppUpdate(activity: Activity) {
        if (updateAppAlertViewModel.isUpdateRequired(AppVersion.getVersionName())) {
            AlertDialog.Builder(activity)
                .setTitle(RemoteConfigManager.upgradeScreenTitle)
                .setMessage(RemoteConfigManager.upgradeScreenMessage)
                .setCancelable(false)
                .setPositiveButton(RemoteConfigManager.upgradeScreenActionTitle) { _, _ ->
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(RemoteConfigManager.upgradeScreenAppstoreUrl))
                    )
                }
                .show()
        }
    }
}
