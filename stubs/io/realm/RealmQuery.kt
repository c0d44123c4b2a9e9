// Stand-in for Realm's query (io.realm.RealmQuery): conditions on fields named as in the class.
package io.realm

class RealmQuery<T : RealmObject> internal constructor(private val store: Realm.Store, private val clazz: Class<T>) {

    private val conditions = ArrayList<(Any) -> Boolean>()
    private var sortField: String? = null
    private var sortOrder = Sort.ASCENDING

    fun equalTo(fieldName: String, value: String?): RealmQuery<T> = condition(fieldName, value)

    fun equalTo(fieldName: String, value: Boolean?): RealmQuery<T> = condition(fieldName, value)

    private fun condition(fieldName: String, value: Any?): RealmQuery<T> {
        // Dotted paths through linked objects, which Realm accepts, fail here, because only a
        // field of the class or its superclasses is found.
        val field = Realm.field(clazz, fieldName)
        conditions.add { field.get(it) == value }
        return this
    }

    fun sort(fieldName: String, sortOrder: Sort): RealmQuery<T> {
        sortField = fieldName
        this.sortOrder = sortOrder
        return this
    }

    fun findAll(): RealmResults<T> = RealmResults(store, this)

    fun findFirst(): T? = run().firstOrNull()

    @Suppress("UNCHECKED_CAST")
    internal fun run(): List<T> {
        var list = store.objects.filter { it.javaClass == clazz && conditions.all { c -> c(it) } } as List<T>
        sortField?.let { name ->
            val field = Realm.field(clazz, name)
            val comparator = Comparator<T> { a, b -> compareValues(field.get(a) as Comparable<Any>?, field.get(b) as Comparable<Any>?) }
            list = list.sortedWith(if (sortOrder == Sort.ASCENDING) comparator else comparator.reversed())
        }
        return list
    }
}
