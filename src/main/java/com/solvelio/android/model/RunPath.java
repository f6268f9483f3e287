/*
 * Models one sampled point of a run: time, position, segment and cumulative distance, elevation,
 * pace and a pause flag. Run keeps these points in pathList.
 */
package com.solvelio.android.model;

import org.parceler.Parcel;

@Parcel
public class RunPath {
  /**
   * The fields are boxed so the parcel format can carry null. Both constructors leave them
   * non-null, except elevation: the second constructor takes it as a Double, so it may be set to
   * null.
   */
  public Long timestamp = 0L;
  public Double latitude = (double) 0;
  public Double longitude = (double) 0;
  public Float distanceAB = (float) 0;
  public Float distanceCMLTV = (float) 0;
  public Double elevation = (double) 0;
  public Float pace = (float) 0;
  public Boolean pause = false;

  public RunPath() {
  }

  public RunPath(final long timestamp, final double latitude, final double longitude, final float distanceAB, final float distanceCMLTV, final Double elevation, final float pace, final boolean pause) {
    this.timestamp = timestamp;
    this.latitude = latitude;
    this.longitude = longitude;
    this.distanceAB = distanceAB;
    this.distanceCMLTV = distanceCMLTV;
    this.elevation = elevation;
    this.pace = pace;
    this.pause = pause;
  }

  @Override
  public String toString() {
    return "RunPath{" +
            "timestamp=" + timestamp +
            ", latitude=" + latitude +
            ", longitude=" + longitude +
            ", distanceAB=" + distanceAB +
            ", distanceCMLTV=" + distanceCMLTV +
            ", elevation=" + elevation +
            ", pace=" + pace +
            ", pause=" + pause +
            '}';
  }
}
