package com.solvelio.android.callback

import com.solvelio.android.model.RunPath

/**
 * Common interface holding a `List<RunPath>` result, to be implemented by the classes
 * that deliver a list of [RunPath]s.
 * */
interface RunPathsTaskCompleted {
    /**
     * Mutable, so the implementer can store the paths once they have been produced.
     */
    fun getResults(): List<RunPath>?
    fun setResults(results: List<RunPath>?)
}
