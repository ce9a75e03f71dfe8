/*
 * Declares what the registration screen can ask of its view model. The screen writes and reads the
 * form values here. Remote operations return nothing and report only through the viewState stream.
 * checkData, getRoleList and getMinNameLength answer synchronously.
 */
package net.wellavik.planner.multi.auth.activities.auth.register.viewmodel

import androidx.lifecycle.LiveData
import java.util.Calendar
import net.wellavik.core.core_domain_auth.usecases.registeruser.RegisterUserInput
import net.wellavik.core.core_domain_auth.usecases.validateuserregistration.ValidateUserRegistrationInput
import net.wellavik.libraries.base.classes.ViewState
import net.wellavik.planner.features.city_search.models.City
import net.wellavik.planner.multi.auth.activities.auth.model.AuthType
import net.wellavik.planner.multi.auth.activities.auth.register.model.Country
import net.wellavik.planner.multi.auth.activities.auth.register.model.FieldToCheck
import net.wellavik.planner.multi.auth.activities.auth.register.model.RegisterError
import net.wellavik.planner.multi.auth.activities.auth.register.model.UserRoleItem

internal interface RegisterContract {
    val viewState: LiveData<ViewState>

    var weddingDate: Calendar?
    var country: Country?
    var city: City?
    var authType: AuthType?
    var email: String?
    var name: String?
    var password: String?
    var role: UserRoleItem?

    fun loadCountries(selectAll: Boolean)

    /**
     * In RegisterViewModel, source is used only by the sign-up tracking script and is not sent
     * with the registration input.
     */
    fun registerUser(input: RegisterUserInput, source: String?)


    /**
     * The defaults request every field with empty text, so a call without arguments judges name,
     * email and password as blank.
     */
    fun checkData(fieldsToCheck: Array<FieldToCheck> = FieldToCheck.values(), name: String = "", email: String = "", password: String = ""): List<RegisterError>
    fun getRoleList(): List<UserRoleItem>
    fun validateEmail(email: String)

    fun validateUserRegistration(input: ValidateUserRegistrationInput)

    fun getMinNameLength(): Int

}
