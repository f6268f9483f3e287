/*
 * Event object carrying the integer graph type whose data refresh finished.
 */
package com.solvelio.android.event

class GraphDataRefreshCompletedEvent(val graphType: Int)
