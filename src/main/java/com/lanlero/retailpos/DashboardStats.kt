package com.lanlero.retailpos

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Pure aggregation for the dashboard. Sales are plain JSON with ISO-8601 "createdAt" timestamps, so
 * this takes a [ZoneId] instead of touching Android: "today" and the day window are simply the
 * caller's local notion of a day.
 */
internal object DashboardStats {
    /**
     * A missing or unparseable "createdAt" gives null rather than throwing.
     */
    fun day(sale: JSONObject, zone: ZoneId): LocalDate? = runCatching {
        Instant.parse(sale.getString("createdAt")).atZone(zone).toLocalDate()
    }.getOrNull()

    fun onDay(sales: List<JSONObject>, date: LocalDate, zone: ZoneId): List<JSONObject> =
        sales.filter { day(it, zone) == date }

    /**
     * A sale with no "cost" counts its whole subtotal as profit.
     */
    fun summary(sales: List<JSONObject>): SalesSummary = SalesSummary(
        total = sales.sumOf { it.getLong("total") },
        receipts = sales.size,
        items = sales.sumOf { s -> s.getJSONArray("lines").objects().sumOf { it.getInt("qty") } },
        profit = sales.sumOf { it.getLong("subtotal") - it.optLong("cost") }
    )

    /** Best sellers by units sold, then by revenue. */
    fun topSellers(sales: List<JSONObject>, limit: Int = 5): List<TopSeller> {
        val lines = sales.flatMap { s -> s.getJSONArray("lines").objects() }
        // When the same product appears under different names, the name from its last line wins.
        return lines.groupBy { it.getString("productId") }
            .map { (_, parts) ->
                TopSeller(
                    name = parts.last().getString("name"),
                    qty = parts.sumOf { it.getInt("qty") },
                    revenue = parts.sumOf { it.getInt("qty").toLong() * it.getLong("price") }
                )
            }
            .sortedWith(compareByDescending<TopSeller> { it.qty }.thenByDescending { it.revenue })
            .take(limit)
    }

    /** One entry per day, oldest first, so the chart bars run left to right in time. */
    fun daily(sales: List<JSONObject>, today: LocalDate, days: Int, zone: ZoneId): List<Pair<LocalDate, Long>> {
        // Sales whose date can't be read land under a null key, which no day in the window
        // matches, so they are left out of the chart.
        val totals = sales.groupBy { day(it, zone) }
        // With days = 7 this yields today-6 through today, and days ≤ 0 yields an empty list.
        return (days - 1 downTo 0).map { d ->
            val date = today.minusDays(d.toLong())
            date to (totals[date]?.sumOf { it.getLong("total") } ?: 0L)
        }
    }

    /** Whole-number percentage change, or null when there is nothing to compare against. */
    fun change(now: Long, before: Long): Int? =
        if (before <= 0) null else (((now - before) * 100.0) / before).roundToInt()

    /** Time-of-day greeting. [hour] is 0-23; 5-11 is morning, 12-16 afternoon, the rest evening. */
    fun greeting(hour: Int): String = when (hour) {
        in 5..11 -> "Good morning"
        in 12..16 -> "Good afternoon"
        else -> "Good evening"
    }
}
