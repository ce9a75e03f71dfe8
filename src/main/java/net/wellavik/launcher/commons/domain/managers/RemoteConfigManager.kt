/*
 * Wraps Firebase Remote Config. fetchConfig registers in-code defaults and, when the device is
 * online, fetches and activates remote values as a Completable that never errors. Every typed
 * getter looks up a fixed key through getBoolean or getString on the shared FirebaseRemoteConfig
 * instance. Each returns the activated remote value if there is one, otherwise the default from
 * getDefaultValues. Call fetchConfig early with that same instance so the defaults are in place
 * before any getter runs; otherwise Firebase falls back to false or an empty string.
 */
package net.wellavik.launcher.commons.domain.managers

import android.content.Context
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import io.reactivex.schedulers.Schedulers
import net.wellavik.launcher.commons.utils.ConnectivityHelper
import net.wellavik.launcher.commons.utils.FeatureFlags
import timber.log.Timber

object RemoteConfigManager {
    private const val FETCH_TIMEOUT_MS = 12 * 1000L

    /**
     * Getters hold no state of their own and re-read Remote Config on each access, so their values
     * change once a later fetch is activated.
     */
    @JvmStatic
    val upgradeScreenIconUrl: String
        get() = getString("upgrade_screen_icon_url")

    @JvmStatic
    val upgradeScreenTitle: String
        get() = getString("upgrade_screen_title")

    @JvmStatic
    val upgradeScreenMessage: String
        get() = getString("upgrade_screen_message")

    @JvmStatic
    val upgradeScreenActionTitle: String
        get() = getString("upgrade_screen_action_title")

    @JvmStatic
    val upgradeScreenAppstoreUrl: String
        get() = getString("upgrade_screen_appstore_url")

    val updateRecommendationAlertVersion: String
        get() = getString("update_recommendation_alert_version")

    val isNavigationV2Enabled: Boolean
        get() = getBoolean("navigation_v2_enabled")

    /**
     * Keys here must match the keys the getters read, and a key missing from this map reads as
     * false or an empty string. happy_moments_enabled takes FeatureFlags' value at the moment the
     * map is built. reviews_session_count is an Int here but is read back as text by
     * reviewsSessionCount.
     */
    fun getDefaultValues(): Map<String, Any> {
        return mapOf(
            "happy_moments_enabled" to FeatureFlags.isHappyMomentsEnabled,
            "reviews_session_count" to 7,
            "engagement_group" to "engagement_group_none",
            "covid19_banner_enabled" to false,
            "discussion_button_square" to false,
            "show_post_signup_layer" to false,
            "is_new_review_prompt" to false,
            "native_homescreen_enabled" to false,
            "native_vendor_basic_catalog_enabled" to false,
            "native_vendor_catalog_enabled" to false,
            "native_checklist_enabled" to false,
            "new_task_summary_enabled" to false,
            "native_guestlist_enabled" to false,
            "guestlist_rsvp_enabled" to false,
            "native_inbox_conversation_enabled" to false,
            "optional_date_onboarding" to false,
            "upgrade_minimum_version" to "0",
            "upgrade_screen_icon_url" to "",
            "upgrade_screen_title" to "",
            "upgrade_screen_message" to "",
            "upgrade_screen_action_title" to "",
            "upgrade_screen_appstore_url" to "",
            "update_recommendation_alert_version" to "",
            "navigation_v2_enabled" to false,
            "onboarding_skip_on_top" to false,
            "create_post_enabled" to false,
            "reviews_prompt_tab" to "",
        )
    }

    /**
     * Rebuilt on every access from the current values of seven native flags;
     * native_vendor_basic_catalog_enabled is not among them.
     */
    val nativeFeatureFlags: Map<String, Boolean>
        get() = mapOf(
            "native_inbox_conversation_enabled" to isNativeInboxConversationEnabled,
            "native_vendor_catalog_enabled" to isNativeVendorCatalogEnabled,
            "native_homescreen_enabled" to isNativeHomescreenEnabled,
            "native_guestlist_enabled" to isNativeGuestlistEnabled,
            "native_checklist_enabled" to isNativeChecklistEnabled,
            "optional_date_onboarding" to isOptionalDateOnboarding,
            "is_new_review_prompt" to isNewReviewPrompt,
        )

