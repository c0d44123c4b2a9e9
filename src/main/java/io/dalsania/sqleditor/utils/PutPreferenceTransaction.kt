/*
 * Realm transaction that writes one key and its value as a KeyValue record.
 */
package io.dalsania.sqleditor.utils

import io.dalsania.sqleditor.realmobjects.KeyValue
import io.realm.Realm

internal class PutPreferenceTransaction(val value: Any?, val key: String) : Realm.Transaction {
    override fun execute(realm: Realm) {
        // A non-null value is stored as its toString() text, such as 1.5f as "1.5", which the
        // AppPreferences getters parse back.
        realm.insertOrUpdate(if (value == null) KeyValue(key, null) else KeyValue(key, value.toString()))
    }
}
