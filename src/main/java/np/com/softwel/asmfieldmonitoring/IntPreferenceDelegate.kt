/*
 * Kotlin property delegate that reads an Int under a fixed key from the inherited
 * sharedPreference, returning defaultValue when the key is absent, and writes values back through
 * edit().apply().
 */
package np.com.softwel.asmfieldmonitoring

import kotlin.reflect.KProperty

class IntPreferenceDelegate(private val key: String, private val defaultValue: Int) : PreferenceDelegate<Int>() {

    override fun getValue(thisRef: Any, property: KProperty<*>): Int {
        return sharedPreference.getInt(key, defaultValue)
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: Int) {
        sharedPreference.edit().putInt(key, value).apply()
    }
}
