package com.lanlero.retailpos

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONObject

/** Everything the dashboard shows. */
internal data class DashboardData(
    val userName: String,
    val manager: Boolean,
    val shopName: String,
    val today: LocalDate,
    val time: LocalTime,
    val zone: ZoneId,
    val sales: List<JSONObject>,
    val products: List<Product>,
    val pending: Int,
    val errors: List<JSONObject>
)
