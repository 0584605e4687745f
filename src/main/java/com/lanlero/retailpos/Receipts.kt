/*
 * Builds customer receipts and texts them. smsText turns a sale object into a short message,
 * optionally with the link from url. sendSms splits that message into parts and sends it on the
 * default SMS subscription, leaving the outcome to ReceiptSmsReceiver. money and validEmail
 * support formatting and input checks.
 */
package com.lanlero.retailpos

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.util.Patterns
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONObject

object Receipts {
    /**
     * A fixed US locale gives comma grouping, a dot decimal and exactly two fraction digits on
     * every device.
     */
    private val amount = NumberFormat.getNumberInstance(Locale.US).apply { minimumFractionDigits = 2; maximumFractionDigits = 2 }
    fun url(base: String, sale: JSONObject): String? {
        val token = sale.optString("shareToken")
        return if (token.length == 32 && base.startsWith("https://")) "${base.trimEnd('/')}/r/$token" else null
    }
    fun validEmail(value: String): Boolean = value.length <= 254 && Patterns.EMAIL_ADDRESS.matcher(value).matches()
    /**
     * Treats the value as cents: 123456 becomes BigDecimal 1234.56 and is shown as "KES 1,234.56".
     */
    fun money(cents: Long): String = "KES ${amount.format(BigDecimal.valueOf(cents, 2))}"

    fun smsText(shopName: String, sale: JSONObject, link: String?): String = buildString {
        append("$shopName receipt ${sale.getString("receipt")}\n")
        // An invoiced sale reads "Customer account" whatever its payment field says.
        val payment = when {
            sale.optBoolean("invoiced") -> "Customer account"
            sale.optString("payment") == "CASH" -> "Cash"
            sale.optString("payment") == "CARD" -> "Card"
            else -> "Other"
        }
        append("Total ${money(sale.getLong("total"))} · $payment\n")
        if (link != null)
            append("View or download PDF: $link\n")
        append("Thank you!")
    }

    fun sendSms(context: Context, phone: String, text: String) {
        val id = SmsManager.getDefaultSmsSubscriptionId()
        // With no default SMS SIM this throws IllegalArgumentException carrying the user-facing
        // instruction.
        require(id != SubscriptionManager.INVALID_SUBSCRIPTION_ID) { "Choose the SIM for SMS in Android Settings, then try again." }
        // On API 31 and later the manager comes from the system service for the subscription, and
        // older versions use the deprecated static factory.
        val manager = if (Build.VERSION.SDK_INT >= 31) (context.getSystemService(SmsManager::class.java)
            ?: throw IllegalStateException("SMS is unavailable on this device.")).createForSubscriptionId(id) ?: throw IllegalStateException("SMS is unavailable on this device.") else @Suppress("DEPRECATION") SmsManager.getSmsManagerForSubscriptionId(id)
        val parts = manager.divideMessage(text)
        // Only the last part reports the send result.
        val sent = parts.indices.map { i ->
            if (i < parts.lastIndex) null else PendingIntent.getBroadcast(
                context, phone.hashCode(),
                Intent(context, ReceiptSmsReceiver::class.java)
                    .setAction(context.packageName + ".RECEIPT_SMS_SENT").putExtra("phone", phone),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        // The list handed over holds nulls for every part except the last.
        manager.sendMultipartTextMessage(phone, null, parts, ArrayList(sent), null)
    }
}
