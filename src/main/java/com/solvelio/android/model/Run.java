/*
 * Run holds one recorded activity: timing strings, distance, pace, calories, sync and fraud
 * fields, external activity ids, linked achievements and per-point path lists. The @Parcel
 * annotation lets Parceler pass it between Android components through Run$$Parcelable, which
 * writes every public field declared here. compareTo orders runs by their parsed start time with
 * the latest first, so a sorted list shows the most recent run at the top.
 */
package com.solvelio.android.model;

import com.solvelio.android.helper.Utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.parceler.Parcel;

@Parcel
public class Run implements Comparable<Run> {
  public int id = 0;
  public int run_id = 0;
  /**
   * Boxed so it can hold null; the parcel format keeps a null gear_id as null rather than turning
   * it into 0.
   */
  public Integer gear_id = 0;
  public String category = "";
  public String start_at = "";
  public String end_at = "";
  public String mapUrl = "";
  public String mapUrlBase64 = "";
  /**
   * Neither constructor sets this, so it keeps the empty list unless assigned afterwards;
   * mapUrlBase64 likewise keeps "".
   */
  public List<String> ebibUrls = new ArrayList<>();
  public String pause_at = "";
  public String duration = "";
  public float distance = 0;
  public int calories_burnt = 0;
  public float average_pace = 0;
  public String syncActivity = "";
  public String syncMetric = "";
  public String syncGPS = "";
  /**
   * fraudDetected and fraudVerified are ints rather than booleans, and they are parceled as ints.
   */
  public int fraudDetected = 0;
  public int fraudVerified = 0;
  public String updated_at = "";
  public String syncToken = "";
  public String stravaActivityId = "";
  public String mapmyrunActivityId = "";
  public String garminActivityId = "";
  public String corosActivityId = "";
  public String submissionId = "";
  public List<Achievement> eventIds = new ArrayList<>();
  public boolean hasSetEvent = false;
  public String syncAchievement = "";
  public boolean syncError = false;

  // path info
  public ArrayList<Float> paceList = new ArrayList<>();
  public ArrayList<Double> elevationList = new ArrayList<>();
  public ArrayList<String> timestampList = new ArrayList<>();
  public ArrayList<Boolean> pauseList = new ArrayList<>();
  /**
   * Neither constructor fills the path lists, and toString does not print them.
   */
  public ArrayList<RunPath> pathList = new ArrayList<>();

  /**
   * Leaves every field at its declared default; Run$$Parcelable.read creates the object with this
   * constructor and then assigns each field.
   */
  public Run() {

  }

  /**
   * Copies the given values. The int gear_id is boxed, and eventIds is stored by reference, so
   * later changes to the caller's list also show in this Run.
   */
  public Run(final int id, final int run_id, final int gear_id, final String category, final String start_at, final String end_at, final String pause_at, final String mapUrl, final String duration, final float distance, final int calories_burnt, final float average_pace, final String syncActivity, final String syncMetric, final String syncGPS, final int fraudDetected, final int fraudVerified, final String updated_at, final String syncToken, final List<Achievement> eventIds, final String syncAchievement, final boolean hasSetEvent, final String stravaActivityId, final String submissionId, final String mapmyrunActivityId, final String garminActivityId, final String corosActivityId) {
    this.id = id;
    this.run_id = run_id;
    this.gear_id = gear_id;
    this.category = category;
    this.start_at = start_at;
    this.end_at = end_at;
    this.pause_at = pause_at;
    this.mapUrl = mapUrl;
    this.duration = duration;
    this.distance = distance;
    this.calories_burnt = calories_burnt;
    this.average_pace = average_pace;
    this.syncActivity = syncActivity;
    this.syncMetric = syncMetric;
    this.syncGPS = syncGPS;
    this.fraudDetected = fraudDetected;
    this.fraudVerified = fraudVerified;
    this.updated_at = updated_at;
    this.syncToken = syncToken;
    this.eventIds = eventIds;
    this.syncAchievement = syncAchievement;
    this.hasSetEvent = hasSetEvent;
    this.stravaActivityId = stravaActivityId;
    this.submissionId = submissionId;
    this.mapmyrunActivityId = mapmyrunActivityId;
    this.garminActivityId = garminActivityId;
    this.corosActivityId = corosActivityId;
  }

  public String getStartAt() {
    return start_at;
  }

  @Override
  public int compareTo(final Run run) {
    Date runData = Utilities.parseDate(run.start_at);
    Date thisData = Utilities.parseDate(this.start_at);
    return runData.compareTo(thisData);
  }

  @Override
  public String toString() {
    // Prints the scalar fields and eventIds, but leaves out ebibUrls and all path lists.
    return "Run{" +
            "id=" + id +
            ", run_id=" + run_id +
            ", gear_id=" + gear_id +
            ", category='" + category + '\'' +
            ", start_at='" + start_at + '\'' +
            ", end_at='" + end_at + '\'' +
            ", mapUrl='" + mapUrl + '\'' +
            ", mapUrlBase64='" + mapUrlBase64 + '\'' +
            ", pause_at='" + pause_at + '\'' +
            ", duration='" + duration + '\'' +
            ", distance=" + distance +
            ", calories_burnt=" + calories_burnt +
            ", average_pace=" + average_pace +
            ", syncActivity='" + syncActivity + '\'' +
            ", syncMetric='" + syncMetric + '\'' +
            ", syncGPS='" + syncGPS + '\'' +
            ", fraudDetected=" + fraudDetected +
            ", fraudVerified=" + fraudVerified +
            ", updatedAt=" + updated_at +
            ", syncToken=" + syncToken +
            ", eventIds=" + eventIds.toString() +
            ", syncAchievement='" + syncAchievement + '\'' +
            ", hasSetEvent=" + hasSetEvent +
            ", stravaActivityId='" + stravaActivityId + '\'' +
            ", submissionId='" + submissionId + '\'' +
            ", mapmyrunActivityId='" + mapmyrunActivityId + '\'' +
            ", garminActivityId='" + garminActivityId + '\'' +
            ", corosActivityId='" + corosActivityId + '\'' +
            '}';
  }
}
