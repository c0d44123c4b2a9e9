/*
 * Realm-persisted record for one database file, keyed by its path. It holds a title, enabled and
 * locked flags, a size, an optional byte payload, and favourite and recent markers with a
 * last-access time. The fields are private and change only through the setter methods. For a
 * managed object, those setters must run inside a Realm write transaction.
 */
package io.dalsania.sqleditor.realmobjects

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Database structure
 */
open class RealmFile() : RealmObject() {

    /**
     * Primary key, so two records cannot share the same path.
     */
    @PrimaryKey
    private lateinit var realmPath: String

    private var title: String? = null
    private var enabled: Boolean = false
    private var locked: Boolean = false
    private var sizeBytes: Long = -1L
    private var payload: ByteArray? = null
    private var isFavorite: Boolean = false
    private var isRecent: Boolean = false
    private var lastAccessed: Long = 0L

    /**
     * Leaves isFavorite, isRecent and lastAccessed at their field defaults; sizeBytes defaults to
     * -1 here too, matching the field.
     */
    constructor(title: String?,
                realmPath: String,
                enabled: Boolean = false,
                locked: Boolean = false,
                sizeBytes: Long = -1L,
                payload: ByteArray? = null): this(){
        this.title = title
        this.realmPath = realmPath
        this.enabled = enabled
        this.locked = locked
        this.sizeBytes = sizeBytes
        this.payload = payload
    }

    fun setTitleText(v: String?){
        this.title = v
    }

    fun requireRealmPath(): String{
        return this.realmPath
    }

    fun setEnabledState(v: Boolean){
        this.enabled = v
    }

    fun setLockedState(v: Boolean){
        this.locked = v
    }

    fun setSizeBytesValue(v: Long){
        this.sizeBytes = v
    }

    fun readTitle(): String? {
        return this.title
    }

    /**
     * removeRecent clears only the flag, so lastAccessed keeps the value written here.
     */
    fun markRecent(accessed: Long) {
        this.isRecent = true
        this.lastAccessed = accessed
    }

    fun removeRecent() {
        this.isRecent = false
    }

    fun setFavoriteState(v: Boolean) {
        this.isFavorite = v
    }



}
