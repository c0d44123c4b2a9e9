/*
 * Event named RefreshPicker whose only data is a placeholder string.
 */
package io.dalsania.sqleditor.utils

data class RefreshPicker(val placeholder: String) : Event()
