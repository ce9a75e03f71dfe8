/*
 * Invoking it reads the stored session count and writes it back one higher.
 */
package net.wellavik.libraries.lib_session.usecases.addnewsession

import net.wellavik.libraries.lib_session.interfaces.SessionManager

/** Counts one more app session. */
class AddNewSessionUseCase(private val sessionManager: SessionManager) {
    operator fun invoke() = sessionManager.addSession()
}
