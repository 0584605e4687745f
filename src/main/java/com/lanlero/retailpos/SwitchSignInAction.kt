package com.lanlero.retailpos

/** Completes the queued sign-in after the user confirms a business switch. */
internal class SwitchSignInAction(
    private val activity: MainActivity,
    private val directory: String,
    private val business: String,
    private val name: String,
    private val pass: String,
    private val address: String,
) : () -> Unit {
    /**
     * This runs only after confirmation and reuses the values captured at button press, not the
     * current field text.
     */
    override fun invoke() {
        LoginButtonAction.signIn(activity, directory, business, name, pass, address)
    }
}
