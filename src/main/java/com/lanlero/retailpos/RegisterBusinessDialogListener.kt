/*
 * Checks the registration form field by field and stops at the first failure by setting that
 * field's error. When every check passes, it builds a JSON registration and hands the activity a
 * RegisterBusinessRequest paired with a RegisterBusinessResult that also receives the login, code
 * and password. The companion signIn pairs a LoginThroughDirectory call with a SignInSigned
 * handler for a saved entry.
 */
package com.lanlero.retailpos

import android.app.AlertDialog
import android.widget.EditText
import org.json.JSONObject

/** Validates the registration form and creates the business/owner account. */
internal class RegisterBusinessDialogListener(
    private val businessName: EditText,
    private val code: EditText,
    private val ownerName: EditText,
    private val username: EditText,
    private val password: EditText,
    private val confirm: EditText,
    private val activity: MainActivity,
    private val directory: String,
) : (String, AlertDialog) -> Unit {
    override fun invoke(
        unusedTitle: String,
        dialog: AlertDialog,
    ) {
        val name =
            businessName.text
                .toString()
                .trim()
        // The code is upper-cased before the check, so a typed "shop-01" becomes "SHOP-01" and
        // passes.
        val businessCode =
            code.text
                .toString()
                .trim()
                .uppercase()
        val owner =
            ownerName.text
                .toString()
                .trim()
        // The username is lower-cased, so "Till.One" is checked and sent as "till.one".
        val login =
            username.text
                .toString()
                .trim()
                .lowercase()
        // The password is not trimmed, so surrounding spaces count toward its length and must
        // match the confirmation exactly.
        val secret = password.text.toString()
        if (name.isBlank() || name.length > 80) {
            businessName.error = "Enter a name of 1 to 80 characters"
        } else if (!businessCode.matches(Regex("[A-Z0-9][A-Z0-9-]{5,31}"))) {
            code.error = "Use 6 to 32 letters, digits or hyphens"
        } else if (owner.isBlank() || owner.length > 80) {
            ownerName.error = "Enter your name"
        } else if (!login.matches(Regex("[a-z0-9_.-]{3,40}"))) {
            username.error = "Use 3 to 40 letters, digits, _, . or -"
        } else if (secret.length !in 10..128) {
            password.error = "Use 10 to 128 characters"
        } else if (secret != confirm.text.toString()) {
            confirm.error = "Passwords do not match"
        } else {
            val registration =
                JSONObject()
                    .put("businessName", name)
                    .put("code", businessCode)
                    .put("name", owner)
                    .put("username", login)
                    .put("password", secret)
            activity.task(
                RegisterBusinessRequest(activity, directory, registration),
                RegisterBusinessResult(
                    password,
                    confirm,
                    dialog,
                    activity,
                    login,
                    businessCode,
                    directory,
                    secret,
                ),
            )
        }
    }

    companion object {
        fun signIn(
            activity: MainActivity,
            directory: String,
            login: String,
            secret: String,
            saved: JSONObject,
        ) {
            activity.task(
                LoginThroughDirectory(activity, directory, saved, login, secret),
                SignInSigned(activity, saved),
            )
        }
    }
}
