/*
 * String keys for link parameters plus a path separator, compiled into the DeeplinkUtilKt class
 * for Java callers; the apple-prefixed group covers user ids, email, token and connection flags.
 */
@file:JvmName("DeeplinkUtilKt")

package com.solvelio.android.helper

const val SEPARATOR: String = "/"

const val PARAM_URL = "url"
const val PARAM_TITLE = "title"

const val PARAM_START_AT = "start_at"
const val PARAM_JOINED = "joined"
const val PARAM_APPLE = "apple"

const val PARAM_THIRD_PARTY_ERRORS = "errors"

/**
 * This has the same value as PARAM_THIRD_PARTY_ERRORS, so both read one key.
 */
const val PARAM_APPLE_ERROR = "errors"
const val PARAM_APPLE_USER_ID = "id"
const val PARAM_APPLE_EMAIL = "email"
const val PARAM_APPLE_AUTH_TOKEN = "auth_token"
const val PARAM_APPLE_MAPMYRUN_USER_ID = "mapmyrun_user_id"
const val PARAM_APPLE_GARMIN_USER_ID = "garmin_user_id"
const val PARAM_APPLE_COROS_USER_ID = "coros_user_id"
const val PARAM_APPLE_CONNECTED_MAPMYRUN = "connected_to_map_my_run"
const val PARAM_APPLE_CONNECTED_GARMIN = "connected_to_garmin"
const val PARAM_APPLE_CONNECTED_COROS = "connected_to_coros"
