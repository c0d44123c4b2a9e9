/*
 * Realm object that maps a unique string key to an optional string value; the value is set only
 * through the secondary constructor and read with readValue.
 */
package io.dalsania.sqleditor.realmobjects

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Key-Value Storage
 */

open class KeyValue() : RealmObject() {

    @PrimaryKey
    private lateinit var key: String

    private var value: String? = null

    constructor(key: String, value: String?): this() {
        this.key = key
        this.value = value
    }

    fun readValue(): String? {
        return this.value
    }

}
