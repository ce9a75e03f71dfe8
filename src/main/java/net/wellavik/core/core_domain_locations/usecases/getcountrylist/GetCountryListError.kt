package net.wellavik.core.core_domain_locations.usecases.getcountrylist

import net.wellavik.libraries.base.classes.CustomError

sealed class GetCountryListError : CustomError() {
    /** The list could not be had. */
    object Failed : GetCountryListError()
}
