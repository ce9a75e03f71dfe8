package backend

/**
 * The backend's places: the countries users register in.
 */
class Locations {

    class Country(val id: String, val name: String)

    val countries = listOf(
        Country("1", "Spain"),
        Country("2", "France"),
        Country("3", "Italy"),
        Country("4", "Portugal"),
        Country("5", "Mexico")
    )

    fun addTo(router: Router): Locations {
        router.on("GET", "/core/countries") { Reply(200, countries) }
        return this
    }
}
