/*
 * Event named OpenSettings whose only data is a placeholder string.
 */
package io.dalsania.sqleditor.utils

data class OpenSettings(val placeholder: String) : Event()
