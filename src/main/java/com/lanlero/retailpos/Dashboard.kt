/*
 * Builds the dashboard by appending views, top to bottom, into the given vertical LinearLayout
 * from one DashboardData snapshot. It derives summaries for today and yesterday and a seven-day
 * series through DashboardStats. It then renders a greeting, a gradient hero card, two tiles,
 * navigation buttons, a weekly chart, stock alerts, top sellers, sync errors and a footer. The
 * manager flag changes the wording, swaps the sync tile for a profit tile, and adds restock links.
 * Taps go back to the caller through the navigate and restock callbacks.
 */
package com.lanlero.retailpos

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import org.json.JSONException

/**
 * JSONException comes from getString on the sync error entries near the end; views appended before
 * that point stay in page.
 */
@Throws(JSONException::class)
internal fun buildDashboard(
    context: Context,
    page: LinearLayout,
    data: DashboardData,
    navigate: (String) -> Unit,
    restock: (Product) -> Unit,
) {
    val ui = DashboardUi(context)
    val manager = data.manager
    val today = data.today
    val zone = data.zone
    val sales = data.sales
    val products = data.products
    // The hero summary and the top-sellers list both use this one filtered list, so they count the
    // same day's sales in the same zone.
    val todays = DashboardStats.onDay(sales, today, zone)
    val now = DashboardStats.summary(todays)
    // Yesterday's summary is used only as the baseline for the percent change in the hero card.
    val before = DashboardStats.summary(DashboardStats.onDay(sales, today.minusDays(1), zone))
    // Each entry pairs a date with an amount. The chart reads values and labels from it in the
    // same order, and the week total sums the amounts.
    val days = DashboardStats.daily(sales, today, 7, zone)
    // Leading and trailing spaces are trimmed first, so "  Ann Lee " gives "Ann". A name with no
    // space is used whole.
    val firstName = data.userName.trim().substringBefore(' ')

    page.addView(ui.text(
        "${DashboardStats.greeting(data.time.hour)}, $firstName",
        24f,
        ui.ink,
        "sans-serif-medium",
    ).apply {
        setPadding(0, ui.dp(10), 0, ui.dp(6))
    })

    // The pattern gives the full weekday name, day number and full month name in the device
    // locale, followed by the shop name.
    page.addView(ui.text(
        "${today.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.getDefault()))} · ${data.shopName}",
        14f,
        ui.muted,
    ).apply {
        setPadding(0, 0, 0, ui.dp(18))
    })

    val hero = ui.column()
    hero.background = GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        intArrayOf(ui.teal, ui.tealDark),
    ).apply { cornerRadius = ui.dp(22).toFloat() }
    hero.setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(18))
    hero.elevation = ui.dp(3).toFloat()
    hero.addView(ui.overline(if (manager) "Today's sales" else "Your sales today", Color.argb(200, 255, 255, 255)))
    hero.addView(ui.text(
        DashboardUi.amount(now.total),
        36f,
        Color.WHITE,
        "sans-serif-medium",
    ).apply { setPadding(0, ui.dp(10), 0, ui.dp(10)) })

    // change is null when there is no comparison to make, and the branches below handle that case.
    val change = DashboardStats.change(now.total, before.total)
    // The order of the branches matters. A null change with a zero total is checked first, so an
    // empty day reads "No sales yet today" rather than "no comparison". A negative change is shown
    // unsigned after a down arrow, so -12 becomes "▼ 12%".
    val changeText = when {
        change == null && now.total == 0L -> "No sales yet today"
        change == null -> "No sales yesterday to compare"
        change >= 0 -> "▲ $change% vs yesterday"
        else -> "▼ ${-change}% vs yesterday"
    }
    hero.addView(
        ui.pill(changeText, Color.WHITE, Color.argb(46, 255, 255, 255)),
        LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT),
    )

    hero.addView(ui.row().apply {
        setPadding(0, ui.dp(18), 0, 0)
        listOf(
            "Receipts" to now.receipts.toString(),
            "Avg. sale" to DashboardUi.amount(now.average),
            "Items sold" to now.items.toString(),
        ).forEachIndexed { i, (title, value) ->
            if (i > 0) {
                addView(View(context).apply { setBackgroundColor(Color.argb(60, 255, 255, 255)) },
                    LinearLayout.LayoutParams(ui.dp(1), ui.dp(34)).apply {
                        marginStart = ui.dp(12)
                        marginEnd = ui.dp(12)
                    })
            }
            addView(ui.column().apply {
                addView(ui.text(value, 17f, Color.WHITE, "sans-serif-medium").apply {
                    maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                })
                addView(ui.text(title, 12f, Color.argb(200, 255, 255, 255)).apply {
                    setPadding(0, ui.dp(4), 0, 0)
                })
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
    })
    page.addView(hero, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
        bottomMargin = ui.dp(12)
    })

    val weekTotal = days.sumOf { it.second }
    // The daily figure always divides by 7, however many of the days had sales.
    val weekTile = ui.tile("Last 7 days", DashboardUi.amount(weekTotal), "≈ ${DashboardUi.amount(weekTotal / 7)} a day")
    if (manager) {
        // The margin is profit as a whole percent of the total, truncated. A profit of 250 on a
        // total of 1000 gives "25% margin". With no sales today the suffix is left off.
        val margin = if (now.total > 0) " · ${(now.profit * 100.0 / maxOf(1L, now.total)).toInt()}% margin" else ""
        ui.tileRow(
            page,
            ui.tile("Gross profit", DashboardUi.amount(now.profit), "Today$margin", if (now.profit > 0) ui.green else ui.muted),
            weekTile,
        )
    } else {
        // The pending count picks the headline, the subtitle and the colour (green at zero, amber
        // otherwise).
        val pending = data.pending
        ui.tileRow(
            page,
            weekTile,
            ui.tile(
                "Sync",
                if (pending == 0) "Up to date" else "$pending waiting",
                if (pending == 0) "All sales saved to cloud" else "Will upload when online",
                if (pending == 0) ui.green else ui.amber,
            ),
        )
    }

    // With weights 1.2, 1 and 1, "New sale" gets 1.2/3.2, about 37.5%, of the row width. The other
    // two buttons share the rest.
    page.addView(ui.row().apply {
        addView(ui.primaryButton("New sale") { navigate("Sell") },
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.2f).apply { rightMargin = ui.dp(6) })
        addView(ui.secondaryButton("Inventory") { navigate("Inventory") },
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = ui.dp(6); rightMargin = ui.dp(6) })
        addView(ui.secondaryButton("Reports") { navigate("Reports") },
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = ui.dp(6) })
    }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = ui.dp(12) })

    val weekCard = ui.card(page)
    ui.sectionHeader(weekCard, "Sales this week", ui.text(DashboardUi.amount(weekTotal), 14f, ui.muted))
    // The chart has a fixed height of 170dp. The entry whose date equals today is labelled
    // "Today"; the others use short weekday names.
    weekCard.addView(SalesBarChart(
        context,
        days.map { it.second },
        days.map { if (it.first == today) "Today" else it.first.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault()) },
    ), LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(170)))

    // Out-of-stock products first, then by remaining stock.
    val low = products.filter { it.stock <= it.low }.sortedWith(compareBy<Product> { it.stock > 0 }.thenBy { it.stock })
    val stockCard = ui.card(page)
    // The count pill shows every low product, even though at most five rows are listed below.
    ui.sectionHeader(stockCard, "Stock alerts", if (low.isEmpty()) ui.pill("All good", ui.green, ui.greenSoft) else ui.pill(low.size.toString(), ui.red, ui.redSoft))
    if (low.isEmpty()) stockCard.addView(ui.text("Every product is above its low-stock level.", 14f, ui.muted))
    // Only the first five low products are listed, with a divider between rows. Given stocks 3, 0,
    // 1, -2, the sort puts the non-positive ones first, giving -2, 0, 1, 3.
    low.take(5).forEachIndexed { i, p ->
        if (i > 0) stockCard.addView(ui.divider(), LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(1)))
        stockCard.addView(ui.row().apply {
            setPadding(0, ui.dp(10), 0, ui.dp(10))
            addView(ui.column().apply {
                addView(ui.text(p.name, 15f, ui.ink, "sans-serif-medium").apply {
                    maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                })
                addView(ui.text(p.sku, 12f, ui.muted).apply {
                    setPadding(0, ui.dp(4), 0, 0); maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                })
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // Any stock at or below zero, negative values included, shows as out of stock.
            addView(if (p.stock <= 0) ui.pill("Out of stock", ui.red, ui.redSoft) else ui.pill("${p.stock} left", ui.amber, ui.amberSoft))
            // Only managers get the restock link, and it passes this product back to the caller.
            if (manager) addView(ui.link("Restock") { restock(p) })
        })
    }
    // This link appears only when rows were cut off by the five-row limit.
    if (low.size > 5) stockCard.addView(ui.link("View all ${low.size} in inventory") { navigate("Inventory") }.apply {
        setPadding(0, ui.dp(8), 0, 0)
    })

    val top = DashboardStats.topSellers(todays)
    val sellersCard = ui.card(page)
    ui.sectionHeader(sellersCard, "Top sellers today")
    if (top.isEmpty()) sellersCard.addView(ui.text(
        "Your best-selling products will show here after the first sale.",
        14f,
        ui.muted,
    ))
    // The fallback of 1 is used only when there are no sellers, and then the loop below does not
    // run.
    val most = top.maxOfOrNull { it.qty } ?: 1
    top.forEachIndexed { i, t ->
        sellersCard.addView(ui.row().apply {
            setPadding(0, ui.dp(8), 0, ui.dp(8))
            addView(ui.text((i + 1).toString(), 13f, ui.teal, "sans-serif-medium").apply {
                gravity = Gravity.CENTER
                background = ui.rounded(ui.tealSoft, 999)
            }, LinearLayout.LayoutParams(ui.dp(28), ui.dp(28)))
            addView(ui.column().apply {
                setPadding(ui.dp(12), 0, ui.dp(12), 0)
                addView(ui.text(t.name, 15f, ui.ink, "sans-serif-medium").apply {
                    maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                })
                // Bar filled in proportion to the best seller's quantity.
                addView(ui.row().apply {
                    background = ui.rounded(ui.tealSoft, 999)
                    // The filled part and the spacer split the bar by weight. With a best seller
                    // of 10 and this item at 4, the fill covers 4/10. The best seller's spacer has
                    // weight 0, so its bar is full.
                    addView(View(context).apply { background = ui.rounded(ui.teal, 999) },
                        LinearLayout.LayoutParams(0, MATCH_PARENT, t.qty.toFloat()))
                    // -1 is the value of MATCH_PARENT, so the spacer fills the bar's height like
                    // the filled part.
                    addView(View(context), LinearLayout.LayoutParams(0, -1, (most - t.qty).toFloat()))
                }, LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(5)).apply { topMargin = ui.dp(7) })
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(ui.column().apply {
                addView(ui.text(DashboardUi.amount(t.revenue), 14f, ui.ink, "sans-serif-medium").apply {
                    gravity = Gravity.END
                }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                addView(ui.text("${t.qty} sold", 12f, ui.muted).apply {
                    gravity = Gravity.END
                    setPadding(0, ui.dp(4), 0, 0)
                }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            }, LinearLayout.LayoutParams(ui.dp(84), WRAP_CONTENT))
        })
    }

    val issues = data.errors
    // The issues card is added only when there are sync errors.
    if (issues.isNotEmpty()) {
        val issuesCard = ui.card(page)
        // The red-tinted background replaces the default card background.
        issuesCard.background = ui.rounded(ui.redSoft, 18)
        ui.sectionHeader(issuesCard, "Sync needs attention")
        // Each entry is read as a JSON object with "type" and "error" strings. If either key is
        // missing, getString throws a JSONException and the rest of the page is not built.
        issues.forEach { issue ->
            issuesCard.addView(ui.text("${issue.getString("type")}: ${issue.getString("error")}", 13f, ui.red).apply {
                setPadding(0, 0, 0, ui.dp(6))
            })
        }
        issuesCard.addView(ui.text(
            "Sign in online as the affected user. Rejected changes stay pending; do not delete app data.",
            13f,
            ui.ink,
        ))
    }

    // The footer is always appended last, after all the cards.
    page.addView(ui.text(
        "Figures include sales saved on this till and the latest cloud sync. Amounts in KES.",
        12f,
        ui.muted,
    ).apply {
        setPadding(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(12))
    })
}
