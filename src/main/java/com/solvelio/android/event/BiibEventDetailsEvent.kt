/*
 * Event object that carries a single BiibEvent.
 */
package com.solvelio.android.event

import com.solvelio.android.model.BiibEvent

class BiibEventDetailsEvent(val event: BiibEvent)
