/*
 * Stores preferences as text in KeyValue records of the default Realm and converts them back to
 * the requested type. Each getter opens the default Realm and takes the first KeyValue whose key
 * field matches. It then reads the value, closes the Realm, and returns the given default when no
 * value is found. putValue writes through PutPreferenceTransaction. The companion holds one lazily
 * created instance and boolean shortcuts for settings.
 */
package io.dalsania.sqleditor.utils

import io.dalsania.sqleditor.config.Settings
import io.dalsania.sqleditor.realmobjects.KeyValue
import io.realm.Realm

/**
 * Convenience class for getting/setting a preference by key name into Realm
 */
class AppPreferences {


    fun getString(key: String, fallback: String): String {
        val realm = Realm.getDefaultInstance()
        val keyValue = realm.where(KeyValue::class.java).equalTo("key", key).findFirst()
        // The value is read into a plain result before close(), because Realm objects can no
        // longer be read once their Realm is closed.
        val result = keyValue?.readValue() ?: fallback
        realm.close()
        return result
    }


    fun getFloat(key: String, default: Float): Float {
        val realm = Realm.getDefaultInstance()
        val keyValue = realm.where(KeyValue::class.java).equalTo("key", key).findFirst()
        // Text that cannot be parsed also falls back: a stored "abc" returns the default, while
        // "1.5" returns 1.5f.
        val result = keyValue?.readValue()
                ?.toFloatOrNull() ?: default
        realm.close()
        return result
    }


    fun getBoolean(key: String, default: Boolean): Boolean {
        val realm = Realm.getDefaultInstance()
        val keyValue = realm.where(KeyValue::class.java).equalTo("key", key).findFirst()
        // toBoolean() gives true only for "true", ignoring case, so a stored "yes" reads as false
        // rather than as the default.
        val result = keyValue?.readValue()?.toBoolean() ?: default
        realm.close()
        return result
    }


    fun putValue(key: String, value: Any?) {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction(PutPreferenceTransaction(value, key))
        realm.close()
    }

    companion object {

        /**
         * Shared instance, created on first use
         */
        private var sharedInstance: AppPreferences? = null

        val instance: AppPreferences get() = getOrCreateInstance()


        /**
         * Root access reads as false when no value is stored; the three settings read as true.
         */
        val isRootAccessGiven get() = getOrCreateInstance().getBoolean(Settings.rootAccessGiven, false)
        val isCellWidthLimited get() = getOrCreateInstance().getBoolean(Settings.limitCellWidth, true)
        val isEditWarningsOn get() = getOrCreateInstance().getBoolean(Settings.editWarningsOn, true)
        val isTypeCheckOn get() = getOrCreateInstance().getBoolean(Settings.typeCheckOn, true)


        fun getOrCreateInstance(): AppPreferences {
            if (sharedInstance == null) {
                sharedInstance = AppPreferences()
            }
            return sharedInstance!!
        }
    }
}
