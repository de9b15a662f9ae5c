/*
 * Property delegate for a String under a fixed key in the inherited sharedPreference; a null read
 * falls back to defaultValue, so the property never yields null.
 */
package np.com.softwel.asmfieldmonitoring

import kotlin.reflect.KProperty

class StringPreferenceDelegate(private val key: String, private val defaultValue: String) : PreferenceDelegate<String>() {

    override fun getValue(thisRef: Any, property: KProperty<*>): String {
        return sharedPreference.getString(key, defaultValue) ?: defaultValue
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: String) {
        sharedPreference.edit().putString(key, value).apply()
    }
}
