// Stand-in for the Crashlytics kit (com.crashlytics.android), a crash-reporting service: does nothing.
package com.crashlytics.android

/**
 * Empty in this stub, unlike the real Crashlytics class, which provides the crash-reporting calls.
 */
class Crashlytics
