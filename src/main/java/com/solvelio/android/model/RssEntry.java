package com.solvelio.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * One news entry as the list shows it, built from the attributes of an entry of me/rss/entries
 * (RssEntries.RssEntryData); the field names follow those attributes.
 */
public class RssEntry {
  @SerializedName("title")
  public String title;

  @SerializedName("description")
  public String description;

  /**
   * Gson maps the JSON key image_url to this field. The other keys match the field names as they
   * are.
   */
  @SerializedName("image_url")
  public String imageUrl;

  @SerializedName("url")
  public String url;

  public RssEntry(String title, String description, String imageUrl, String url) {
    this.title = title;
    this.description = description;
    this.imageUrl = imageUrl;
    this.url = url;
  }
}
