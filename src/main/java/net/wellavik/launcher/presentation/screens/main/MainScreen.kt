package net.wellavik.launcher.presentation.screens.main

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cpiz.android.bubbleview.BubbleTextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import net.wellavik.launcher.helpers.AnimatedExpandableListView
import net.wellavik.launcher.presentation.base.mvvm.BaseMvvmView
import net.wellavik.launcher.presentation.screens.main.logindialog.LoginDialog
import net.wellavik.launcher.presentation.screens.main.viewmodel.MainView
import net.wellavik.launcher.presentation.screens.webview.WebViewScreen
import net.wellavik.launcher.views.dialogs.DialogHost
import net.wellavik.notifications.NotificationParams

/**
 * UI contract of the main screen.
 */
interface MainScreen {

  val hostActivity: AppCompatActivity

  val viewModel: MainView

  val presenter: BaseMvvmView

  val webViewController: WebViewScreen

  val slidingPanel: SlidingUpPanelLayout

  val rootContainer: ViewGroup

  val progressContainer: FrameLayout

  val contentContainer: FrameLayout

  val tabLayout: TabLayout

  val avatarImage: RoundedImageView

  val titleView: TextView

  val loginContainer: LinearLayout

  val loginDialog: LoginDialog

  val isLoginDialogShown: Boolean

  val dialogHost: DialogHost

  val currentTitle: String

  val expandableList: AnimatedExpandableListView

  val bottomNavigation: BottomNavigationView

  val bubbleText: BubbleTextView

  fun startTimer()

  fun restoreState()

  fun clearState()

  fun resetUi()

  fun setSelectedTab(index: Int)

  fun updateNavigation()

  fun animateIn()

  fun setToolbarElevation(elevation: Float)

  /**
   * May return null when no view carries the given tag.
   */
  fun findViewByTag(tag: String): View?

  fun setPanelOffset(offset: Float)

  fun showBadge(tag: String, count: Int)

  fun expandPanel()

  fun collapsePanel()

  fun disableSwipe()

  fun refreshMenu()

  /**
   * Implementations must accept a null URL.
   */
  fun openUrl(url: String?)

  fun showMessage(title: String, message: String)

  fun hideKeyboard()

  fun trackScreenView()

  fun showTab(tag: String, index: Int)

  fun dismissDialogs()

  fun requestPermissions()

  fun hasPendingNavigation(): Boolean

  /**
   * Implementations must accept a null URL. Callers may invoke this from a dialog callback after
   * the user logs in.
   */
  fun handleDeepLinkUrl(url: String?)

  fun onSessionExpired()

  /**
   * type is the only required argument; title and message may both be null, and action defaults to
   * an empty string.
   */
  fun showSnackBar(
    title: String? = null,
    message: String? = null,
    type: NotificationParams.Type,
    action: String = "",
  )

  /**
   * canceledOnTouchOutside has no default, so every caller must choose it. onCancel and onDismiss
   * may be null, and only onConfirm is required.
   */
  fun showLoginDialog(
    onConfirm: () -> Unit,
    onCancel: (() -> Unit)? = null,
    onDismiss: DialogInterface.OnCancelListener? = null,
    canceledOnTouchOutside: Boolean,
  )
}
