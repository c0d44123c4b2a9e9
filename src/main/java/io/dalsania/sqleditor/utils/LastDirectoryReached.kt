/*
 * Event named LastDirectoryReached whose only data is a placeholder string.
 */
package io.dalsania.sqleditor.utils

data class LastDirectoryReached(val placeholder: String) : Event()
