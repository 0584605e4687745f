/*
 * Button action that opens the user dialog for one staff record.
 */
package com.lanlero.retailpos

import org.json.JSONObject

internal class StaffEdit(
    private val activity: MainActivity,
    private val staff: JSONObject,
) : () -> Unit {
    override fun invoke() {
        activity.userDialog(staff)
    }
}
