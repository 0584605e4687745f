package com.lanlero.retailpos

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * The till's link to its shop server and the business directory. What it remembers (server
 * address, business, signed-in users and their tokens, shop name, sync status) lives in shared
 * preferences, so every instance in the process sees the same values.
 */
class Connection(private val context: Context) {
    private val prefs = context.getSharedPreferences("connection", Context.MODE_PRIVATE)

    var url: String
        get() = prefs.getString("url", null) ?: context.getString(R.string.configured_shop_url)
        set(value) = prefs.edit().putString("url", value.trim().trimEnd('/')).apply()

    /** The directory the till signs in through; one of the former directories moves to the configured one. */
    var directory: String
        get() = prefs.getString("directory", null)
            ?.takeUnless { it in context.getString(R.string.former_directory_urls).split(',', ' ').filter(String::isNotBlank) }
            ?: context.getString(R.string.configured_directory_url)
        set(value) = prefs.edit().putString("directory", value.trim().trimEnd('/')).apply()

    var currentId: String
        get() = prefs.getString("current", "")!!
        set(value) = prefs.edit().putString("current", value).apply()

    var shopName: String
        get() = prefs.getString("shopName", "")!!
        set(value) = prefs.edit().putString("shopName", value).apply()

    var status: String
        get() = prefs.getString("status", "Not synced yet")!!
        set(value) = prefs.edit().putString("status", value).apply()

    val businessCode: String get() = prefs.getString("businessCode", "")!!

    /** The signed-in user as last confirmed by the server, or null after sign-out. */
    val currentUser: JSONObject? get() = prefs.getString("user:$currentId", null)?.let(::JSONObject)

    fun token(id: String): String = prefs.getString("token:$id", "")!!

    fun invalidate(id: String) = prefs.edit().remove("token:$id").apply()

    fun updateUser(id: String, user: JSONObject) = prefs.edit().putString("user:$id", user.toString()).apply()

    fun request(path: String, session: String, body: JSONObject? = null): JSONObject =
        fetch(url + path, body, "Authorization" to "Bearer $session")

    fun login(name: String, pass: String): JSONObject = remember(
        fetch("$url/api/login", JSONObject().put("username", name).put("password", pass))
    )

    /** A till may sign in without switching when it has no shop yet or stays with the same directory and business. */
    fun canSignInWithoutSwitching(directory: String, business: String): Boolean =
        url.isEmpty() || (directory.trimEnd('/') == this.directory && business == businessCode)

    /**
     * Resolves the business code to its shop server and signs in there. The till is cleared only
     * after the password was accepted and only when it changes business.
     */
    fun loginThroughDirectory(directory: String, business: String, name: String, pass: String, clear: () -> Unit): JSONObject {
        val base = directory.trim().trimEnd('/')
        val shop = fetch("$base/api/directory/resolve?code=" + URLEncoder.encode(business, "UTF-8"))
        val address = shop.getString("url").trimEnd('/')
        val signed = fetch("$address/api/login", JSONObject().put("username", name).put("password", pass))
        if (!canSignInWithoutSwitching(base, business)) clear()
        this.directory = base
        url = address
        prefs.edit().putString("businessCode", business).apply()
        return remember(signed)
    }

    fun superAdmin(directory: String, secret: String, body: JSONObject? = null): JSONObject =
        fetch(directory.trimEnd('/') + "/api/directory/admin", body, "X-Admin-Secret" to secret)

    fun registerBusiness(directory: String, registration: JSONObject): JSONObject =
        fetch(directory.trimEnd('/') + "/api/directory/register", registration)

    private fun remember(signed: JSONObject): JSONObject {
        val user = signed.getJSONObject("user")
        val id = user.getString("id")
        prefs.edit().putString("token:$id", signed.getString("token")).putString("user:$id", user.toString())
            .putString("current", id).apply()
        signed.optString("shopName").takeIf(String::isNotBlank)?.let { shopName = it }
        signed.optString("businessCode").takeIf(String::isNotBlank)?.let { prefs.edit().putString("businessCode", it).apply() }
        return user
    }

    /** Sends body as a POST (none: GET) and returns the JSON answer; an HTTP error throws ApiException. */
    fun fetch(address: String, body: JSONObject? = null, header: Pair<String, String>? = null): JSONObject {
        val http = URL(address).openConnection() as HttpURLConnection
        try {
            http.connectTimeout = 10_000
            http.readTimeout = 30_000
            http.setRequestProperty("Accept", "application/json")
            header?.let { http.setRequestProperty(it.first, it.second) }
            if (body != null) {
                http.requestMethod = "POST"
                http.doOutput = true
                http.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                http.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = http.responseCode
            val text = (if (code in 200..299) http.inputStream else http.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
            if (code !in 200..299) {
                val message = runCatching { JSONObject(text).getString("error") }.getOrNull()
                throw ApiException(code, message ?: "The server answered $code")
            }
            return JSONObject(text)
        } finally {
            http.disconnect()
        }
    }
}
