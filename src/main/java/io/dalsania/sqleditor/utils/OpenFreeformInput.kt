/*
 * Event named OpenFreeformInput whose only data is a placeholder string.
 */
package io.dalsania.sqleditor.utils

data class OpenFreeformInput(val placeholder: String) : Event()
