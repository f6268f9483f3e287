/*
 * Event object that carries a single Run instance.
 */
package com.solvelio.android.event

import com.solvelio.android.model.Run

class RunEvent(val run: Run)
