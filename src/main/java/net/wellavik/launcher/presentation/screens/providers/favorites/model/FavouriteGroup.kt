package net.wellavik.launcher.presentation.screens.providers.favorites.model

/**
 * A group of the user's favourite vendors.
 */
class FavouriteGroup {

    /** A favourite vendor. */
    class Favourite
}
