package net.wellavik.launcher.commons.legacycode.api

import io.reactivex.Single
import net.wellavik.launcher.commons.legacycode.api.models.UserMenu
import retrofit2.http.GET

/**
 * The users API (https://api.<domain>/) call that gives the user's more menu.
 */
interface UserMenuService {
    @GET("app_users/menu")
    fun getUserMenu(): Single<UserMenu>
}
