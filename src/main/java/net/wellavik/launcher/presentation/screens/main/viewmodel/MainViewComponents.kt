package net.wellavik.launcher.presentation.screens.main.viewmodel

import android.widget.TextView

import com.cpiz.android.bubbleview.BubbleTextView
import com.makeramen.roundedimageview.RoundedImageView
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import net.wellavik.launcher.commons.legacycode.api.models.UserMenu
import net.wellavik.launcher.helpers.AnimatedExpandableListView
import net.wellavik.launcher.presentation.screens.main.MainScreen
import net.wellavik.launcher.presentation.screens.main.reviews.Reviews

/**
 * onExtraClicked is the only optional callback and has no default, so construction must pass null
 * explicitly. onUserMenuLoaded takes a non-null UserMenu, so a nullable menu must be checked before
 * invoking it.
 */
class MainViewComponents(val mainScreen: MainScreen, val reviews: Reviews, val menuItems: AnimatedExpandableListView, val slidingUpPanelLayout: SlidingUpPanelLayout, val onUserMenuLoaded: (UserMenu) -> Unit, val onMoreMenuMessagesClicked: (String) -> Unit, val onMoreMenuProfileClicked: (String) -> Unit, val onProfileLoginClicked: () -> Unit, val bubblePusher: BubbleTextView,val roundedImageViewPusher: RoundedImageView,val badgePusher: TextView,val onExtraClicked: ((String) -> Unit)?)
