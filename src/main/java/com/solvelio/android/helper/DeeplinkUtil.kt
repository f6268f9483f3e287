/*
 * Turns a deeplink string into the Intent that opens the matching screen. getIntent normalises the
 * string through processDeeplink, then picks a target by the URI host. It uses the first path
 * segment and the query parameters to choose between MainActivity with a tab extra, IntroActivity,
 * the event screen and HTMLActivity. For the Apple sign-in and register links it can also build a
 * Session and make it current through SessionManager, which is why callers pass fromSignInPage.
 * Any exception along the way, including an empty link, falls back to the plain MainActivity
 * intent.
 */
package com.solvelio.android.helper

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.Html

import com.solvelio.android.model.Session
import com.solvelio.android.model.SessionManager
import com.solvelio.android.ui.login.IntroActivity
import com.solvelio.android.ui.main.activity.MainActivity
import com.solvelio.android.ui.settings.HTMLActivity

class DeeplinkUtil {
    companion object {

        /**
         * fromSignInPage: the link is the mobile_redirect_uri of the sign-in page that the app
         * itself opened. Only such a link may make its id, email and token the current session.
         */
        @JvmStatic
        @JvmOverloads
        fun getIntent(context: Context, deeplink: String?, fromSignInPage: Boolean = false): Intent {
            // Everything below runs inside this try, so a parse or conversion failure in any
            // branch ends at the catch, which returns the default intent.
            try {
                val uri: Uri = processDeeplink(deeplink)
                val host: String? = uri.host
                val pathSegments = uri.pathSegments
                val path = when {
                    pathSegments.isNotEmpty() -> pathSegments[0]
                    else -> ""
                }

                return when (host) {
                    "home" -> getHomeIntent(context)
                    "rss" -> getRssIntent(context)
                    "events" -> {
                        val startAtStr = uri.getQueryParameter(PARAM_START_AT)
                        val joinedStr = uri.getQueryParameter(PARAM_JOINED)
                        // Both the event-screen intent and the events-tab fallback receive
                        // FLAG_ACTIVITY_CLEAR_TOP through the apply that follows this if/else.
                        if (path.isNotEmpty() && !startAtStr.isNullOrEmpty() && !joinedStr.isNullOrEmpty()) {
                            try {
                                // A path such as "42" gives eventId 42, while "abc" throws
                                // NumberFormatException and lands in the events-tab fallback just
                                // below. toBoolean is true only for "true" in any letter case, so
                                // any other joined value means false.
                                val eventId = path.toInt()
                                val joined = joinedStr.toBoolean()
                                Utilities.getEventScreenIntent(
                                    context,
                                    startAtStr, joined,
                                    null, eventId
                                )
                            } catch (e: NumberFormatException) {
                                // This fallback carries the same extras as the else branch, so a
                                // bad event id still opens the events tab.
                                val myIntent = Intent(context, MainActivity::class.java)
                                myIntent.putExtra("extra_main", "events")
                                myIntent
                            }
                        } else {
                            val myIntent = Intent(context, MainActivity::class.java)
                            myIntent.putExtra("extra_main", "events")
                            myIntent
                        }.apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) }
                    }
                    "signin", "register" -> {
                        val myIntent = Intent(context, IntroActivity::class.java)
                        // Both hosts share this branch and differ only in which extra key records
                        // the Apple path.
                        val extra = if (host == "signin") "extra_signin" else "extra_register"

                        if (path.isNotEmpty() && PARAM_APPLE == path) {
                            val errors = uri.getQueryParameter(PARAM_APPLE_ERROR)
                            val idStr = uri.getQueryParameter(PARAM_APPLE_USER_ID)
                            // unescapeHtml turns a missing parameter into "", so the isNullOrEmpty
                            // checks below treat absent and empty email or token alike. HTML
                            // entities such as "&amp;" are decoded to "&".
                            val email = unescapeHtml(uri.getQueryParameter(PARAM_APPLE_EMAIL))
                            val authToken = unescapeHtml(uri.getQueryParameter(PARAM_APPLE_AUTH_TOKEN))
                            val mapMyRunUserId = uri.getQueryParameter(PARAM_APPLE_MAPMYRUN_USER_ID)
                            val garminUserId = uri.getQueryParameter(PARAM_APPLE_GARMIN_USER_ID)
                            val corosUserId = uri.getQueryParameter(PARAM_APPLE_COROS_USER_ID)
                            val connectedMapmyrun = uri.getQueryParameter(PARAM_APPLE_CONNECTED_MAPMYRUN)
                            val connectedGarmin = uri.getQueryParameter(PARAM_APPLE_CONNECTED_GARMIN)
                            myIntent.putExtra(extra, PARAM_APPLE)

                            // The order matters. A non-empty error only adds the error extra and
                            // falls out of the when to return myIntent, so no session is made even
                            // if the id, email and token are present. Missing id, email or token
                            // returns the sign-in or register intent without a session.
                            when {
                                !errors.isNullOrEmpty() -> myIntent.putExtra("extra_settings_apple_error", errors)
                                idStr.isNullOrEmpty() -> return myIntent
                                email.isNullOrEmpty() -> return myIntent
                                authToken.isNullOrEmpty() -> return myIntent
                                // A link that carries full credentials but did not come from the
                                // sign-in page goes to the main screen and never touches the
                                // session.
                                !fromSignInPage -> return getDefaultIntent(context)
                                else -> {
                                    val session = Session()
                                    // A non-numeric id throws here, before any session is stored,
                                    // and the outer catch returns the default intent.
                                    session.data.id = Integer.parseInt(idStr)
                                    session.data.attributes.email = email
                                    session.data.attributes.auth_token = authToken

                                    // Optional attributes are set only when present, so absent
                                    // parameters leave whatever defaults Session starts with.
                                    if (!mapMyRunUserId.isNullOrEmpty())
                                        session.data.attributes.mapmyrunUserId = mapMyRunUserId

                                    if (!garminUserId.isNullOrEmpty())
                                        session.data.attributes.garminUserId = garminUserId

                                    if (!corosUserId.isNullOrEmpty())
                                        session.data.attributes.corosUserId = corosUserId

                                    if (!connectedMapmyrun.isNullOrEmpty())
                                        session.data.attributes.connectedToMapMyRun = connectedMapmyrun.toBoolean()

                                    if (!connectedGarmin.isNullOrEmpty())
                                        session.data.attributes.connectedToGarmin = connectedGarmin.toBoolean()

                                    // This stores the new current session as a side effect of
                                    // building the intent. myIntent is still returned afterwards,
                                    // carrying the Apple extra.
                                    SessionManager.getSharedInstance()
                                        .createNewCurrentSession(context, ImpersonationUtil.impersonate(session)!!, PARAM_APPLE)
                                }
                            }

                        }
                        myIntent
                    }
                    "settings" -> {
                        val error = uri.getQueryParameter(PARAM_THIRD_PARTY_ERRORS)
                        val myIntent = Intent(context, MainActivity::class.java)
                        myIntent.putExtra("extra_main", "settings")

                        // Each provider path sets its own extra. The error extra is attached only
                        // together with a matching provider, so an unknown path just opens the
                        // settings tab and ignores the error parameter.
                        if (path.isNotEmpty() && "mapmyrun" == path) {
                            myIntent.putExtra("extra_settings_mmr", "mapmyrun")
                            if (!error.isNullOrEmpty())
                                myIntent.putExtra("extra_settings_mmr_error", error)
                        } else if (path.isNotEmpty() && "garmin" == path) {
                            myIntent.putExtra("extra_settings_garmin", "garmin")
                            if (!error.isNullOrEmpty())
                                myIntent.putExtra("extra_settings_garmin_error", error)
                        } else if (path.isNotEmpty() && "coros" == path) {
                            myIntent.putExtra("extra_settings_coros", "coros")
                            if (!error.isNullOrEmpty())
                                myIntent.putExtra("extra_settings_coros_error", error)
                        }

                        myIntent.apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) }
                    }
                    "webview" -> {
                        val url = uri.getQueryParameter(PARAM_URL)
                        val title = uri.getQueryParameter(PARAM_TITLE)
                        when {
                            // A webview link without a url falls back to the main screen. A
                            // missing title is passed to HTMLActivity as null.
                            url.isNullOrEmpty() -> getDefaultIntent(context)
                            else -> {
                                val timerIntent = HTMLActivity.newIntent(context, title, url)
                                timerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                timerIntent
                            }
                        }
                    }
                    else -> getDefaultIntent(context)
                }
            } catch (e: Exception) {
                // The failure is only printed, and the caller still receives a usable intent.
                e.printStackTrace()
                return getDefaultIntent(context)
            }
        }

        private fun unescapeHtml(queryParameter: String?): String {
            // The flags overload of Html.fromHtml exists from API 24 (N), and the one-argument
            // form is used below that.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(queryParameter ?: "", Html.FROM_HTML_MODE_LEGACY).toString()
            } else {
                Html.fromHtml(queryParameter ?: "").toString()
            }
        }

        /**
         * Used for unknown hosts, empty links, untrusted Apple credentials, webview links without
         * a url and every caught exception.
         */
        private fun getDefaultIntent(context: Context): Intent {
            val intent = Intent(context, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            return intent
        }

        private fun getHomeIntent(context: Context): Intent {
            val intent = Intent(context, MainActivity::class.java)
            intent.apply {
                putExtra("extra_main", "home")
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            return intent
        }

        private fun getRssIntent(context: Context): Intent {
            val intent = Intent(context, MainActivity::class.java)
            intent.apply {
                putExtra("extra_main", "rss")
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            return intent
        }

        // Relative paths and the web-domain form are rewritten to the app scheme
        private fun processDeeplink(deeplink: String?): Uri {
            // The thrown exception is caught by getIntent, which turns a null or empty link into
            // the default intent.
            when {
                deeplink.isNullOrEmpty() -> throw Exception("Empty deeplink is not allowed")
                else -> {
                    // A link that starts with SEPARATOR gets the "biib:/" prefix so that Uri.parse
                    // yields a host for the switch in getIntent.
                    val domainName = if (deeplink.startsWith(SEPARATOR)) "biib:/" + deeplink else deeplink
                    val url = if (deeplink.startsWith("biib://deeplink-host.example/")) {
                        deeplink.replace("biib://deeplink-host.example/", "biib://")
                    } else {
                        domainName
                    }
                    return Uri.parse(url)
                }
            }
        }
    }
}
