/*
 * An empty type, InvitationSelection, with no members or behavior of its own.
 */
package net.wellavik.planner.multi.guestlist.presentation.fragments.rsvpeditonlineinvitations.model

class InvitationSelection
