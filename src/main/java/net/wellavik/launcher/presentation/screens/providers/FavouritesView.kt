/*
 * Contract for a favourites list read by position and count, refreshed as a whole, pruned by
 * favourite id, and told when cleared.
 */
package net.wellavik.launcher.presentation.screens.providers

import net.wellavik.launcher.presentation.screens.providers.favorites.model.FavouriteGroup

interface FavouritesView {
    fun refreshFavourites()
    fun onCleared()
    fun getFavourite(position: Int,): FavouriteGroup.Favourite
    fun getFavouriteCount(): Int
    fun removeFavourite(favouriteId: String,)
}
