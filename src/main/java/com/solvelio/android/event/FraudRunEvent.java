package com.solvelio.android.event;

/**
 * Posted sticky by RunService when its anti-fraud check trips: notify when the administrator is
 * to be told about the run, tooFast when the runner moved faster than a person can.
 */
public class FraudRunEvent {
    /**
     * Both flags stay false until the poster sets them.
     */
    public boolean notify;
    public boolean tooFast;
}
