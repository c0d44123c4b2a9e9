/*
 * Event with a single string field; equality compares that string.
 */
package io.dalsania.sqleditor.utils

data class ClearFocus(val placeholder: String): Event()
