package com.lanlero.retailpos

import android.app.AlertDialog
import android.widget.EditText
import com.lanlero.retailpos.RegisterBusinessDialogListener.Companion.signIn

import org.json.JSONObject

/** What to do once the registration has been saved. */
internal class RegisterBusinessResult(
    private val password: EditText,
    private val confirm: EditText,
    private val dialog: AlertDialog,
    private val activity: MainActivity,
    private val login: String,
    private val businessCode: String,
    private val directory: String,
    private val secret: String,
) : (JSONObject) -> Unit {
    override fun invoke(saved: JSONObject) {
        // Clear the password fields so the secret does not stay in them.
        password.text.clear()
        confirm.text.clear()

        // Dismissed on every branch, before any follow-up dialog or sign-in.
        dialog.dismiss()
        // optBoolean gives false when pending is absent, so such a reply goes on to sign in.
        if (saved.optBoolean("pending")) {
            // Registered but waiting for the code to be approved; sign-in works only after that.
            AlertDialog.Builder(activity)
                .setTitle("Registration received")
                .setMessage(
                    "${saved.getString("name")} is registered and waiting for approval.\n\n" +
                        "Business code: ${saved.getString("code")}\n" +
                        "Admin username: $login\n\n" +
                        "You can sign in with these once the code has been approved. " +
                        "Keep your password safe."
                )
                .setPositiveButton("OK", null)
                .show()
        } else if (activity.connection.url.isEmpty()) {
            // An empty connection URL skips the switch confirmation and signs in at once.
            signIn(activity, directory, login, secret, saved)
        } else {
            // Otherwise the switch to businessCode is confirmed first, and the retry then signs
            // in.
            activity.confirmSwitch(
                businessCode,
                RegisterBusinessSignInRetry(saved, activity, directory, login, secret),
            )
        }
    }
}
