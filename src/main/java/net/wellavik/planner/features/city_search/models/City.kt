package net.wellavik.planner.features.city_search.models

/**
 * A city the user picked.
 */
class City(val id: String, val name: String)
