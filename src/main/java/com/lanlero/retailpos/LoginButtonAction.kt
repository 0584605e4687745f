/*
 * Reads the sign-in form when invoked and either signs in at once or asks the activity to confirm
 * a business switch, deferring the same sign-in to a SwitchSignInAction. Both paths go through the
 * companion signIn, so they hand identical values to SignInCall and SignInResultAction.
 */
package com.lanlero.retailpos

import android.widget.EditText

/** Chooses between a direct sign-in and the switch-business confirmation flow. */
internal class LoginButtonAction(
    private val url: EditText?,
    private val bundledUrl: String,
    private val username: EditText,
    private val password: EditText,
    private val code: EditText?,
    private val activity: MainActivity,
    private val directory: String,
) : () -> Unit {
    override fun invoke() {
        // With no address field the bundled URL is used; a present field's trimmed text is used
        // even when blank.
        val address = url?.text?.toString()?.trim() ?: bundledUrl
        val name = username.text.toString()
        val pass = password.text.toString()
        val business =
            code
                ?.text
                ?.toString()
                ?.trim()
                ?.uppercase()
                ?: activity.connection.businessCode
        // An empty directory skips the switch check, so direct-address sign-in never asks for
        // confirmation.
        if (directory.isEmpty() || activity.connection.canSignInWithoutSwitching(directory, business)) {
            signIn(activity, directory, business, name, pass, address)
        } else {
            activity.confirmSwitch(business, SwitchSignInAction(activity, directory, business, name, pass, address))
        }
    }

    companion object {
        /** Routes local and cloud login and makes the acting operator active only on success. */
        fun signIn(
            activity: MainActivity,
            directory: String,
            business: String,
            name: String,
            pass: String,
            address: String,
        ) {
            activity.task(SignInCall(directory, activity, business, name, pass, address), SignInResultAction(activity))
        }
    }
}
