package backend

import java.time.LocalDate
import java.util.UUID

/**
 * The backend's users: the e-mail and registration checks, and registration, which stores the user
 * and opens a session for them.
 */
class Accounts(private val locations: Locations) {

    class User(val id: Int, val name: String, val email: String, val role: String, val session: String, val uc: String)

    private val users = mutableListOf<User>()

    fun addTo(router: Router): Accounts {
        router.on("POST", "/user/email/validate") {
            val email = it.form["email"].orEmpty()
            Reply(200, mapOf("valid" to isEmail(email), "registered" to isRegistered(email)))
        }
        router.on("POST", "/user/registration/validate") { Reply(200, mapOf("errors" to errors(it.form))) }
        router.on("POST", "/user/register") { register(it.form) }
        router.on("GET", "/app_users/menu") {
            val user = users.find { user -> user.session == it.session }
            // A session cookie that no user holds (expired, or from another server) is refused
            if (it.session != null && user == null) Reply(403, mapOf("error" to "Session cookie invalid")) else Reply(200, menu(user, it.host))
        }
        return this
    }

    private fun register(form: Map<String, String>): Reply {
        val errors = errors(form)
        if (errors.isNotEmpty()) {
            return Reply(422, mapOf("errors" to errors))
        }
        val user = User(users.size + 1, form.getValue("name"), form.getValue("email"), form.getValue("role"), token(), token())
        users.add(user)
        val cookie = mapOf("PHPSESSID" to user.session, "UC" to user.uc, "USER_ID" to user.id.toString(), "USER_TIPO" to user.role)
        return Reply(200, mapOf("cookie" to cookie))
    }

    // The more menu of the session's user: a login entry while there is none. Its URLs are on the
    // web host of the domain it was asked on ([host], the API host)
    private fun menu(user: User?, host: String): Map<String, Any> {
        val web = "https://www." + host.substringAfter(".")
        val item = if (user == null) mapOf("title" to "Login", "type" to "login") else mapOf("title" to user.name, "type" to "profile", "url" to "$web/profile")
        return mapOf("isLogged" to (user != null), "numMessages" to 0, "sections" to listOf(mapOf("items" to listOf(item))))
    }

    /**
     * The names of the fields that are wrong; a password is needed unless a social sign-in
     * ("type") registers the user.
     */
    private fun errors(form: Map<String, String>): List<String> {
        val email = form["email"].orEmpty()
        return listOfNotNull(
            "name".takeIf { form["name"].isNullOrBlank() },
            "email".takeIf { !isEmail(email) || isRegistered(email) },
            "password".takeIf { form["type"].isNullOrEmpty() && form["password"].orEmpty().length < 6 },
            "date".takeIf { runCatching { LocalDate.parse(form["date"]) }.isFailure },
            "countryId".takeIf { locations.countries.none { it.id == form["countryId"] } },
            "role".takeIf { form["role"] !in ROLES }
        )
    }

    private fun isEmail(email: String) = EMAIL.matches(email)

    private fun isRegistered(email: String) = users.any { it.email.equals(email, ignoreCase = true) }

    private fun token() = UUID.randomUUID().toString().replace("-", "")

    companion object {
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

        // The roles a user registers with
        private val ROLES = setOf("1", "2", "3", "4", "5", "6", "8")
    }
}
