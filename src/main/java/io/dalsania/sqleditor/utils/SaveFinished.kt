/*
 * An Event holding a single Boolean, addRecord, for a finished save.
 */
package io.dalsania.sqleditor.utils

data class SaveFinished(
    val addRecord: Boolean
) : Event()
