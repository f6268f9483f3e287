/*
 * Groups string keys for the app's fragments and activities, plus a web domain, as compile-time
 * constants that Java reaches as ScreenConstants.FRAGMENT_HOME and the like.
 */
package com.solvelio.android.helper

class ScreenConstants {
    companion object {
        const val FRAGMENT_HOME          = "home"
        const val FRAGMENT_EVENTS        = "events"
        const val FRAGMENT_RSS           = "rss"
        const val FRAGMENT_SETTINGS      = "settings"

        const val ACTIVITY_WEBVIEW       = "webview"
        const val ACTIVITY_SIGNIN        = "signin"
        const val ACTIVITY_REGISTER      = "register"

        const val WEB_DOMAIN             = "stepwise.example"
    }
}
