/*
 * STAND-IN: a small working replacement for the shop's server (the api/v1 PHP endpoints), which can't be had
 * here. It keeps accounts, tokens, stores, catalog, stock, clients, cash sessions and a change
 * cursor in memory and answers the requests the app's GuendaAuthApi and GuendaApi make, with the
 * JSON shapes of the app's data/remote classes. Start it with ShopServer(port).start(), or run
 * ShopServerMain (see README).
 */
package mx.com.calnetia.stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID

class ShopServer(private val port: Int = 0) {
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private lateinit var http: HttpServer
    private val lock = Any()

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}/"

    /** How long an access token lives; a test may shorten it to force a renewal. */
    @Volatile var accessTtlMillis: Long = 15 * 60_000L

    // ── Data ────────────────────────────────────────────────────────────
    class Account(val userId: Long, val accountId: Long, val name: String, val email: String, val password: String, val role: String, val storeIds: List<Long>)
    class Store(val id: Long, val name: String, val code: String, val taxEnabled: Boolean, val taxPercent: Double, val timezone: String, val footer: String)
    class Variant(val id: Long, val name: String, val sku: String, val barcode: String, val price: Double, val cost: Double, var stock: Double)
    class Product(
        val id: Long, val storeId: Long, val name: String, val sku: String, val barcode: String, val categoryId: Long,
        var stock: Double, val price: Double, val cost: Double, val unit: String = "piece", val lowStockThreshold: Double = 3.0,
        val wholesaleMinQty: Double = 0.0, val wholesalePrice: Double = 0.0, val hasImei: Boolean = false,
        val temperatureEnabled: Boolean = false, var ambientStock: Double = 0.0, var coldStock: Double = 0.0, val coldPrice: Double = 0.0,
        val variants: MutableList<Variant> = mutableListOf(), var soldQuantity: Double = 0.0, var seq: Long = 0, var updatedAt: String = now(),
    )
    class Client(val id: Long, val storeId: Long, val name: String, val phone: String, val email: String, var seq: Long = 0, val updatedAt: String = now())
    class CashSession(
        val id: Long, val uuid: String, val storeId: Long, val openDate: String, val openingAmount: Double, val openingNotes: String,
        val openedBy: Long, val openedAt: String, var closingAmount: Double? = null, var expectedAmount: Double? = null,
        var differenceAmount: Double? = null, var closingNotes: String = "", var closedBy: Long? = null, var closedAt: String? = null,
        var status: String = "OPEN", var withdrawals: Double = 0.0,
    )
    class Token(val userId: Long, val deviceId: String, var expiresAt: Long)

    val accounts = mutableListOf<Account>()
    val stores = mutableMapOf<Long, Store>()
    val categories = mutableMapOf<Long, MutableMap<Long, String>>()
    val products = mutableMapOf<Long, Product>()
    val clients = mutableMapOf<Long, Client>()
    val cashSessions = mutableListOf<CashSession>()
    private val applied = mutableMapOf<String, Long>()
    private val accessTokens = mutableMapOf<String, Token>()
    private val refreshTokens = mutableMapOf<String, Token>()
    private var seq = 0L
    private var nextId = 1000L

    init { seed() }

    private fun seed() {
        accounts += Account(7, 3, "Ana Cajera", "ana@tienda.mx", "secreto123", "Cajero", listOf(1, 2))
        stores[1] = Store(1, "Sucursal Centro", "CEN", true, 16.0, "America/Mexico_City", "Gracias por su compra")
        stores[2] = Store(2, "Sucursal Norte", "NOR", false, 0.0, "America/Monterrey", "Vuelva pronto")
        categories[1] = mutableMapOf(10L to "Bebidas", 11L to "Abarrotes", 12L to "Electrónica")
        categories[2] = mutableMapOf(20L to "Bebidas")
        listOf(
            Product(101, 1, "Agua natural 1 L", "AGU1", "7500000000101", 10, stock = 40.0, price = 12.0, cost = 6.0,
                wholesaleMinQty = 6.0, wholesalePrice = 10.0),
            Product(102, 1, "Refresco cola", "REF", "7500000000102", 10, stock = 0.0, price = 20.0, cost = 11.0,
                variants = mutableListOf(Variant(1021, "600 ml", "REF600", "7500000001021", 20.0, 11.0, 15.0), Variant(1022, "2 L", "REF2L", "7500000001022", 38.0, 22.0, 4.0))),
            Product(103, 1, "Cerveza clara 355 ml", "CER355", "7500000000103", 10, stock = 30.0, price = 22.0, cost = 12.0,
                temperatureEnabled = true, ambientStock = 18.0, coldStock = 12.0, coldPrice = 25.0),
            Product(104, 1, "Queso fresco", "QUE", "", 11, stock = 5.5, price = 140.0, cost = 90.0, unit = "kilogram", lowStockThreshold = 2.0),
            Product(105, 1, "Frijol 1 kg", "FRI1", "7500000000105", 11, stock = 2.0, price = 35.0, cost = 24.0, lowStockThreshold = 5.0),
            Product(106, 1, "Teléfono básico", "TEL", "7500000000106", 12, stock = 3.0, price = 899.0, cost = 600.0, hasImei = true),
            Product(201, 2, "Agua natural 1 L", "AGU1", "7500000000101", 20, stock = 25.0, price = 13.0, cost = 6.0),
        ).forEach { products[it.id] = it.also { p -> p.seq = ++seq } }
        clients[501] = Client(501, 1, "Luis Ramírez", "5512345678", "luis@example.com", ++seq)
        clients[502] = Client(502, 2, "Marta Díaz", "8187654321", "", ++seq)
    }

    fun start(): ShopServer {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange ->
            val response = runCatching { synchronized(lock) { route(exchange) } }
                .getOrElse { Reply(500, JsonObject().apply { addProperty("ok", false); addProperty("error", it.message ?: "Error interno") }) }
            val bytes = gson.toJson(response.body).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(response.status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    /** Makes every access token issued so far expired, as the passing of time would. */
    fun expireAccessTokens() = synchronized(lock) { accessTokens.values.forEach { it.expiresAt = 0 } }

    private class Reply(val status: Int, val body: Any)

    private fun route(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path.removePrefix("/api/v1/")
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val json = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject
        when (path) {
            "login.php" -> return Reply(200, login(json))
            "refresh.php" -> return Reply(200, refresh(json))
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val session = accessTokens[token]?.takeIf { it.expiresAt > System.currentTimeMillis() }
            ?: return Reply(401, JsonObject().apply { addProperty("ok", false); addProperty("error", "Token inválido o vencido.") })
        val account = accounts.first { it.userId == session.userId }
        return when (path) {
            "bootstrap.php" -> Reply(200, bootstrap(account, query["store_id"]?.toLongOrNull() ?: 0))
            "sync_pull.php" -> Reply(200, pull(account, query["store_id"]?.toLongOrNull() ?: 0, query["after"]?.toLongOrNull() ?: 0))
            "sync_push.php" -> Reply(200, push(account, json))
            "logout.php" -> {
                accessTokens.entries.removeIf { it.value.userId == account.userId && it.value.deviceId == session.deviceId }
                refreshTokens.entries.removeIf { it.value.userId == account.userId && it.value.deviceId == session.deviceId }
                Reply(200, mapOf("ok" to true))
            }
            else -> Reply(404, mapOf("ok" to false, "error" to "No existe $path"))
        }
    }

    // ── Auth ────────────────────────────────────────────────────────────
    private fun login(json: JsonObject): JsonObject {
        val email = json.str("email").trim().lowercase()
        val account = accounts.firstOrNull { it.email == email && it.password == json.str("password") }
            ?: return fail("Correo o contraseña incorrectos.")
        val deviceId = json.str("deviceId")
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        val expires = System.currentTimeMillis() + accessTtlMillis
        accessTokens[access] = Token(account.userId, deviceId, expires)
        refreshTokens[refresh] = Token(account.userId, deviceId, Long.MAX_VALUE)
        return ok().apply {
            addProperty("accessToken", access)
            addProperty("refreshToken", refresh)
            addProperty("expiresAt", Instant.ofEpochMilli(expires).toString())
            add("user", user(account))
            add("stores", storesOf(account))
            addProperty("selectedStoreId", account.storeIds.first())
        }
    }

    private fun refresh(json: JsonObject): JsonObject {
        val token = refreshTokens[json.str("refreshToken")]
        if (token == null || token.deviceId != json.str("deviceId")) return fail("La sesión ya no es válida.")
        val access = UUID.randomUUID().toString()
        val expires = System.currentTimeMillis() + accessTtlMillis
        accessTokens[access] = Token(token.userId, token.deviceId, expires)
        return ok().apply {
            addProperty("accessToken", access)
            addProperty("expiresAt", Instant.ofEpochMilli(expires).toString())
        }
    }

    // ── Catalog and pull ────────────────────────────────────────────────
    private fun bootstrap(account: Account, storeId: Long): JsonObject {
        if (storeId !in account.storeIds) return fail("No tienes acceso a esa sucursal.")
        val store = stores.getValue(storeId)
        return ok().apply {
            addProperty("cursor", seq.toString())
            add("user", user(account))
            add("store", storeJson(store))
            add("stores", storesOf(account))
            add("settings", JsonObject().apply {
                addProperty("storeName", store.name)
                addProperty("taxEnabled", store.taxEnabled)
                addProperty("taxPercent", store.taxPercent)
                addProperty("currency", "MXN")
                addProperty("ticketFooter", store.footer)
                addProperty("timezone", store.timezone)
                addProperty("lowStockThreshold", 3.0)
                addProperty("offlineEnabled", true)
            })
            add("categories", categoriesOf(storeId))
            add("products", array(products.values.filter { it.storeId == storeId }.map(::productJson)))
            add("clients", array(clients.values.filter { it.storeId == storeId }.map(::clientJson)))
            add("cashSession", openSession(storeId)?.let(::cashJson))
            add("paymentMethods", array(listOf("Efectivo", "Tarjeta", "Transferencia", "Pago mixto").map { com.google.gson.JsonPrimitive(it) }))
        }
    }

    private fun pull(account: Account, storeId: Long, after: Long): JsonObject {
        if (storeId !in account.storeIds) return fail("No tienes acceso a esa sucursal.")
        return ok().apply {
            addProperty("cursor", seq.toString())
            add("categories", JsonArray())
            add("products", array(products.values.filter { it.storeId == storeId && it.seq > after }.map(::productJson)))
            add("clients", array(clients.values.filter { it.storeId == storeId && it.seq > after }.map(::clientJson)))
            // The open session is always sent: none means the store has no open register.
            add("cashSession", openSession(storeId)?.let(::cashJson))
        }
    }

    // ── Push ────────────────────────────────────────────────────────────
    private fun push(account: Account, json: JsonObject): JsonObject {
        val storeId = json.get("storeId")?.asLong ?: 0
        if (storeId !in account.storeIds) return fail("No tienes acceso a esa sucursal.")
        val acks = JsonArray()
        val errors = JsonArray()
        json.getAsJsonArray("operations")?.forEach { element ->
            val op = element.asJsonObject
            val uuid = op.str("uuid")
            val type = op.str("type")
            val payload = op.getAsJsonObject("payload") ?: JsonObject()
            val ack = JsonObject().apply { addProperty("uuid", uuid); addProperty("type", type) }
            val done = applied[uuid]
            if (done != null) {
                // A repeated sale gets the current stock of its products again, nothing is applied twice.
                saleProducts[uuid]?.let { ack.add("productStocks", stocksJson(it)) }
                acks.add(ack.apply { addProperty("entityId", done); addProperty("duplicate", true) })
                return@forEach
            }
            runCatching { apply(account, storeId, uuid, type, payload, ack) }
                .onSuccess { id -> applied[uuid] = id; acks.add(ack.apply { addProperty("entityId", id) }) }
                .onFailure { errors.add(JsonObject().apply { addProperty("uuid", uuid); addProperty("type", type); addProperty("error", it.message) }) }
        }
        return JsonObject().apply {
            addProperty("ok", errors.size() == 0)
            if (errors.size() > 0) addProperty("error", "Algunos movimientos no se aplicaron.")
            add("acknowledgements", acks)
            add("errors", errors)
            addProperty("cursor", seq.toString())
        }
    }

    private fun apply(account: Account, storeId: Long, uuid: String, type: String, payload: JsonObject, ack: JsonObject): Long = when (type) {
        "SALE" -> applySale(storeId, uuid, payload, ack)
        "CASH_OPEN" -> {
            val cash = payload.getAsJsonObject("cash")
            require(openSession(storeId) == null) { "Ya existe una caja abierta en la sucursal." }
            val session = CashSession(
                ++nextId, cash.str("offline_id").ifBlank { uuid }, storeId, cash.str("open_date"), cash.num("opening_amount"),
                cash.str("opening_notes"), account.userId, cash.str("opened_at").ifBlank { now() },
            )
            cashSessions += session
            seq++
            session.id
        }
        "CASH_WITHDRAWAL" -> {
            val cash = payload.getAsJsonObject("cash")
            val session = openSession(storeId) ?: error("No hay una caja abierta para registrar el retiro.")
            require(cash.num("amount") > 0) { "El monto del retiro no es válido." }
            session.withdrawals += cash.num("amount")
            ++nextId
        }
        "CASH_CLOSE" -> {
            val cash = payload.getAsJsonObject("cash")
            val session = cashSessions.firstOrNull {
                it.storeId == storeId && it.status == "OPEN" &&
                    (it.uuid == cash.str("session_offline_id") || it.id == (cash.get("session_server_id")?.asLong ?: -1))
            } ?: error("La caja a cerrar no existe o ya está cerrada.")
            session.closingAmount = cash.num("closing_amount")
            session.expectedAmount = cash.num("expected_amount")
            session.differenceAmount = cash.num("difference_amount")
            session.closingNotes = cash.str("closing_notes")
            session.closedBy = account.userId
            session.closedAt = cash.str("closed_at").ifBlank { now() }
            session.status = "CLOSED"
            seq++
            session.id
        }
        "CLIENT_CREATE" -> {
            val client = payload.getAsJsonObject("client")
            require(client.str("name").isNotBlank()) { "El cliente necesita un nombre." }
            val created = Client(++nextId, storeId, client.str("name"), client.str("phone"), client.str("email"), ++seq)
            clients[created.id] = created
            clientByOfflineId[client.str("offline_id")] = created.id
            created.id
        }
        else -> error("Tipo de movimiento desconocido: $type")
    }

    private val clientByOfflineId = mutableMapOf<String, Long>()

    private fun applySale(storeId: Long, uuid: String, payload: JsonObject, ack: JsonObject): Long {
        val items = payload.getAsJsonArray("items")?.map { it.asJsonObject }.orEmpty()
        require(items.isNotEmpty()) { "La venta no tiene partidas." }
        // Every line is checked before any stock moves, so a rejected sale changes nothing.
        val lines = items.map { item ->
            val product = products[item.get("product_id").asLong]?.takeIf { it.storeId == storeId }
                ?: error("Producto ${item.get("product_id")} desconocido en la sucursal.")
            val variantId = item.get("variant_id")?.takeIf { !it.isJsonNull }?.asLong
            val variant = variantId?.let { id -> product.variants.firstOrNull { it.id == id } ?: error("Variante $id desconocida.") }
            Triple(product, variant, item)
        }
        val sale = payload.getAsJsonObject("sale")
        val clientOffline = sale?.str("client_offline_id").orEmpty()
        if (clientOffline.isNotBlank()) require(clientOffline in clientByOfflineId) { "El cliente de la venta no existe." }
        val touched = linkedMapOf<Long, Double>()
        lines.forEach { (product, variant, item) ->
            val qty = item.num("qty")
            if (variant != null) variant.stock -= qty
            else {
                product.stock -= qty
                if (product.temperatureEnabled) {
                    if (item.str("inventory_state") == "cold") product.coldStock -= qty else product.ambientStock -= qty
                }
            }
            product.soldQuantity += qty
            product.updatedAt = now()
            product.seq = ++seq
            touched[product.id] = (touched[product.id] ?: 0.0) + qty
        }
        val id = ++nextId
        saleProducts[uuid] = touched
        ack.add("productStocks", stocksJson(touched))
        return id
    }

    private val saleProducts = mutableMapOf<String, Map<Long, Double>>()

    private fun stocksJson(touched: Map<Long, Double>) = array(touched.map { (productId, qty) ->
        val product = products.getValue(productId)
        JsonObject().apply {
            addProperty("productId", productId)
            addProperty("stock", product.stock)
            addProperty("acknowledgedQuantity", qty)
            addProperty("updatedAt", product.updatedAt)
        }
    })

    /** A stock change made elsewhere (the web, another device): it moves the change cursor. */
    fun setStock(productId: Long, stock: Double) = synchronized(lock) {
        products.getValue(productId).apply { this.stock = stock; updatedAt = now(); seq = ++this@ShopServer.seq }
        Unit
    }

    // ── JSON ────────────────────────────────────────────────────────────
    private fun openSession(storeId: Long) = cashSessions.lastOrNull { it.storeId == storeId && it.status == "OPEN" }

    private fun user(account: Account) = JsonObject().apply {
        addProperty("id", account.userId)
        addProperty("accountId", account.accountId)
        addProperty("name", account.name)
        addProperty("email", account.email)
        addProperty("role", account.role)
        addProperty("avatarUrl", "")
    }

    private fun storeJson(store: Store) = JsonObject().apply {
        addProperty("id", store.id)
        addProperty("name", store.name)
        addProperty("code", store.code)
        addProperty("businessType", "grocery")
        addProperty("address", "")
        addProperty("phone", "")
    }

    private fun storesOf(account: Account) = array(account.storeIds.map { storeJson(stores.getValue(it)) })

    private fun categoriesOf(storeId: Long) = array(categories[storeId].orEmpty().map { (id, name) ->
        JsonObject().apply { addProperty("id", id); addProperty("name", name); addProperty("updatedAt", "") }
    })

    private fun productJson(product: Product) = JsonObject().apply {
        addProperty("id", product.id)
        addProperty("storeId", product.storeId)
        addProperty("name", product.name)
        addProperty("sku", product.sku)
        addProperty("barcode", product.barcode)
        addProperty("categoryId", product.categoryId)
        addProperty("categoryName", categories[product.storeId]?.get(product.categoryId) ?: "Sin categoría")
        addProperty("unit", product.unit)
        addProperty("stock", product.stock)
        addProperty("cost", product.cost)
        addProperty("price", product.price)
        addProperty("lowStockThreshold", product.lowStockThreshold)
        addProperty("imageUrl", "")
        addProperty("isActive", true)
        addProperty("isDeleted", false)
        addProperty("soldQuantity", product.soldQuantity)
        addProperty("wholesaleEnabled", product.wholesaleMinQty > 0)
        addProperty("wholesaleMinQty", product.wholesaleMinQty)
        addProperty("wholesalePrice", product.wholesalePrice)
        addProperty("hasImei", product.hasImei)
        addProperty("updatedAt", product.updatedAt)
        addProperty("temperatureEnabled", product.temperatureEnabled)
        if (product.temperatureEnabled) {
            add("ambient", JsonObject().apply { addProperty("stock", product.ambientStock); addProperty("price", product.price); addProperty("label", "Ambiente"); addProperty("minimum", 0.0) })
            add("cold", JsonObject().apply { addProperty("stock", product.coldStock); addProperty("price", product.coldPrice); addProperty("label", "Fría"); addProperty("minimum", 0.0) })
        }
        add("variants", array(product.variants.map { variant ->
            JsonObject().apply {
                addProperty("id", variant.id)
                addProperty("name", variant.name)
                addProperty("sku", variant.sku)
                addProperty("barcode", variant.barcode)
                addProperty("price", variant.price)
                addProperty("cost", variant.cost)
                addProperty("stock", variant.stock)
            }
        }))
        addProperty("requiresSelection", product.temperatureEnabled || product.variants.isNotEmpty())
    }

    private fun clientJson(client: Client) = JsonObject().apply {
        addProperty("id", client.id)
        addProperty("name", client.name)
        addProperty("phone", client.phone)
        addProperty("email", client.email)
        addProperty("creditScore", 70)
        addProperty("creditRating", "Bueno")
        addProperty("isActive", true)
        addProperty("isDeleted", false)
        addProperty("updatedAt", client.updatedAt)
    }

    private fun cashJson(session: CashSession) = JsonObject().apply {
        addProperty("id", session.id)
        addProperty("uuid", session.uuid)
        addProperty("storeId", session.storeId)
        addProperty("openDate", session.openDate)
        addProperty("openingAmount", session.openingAmount)
        addProperty("openingNotes", session.openingNotes)
        addProperty("openedBy", session.openedBy)
        addProperty("openedAt", session.openedAt)
        addProperty("closingNotes", session.closingNotes)
        addProperty("status", session.status)
    }

    private fun array(items: List<com.google.gson.JsonElement>) = JsonArray().apply { items.forEach(::add) }
    private fun ok() = JsonObject().apply { addProperty("ok", true) }
    private fun fail(message: String) = JsonObject().apply { addProperty("ok", false); addProperty("error", message) }
    private fun JsonObject.str(name: String): String = get(name)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
    private fun JsonObject.num(name: String): Double = get(name)?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0

    companion object {
        fun now(): String = Instant.now().toString()
    }
}

/** Runs the replacement server on the port the app's setting names (8787), until stopped. */
object ShopServerMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val server = ShopServer(args.firstOrNull()?.toInt() ?: 8787).start()
        println("Shop server listening on ${server.baseUrl}")
        Thread.currentThread().join()
    }
}
