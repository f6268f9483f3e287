package com.solvelio.android.helper;

/**
 * Limits of the live pace computed while running.
 */
public class Constants {

    /**
     * Metres of the most recent path over which the current pace is computed.
     */
    public static final float PACE_DISTANCE_THRESHOLD = 100F;

    /**
     * Slowest pace, in minutes per kilometre, still taken as a current pace.
     */
    public static final float PACE_MAX_THRESHOLD = 60F;
}
