/*
 * Marker event with no data that only signals a completed sync.
 */
package com.solvelio.android.event

class SyncCompletedEvent
