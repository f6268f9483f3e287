package com.sellera.neondot;

import java.util.Date;

/**
 * One point of a dot graph: the value drawn as a column of dots, and the day or month it stands for.
 */
public class GraphData {
    private final float value;
    private final Date date;

    public GraphData(float value, Date date) {
        this.value = value;
        // The Date is held by reference, so later changes to it show here.
        this.date = date;
    }

    public float getValue() {
        return value;
    }
}
