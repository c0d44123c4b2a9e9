/*
 * Event named OpenAbout whose only data is a placeholder string.
 */
package io.dalsania.sqleditor.utils

data class OpenAbout(val placeholder: String) : Event()
