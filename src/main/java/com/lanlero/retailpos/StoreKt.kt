@file:JvmName("StoreKt")

package com.lanlero.retailpos

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.SecureRandom
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

/**
 * The literal 'Z' is correct only because the zone is fixed to UTC.
 */
fun now(): String = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now())

fun uid(): String = UUID.randomUUID().toString()

/**
 * Scale 2 turns 123456 cents into "KES 1,234.56". Locale.US fixes the comma grouping and dot
 * decimal.
 */
fun money(cents: Long): String = "KES " + NumberFormat.getNumberInstance(Locale.US).apply {
    minimumFractionDigits = 2
    maximumFractionDigits = 2
}.format(BigDecimal.valueOf(cents, 2))

// Parses a decimal amount into exact cents; money is never a Double. More than two decimals throws.
fun cents(value: String): Long =
    BigDecimal(value.trim()).setScale(2, RoundingMode.UNNECESSARY).movePointRight(2).longValueExact()

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

fun JSONObject.canManage(): Boolean = getString("role") in listOf("ADMIN", "MANAGER")

fun JSONObject.isAdmin(): Boolean = getString("role") == "ADMIN"

// Whitespace is collapsed, and an empty note falls back to a label for the direction
// of the change — removing must not be labelled "Stock received".
fun stockNote(delta: Int, note: String): String {
    val normalized = note.trim().replace(Regex("\\s+"), " ")
    // A zero delta also gets "Stock removed".
    return normalized.ifEmpty { if (delta > 0) "Stock received" else "Stock removed" }
}

/**
 * 24 random bytes encode to 32 URL-safe characters, with no padding or line breaks.
 */
fun newShareToken(): String = ByteArray(24).also { SecureRandom().nextBytes(it) }
    .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
