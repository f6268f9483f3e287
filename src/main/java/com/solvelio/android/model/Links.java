/*
 * Paging URLs of a list response, each defaulting to the empty string; ActivityList reads last.
 */
package com.solvelio.android.model;

public class Links {

    String self = "";
    String next = "";
    String last = "";
    String first = "";
    String prev = "";
}
