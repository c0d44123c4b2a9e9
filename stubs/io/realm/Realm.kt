// Stand-in for Realm's Android database (io.realm), whose native library can't load on a plain JVM.
// It keeps the objects in memory: one store per realm file, shared by every instance taken from it.
package io.realm

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.lang.reflect.Field

class Realm private constructor(internal val store: Store) {

    var isClosed = false
        private set

    interface Transaction {
        fun execute(realm: Realm)
    }

    fun <T : RealmObject> where(clazz: Class<T>): RealmQuery<T> = RealmQuery(store, clazz)

    /**
     * If the transaction throws, nothing is rolled back: objects it already inserted stay and only
     * the commit notice is skipped, unlike Realm, which cancels the transaction.
     */
    fun executeTransaction(transaction: Transaction) {
        transaction.execute(this)
        store.commit()
    }

    // Replaces the stored object of the same class whose @PrimaryKey field is equal, else adds it
    fun insertOrUpdate(obj: RealmObject) {
        // No open transaction is required here, whereas Realm throws IllegalStateException when
        // insertOrUpdate runs outside one.
        val key = primaryKey(obj.javaClass)
        val index = if (key == null) -1 else store.objects.indexOfFirst {
            it.javaClass == obj.javaClass && key.get(it) == key.get(obj)
        }
        if (index >= 0) store.objects[index] = obj else store.objects.add(obj)
    }

    fun close() {
        // Only sets the flag: the instance still queries and writes afterwards, whereas Realm
        // throws once closed.
        isClosed = true
    }

    internal class Store {
        val objects = ArrayList<RealmObject>()
        val listeners = ArrayList<() -> Unit>()
        var version = 0L

        // As on a looper thread, live results and their listeners see a commit later, on the looper
        fun commit() {
            Handler(Looper.getMainLooper()).post {
                version++
                ArrayList(listeners).forEach { it() }
            }
        }
    }

    companion object {
        private var filesDir: File? = null
        private var defaultConfiguration: RealmConfiguration? = null
        private val stores = HashMap<String, Store>()

        @JvmStatic
        fun init(context: Context) {
            filesDir = context.filesDir
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        @JvmStatic
        fun getDefaultInstance(): Realm {
            val dir = filesDir ?: throw IllegalStateException("Call Realm.init(context) first")
            val configuration = defaultConfiguration ?: RealmConfiguration.Builder().build()
            val path = File(dir, configuration.name).absolutePath
            return Realm(stores.getOrPut(path) { Store() })
        }

        internal fun field(clazz: Class<*>, name: String): Field {
            var c: Class<*>? = clazz
            while (c != null) {
                try {
                    return c.getDeclaredField(name).apply { isAccessible = true }
                } catch (e: NoSuchFieldException) {
                    c = c.superclass
                }
            }
            throw IllegalArgumentException("Invalid field name: '$name' in ${clazz.simpleName}")
        }

        private fun primaryKey(clazz: Class<*>): Field? {
            var c: Class<*>? = clazz
            while (c != null) {
                c.declaredFields.firstOrNull { it.isAnnotationPresent(io.realm.annotations.PrimaryKey::class.java) }
                    ?.let { return it.apply { isAccessible = true } }
                c = c.superclass
            }
            return null
        }
    }
}
