package net.wellavik.planner.multi.auth.usecases.getrolelist

import net.wellavik.planner.multi.auth.activities.auth.register.model.UserRole
import net.wellavik.planner.multi.auth.activities.auth.register.model.UserRoleItem

/**
 * The roles a user can register with, in the order of [UserRole].
 */
internal class GetRoleListUseCase {
    operator fun invoke(): List<UserRoleItem> = UserRole.values().map { UserRoleItem(it) }
}
