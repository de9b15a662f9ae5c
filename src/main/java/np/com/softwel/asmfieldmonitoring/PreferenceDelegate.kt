/*
 * Keeps app-wide settings, such as login details, the selected project and sync state, as
 * companion properties, each delegated with its own key and default. Init stores the context,
 * which sharedPreference reads when first opened, so init must run before that first access.
 */
package np.com.softwel.asmfieldmonitoring

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import kotlin.properties.ReadWriteProperty

@Suppress("UNCHECKED_CAST")
abstract class PreferenceDelegate<T> : ReadWriteProperty<Any, T> {
    companion object {
        var sync_flag by IntPreferenceDelegate("sync_flag", 0)
        var user_flag by IntPreferenceDelegate("user_flag", 0)

        var username by StringPreferenceDelegate("username", "")
        var password by StringPreferenceDelegate("password", "")
        var component_id by StringPreferenceDelegate("component_id", "")
        var category by StringPreferenceDelegate("category", "")
        var project_id by StringPreferenceDelegate("project_id", "")
        var project by StringPreferenceDelegate("project", "")
        var sub_project_id by StringPreferenceDelegate("sub_project_id", "")
        var sub_project by StringPreferenceDelegate("sub_project", "")
        var edited by IntPreferenceDelegate("edited", 0)
        var uuid by StringPreferenceDelegate("uuid", "")
        var dbName by StringPreferenceDelegate("dbName", "")
        var substringed_db_name by StringPreferenceDelegate("substringed_db_name", "")
        var uploaded by IntPreferenceDelegate("uploaded", 0)

        /**
         * Stays null until init is called.
         */
        internal var context: Context? = null

        fun init(context: Context) {
            this.context = context
        }

    }

    /**
     * Resolved once per delegate instance on first access, so a later init does not change a store
     * that is already opened.
     */
    val sharedPreference: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(context)
    }
}
