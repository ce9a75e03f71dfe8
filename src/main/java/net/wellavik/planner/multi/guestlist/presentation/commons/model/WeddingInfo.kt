/*
 * Declares an empty model class that carries no state.
 */
package net.wellavik.planner.multi.guestlist.presentation.commons.model

class WeddingInfo
