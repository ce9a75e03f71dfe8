package net.wellavik.launcher.environment.providers

/**
 * Which backend the app talks to: its own hosts, or others set in the settings (App$Domain...).
 */
enum class Environment {
    PRODUCTION,
    DEVELOPMENT,
}
