// StubServer: a stand-in for the app's servers (the business directory, each business's shop API
// and the release feed) for development and tests. It is NOT the product's server: all state is
// kept in memory, passwords are stored in plain text, and email is only recorded in an outbox.
// It answers the calls that Connection.kt and SyncWorker make, on the JDK's HttpServer bound to loopback.
package com.lanlero.retailpos.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch

class StubServer(
    port: Int = 0,
    val adminSecret: String = "super-secret",
    val autoApprove: Boolean = false,
    val apk: File? = null,
    val apkVersionCode: Long = 2,
    val apkRequired: Boolean = false,
) {
    /** Thrown by handlers; becomes status [code] with body {"error": message}. */
    private class Fail(val code: Int, message: String) : Exception(message)

    private class User(
        val id: String, var name: String, var username: String,
        var password: String, var role: String, var active: Boolean = true,
    ) {
        fun json(): JSONObject = JSONObject().put("id", id).put("name", name).put("username", username).put("role", role)
        fun row(): JSONObject = json().put("active", if (active) 1 else 0)
    }

    /** One business: its directory entry plus all its shop data. Records are kept as JSON rows. */
    private class Business(val code: String, var name: String, var status: String, val createdAt: String) {
        val users = mutableListOf<User>()
        val events = HashSet<String>()
        val products = LinkedHashMap<String, JSONObject>()
        val movements = mutableListOf<JSONObject>()
        val sales = LinkedHashMap<String, JSONObject>()
        val voids = LinkedHashMap<String, JSONObject>()
        val approvals = HashMap<String, JSONObject>()
        val customers = LinkedHashMap<String, JSONObject>()
        val invoices = LinkedHashMap<String, JSONObject>()
        val payments = mutableListOf<JSONObject>()
    }

    private val lock = Any()
    private val businesses = LinkedHashMap<String, Business>()
    private val sessions = HashMap<String, Pair<Business, User>>()
    private val mails = mutableListOf<JSONObject>()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String = "http://localhost:${server.address.port}"
    val outbox: List<JSONObject> get() = synchronized(lock) { mails.toList() }

    init {
        server.createContext("/") { handle(it) }
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    fun shopUrl(code: String): String = "$url/shop/${code.trim().uppercase()}"

    fun seedBusiness(code: String, name: String, adminName: String, username: String, password: String): String =
        synchronized(lock) {
            val key = code.trim().uppercase()
            require(key !in businesses) { "Business $key already exists" }
            val business = Business(key, name, "APPROVED", now())
            business.users += User(uid(), adminName, username.trim().lowercase(), password, "ADMIN")
            businesses[key] = business
            shopUrl(key)
        }

    fun addUser(code: String, name: String, username: String, password: String, role: String): JSONObject =
        synchronized(lock) {
            val business = requireNotNull(businesses[code.trim().uppercase()]) { "No business $code" }
            val login = username.trim().lowercase()
            require(business.users.none { it.username == login }) { "Username $login is taken" }
            User(uid(), name, login, password, role.uppercase()).also { business.users += it }.row()
        }

    /** Test hook: changes a user's role server-side, as another admin's edit would. */
    fun setRole(code: String, username: String, role: String) {
        synchronized(lock) {
            val business = requireNotNull(businesses[code.trim().uppercase()]) { "No business $code" }
            val user = requireNotNull(business.users.find { it.username == username.trim().lowercase() }) { "No user $username" }
            user.role = role.uppercase()
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private fun handle(exchange: HttpExchange) {
        var status = 200
        var reply: Any
        try {
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else try {
                JSONObject(text)
            } catch (e: JSONException) {
                throw Fail(400, "The request body is not valid JSON")
            }
            val query = query(exchange.requestURI.rawQuery)
            reply = synchronized(lock) {
                val result = route(exchange, exchange.requestMethod.uppercase(), exchange.requestURI.path, query, body)
                if (result is ByteArray) result else result.toString()
            }
        } catch (e: Fail) {
            status = e.code
            reply = JSONObject().put("error", e.message).toString()
        } catch (e: Exception) {
            e.printStackTrace()
            status = 500
            reply = JSONObject().put("error", "Stub server error: $e").toString()
        }
        val bytes = if (reply is ByteArray) reply else reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set(
            "Content-Type",
            if (reply is ByteArray) "application/vnd.android.package-archive" else "application/json; charset=utf-8",
        )
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val parts = it.split('=', limit = 2) + ""
        URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts[1], "UTF-8")
    }

    private fun route(exchange: HttpExchange, method: String, path: String, q: Map<String, String>, body: JSONObject): Any {
        when ("$method $path") {
            "GET /api/directory/resolve" -> {
                val business = businesses[q["code"].orEmpty().trim().uppercase()] ?: throw Fail(404, "Unknown business code")
                open(business)
                return JSONObject().put("code", business.code).put("name", business.name).put("url", shopUrl(business.code))
            }
            "POST /api/directory/register" -> return register(body)
            "GET /api/directory/admin" -> {
                superAdmin(exchange)
                val list = businesses.values.reversed().map {
                    val owner = it.users.firstOrNull { user -> user.role == "ADMIN" } ?: it.users.firstOrNull()
                    JSONObject().put("code", it.code).put("name", it.name).put("owner", owner?.name ?: "")
                        .put("username", owner?.username ?: "").put("status", it.status).put("created_at", it.createdAt)
                }
                return JSONObject().put("businesses", JSONArray(list))
            }
            "POST /api/directory/admin" -> {
                superAdmin(exchange)
                val business = businesses[body.req("code").uppercase()] ?: throw Fail(404, "Unknown business code")
                if (!body.has("approve")) throw Fail(400, "Say whether to approve")
                business.status = if (body.flag("approve", false)) "APPROVED" else "REJECTED"
                return JSONObject().put("code", business.code).put("status", business.status)
            }
            "GET /api/releases/latest" -> {
                val file = apk ?: throw Fail(404, "No release has been published")
                return JSONObject().put("versionCode", apkVersionCode).put("versionName", "1.$apkVersionCode")
                    .put("apkUrl", "$url/api/releases/app.apk").put("sha256", sha256(file.readBytes()))
                    .put("notes", "Stub release ${file.name} (version code $apkVersionCode)").put("required", apkRequired)
            }
            "GET /api/releases/app.apk" -> return (apk ?: throw Fail(404, "No release has been published")).readBytes()
        }
        val match = Regex("/shop/([^/]+)(/api/.+)").matchEntire(path) ?: throw Fail(404, "No such route: $method $path")
        val business = businesses[match.groupValues[1].uppercase()] ?: throw Fail(404, "Unknown business code")
        open(business)
        val route = "$method ${match.groupValues[2]}"
        if (route == "POST /api/login") return login(business, body)
        val user = auth(business, exchange)
        return when (route) {
            "POST /api/events" -> event(business, user, body)
            "GET /api/snapshot" -> snapshot(business, user)
            "POST /api/sales/void" -> void(business, user, body)
            "POST /api/shop" -> {
                admin(user)
                val name = body.req("name")
                if (name.length > 80) throw Fail(400, "Enter a name of 1 to 80 characters")
                business.name = name
                JSONObject().put("name", name)
            }
            "GET /api/users" -> {
                admin(user)
                JSONObject().put("users", JSONArray(business.users.map { it.row() }))
            }
            "POST /api/users" -> saveUser(business, user, body)
            "POST /api/receipts/email" -> {
                val sale = business.sales[body.req("saleId")] ?: throw Fail(404, "No such sale")
                mailReceipt(business, sale, email(body.req("email")), body.optString("timeZone"))
                JSONObject().put("queued", true)
            }
            "POST /api/discounts/approve" -> approveDiscount(business, user, body)
            "GET /api/billing/customers" ->
                JSONObject().put("customers", JSONArray(business.customers.values.sortedBy { it.getString("name").lowercase() }.map { customerRow(business, it) }))
            "POST /api/billing/customers" -> saveCustomer(business, body)
            "GET /api/billing/invoices" -> {
                val customer = customer(business, q["customerId"].orEmpty())
                val list = business.invoices.values.filter { it.getString("customer_id") == customer.getString("id") }
                JSONObject().put("invoices", JSONArray(list.sortedBy { it.getString("created_at") }.reversed()))
                    .put("balance", list.sumOf { it.getLong("balance") })
            }
            "POST /api/billing/invoices" -> createInvoice(business, user, body)
            "GET /api/billing/invoice" -> {
                val invoice = business.invoices[q["id"].orEmpty()] ?: throw Fail(404, "No such invoice")
                val payments = business.payments.filter { it.getString("invoice_id") == invoice.getString("id") }.map {
                    JSONObject().put("amount", it.getLong("amount")).put("created_at", it.getString("created_at"))
                        .put("method", it.getString("method")).put("staff_name", it.getString("staff_name"))
                }
                JSONObject().put("invoice", invoice).put("payments", JSONArray(payments))
            }
            "POST /api/billing/account-payment" -> accountPayment(business, user, body)
            "GET /api/billing/invoice-report" -> invoiceReport(business, user, q)
            else -> throw Fail(404, "No such route: $method $path")
        }
    }

    // ---------------------------------------------------------------- directory and access

    private fun open(business: Business) = when (business.status) {
        "APPROVED" -> Unit
        "PENDING" -> throw Fail(403, "This business is waiting for approval.")
        else -> throw Fail(403, "This business registration was rejected.")
    }

    private fun superAdmin(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("X-Admin-Secret") != adminSecret) throw Fail(401, "Wrong super-admin secret")
    }

    private fun register(body: JSONObject): JSONObject {
        val businessName = body.req("businessName")
        val code = body.req("code").uppercase()
        val owner = body.req("name")
        val username = username(body.req("username"))
        val password = password(body.optString("password"))
        if (businessName.length > 80) throw Fail(400, "Enter a business name of 1 to 80 characters")
        if (!code.matches(Regex("[A-Z0-9][A-Z0-9-]{5,31}"))) throw Fail(400, "Use 6 to 32 letters, digits or hyphens for the code")
        if (code in businesses) throw Fail(409, "The business code $code is already taken")
        val business = Business(code, businessName, if (autoApprove) "APPROVED" else "PENDING", now())
        business.users += User(uid(), owner, username, password, "ADMIN")
        businesses[code] = business
        return JSONObject().put("name", businessName).put("code", code).put("pending", !autoApprove)
    }

    private fun login(business: Business, body: JSONObject): JSONObject {
        val login = body.optString("username").trim().lowercase()
        val user = business.users.find { it.username == login && it.password == body.optString("password") }
            ?: throw Fail(401, "Wrong username or password")
        if (!user.active) throw Fail(403, "This account is disabled")
        val token = hex(ByteArray(32).also { random.nextBytes(it) })
        sessions[token] = business to user
        return JSONObject().put("token", token).put("user", user.json()).put("shopName", business.name)
            .put("businessCode", business.code)
    }

    private fun auth(business: Business, exchange: HttpExchange): User {
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val session = sessions[token] ?: throw Fail(401, "Your session has expired. Sign in again.")
        if (session.first !== business) throw Fail(401, "Your session has expired. Sign in again.")
        if (!session.second.active) throw Fail(401, "This account is disabled")
        return session.second
    }

    private fun manager(user: User) {
        if (user.role != "ADMIN" && user.role != "MANAGER") throw Fail(403, "Manager access required")
    }

    private fun admin(user: User) {
        if (user.role != "ADMIN") throw Fail(403, "Administrator access required")
    }

    // ---------------------------------------------------------------- sync: events and snapshot

    private fun event(business: Business, user: User, event: JSONObject): JSONObject {
        val id = event.req("id")
        val ack = JSONObject().put("acknowledgedId", id)
        if (id in business.events) return ack
        val p = event.optJSONObject("payload") ?: throw Fail(400, "The event has no payload")
        when (event.optString("type")) {
            "PRODUCT" -> {
                manager(user)
                val productId = p.req("id")
                val sku = p.req("sku")
                val name = p.req("name")
                if (business.products.values.any { it.getString("id") != productId && it.getString("sku").equals(sku, true) })
                    throw Fail(409, "The SKU $sku is already used by another product")
                val price = p.num("price")
                val cost = p.num("cost")
                val taxBps = p.num("taxBps")
                val low = p.num("lowStock")
                if (price < 0 || cost < 0 || taxBps !in 0..10_000 || low < 0) throw Fail(400, "Check prices, tax and stock threshold")
                business.products[productId] = JSONObject().put("id", productId).put("version_id", id).put("sku", sku)
                    .put("name", name).put("price", price).put("cost", cost).put("tax_bps", taxBps).put("low_stock", low)
                    .put("archived", business.products[productId]?.optInt("archived") ?: 0)
            }
            "STOCK" -> {
                manager(user)
                val productId = p.req("productId")
                if (productId !in business.products) throw Fail(404, "No such product")
                move(business, id, id, productId, p.num("delta"), p.optString("note"), p.req("createdAt"), user.id)
            }
            "SALE" -> recordSale(business, user, id, p)
            "ARCHIVE_PRODUCT" -> {
                manager(user)
                (business.products[p.req("id")] ?: throw Fail(404, "No such product")).put("archived", 1)
            }
            else -> throw Fail(400, "Unknown event type ${event.optString("type")}")
        }
        business.events += id
        return ack
    }

    private fun move(business: Business, id: String, eventId: String, productId: String, delta: Long, note: String, at: String, userId: String) {
        business.movements += JSONObject().put("id", id).put("event_id", eventId).put("product_id", productId)
            .put("delta", delta).put("note", note).put("created_at", at).put("user_id", userId)
    }

    private fun recordSale(business: Business, user: User, id: String, p: JSONObject) {
        val lines = p.optJSONArray("lines")?.objects().orEmpty()
        if (lines.isEmpty()) throw Fail(400, "The sale has no lines")
        val receipt = p.req("receipt")
        val at = p.req("createdAt")
        val discount = p.optLong("discount", 0)
        val approval = business.approvals[p.optString("discountApproval")]
        if (discount > 0 && user.role != "ADMIN" && (approval == null || discount > approval.getLong("amount")))
            throw Fail(403, "An administrator must approve this discount")
        val approvedBy = approval?.getString("approvedBy") ?: p.optString("discountApprovedBy").ifBlank { null }
        val sale = JSONObject().put("id", id).put("user_id", user.id).put("created_at", at).put("receipt", receipt)
            .put("payment", p.req("payment")).put("subtotal", p.num("subtotal")).put("tax", p.num("tax"))
            .put("total", p.num("total")).put("cost", p.optLong("cost", 0)).put("tendered", p.num("tendered"))
            .put("change_due", p.optLong("change", 0)).put("lines_json", JSONArray(lines).toString())
            .put("cashier", p.optString("cashier").ifBlank { user.name }).put("invoiced", 0)
            .put("share_token", p.optString("shareToken")).put("discount", discount)
            .put("discount_reason", if (discount > 0) p.optString("discountReason") else "")
            .put("discount_by_name", if (discount > 0 && approvedBy != null) approvedBy else JSONObject.NULL)
        business.sales[id] = sale
        lines.forEachIndexed { i, line -> move(business, "$id:$i", id, line.req("productId"), -line.num("qty"), "Sale $receipt", at, user.id) }
        p.optString("receiptEmail").trim().takeIf { it.isNotEmpty() }?.let {
            mailReceipt(business, sale, it, p.optString("timeZone"))
        }
    }

    private fun snapshot(business: Business, user: User): JSONObject {
        val stock = HashMap<String, Long>()
        business.movements.forEach { stock.merge(it.getString("product_id"), it.getLong("delta"), Long::plus) }
        business.products.values.forEach { it.put("stock", stock[it.getString("id")] ?: 0L) }
        val manages = user.role == "ADMIN" || user.role == "MANAGER"
        val sales = business.sales.values.filter { manages || it.getString("user_id") == user.id }
        return JSONObject().put("shopName", business.name).put("user", user.json())
            .put("products", JSONArray(business.products.values)).put("movements", JSONArray(business.movements))
            .put("sales", JSONArray(sales)).put("voids", JSONArray(sales.mapNotNull { business.voids[it.getString("id")] }))
    }

    private fun void(business: Business, user: User, body: JSONObject): JSONObject {
        manager(user)
        val saleId = body.req("saleId")
        val reason = body.req("reason")
        val sale = business.sales[saleId] ?: throw Fail(404, "No such sale")
        if (saleId in business.voids) throw Fail(409, "This sale has already been voided")
        val at = now()
        JSONArray(sale.getString("lines_json")).objects().forEachIndexed { i, line ->
            move(business, "$saleId:void:$i", "void:$saleId", line.getString("productId"), line.num("qty"),
                "Void ${sale.getString("receipt")}", at, user.id)
        }
        business.voids[saleId] = JSONObject().put("sale_id", saleId).put("reason", reason).put("created_at", at)
        return JSONObject().put("reason", reason).put("created_at", at)
    }

    // ---------------------------------------------------------------- staff and discounts

    private fun saveUser(business: Business, me: User, body: JSONObject): JSONObject {
        admin(me)
        val id = body.optString("id").trim()
        val name = body.req("name")
        val username = username(body.req("username"))
        val role = body.req("role").uppercase()
        if (role !in listOf("ADMIN", "MANAGER", "CASHIER")) throw Fail(400, "Role must be ADMIN, MANAGER or CASHIER")
        val password = body.optString("password")
        if (id.isEmpty() || password.isNotEmpty()) password(password)
        val target = if (id.isEmpty()) null else business.users.find { it.id == id } ?: throw Fail(404, "No such user")
        if (target === me) throw Fail(400, "You cannot edit your own account here")
        if (business.users.any { it !== target && it.username == username }) throw Fail(409, "The username $username is taken")
        val user = target ?: User(uid(), name, username, password, role).also { business.users += it }
        user.name = name
        user.username = username
        user.role = role
        user.active = body.flag("active", true)
        if (password.isNotEmpty()) user.password = password
        return JSONObject().put("user", user.row())
    }

    private fun approveDiscount(business: Business, me: User, body: JSONObject): JSONObject {
        val login = body.optString("username").trim().lowercase()
        val approver = business.users.find { it.username == login }
        if (approver == null || !approver.active || approver.role != "ADMIN" || approver.password != body.optString("password"))
            throw Fail(401, "Wrong administrator username or password")
        val amount = body.num("amount")
        if (amount <= 0) throw Fail(400, "Enter a discount above zero")
        val approvalId = uid()
        business.approvals[approvalId] = JSONObject().put("amount", amount).put("reason", body.optString("reason"))
            .put("approvedBy", approver.name).put("requestedBy", me.id).put("created_at", now())
        return JSONObject().put("approvalId", approvalId).put("approvedBy", approver.name)
    }

    // ---------------------------------------------------------------- billing

    private fun customer(business: Business, id: String) = business.customers[id] ?: throw Fail(404, "No such customer")

    private fun customerRow(business: Business, customer: JSONObject): JSONObject = JSONObject(customer.toString())
        .put("balance", business.invoices.values.filter { it.getString("customer_id") == customer.getString("id") }.sumOf { it.getLong("balance") })

    private fun saveCustomer(business: Business, body: JSONObject): JSONObject {
        val name = body.optString("name").trim()
        if (name.isEmpty()) throw Fail(400, "Enter the customer's name")
        val id = body.optString("id").trim().ifEmpty { uid() }
        val customer = JSONObject().put("id", id).put("name", name).put("phone", body.optString("phone").trim())
            .put("email", body.optString("email").trim())
        business.customers[id] = customer
        return JSONObject().put("customer", customerRow(business, customer))
    }

    private fun method(body: JSONObject): String {
        val method = body.optString("method").trim().uppercase().ifEmpty { "CASH" }
        if (method !in listOf("CASH", "CARD", "OTHER")) throw Fail(400, "Payment method must be CASH, CARD or OTHER")
        return method
    }

    private fun pay(business: Business, user: User, invoice: JSONObject, amount: Long, method: String) {
        business.payments += JSONObject().put("invoice_id", invoice.getString("id")).put("amount", amount)
            .put("created_at", now()).put("method", method).put("staff_name", user.name)
        val paid = invoice.getLong("paid") + amount
        invoice.put("paid", paid).put("balance", invoice.getLong("amount") - paid)
    }

    private fun createInvoice(business: Business, user: User, body: JSONObject): JSONObject {
        val customer = customer(business, body.req("customerId"))
        val id = body.optString("id").trim().ifEmpty { uid() }
        business.invoices[id]?.let { return JSONObject().put("invoice", it) } // a retried request
        val paid = body.optLong("paid", 0)
        val method = method(body)
        val at = now()
        val items = body.optJSONArray("items")?.objects().orEmpty()
        val lines = items.map { item ->
            val product = business.products[item.req("productId")]?.takeIf { it.optInt("archived") == 0 }
                ?: throw Fail(400, "Product no longer available")
            val qty = item.num("qty")
            if (qty !in 1..10_000) throw Fail(400, "Check the quantity of ${product.getString("name")}")
            val price = product.getLong("price")
            JSONObject().put("productId", product.getString("id")).put("versionId", product.getString("version_id"))
                .put("sku", product.getString("sku")).put("name", product.getString("name")).put("qty", qty)
                .put("price", price).put("cost", product.getLong("cost")).put("taxBps", product.getLong("tax_bps"))
                .put("tax", (price * qty * product.getLong("tax_bps") + 5_000) / 10_000)
        }
        val subtotal = if (lines.isEmpty()) body.num("amount") else lines.sumOf { it.getLong("price") * it.getLong("qty") }
        val tax = lines.sumOf { it.getLong("tax") }
        val amount = subtotal + tax
        if (amount <= 0) throw Fail(400, "Enter an amount above zero")
        if (paid !in 0..amount) throw Fail(400, "The amount paid must be between zero and the invoice total")
        val description = body.optString("description").trim()
            .ifEmpty { lines.joinToString(", ") { "${it.getString("name")} × ${it.getLong("qty")}" } }
        var receipt: Any = JSONObject.NULL
        if (lines.isNotEmpty()) {
            val saleId = uid()
            receipt = "R-${at.take(10).replace("-", "")}-${saleId.take(12).uppercase(Locale.ROOT)}"
            val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { random.nextBytes(it) })
            business.sales[saleId] = JSONObject().put("id", saleId).put("user_id", user.id).put("created_at", at)
                .put("receipt", receipt).put("payment", "OTHER").put("subtotal", subtotal).put("tax", tax).put("total", amount)
                .put("cost", lines.sumOf { it.getLong("cost") * it.getLong("qty") }).put("tendered", paid).put("change_due", 0)
                .put("lines_json", JSONArray(lines).toString()).put("cashier", user.name).put("invoiced", 1)
                .put("share_token", token).put("discount", 0).put("discount_reason", "").put("discount_by_name", JSONObject.NULL)
            lines.forEachIndexed { i, line ->
                move(business, "$saleId:$i", saleId, line.getString("productId"), -line.getLong("qty"), "Sale $receipt", at, user.id)
            }
        }
        val invoice = JSONObject().put("id", id).put("customer_id", customer.getString("id")).put("description", description)
            .put("amount", amount).put("paid", 0).put("balance", amount).put("created_at", at)
            .put("lines_json", if (lines.isEmpty()) JSONObject.NULL else JSONArray(lines).toString())
            .put("subtotal", subtotal).put("tax", tax).put("receipt", receipt)
        business.invoices[id] = invoice
        if (paid > 0) pay(business, user, invoice, paid, method)
        return JSONObject().put("invoice", invoice)
    }

    private fun accountPayment(business: Business, user: User, body: JSONObject): JSONObject {
        val customer = customer(business, body.req("customerId"))
        val amount = body.num("amount")
        val method = method(body)
        val unpaid = business.invoices.values
            .filter { it.getString("customer_id") == customer.getString("id") && it.getLong("balance") > 0 }
            .sortedBy { it.getString("created_at") }
        val due = unpaid.sumOf { it.getLong("balance") }
        if (amount <= 0) throw Fail(400, "Enter an amount above zero")
        if (amount > due) throw Fail(400, "The amount is more than the ${money(due)} due")
        var left = amount
        val allocations = JSONArray()
        for (invoice in unpaid) {
            if (left == 0L) break
            val part = minOf(left, invoice.getLong("balance"))
            pay(business, user, invoice, part, method)
            left -= part
            allocations.put(JSONObject().put("amount", part).put("description",
                "Invoice ${invoice.getString("id").take(12).uppercase(Locale.ROOT)} · ${invoice.getString("description")}"))
        }
        return JSONObject().put("allocations", allocations).put("balance", due - amount)
    }

    private fun invoiceReport(business: Business, user: User, q: Map<String, String>): JSONObject {
        manager(user)
        val from = q["from"].orEmpty()
        val until = q["until"]?.takeIf { it.isNotEmpty() } ?: "\uffff"
        val page = q["page"]?.takeIf { it.isNotEmpty() }?.let { it.toIntOrNull() ?: -1 } ?: 0
        if (page < 0) throw Fail(400, "page must be 0 or more")
        val range = business.invoices.values.filter { it.getString("created_at") >= from && it.getString("created_at") < until }
            .sortedBy { it.getString("created_at") }
        val rows = range.drop(page * 100).take(100).map { invoice ->
            val customer = business.customers[invoice.getString("customer_id")]
            JSONObject(invoice.toString()).put("name", customer?.getString("name") ?: "")
                .put("phone", customer?.getString("phone") ?: "").put("email", customer?.getString("email") ?: "")
        }
        return JSONObject().put("invoices", JSONArray(rows)).put("count", range.size)
            .put("billed", range.sumOf { it.getLong("amount") }).put("paid", range.sumOf { it.getLong("paid") })
    }

    // ---------------------------------------------------------------- email outbox

    private fun mailReceipt(business: Business, sale: JSONObject, to: String, timeZone: String) {
        val zone = runCatching { ZoneId.of(timeZone) }.getOrDefault(ZoneOffset.UTC)
        val time = runCatching {
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(zone).format(Instant.parse(sale.getString("created_at")))
        }.getOrDefault(sale.getString("created_at"))
        val text = buildString {
            appendLine(business.name)
            appendLine("Receipt ${sale.getString("receipt")}")
            appendLine(time)
            JSONArray(sale.getString("lines_json")).objects().forEach {
                appendLine("${it.getString("name")} × ${it.getLong("qty")} · ${money(it.getLong("price") * it.getLong("qty"))}")
            }
            appendLine("Subtotal ${money(sale.getLong("subtotal"))}")
            appendLine("Tax ${money(sale.getLong("tax"))}")
            if (sale.getLong("discount") > 0) appendLine("Discount -${money(sale.getLong("discount"))}")
            appendLine("Total ${money(sale.getLong("total"))}")
            appendLine("Paid ${sale.getString("payment")} ${money(sale.getLong("tendered"))}")
            appendLine("Change ${money(sale.getLong("change_due"))}")
            if (sale.getString("id") in business.voids) appendLine("VOIDED")
            append("Served by ${sale.getString("cashier")}")
        }
        mail(to, "Receipt ${sale.getString("receipt")} from ${business.name}", text)
    }

    private fun mail(to: String, subject: String, body: String) {
        mails += JSONObject().put("to", to).put("subject", subject).put("body", body)
        println("[stub outbox] To: $to\nSubject: $subject\n$body\n")
    }

    // ---------------------------------------------------------------- small helpers

    private fun JSONObject.req(key: String): String =
        optString(key).trim().takeIf { it.isNotEmpty() && !isNull(key) } ?: throw Fail(400, "$key is required")

    private fun JSONObject.num(key: String): Long = when (val value = opt(key)) {
        is Int, is Long -> (value as Number).toLong()
        is Number -> value.toDouble().takeIf { it % 1.0 == 0.0 }?.toLong() ?: throw Fail(400, "$key must be a whole number")
        is String -> value.trim().toLongOrNull() ?: throw Fail(400, "$key must be a whole number")
        else -> throw Fail(400, "$key is required")
    }

    private fun JSONObject.flag(key: String, default: Boolean): Boolean = when (val value = opt(key)) {
        null, JSONObject.NULL -> default
        is Boolean -> value
        is Number -> value.toInt() != 0
        else -> value.toString().trim().let { it.equals("true", true) || it == "1" }
    }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    private fun username(value: String): String = value.trim().lowercase().also {
        if (!it.matches(Regex("[a-z0-9_.-]{3,40}"))) throw Fail(400, "Use 3 to 40 letters, digits, _, . or - for the username")
    }

    private fun password(value: String): String = value.also {
        if (it.length !in 10..128) throw Fail(400, "Use 10 to 128 characters for the password")
    }

    private fun email(value: String): String = value.also {
        if (!it.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) throw Fail(400, "Enter a valid email address")
    }

    private fun money(cents: Long): String = "KES " + String.format(Locale.US, "%,.2f", BigDecimal.valueOf(cents, 2))

    private fun now(): String =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now())

    private fun uid(): String = UUID.randomUUID().toString()

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    private fun sha256(bytes: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(bytes))
}

/** Standalone: `[port] [adminSecret] [apkPath] [apkVersionCode]`; seeds business DEMO and runs until killed. */
fun main(args: Array<String>) {
    val server = StubServer(
        port = args.getOrNull(0)?.toInt() ?: 8765,
        adminSecret = args.getOrNull(1) ?: "super-secret",
        apk = args.getOrNull(2)?.takeIf { it.isNotBlank() }?.let { File(it) },
        apkVersionCode = args.getOrNull(3)?.toLong() ?: 2,
    )
    val shop = server.seedBusiness("DEMO", "Demo Shop", "Demo Admin", "admin", "admin-password")
    server.start()
    println("Stub server (development stand-in, not the product's server)")
    println("  directory + release feed: ${server.url}")
    println("  shop DEMO:                $shop  (sign in as admin / admin-password)")
    println("  super-admin secret:       ${server.adminSecret}")
    println("  release APK:              ${server.apk?.absolutePath ?: "none (release feed answers 404)"}")
    CountDownLatch(1).await()
}
