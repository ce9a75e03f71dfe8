package net.wellavik.planner.multi.auth.activities.auth.register.model

/**
 * A role the user can pick on registering.
 */
internal class UserRoleItem(val role: UserRole)
