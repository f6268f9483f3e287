package com.solvelio.android.callback

import com.solvelio.android.model.Run

/**
 * Common interface holding an `ArrayList<Run>` result, to be implemented by the classes
 * that deliver a list of [Run]s.
 * */
interface RunsTaskCompleted {
    /**
     * Mutable ArrayList, so the implementer can replace the runs or add to them.
     */
    fun getResults(): ArrayList<Run>?
    fun setResults(results: ArrayList<Run>?)
}
