/*
 * Backs the registration screen. It keeps the form values and runs each remote step (country list,
 * email check, registration check, sign-up) through its use case on the subscribe scheduler. Each
 * result becomes a ViewState that is posted to viewState on the observe scheduler. Use-case
 * failures are turned into RegisterError types by toRegisterError. Every subscription goes into
 * the container from RxDisposableManager, which onCleared disposes. The first successful country
 * load is cached, so later loads answer at once from memory.
 */
package net.wellavik.planner.multi.auth.activities.auth.register.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import java.util.Calendar
import net.wellavik.core.core_domain_auth.usecases.registeruser.RegisterUserError
import net.wellavik.core.core_domain_auth.usecases.registeruser.RegisterUserInput
import net.wellavik.core.core_domain_auth.usecases.registeruser.RegisterUserUseCase
import net.wellavik.core.core_domain_auth.usecases.validateemail.ValidateEmailError
import net.wellavik.core.core_domain_auth.usecases.validateemail.ValidateEmailUseCase
import net.wellavik.core.core_domain_auth.usecases.validateuserregistration.ValidateUserRegistrationError
import net.wellavik.core.core_domain_auth.usecases.validateuserregistration.ValidateUserRegistrationInput
import net.wellavik.core.core_domain_auth.usecases.validateuserregistration.ValidateUserRegistrationUseCase
import net.wellavik.core.core_domain_locations.usecases.getcountrylist.GetCountryListError
import net.wellavik.core.core_domain_locations.usecases.getcountrylist.GetCountryListUseCase
import net.wellavik.launcher.commons.utils.FeatureFlags
import net.wellavik.launcher.tracking.utils.SignUpTracking
import net.wellavik.launcher.tracking.utils.TrackingHelper
import net.wellavik.libraries.base.classes.ErrorResponse
import net.wellavik.libraries.base.classes.Failure
import net.wellavik.libraries.base.classes.Success
import net.wellavik.libraries.base.classes.ViewState
import net.wellavik.libraries.base.extensions.isValidEmail
import net.wellavik.planner.android.managers.rxdisposable.RxDisposableManager
import net.wellavik.planner.android.managers.rxdisposable.RxDisposableOwner
import net.wellavik.planner.features.city_search.models.City
import net.wellavik.core.core_domain_auth.domain.entities.responses.AuthResponse
import net.wellavik.planner.multi.auth.activities.auth.model.AuthType
import net.wellavik.planner.multi.auth.activities.auth.register.model.Country
import net.wellavik.planner.multi.auth.activities.auth.register.model.FieldToCheck
import net.wellavik.planner.multi.auth.activities.auth.register.model.RegisterError
import net.wellavik.planner.multi.auth.activities.auth.register.model.RegisterState
import net.wellavik.planner.multi.auth.activities.auth.register.model.UserRoleItem
import net.wellavik.planner.multi.auth.usecases.getrolelist.GetRoleListUseCase

