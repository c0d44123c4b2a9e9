// Stand-in for Realm's live results (io.realm.RealmResults): a change committed later shows here too.
package io.realm

class RealmResults<T : RealmObject> internal constructor(internal val store: Realm.Store, private val query: RealmQuery<T>) : AbstractList<T>() {

    private var version = -1L
    private var snapshot: List<T> = emptyList()

    private fun current(): List<T> {
        if (version != store.version) {
            snapshot = query.run()
            version = store.version
        }
        return snapshot
    }

    override val size: Int get() = current().size

    override fun get(index: Int): T = current()[index]
}
