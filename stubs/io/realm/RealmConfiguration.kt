// Stand-in for Realm's configuration (io.realm.RealmConfiguration): the name picks the store.
package io.realm

class RealmConfiguration private constructor(val name: String) {

    class Builder {
        private var name = "default.realm"

        fun name(name: String) = apply { this.name = name }
        /**
         * These settings and the encryption key below are accepted but ignored, unlike Realm,
         * which applies them when opening the file.
         */
        fun schemaVersion(version: Long) = this
        fun modules(module: Any, vararg modules: Any) = this
        fun deleteRealmIfMigrationNeeded() = this

        fun encryptionKey(key: ByteArray) = apply {
            require(key.size == 64) { "The provided key must be 64 bytes. Yours was: ${key.size}" }
        }

        fun build() = RealmConfiguration(name)
    }
}
