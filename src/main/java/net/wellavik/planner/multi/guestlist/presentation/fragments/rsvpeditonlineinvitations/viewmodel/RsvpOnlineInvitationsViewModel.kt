/*
 * Declares what a view layer can call to read wedding data and view state, pick an invitation
 * template or file, and move to the next step or a preview; through ConnectionErrorListener it
 * also takes connection-error callbacks.
 */
package net.wellavik.planner.multi.guestlist.presentation.fragments.rsvpeditonlineinvitations.viewmodel

import androidx.lifecycle.LiveData
import net.wellavik.libraries.base.classes.ViewState
import net.wellavik.planner.multi.guestlist.presentation.commons.model.WeddingInfo
import net.wellavik.planner.multi.guestlist.presentation.fragments.rsvpeditonlineinvitations.model.InvitationInfo
import net.wellavik.planner.multi.guestlist.presentation.fragments.rsvpeditonlineinvitations.model.InvitationSelection
import net.wellavik.planner.ui.views.connectionerror.ConnectionErrorListener
import java.io.File

interface RsvpOnlineInvitationsViewModel : ConnectionErrorListener {
    fun getWeddingInfo(): WeddingInfo?
    fun getViewState(): LiveData<ViewState>

    fun getInvitationTemplates(): List<InvitationInfo.InvitationTemplate>
    fun saveInvitationFile(file: File)
    /**
     * fromCustomer defaults to true, so callers that leave it out pass true.
     */
    fun selectInvitation(invitation: InvitationSelection, fromCustomer: Boolean = true)

    fun clearSelection()
    fun selectTemplate(template: InvitationInfo.InvitationTemplate)
    /**
     * The result is nullable, so callers must handle the null case before using it as a position.
     */
    fun getSelectedTemplateIndex(): Int?
    fun onPageSelected(position: Int)
    fun isEditable(): Boolean
    fun onNextStep()
    fun onPreviewClicked()

}
