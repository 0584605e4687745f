/*
 * Checks a typed phone number for an SMS test and sends a fixed message from the default SMS SIM.
 * The send status returns as a one-shot broadcast to SmsTestResultReceiver. That broadcast carries
 * a package-specific action, which the receiver checks.
 */
package com.lanlero.retailpos

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager

fun normalizeSmsTestNumber(value: String): String? {
    // Spaces, parentheses and hyphens are stripped. The rest must be an optional plus followed by
    // 7 to 15 digits, so "12 345-678" becomes "12345678"; anything else returns null.
    val cleaned = value.trim().replace(Regex("[ ()-]"), "")
    return cleaned.takeIf { it.matches(Regex("\\+?[0-9]{7,15}")) }
}

fun sendSmsTest(context: Context, destination: String) {
    // Failures are thrown as exceptions whose messages are written for the user, so the caller can
    // show them directly.
    val subscriptionId = SmsManager.getDefaultSmsSubscriptionId()
    if (subscriptionId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
        throw IllegalArgumentException("Choose the SIM for SMS in Android Settings, then try again.")
    }
    val smsManager =
        if (Build.VERSION.SDK_INT >= 31) {
            val systemSmsManager = context.getSystemService(SmsManager::class.java)
                ?: throw IllegalStateException("SMS service is unavailable on this device.")
            systemSmsManager.createForSubscriptionId(subscriptionId)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
        }
    val intent = Intent(context, SmsTestResultReceiver::class.java)
        .setAction("${context.packageName}.SMS_TEST_SENT")
    // Only the sent status is requested; the delivery-report intent below is null.
    val sentIntent = PendingIntent.getBroadcast(
        context,
        0,
        intent,
        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE,
    )
    smsManager.sendTextMessage(
        destination,
        null,
        "Retail POS SMS test. This message verifies the sender number on this phone.",
        sentIntent,
        null,
    )
}
