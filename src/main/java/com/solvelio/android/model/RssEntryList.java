/*
 * Gson model of one page of RSS entries, plus the pagination links that come with it.
 */
package com.solvelio.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RssEntryList {
  @SerializedName("data")
  public ArrayList<RssEntries.RssEntryData> rssEntries = new ArrayList<>();

  public Links links = new Links();

  /**
   * Reports the last page when links.last is an empty string.
   */
  public boolean isLastPage() {
    return links.last.isEmpty();
  }
}
