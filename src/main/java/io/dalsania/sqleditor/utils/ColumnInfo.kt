/*
 * Describes one table column: the field name and its quoted form, an SQL type defaulting to TEXT,
 * constraint flags, and a display name and width. Equality and hashing use only fieldName,
 * ignoring case, so "Id" and "ID" count as one column in sets and maps.
 */
package io.dalsania.sqleditor.utils

import java.util.Locale

class ColumnInfo (
        val fieldName: String,
        val fieldNameQuoted: String,
        var typeName: String = "",
        var type: String = "TEXT", // SQL type
        var foreignKey: String = "",
        var nullable: Boolean = false,
        var unique: Boolean = false,
        var valid: Boolean = true,
        var autoIncrement: Boolean = false,
        var width: Float = 0f,
        var displayName: String = ""
){
        override fun equals(other: Any?): Boolean {
                if (other is ColumnInfo){
                        return this.fieldName.equals(other.fieldName, ignoreCase = true)
                }
                return false
        }

        /**
         * Locale.ROOT keeps the hash the same whatever the device locale is.
         */
        override fun hashCode(): Int {
                // case-insensitive to stay consistent with equals
                return this.fieldName.toLowerCase(Locale.ROOT).hashCode()
        }

        companion object

}