internal class RegisterViewModel(
    private val getRoleListUC: GetRoleListUseCase,
    private val getCountryListUC: GetCountryListUseCase,
    private val validateEmailUC: ValidateEmailUseCase,
    private val validateUserRegistrationUC: ValidateUserRegistrationUseCase,
    private val registerUserUC: RegisterUserUseCase,
    private val analyticsUtils: TrackingHelper
) : ViewModel(), RegisterContract, RxDisposableOwner {

    /**
     * Created on first access. Every operation publishes its outcome here, so the screen sees only
     * the latest state and must observe it rather than rely on return values.
     */
    override val viewState: MutableLiveData<ViewState> by lazy { MutableLiveData<ViewState>() }
    override var authType: AuthType? = null
    override var name: String? = null
    override var email: String? = null
    override var role: UserRoleItem? = null
    override var weddingDate: Calendar? = null
    override var country: Country? = null
    override var city: City? = null
    override var password: String? = null

    private val rxDisposable = RxDisposableManager()
    /**
     * Filled by a successful country load and reused by later loadCountries calls. A failed load
     * leaves it as it was.
     */
    private val cachedCountries: MutableList<Country> by lazy { mutableListOf<Country>() }

    // Two characters are enough when either flag is set, otherwise three
    private val minNameLength: Int = 2.takeIf { FeatureFlags.usesShortNames() || FeatureFlags.allowsShortNames() } ?: 3

    /**
     * Delegates straight to the role use case and posts nothing to viewState.
     */
    override fun getRoleList() = getRoleListUC()

    /**
     * A non-empty cache answers synchronously with fromCache true. Otherwise the use case runs and
     * its result is posted later, with fromCache false. Unlike the other operations, no loading
     * state is posted first.
     */
    override fun loadCountries(selectAll: Boolean) {
        when {
            cachedCountries.isNotEmpty()  -> viewState.value = ViewState.Content(RegisterState.CountriesLoaded(cachedCountries, selectAll, true))
            else ->
                getCountryListUC(type = Country::class)
                    .doOnError { it.printStackTrace() }
                    .subscribeOn(subscribeScheduler())
                    .observeOn(observeScheduler())
                    .map { result ->
                        when (result) {
                            is Success  -> {
                                // Clearing before adding makes a reload replace the list rather
                                // than append to it. The same list object goes into the emitted
                                // state, so changes to the cache also show in states already
                                // posted.
                                cachedCountries.clear()
                                cachedCountries.addAll(result.value)
                                ViewState.Content(RegisterState.CountriesLoaded(cachedCountries, selectAll, false))
                            }
                            is Failure  -> ViewState.Error(result.error.toRegisterError())
                        }
                    }
                    .subscribe { viewState.value = it }
                    .addTo(compositeDisposable())
        }
    }

    /**
     * Posts Loading, then Registered or a mapped error. Here map comes before observeOn, so the
     * mapping runs on the subscribe scheduler. In loadCountries it runs on the observe scheduler.
     */
    override fun validateUserRegistration(input: ValidateUserRegistrationInput) {
        viewState.value = ViewState.Content(RegisterState.Loading)
        validateUserRegistrationUC.invoke(input)
            .doOnError { it.printStackTrace() }
            .subscribeOn(subscribeScheduler())
            .map { result ->
                when (result) {
                    is Success -> ViewState.Content(RegisterState.Registered)
                    is Failure -> ViewState.Error(result.error.toRegisterError())
                }
            }
            .observeOn(observeScheduler())
            .subscribe { viewState.value = it }
            .addTo(compositeDisposable())
    }

    /**
     * Tests only the requested fields and returns every failing one in a fixed order: name, email,
     * password, role, date, country, city. Name, email and password come from the arguments. Role,
     * date, country and city are read from this view model's properties, so those must be set
     * first. Example: with minNameLength 3, name "Al" and only NAME requested, the result holds
     * one NameError.
     */
    override fun checkData(fieldsToCheck: Array<FieldToCheck>,
                           name: String,
                           email: String,
                           password: String): List<RegisterError> {
        val errors: MutableList<RegisterError> = mutableListOf()
        if (fieldsToCheck.contains(FieldToCheck.NAME) && name.length < getMinNameLength()) errors.add(RegisterError.NameError())
        if (fieldsToCheck.contains(FieldToCheck.EMAIL) && !email.isValidEmail()) errors.add(RegisterError.EmailError())
        // Passwords need at least six characters, so five fail and six pass.
        if (fieldsToCheck.contains(FieldToCheck.PASSWORD) && password.length < 6) errors.add(RegisterError.PasswordError())
        if (fieldsToCheck.contains(FieldToCheck.ROLE) && role == null) errors.add(RegisterError.RoleError())
        if (fieldsToCheck.contains(FieldToCheck.DATE) && weddingDate == null) errors.add(RegisterError.DateError())
        if (fieldsToCheck.contains(FieldToCheck.COUNTRY) && country == null) errors.add(RegisterError.CountryError())
        if (fieldsToCheck.contains(FieldToCheck.CITY) && city == null) errors.add(RegisterError.CityError())

        return errors
    }

    override fun getMinNameLength(): Int = minNameLength

    /**
     * Disposing the shared container when the view model is destroyed stops pending results from
     * writing to viewState.
     */
    override fun onCleared() {
        super.onCleared()
        compositeDisposable().dispose()
    }

    /**
     * Posts ValidatingRegistration while the email use case runs and ValidatingEmail once it
     * succeeds. Failures map to email-specific errors such as EmailTakenError.
     */
    override fun validateEmail(email: String) {
        viewState.value = ViewState.Content(RegisterState.ValidatingRegistration)
        validateEmailUC(email)
            .doOnError { it.printStackTrace() }
            .subscribeOn(subscribeScheduler())
            .map { result ->
                when (result) {
                    is Success -> ViewState.Content(RegisterState.ValidatingEmail)
                    is Failure -> ViewState.Error(result.error.toRegisterError())
                }
            }
            .observeOn(observeScheduler())
            .subscribe { viewState.value = it }
            .addTo(compositeDisposable())
    }

    /**
     * Posts Loading, then on success emits Authenticated with the response cookie. The sign-in
     * type is found by matching input.type against AuthType values, and EMAIL is used when none
     * matches. For example, "google" gives GOOGLE and an unknown string gives EMAIL.
     */
    override fun registerUser(input: RegisterUserInput, source: String?) {
        viewState.value = ViewState.Content(RegisterState.Loading)
        registerUserUC.invoke(input, AuthResponse::class)
            .doOnError { it.printStackTrace() }
            .subscribeOn(subscribeScheduler())
            .map { result ->
                when(result) {
                    is Success -> ViewState.Content(
                        RegisterState.Authenticated(
                            AuthType.values().find { it.value == input.type } ?: AuthType.EMAIL,
                            result.value.cookie
                        )
                    )
                    is Failure -> ViewState.Error(result.error.toRegisterError())
                }
            }
            .observeOn(observeScheduler())
            .subscribe { viewState.value = it }
            .addTo(compositeDisposable())
        // Called right after subscribing, without waiting for the result, so tracking fires once
        // per attempt whatever the outcome.
        analyticsUtils.runJavascript(SignUpTracking.buildSignUpFormScript(source))
    }

    /**
     * Wraps each known use-case error in its matching RegisterError, keeping the original inside
     * it. Any other ErrorResponse falls through to the last branch and is returned unchanged.
     */
    private fun ErrorResponse.toRegisterError(): ErrorResponse =
        when (this) {
            is ValidateEmailError.Invalid               -> RegisterError.EmailInvalidError(this)
            is ValidateEmailError.Failed                -> RegisterError.EmailError(this)
            is ValidateEmailError.AlreadyRegistered     -> RegisterError.EmailTakenError(this)
            is GetCountryListError.Failed               -> RegisterError.CountryListError(this)
            is ValidateUserRegistrationError.NotValidated -> RegisterError.NotValidatedError(this)
            is RegisterUserError.NotRegistered          -> RegisterError.NotRegisteredError(this)
            is ErrorResponse -> this
        }

    /**
     * The RxDisposableOwner members forward to rxDisposable, so subscriptions made here and
     * through subscribeTo share one container.
     */
    override fun compositeDisposable(): CompositeDisposable = rxDisposable.compositeDisposable()

    /**
     * Delegates to the manager's clear. onCleared instead disposes the container returned by
     * compositeDisposable.
     */
    override fun clear() {
        rxDisposable.clear()
    }

    override fun <T> subscribeTo(observable: Observable<T>, observeScheduler: Scheduler, subscribeScheduler: Scheduler?, action: (T) -> Unit) {
        rxDisposable.subscribeTo(observable, observeScheduler, subscribeScheduler, action)
    }

    override fun subscribeScheduler(): Scheduler = rxDisposable.subscribeScheduler()

    override fun observeScheduler(): Scheduler = rxDisposable.observeScheduler()
}
