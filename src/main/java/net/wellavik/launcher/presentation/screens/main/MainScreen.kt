/*
 * Declares the interface through which other code reaches the main screen. Properties expose its
 * view models, bottom bar, launch intent, tracking helper, containers and login dialog, and
 * getActivityHost hands back the hosting AppCompatActivity. Getters return single widgets, and the
 * other methods command navigation, tabs, menus, badges, floating buttons, snack bars and dialogs.
 * It holds no state or logic of its own. The default argument values on showSnackBar and
 * showLoginDialog belong to this interface, because Kotlin does not let overriding functions
 * redeclare them.
 */
package net.wellavik.launcher.presentation.screens.main

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cpiz.android.bubbleview.BubbleTextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import net.wellavik.launcher.helpers.AnimatedExpandableListView
import net.wellavik.launcher.presentation.base.mvvm.SharedViewModel
import net.wellavik.launcher.presentation.screens.main.logindialog.LoginDialogManager
import net.wellavik.launcher.presentation.screens.main.viewmodel.MainView
import net.wellavik.launcher.presentation.screens.webview.BottomBarInterface
import net.wellavik.launcher.tracking.utils.TrackingHelper
import net.wellavik.launcher.views.dialogs.MessageDialog
import net.wellavik.notifications.InAppNotification
import net.wellavik.notifications.NotificationSnackBar

/**
 * UI contract of the main screen.
 */
interface MainScreen {

  val viewModel: MainView

  val sharedViewModel: SharedViewModel

  val bottomBar: BottomBarInterface

  val launchIntent: Intent

  val trackingManager: TrackingHelper

  val progressContainer: FrameLayout

  val contentContainer: ViewGroup

  val loginDialog: LoginDialogManager

  val isLoginDialogShown: Boolean

  val headerView: View

  /**
   * Nullable, so a dialog need not exist; check it before showing or dismissing.
   */
  val loadingDialog: Dialog?

  fun getActivityHost(): AppCompatActivity

  fun getSlidingPanel(): SlidingUpPanelLayout

  fun getRootLayout(): FrameLayout

  fun getTabBar(): TabLayout

  fun getPusherImageView(): RoundedImageView

  fun getBadgePusher(): TextView

  fun getMenuLayout(): LinearLayout

  /**
   * Nullable result; callers must handle the case where no URL is available.
   */
  fun getCurrentUrl(): String?

  fun getMenuItems(): AnimatedExpandableListView

  fun getBottomNavigation(): BottomNavigationView

  fun getBubblePusher(): BubbleTextView

  fun getSnackBarContainer(): FrameLayout

  fun getFloatingButtons(): RelativeLayout

  fun getFab(): View

  fun getFabLabel(): View

  fun getLoadingView(): View

  fun isViewBindingInitialized(): Boolean

  fun isActive(): Boolean

  fun setToolbarElevation(elevation: Float)

  /**
   * Accepts a null tag but promises a non-null View, so an implementation must decide what a null
   * or unknown tag returns.
   */
  fun findFloatingView(tag: String?): View

  fun setPanelOffset(offset: Float)

  fun setSnackBarContainerTranslation(translationY: Float)

  fun setFloatingButtonsTranslation(translationY: Float)

  fun showBadge(tag: String?, count: Int)

  fun refreshMenu()

  fun refreshCurrentTab()

  fun notifyView()

  fun onSwipeEnabled()

  fun openLink(url: String?)

  /**
   * Unlike openLink, this also takes the index of the tab to open the URL in.
   */
  fun openUrl(url: String?, tabIndex: Int)

  fun openExternalActivity(url: String?)

  fun shareOnFacebook(quote: String?, url: String?)

  /**
   * This contract does not fix the unit of delay; check the implementation before changing
   * callers.
   */
  fun disablePusherClick(delay: Int)

  fun showToast(message: String?, duration: Int)

  fun showImageSourceDialog()

  fun showConsentDialog()

  fun showToolsDialog()

  fun dismissToolsDialog()

  fun openGallery()

  fun openCamera()

  fun performDefaultBack()

  fun hasPendingNavigation(): Boolean

  fun onRootScreen()

  fun onNotRootScreen()

  fun isBottomNavVisible(): Boolean

  /**
   * Takes visibility as a flag, alongside the separate hide and show commands below.
   */
  fun setBottomNavVisible(isBottomNavVisible: Boolean)

  fun hideBottomNavigation()

  fun showBottomNavigation()

  fun hideFloatingButtons()

  /**
   * The singular and plural variants are distinct members, and implementations must provide both.
   */
  fun showFloatingButton()

  fun showFloatingButtons()

  fun hideNotificationBar()

  fun clearNotificationBar()

  fun updateSnackBarContainerVisibility()

  fun showInAppNotification(title: String?, message: String?, actionButton: InAppNotification.ActionButton)

  fun showMessageDialog()

  fun clearMessageDialog()

  fun createMessageDialog()

  /**
   * Nullable, so there may be no message dialog at the moment of the call.
   */
  fun getMessagesDialog(): MessageDialog?

  fun showSuccessSnackBar()

  /**
   * type is the only required argument; message and action may both be null, and origin defaults
   * to an empty string.
   */
  fun showSnackBar(
    message: String? = null,
    action: String? = null,
    type: NotificationSnackBar.Type,
    origin: String = "",
  )

  /**
   * onConfirm and canceledOnTouchOutside are required. onCancel is a plain lambda and onDismiss is
   * a DialogInterface.OnCancelListener; both are optional and default to null.
   */
  fun showLoginDialog(
    onConfirm: () -> Unit,
    onCancel: (() -> Unit)? = null,
    onDismiss: DialogInterface.OnCancelListener? = null,
    canceledOnTouchOutside: Boolean,
  )
}
