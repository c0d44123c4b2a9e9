// Stand-in for Realm's schema migration (io.realm.RealmMigration) and the DynamicRealm it receives.
package io.realm

fun interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

class DynamicRealm internal constructor(private val store: Realm.Store) {
    fun deleteAll() {
        store.objects.clear()
    }
}
