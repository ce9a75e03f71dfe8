package backend

/**
 * The backend's vendor directory: the vendors it lists, searched by category (group and sector),
 * town and name a page at a time, and the favourites each session saves among them. Vendor pages
 * and photos are on the web host of the domain the request was sent to.
 */
class Directory {

    class Category(val groupId: String, val sectorId: String, val name: String)

    class Town(val id: String, val name: String)

    class Vendor(val id: Int, val name: String, val category: Category, val town: Town)

    private val categories = listOf(Category("1", "1", "Fincas"), Category("1", "2", "Catering"), Category("2", "3", "Fotógrafos"))

    private val towns = listOf(Town("28079", "Madrid"), Town("08019", "Barcelona"), Town("46250", "Valencia"))

    /** Twenty vendors in each category, spread over the towns. */
    val vendors = (1..60).map { id ->
        val category = categories[(id - 1) / 20]
        Vendor(id, "${category.name} ${(id - 1) % 20 + 1}", category, towns[id % towns.size])
    }

    // The vendors each session has saved
    private val favourites = mutableMapOf<String, MutableSet<Int>>()

    fun addTo(router: Router): Directory {
        // Under the vendors URL, plain or expanded (EnvironmentUrls.nativeVendorsUrl)
        for (section in listOf("vendors", "vendors-expanded")) {
            router.on("GET", "/core/$section/directory/search") { search(it) }
            router.on("POST", "/core/$section/directory/favourites") { save(it) }
        }
        return this
    }

    /**
     * The vendors that match the query's group (`id_grupo`), sector (`id_sector`), town (`townId`)
     * and name (`q`), each given only when set: `limit` of them (20 by default) from `offset`,
     * with the total found.
     */
    private fun search(request: Request): Reply {
        val query = request.query
        val found = vendors.filter { vendor ->
            query["id_grupo"].let { it == null || it == vendor.category.groupId } &&
                query["id_sector"].let { it == null || it == vendor.category.sectorId } &&
                query["townId"].let { it == null || it == vendor.town.id } &&
                query["q"].let { it == null || vendor.name.contains(it, ignoreCase = true) }
        }
        val offset = query["offset"]?.toIntOrNull() ?: 0
        val limit = query["limit"]?.toIntOrNull() ?: 20
        val saved = favourites[request.session].orEmpty()
        val web = "https://www." + request.host.substringAfter(".")
        val page = found.drop(offset).take(limit).map { it.toJson(web, it.id in saved) }
        return Reply(200, mapOf("total" to found.size, "vendors" to page))
    }

    /** Saves the form's `vendorId` among the session's favourites; a session is needed. */
    private fun save(request: Request): Reply {
        val session = request.session ?: return Reply(401, mapOf("error" to "Not logged in"))
        val vendor = vendors.find { it.id == request.form["vendorId"]?.toIntOrNull() }
            ?: return Reply(404, mapOf("error" to "No such vendor"))
        favourites.getOrPut(session) { mutableSetOf() }.add(vendor.id)
        return Reply(200, mapOf("vendorId" to vendor.id))
    }

    private fun Vendor.toJson(web: String, saved: Boolean) = mapOf(
        "id" to id,
        "name" to name,
        "location" to town.name,
        "url" to "$web/vendors/$id",
        "photos" to (1..3).map { "$web/images/vendors/$id/$it.jpg" },
        "logo" to "$web/images/vendors/$id/logo.png",
        "favoriteCategoryId" to category.sectorId,
        "saved" to saved,
        "tracking" to mapOf("click" to mapOf("category" to "vendors_directory", "action" to "vendor_click", "label" to name))
    )
}
