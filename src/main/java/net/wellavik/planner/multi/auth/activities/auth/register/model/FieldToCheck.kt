package net.wellavik.planner.multi.auth.activities.auth.register.model

/**
 * The registration fields checkData can check.
 */
enum class FieldToCheck {
    NAME,
    EMAIL,
    PASSWORD,
    ROLE,
    DATE,
    COUNTRY,
    CITY
}
