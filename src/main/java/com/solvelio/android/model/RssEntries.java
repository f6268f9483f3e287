/*
 * Gson model for a single RSS entry response: data holds the fields inherited from Data plus an
 * attributes block with description, title, url and image URL.
 */
package com.solvelio.android.model;

import com.google.gson.annotations.SerializedName;

public class RssEntries {
  @SerializedName("data")
  public RssEntryData rssEntryData = new RssEntryData();

  public class RssEntryData extends Data {
    @SerializedName("attributes")
    public Attributes attributes = new Attributes();

    public class Attributes {
      @SerializedName("description")
      public String description;

      @SerializedName("title")
      public String title;

      @SerializedName("url")
      public String url;

      /**
       * The JSON key image_url is mapped to the camel-case field imageUrl.
       */
      @SerializedName("image_url")
      public String imageUrl;
    }
  }
}
