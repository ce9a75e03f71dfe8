/*
 * Runs RegisterViewModel, resolved from the app's Koin graph, against a local BackendStub. The
 * stub's port is written into the domain preference before each test. Each action posts to
 * viewState: next() waits for the following post by pumping the main looper, while now() reads
 * what was already posted. The tests cover the country cache, the order of field validation, the
 * name-length flag, registration outcomes with their tracking scripts, and the email and
 * registration checks against users registered in the same backend.
 */
package net.wellavik.planner.multi.auth.activities.auth.register.viewmodel

import android.preference.PreferenceManager
import backend.BackendStub
import java.util.Calendar
import net.wellavik.core.core_domain_auth.usecases.registeruser.RegisterUserInput
import net.wellavik.core.core_domain_auth.usecases.validateuserregistration.ValidateUserRegistrationInput
import net.wellavik.launcher.tracking.utils.SignUpTracking
import net.wellavik.launcher.tracking.utils.TrackingHelper
import net.wellavik.libraries.base.classes.ViewState
import net.wellavik.planner.features.city_search.models.City
import net.wellavik.planner.multi.auth.activities.auth.model.AuthType
import net.wellavik.planner.multi.auth.activities.auth.register.model.Country
import net.wellavik.planner.multi.auth.activities.auth.register.model.FieldToCheck
import net.wellavik.planner.multi.auth.activities.auth.register.model.RegisterError
import net.wellavik.planner.multi.auth.activities.auth.register.model.RegisterState
import net.wellavik.planner.multi.auth.activities.auth.register.model.UserRole
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RegisterViewModelTest {

    private val context = RuntimeEnvironment.getApplication()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    // The helper MainApplication created and initialised at the app's start
    private val tracking = KoinContextHandler.get().get<TrackingHelper>()
    private lateinit var backend: BackendStub

    @Before
    fun startBackend() {
        // The stub is started with 0, and the port it actually uses is read back from
        // backend.port.
        backend = BackendStub.start(0)
        // commit stores the domain synchronously, before any view model builds a URL from it.
        preferences.edit().putString("App\$Domain", "app-local.test:${backend.port}").commit()
    }

    @After
    fun stopBackend() = backend.stop()

    // A new view model with its use cases, as the app's Koin module makes them
    private fun viewModel() = KoinContextHandler.get().get<RegisterViewModel>()

    /** The state the view model posts next, once its call has come back on the main thread. */
    private fun RegisterViewModel.next(): Any {
        // States are compared by identity, so a new object that equals the old one still counts as
        // a change.
        val before = viewState.value
        val deadline = System.currentTimeMillis() + 10_000
        // The backend call finishes on another thread. Sleeping and then idling the main looper
        // lets its posted result be delivered. After ten seconds the loop gives up and returns
        // whatever is there.
        while (viewState.value === before && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
        return when (val state = viewState.value) {
            is ViewState.Content -> state.value
            is ViewState.Error -> state.error
            // If nothing was posted, a plain marker is returned, so the caller's cast or type
            // check fails.
            null -> "nothing"
        }
    }

    /**
     * Meant for states that are posted synchronously by the call itself; it does not wait.
     */
    private fun RegisterViewModel.now(): Any = (viewState.value as ViewState.Content).value

    /**
     * Only email and type change between registrations, and type selects the AuthType, as the
     * tests below check.
     */
    private fun input(email: String, type: String) = RegisterUserInput(
        name = "Ana", email = email, password = "secret", date = "2027-06-19", countryId = "1", townId = "28079",
        regionId = "28", role = UserRole.GROOM.code, userAgent = "tests", bulletin = false, customerId = "c1", type = type
    )

    @Test
    fun countriesAreFetchedOnceThenServedFromTheCache() {
        val viewModel = viewModel()
        // The flag passed in comes back as selectAll: true here, false on the cached call.
        viewModel.loadCountries(true)
        val loaded = viewModel.next() as RegisterState.CountriesLoaded
        assertEquals(listOf("Spain", "France", "Italy", "Portugal", "Mexico"), loaded.countries.map { it.name })
        assertEquals("1", loaded.countries[0].id)
        assertTrue(loaded.selectAll)
        assertFalse(loaded.fromCache)

        // With the backend stopped, the second call can only succeed from the cache.
        backend.stop()
        viewModel.loadCountries(false)
        // The cached list is posted at once, so now() can read it, and assertSame shows that the
        // very same list is reused.
        val cached = viewModel.now() as RegisterState.CountriesLoaded
        assertTrue(cached.fromCache)
        assertFalse(cached.selectAll)
        assertSame(loaded.countries, cached.countries)

        // With no backend and nothing cached, the failure is reported
        val offline = viewModel()
        offline.loadCountries(false)
        assertTrue(offline.next() is RegisterError.CountryListError)
    }

    @Test
    fun checkDataReportsEachWrongFieldInAFixedOrder() {
        val viewModel = viewModel()
        // With the flag off, the minimum name length is three.
        assertEquals(3, viewModel.getMinNameLength())
        assertEquals(
            listOf("NameError", "EmailError", "PasswordError", "RoleError", "DateError", "CountryError", "CityError"),
            viewModel.checkData(FieldToCheck.values().reversedArray(), "Al", "ana@example", "12345").map { it.javaClass.simpleName }
        )
        // getRoleList wraps every UserRole, in declaration order.
        assertEquals(UserRole.values().toList(), viewModel.getRoleList().map { it.role })
        viewModel.role = viewModel.getRoleList().first()
        viewModel.weddingDate = Calendar.getInstance()
        viewModel.country = Country("1", "Spain")
        viewModel.city = City("28079", "Madrid")
        // With all four selections set and valid text, the call without a field list reports
        // nothing.
        assertEquals(emptyList<RegisterError>(), viewModel.checkData(name = "Ana", email = "ana@example.com", password = "123456"))
        // Only the fields asked for are checked
        assertEquals(emptyList<RegisterError>(), viewModel.checkData(arrayOf(FieldToCheck.EMAIL), name = "A", email = "a@b.es"))

        // The flag lowers the minimum to two for a view model created after it is set.
        preferences.edit().putBoolean("FeatureFlags\$usesShortNames", true).commit()
        val shortNames = viewModel()
        assertEquals(2, shortNames.getMinNameLength())
        assertTrue(shortNames.checkData(arrayOf(FieldToCheck.NAME), name = "Al").isEmpty())
        assertTrue(shortNames.checkData(arrayOf(FieldToCheck.NAME), name = "A").single() is RegisterError.NameError)
    }

    @Test
    fun aRegistrationTheBackendAcceptsAuthenticatesAndOneItRefusesDoesNot() {
        // pendingEvents lives in the app-wide helper and is shared across tests, so only the
        // entries added after trackedBefore are compared.
        val tracked = tracking.trackingWebView.pendingEvents
        val trackedBefore = tracked.size
        val viewModel = viewModel()
        viewModel.registerUser(input("ana@example.com", "google"), "tools")
        // Loading is posted synchronously, before the backend answers.
        assertSame(RegisterState.Loading, viewModel.now())
        val authenticated = viewModel.next() as RegisterState.Authenticated
        assertSame(AuthType.GOOGLE, authenticated.authType)
        assertEquals("1", authenticated.cookies.userId)
        assertEquals(UserRole.GROOM.code, authenticated.cookies.userType)
        // The stub issues session cookie values that are 32 characters long.
        assertEquals(32, authenticated.cookies.phpSessionId.length)
        assertEquals(32, authenticated.cookies.uc.length)

        // The type email maps to AuthType.EMAIL, just as google maps to GOOGLE above.
        viewModel.registerUser(input("luis@example.com", "email"), null)
        assertSame(AuthType.EMAIL, (viewModel.next() as RegisterState.Authenticated).authType)

        // The email differs from the first one only in letter case and is refused. An empty type
        // on its own is accepted, as the next test shows.
        viewModel.registerUser(input("ANA@example.com", ""), null)
        assertTrue(viewModel.next() is RegisterError.NotRegisteredError)

        // Idle once more so that any tracking post still queued is delivered before the check.
        ShadowLooper.idleMainLooper()
        assertEquals(
            listOf("tools", null, null).map { SignUpTracking.buildSignUpFormScript(it) },
            tracked.drop(trackedBefore)
        )
    }

    @Test
    fun theEmailAndTheRegistrationAreValidatedAgainstTheRegisteredUsers() {
        val viewModel = viewModel()
        // Registering Ana first makes her email taken for the checks below.
        viewModel.registerUser(input("ana@example.com", ""), null)
        assertTrue(viewModel.next() is RegisterState.Authenticated)

        viewModel.validateEmail("ana@example.com")
        // ValidatingRegistration is posted at once while the check runs.
        assertSame(RegisterState.ValidatingRegistration, viewModel.now())
        assertTrue(viewModel.next() is RegisterError.EmailTakenError)
        viewModel.validateEmail("ana@example")
        assertTrue(viewModel.next() is RegisterError.EmailInvalidError)
        viewModel.validateEmail("luis@example.com")
        // A free, well-formed address ends in ValidatingEmail rather than an error.
        assertSame(RegisterState.ValidatingEmail, viewModel.next())

        // The same user data passes with these last two ids and fails below when the first of them
        // is 9.
        viewModel.validateUserRegistration(ValidateUserRegistrationInput("Luis", "luis@example.com", "secret", "2027-06-19", "2", "2"))
        assertSame(RegisterState.Loading, viewModel.now())
        assertSame(RegisterState.Registered, viewModel.next())
        viewModel.validateUserRegistration(ValidateUserRegistrationInput("Luis", "luis@example.com", "secret", "2027-06-19", "9", "2"))
        assertTrue(viewModel.next() is RegisterError.NotValidatedError)
    }
}
