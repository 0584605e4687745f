/*
 * Rebuilds the staff list from the users array of a response, clearing the old views first and
 * adding one card per user.
 */
package com.lanlero.retailpos

import android.widget.LinearLayout
import org.json.JSONObject

internal class StaffList(
    private val list: LinearLayout,
    private val activity: MainActivity,
) : (JSONObject) -> Unit {
    override fun invoke(response: JSONObject) {
        list.removeAllViews()
        for (staff in response.getJSONArray("users").objects()) {
            activity.card(list, StaffCard(activity, staff))
        }
    }
}
