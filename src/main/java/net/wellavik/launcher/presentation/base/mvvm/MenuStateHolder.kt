package net.wellavik.launcher.presentation.base.mvvm

import androidx.lifecycle.MutableLiveData
import net.wellavik.core.core_domain_auth.domain.entities.responses.AuthJsGatewayData
import net.wellavik.libraries.lib_events.model.Event

/**
 * The main screen's state that its view model sets for the activity to show.
 */
interface MenuStateHolder {
    /** Whether the tasks count shows on the first tab. */
    val displayTasks: MutableLiveData<Boolean>

    /** The tab to select in the tab bar. */
    val selectedTabPosition: MutableLiveData<Int>

    /** The pages' auth gateway answers: success and the gateway's data. */
    val authGatewayEvents: MutableLiveData<Event<Pair<Boolean, AuthJsGatewayData?>>>

    /** Whether the device is online, on each change. */
    val connectionEvents: MutableLiveData<Event<Boolean>>
}
