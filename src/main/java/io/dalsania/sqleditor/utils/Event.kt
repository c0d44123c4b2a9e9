/*
 * Sealed base of BrowseApp, BrowseAppFolder and ClearFocus, so when expressions over Event can be
 * exhaustive.
 */
package io.dalsania.sqleditor.utils

sealed class Event
