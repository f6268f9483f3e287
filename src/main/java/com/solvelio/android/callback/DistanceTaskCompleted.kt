package com.solvelio.android.callback

/**
 * Common interface holding a `Float` result, to be implemented by the classes
 * that deliver a distance result.
 * */
interface DistanceTaskCompleted {
    /**
     * Mutable, so the implementer can store the distance once it has been computed.
     */
    fun getResults(): Float?
    fun setResults(results: Float?)
}
