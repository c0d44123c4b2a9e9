/*
 * Event named GoBack whose only data is a placeholder string.
 */
package io.dalsania.sqleditor.utils

data class GoBack(val placeholder: String) : Event()
