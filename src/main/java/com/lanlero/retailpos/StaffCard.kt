/*
 * Fills one staff card with the member's name, a line of username, role and status, and an edit
 * button for every account except the signed-in user's.
 */
package com.lanlero.retailpos

import android.widget.LinearLayout
import org.json.JSONObject

internal class StaffCard(
    private val activity: MainActivity,
    private val staff: JSONObject,
) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        val name = staff.getString("name")
        card.addView(activity.label(name, 18f, true))
        // Only an active value of 1 shows Active; any other number shows Disabled.
        card.addView(
            activity.label(
                "${staff.getString("username")} · ${staff.getString("role")} · " +
                    if (staff.getInt("active") == 1) "Active" else "Disabled",
                14f,
            )
        )
        // The signed-in user cannot edit their own account here
        val current = staff.getString("id") == activity.user!!.getString("id")
        if (!current) {
            // The button holds this staff record, so the dialog opens for it.
            card.addView(activity.button("Edit / reset password", StaffEdit(activity, staff)))
        }
    }
}
