/*
 * Keeps a success counter in the private "preferences" file; the setter uses apply, which updates
 * memory at once and writes to disk in the background, so a read right after already sees the new
 * count.
 */
package app.prefs

import android.content.Context

class PreferencesHelper(context: Context) {
    private val prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    /**
     * How many jobs ended with status 1.
     */
    var successJobsCount: Int
        get() = prefs.getInt("successJobsCount", 0)
        set(value) = prefs.edit().putInt("successJobsCount", value).apply()
}
