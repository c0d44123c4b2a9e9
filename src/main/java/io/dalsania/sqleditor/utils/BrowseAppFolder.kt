/*
 * Event carrying one folder string; equality compares that string.
 */
package io.dalsania.sqleditor.utils

data class BrowseAppFolder(val folder: String): Event()
