package net.wellavik.planner.multi.auth.activities.auth.register.model

/**
 * A country the user can register in, as the backend lists them.
 */
class Country(val id: String, val name: String)
