/*
 * Channel IDs and names that NotificationUtils registers when it is constructed. Builders should
 * pass one of these IDs as channelId.
 */
@file:JvmName("NotificationUtilsKt")

package com.solvelio.android.helper

const val ANDROID_GENERIC_CHANNEL_ID = "com.solvelio.android.generic"
const val ANDROID_GENERIC_CHANNEL_NAME = "Stepwise Notification Channel"
const val ANDROID_RUNNING_CHANNEL_ID = "com.solvelio.android.running"
const val ANDROID_RUNNING_CHANNEL_NAME = "Stepwise Run Notification Channel"
