package com.lanlero.retailpos

import com.lanlero.retailpos.RegisterBusinessDialogListener.Companion.signIn
import org.json.JSONObject

/** Sign in once the app has been switched to the newly registered business. */
internal class RegisterBusinessSignInRetry(
    private val saved: JSONObject,
    private val activity: MainActivity,
    private val directory: String,
    private val login: String,
    private val secret: String,
) : () -> Unit {
    override fun invoke() {
        // Handed to confirmSwitch; it makes the same signIn call as the empty-URL branch of
        // RegisterBusinessResult.
        signIn(activity, directory, login, secret, saved)
    }
}
