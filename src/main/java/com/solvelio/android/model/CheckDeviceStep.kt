/*
 * Plain holder pairing a bullet label string with its description text.
 */
package com.solvelio.android.model

class CheckDeviceStep(
    var bulletNumber: String,
    var description: String
)
