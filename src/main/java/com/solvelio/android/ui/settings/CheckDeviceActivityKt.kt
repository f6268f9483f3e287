/*
 * Delimiter that CheckDeviceActivity uses to split step strings.
 */
@file:JvmName("CheckDeviceActivityKt")

package com.solvelio.android.ui.settings

const val SPLIT_PATTERN = "----"