    // Fetches only when connected; always completes, errors included
    @JvmStatic
    fun fetchConfig(remoteConfig: FirebaseRemoteConfig, context: Context): Completable {
        // Defaults are applied when fetchConfig is called, not when the Completable is subscribed,
        // and the setDefaultsAsync task is not awaited.
        val defaultValues = getDefaultValues()
        remoteConfig.setDefaultsAsync(defaultValues)
        // Nothing inside runs until subscription. The connectivity check and the fetch call then
        // run on an io thread because of subscribeOn.
        return Completable.create(

            CompletableOnSubscribe { emitter: CompletableEmitter ->
                if (ConnectivityHelper.isConnected(context)) {
                    remoteConfig.fetch(FETCH_TIMEOUT_MS)
                        .addOnCompleteListener(object : OnCompleteListener<Void?> {
                            override fun onComplete(task: Task<Void?>) {
                                if (task.isSuccessful) {
                                    Timber.tag("REMOTE_CONFIG").d("Fetch Succeeded")
                                    // activate() returns a Task that is not awaited, so onComplete
                                    // below fires right after activation is requested. A failed
                                    // fetch leaves the previously activated values in use.
                                    remoteConfig.activate()
                                } else {
                                    Timber.tag("REMOTE_CONFIG").d("Fetch Failed ")
                                }
                                emitter.onComplete()
                            }
                        })
                } else {
                    // When offline, completes at once without fetching, so getters keep returning
                    // the activated or default values.
                    emitter.onComplete()
                }
            }
        )
            .subscribeOn(Schedulers.io())
            .onErrorComplete()
    }


    @JvmStatic
    val isNewTaskSummaryEnabled: Boolean
        get() = getBoolean("new_task_summary_enabled")

    @JvmStatic
    val isHappyMomentsEnabled: Boolean
        get() = getBoolean("happy_moments_enabled")

    @JvmStatic
    val shouldShowPostSignupLayer: Boolean
        get() = getBoolean("show_post_signup_layer")

    @JvmStatic
    val isDiscussionButtonSquare: Boolean
        get() = getBoolean("discussion_button_square")

    /**
     * Returned as a String even though its default is the Int 7, so callers must parse it.
     */
    @JvmStatic
    val reviewsSessionCount: String
        get() = getString("reviews_session_count")

    /**
     * Reads "0", its default, until a remote value is activated.
     */
    @JvmStatic
    val upgradeMinimumVersion: String
        get() = getString("upgrade_minimum_version")

    @JvmStatic
    val isCovid19BannerEnabled: Boolean
        get() = getBoolean("covid19_banner_enabled")

    @JvmStatic
    val isGuestlistRsvpEnabled: Boolean
        get() = getBoolean("guestlist_rsvp_enabled")

    @JvmStatic
    val isNativeChecklistEnabled: Boolean
        get() = getBoolean("native_checklist_enabled")

    @JvmStatic
    val isNativeGuestlistEnabled: Boolean
        get() = getBoolean("native_guestlist_enabled")

    @JvmStatic
    val isNativeHomescreenEnabled: Boolean
        get() = getBoolean("native_homescreen_enabled")

    @JvmStatic
    val isNativeInboxConversationEnabled: Boolean
        get() = getBoolean("native_inbox_conversation_enabled")

    @JvmStatic
    val isNativeVendorBasicCatalogEnabled: Boolean
        get() = getBoolean("native_vendor_basic_catalog_enabled")

    @JvmStatic
    val isNativeVendorCatalogEnabled: Boolean
        get() = getBoolean("native_vendor_catalog_enabled")

    @JvmStatic
    val isNewReviewPrompt: Boolean
        get() = getBoolean("is_new_review_prompt")

    @JvmStatic
    val isOptionalDateOnboarding: Boolean
        get() = getBoolean("optional_date_onboarding")

    val isOnboardingSkipOnTop: Boolean
        get() = getBoolean("onboarding_skip_on_top")

    fun isCreatePostEnabled(): Boolean = getBoolean("create_post_enabled")

    /**
     * False while reviews_prompt_tab holds its empty default; true for any non-empty remote value.
     */
    fun hasReviewsPromptTab(): Boolean = getReviewsPromptTab().isNotEmpty()

    fun getReviewsPromptTab(): String = getString("reviews_prompt_tab")

    /**
     * Reads from FirebaseRemoteConfig.getInstance(), so fetched values show up here only if that
     * same instance was passed to fetchConfig.
     */
    fun getBoolean(key: String): Boolean {
        return FirebaseRemoteConfig.getInstance().getBoolean(key)
    }

    fun getString(key: String): String {
        return FirebaseRemoteConfig.getInstance().getString(key)
    }
}
