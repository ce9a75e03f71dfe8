/*
 * Fetches the raw country array and converts each element with Gson into the caller's class,
 * keeping the backend's order.
 */
package net.wellavik.core.core_domain_locations.usecases.getcountrylist

import com.google.gson.Gson
import io.reactivex.Single
import kotlin.reflect.KClass
import net.wellavik.core.core_domain_locations.data.LocationsApi
import net.wellavik.libraries.base.classes.CustomError
import net.wellavik.libraries.base.classes.Failure
import net.wellavik.libraries.base.classes.Result
import net.wellavik.libraries.base.classes.Success

/**
 * The backend's countries, each read as a [type]; any failure gives [GetCountryListError.Failed].
 */
class GetCountryListUseCase(private val api: LocationsApi = LocationsApi.create()) {

    /**
     * If Gson can't convert one element, it throws inside map, so the whole list becomes Failed
     * rather than losing just that element. An empty array gives Success with an empty list.
     */
    operator fun <T : Any> invoke(type: KClass<T>): Single<Result<List<T>, CustomError>> =
        api.countries()
            .map<Result<List<T>, CustomError>> { countries -> Success(countries.map { Gson().fromJson(it, type.java) }) }
            .onErrorReturn { Failure(GetCountryListError.Failed) }
}
