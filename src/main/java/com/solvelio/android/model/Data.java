/*
 * Common record shape shared by the response record classes: a type string and an integer id.
 */
package com.solvelio.android.model;

import com.google.gson.annotations.SerializedName;

public class Data {

    @SerializedName("type")
    public String type;

    @SerializedName("id")
    public int id;
}
