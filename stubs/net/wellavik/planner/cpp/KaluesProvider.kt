package net.wellavik.planner.cpp

/**
 * Stand-in for the values the app keeps in its native library, which isn't part of this build.
 * It gives no value.
 */
object KaluesProvider {
    fun comscoreProjectId(): String = ""
}
