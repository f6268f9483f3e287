/*
 * Static helpers for a running app. They cover date parsing and formatting, Gregorian and
 * Buddhist-year conversion, duration, pace and distance text, image decoding and rotation, and
 * small view and session tasks. Every SimpleDateFormat sits in a per-thread slot. Methods that
 * parse or format in a particular zone first set that zone on the shared per-thread instance, so
 * the zone sticks for later calls on the same thread. The profile-aware date methods read the
 * current profile's timezone and use the device default when it is empty. The user's distance-unit
 * preference comes from SPManager under "distanceUnit", and any value other than "MILES" means
 * kilometres.
 */
package com.solvelio.android.helper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;

import com.facebook.login.LoginManager;
import com.solvelio.android.R;
import com.solvelio.android.model.Profile;
import com.solvelio.android.model.ProfileManager;
import com.solvelio.android.model.Run;
import com.solvelio.android.model.RunPath;
import com.solvelio.android.model.SessionManager;
import com.solvelio.android.ui.base.BaseApplication;
import com.solvelio.android.ui.event.activity.EventDetailActivity;
import com.solvelio.android.ui.event.activity.EventProgressActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Utilities {

  /**
   * Each formatter is wrapped in a ThreadLocal because SimpleDateFormat is not thread-safe, so
   * every thread lazily gets its own instance. The utc and non-utc pairs share a pattern and
   * differ only in the zone that later methods set on them.
   */
  private static final ThreadLocal<SimpleDateFormat> utcDateSdf = new ThreadLocal<SimpleDateFormat>() {
    @Override protected SimpleDateFormat initialValue() {
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }
  };
  private static final ThreadLocal<SimpleDateFormat> dateSdf = new ThreadLocal<SimpleDateFormat>() {
    @Override protected SimpleDateFormat initialValue() {
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }
  };
  /**
   * The trailing 'Z' is quoted, so it is matched as a literal letter. The zone comes from the
   * formatter's own setting, not from the string.
   */
  private static final ThreadLocal<SimpleDateFormat> utcDateSdfRemote = new ThreadLocal<SimpleDateFormat>() {
    @Override protected SimpleDateFormat initialValue() {
      return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    }
  };
  private static final ThreadLocal<SimpleDateFormat> dateSdfRemote = new ThreadLocal<SimpleDateFormat>() {
    @Override protected SimpleDateFormat initialValue() {
      return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    }
  };
  private static final ThreadLocal<SimpleDateFormat> dateParam = new ThreadLocal<SimpleDateFormat>() {
    @Override protected SimpleDateFormat initialValue() {
      return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }
  };
  /**
   * The three display formatters use the device locale, so month names are parsed and printed in
   * that language.
   */
  private static final ThreadLocal<SimpleDateFormat> dateShort = new ThreadLocal<SimpleDateFormat>() {
    @Override protected SimpleDateFormat initialValue() {
      return new SimpleDateFormat("dd MMMM HH:mm", Locale.getDefault());
    }
  };
  private static final ThreadLocal<SimpleDateFormat> monthYear = new ThreadLocal<SimpleDateFormat>() {
    @Override protected SimpleDateFormat initialValue() {
      return new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
    }
  };
  private static final ThreadLocal<SimpleDateFormat> longDate = new ThreadLocal<SimpleDateFormat>() {
    @Override protected SimpleDateFormat initialValue() {
      return new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
    }
  };

  public static Date parseDate(long timestamp) {
    return new Date(timestamp);
  }

  /**
   * Takes the current instant and applies the year test of the overload below to it.
   */
  public static boolean isBuddhistCalendar() {
    return isBuddhistCalendar(Calendar.getInstance().getTime());
  }

  /**
   * Reads the year on a GregorianCalendar and treats anything above 2400 as a Buddhist-era year.
   * For example, a date parsed from "2567" gives 2567 and returns true. Year 2400 itself counts as
   * not Buddhist.
   */
  public static boolean isBuddhistCalendar(Date currentDate) {
    Calendar calendar = new GregorianCalendar();
    calendar.setTime(currentDate);
    int year = calendar.get(Calendar.YEAR);

    return year > 2400;
  }

  /**
   * Converts the parsed date only when its era disagrees with the era of the current instant.
   * Otherwise it returns the input text unchanged. When parsing fails, the stack trace is printed
   * and the original string comes back too. Example: with a current year above 2400, "01 January
   * 2024" would come back as "01 January 2567".
   */
  private static String convertStringDateToMobileCalendar(String dateInput, SimpleDateFormat parseFormat) {
    try {
      Date dateUtility = parseFormat.parse(dateInput);
      if (Utilities.isBuddhistCalendar() && !Utilities.isBuddhistCalendar(dateUtility)) return convertDateToBuddhist(dateUtility, parseFormat);
      else if (!Utilities.isBuddhistCalendar() && Utilities.isBuddhistCalendar(dateUtility)) return convertDateToGregorian(dateUtility, parseFormat);
      else return dateInput;
    } catch (ParseException e) {
      e.printStackTrace();
    }

    return dateInput;
  }

  public static String convertStringLongDateToMobileCalendar(String dateInput) {
    return convertStringDateToMobileCalendar(dateInput, longDate.get());
  }

  public static String convertStringDateParamToMobileCalendar(String dateInput) {
    return convertStringDateToMobileCalendar(dateInput, dateParam.get());
  }

  /**
   * Subtracts 543 only when the year is above 2400, so a Gregorian date passes through unchanged.
   * The result is reformatted with the caller's formatter.
   */
  public static String convertDateToGregorian(Date dateInput, SimpleDateFormat parseFormat) {
    Calendar calendar = new GregorianCalendar();
    calendar.setTime(dateInput);
    int year = calendar.get(Calendar.YEAR);

    if (year > 2400) {
      calendar.set(Calendar.YEAR, convertBuddhistToGregorianYear(year));
    }
    return parseFormat.format(calendar.getTime());
  }

  /**
   * Adds 543 only when the year is below 2400. For example, 2024 becomes 2567, and a date that is
   * already Buddhist is left as is.
   */
  public static String convertDateToBuddhist(Date dateInput, SimpleDateFormat parseFormat) {
    Calendar calendar = new GregorianCalendar();
    calendar.setTime(dateInput);
    int year = calendar.get(Calendar.YEAR);

    if (year < 2400) {
      calendar.set(Calendar.YEAR, convertGregorianToBuddhistYear(year));
    }

    return parseFormat.format(calendar.getTime());
  }

  /**
   * Applies the same era test as convertStringDateToMobileCalendar, but for "MMMM yyyy" text. The
   * month name must be in the device locale for the parse to succeed.
   */
  public static String convertMonthYear(String dateInput) {
    try {
      Date dateUtility = monthYear.get().parse(dateInput);
      if (Utilities.isBuddhistCalendar() && !Utilities.isBuddhistCalendar(dateUtility)) return convertDateToBuddhist(dateUtility, monthYear.get());
      else if (!Utilities.isBuddhistCalendar() && Utilities.isBuddhistCalendar(dateUtility)) return convertDateToGregorian(dateUtility, monthYear.get());
      else return dateInput;
    } catch (ParseException e) {
      e.printStackTrace();
    }

    return dateInput;
  }

  /**
   * Parses the ISO-style UTC text, adds 543 to years below 2400 and reformats in UTC. On a parse
   * failure it returns the input.
   */
  public static String stringDateGregorianToBuddhist(String dateInput) {
    setUTCFormat();
    try {
      Date dateUtility = utcDateSdfRemote.get().parse(dateInput);
      Calendar calendar = new GregorianCalendar();
      calendar.setTime(dateUtility);
      int year = calendar.get(Calendar.YEAR);

      if (year < 2400) calendar.set(Calendar.YEAR, convertGregorianToBuddhistYear(year));

      return utcDateSdfRemote.get().format(calendar.getTime());
    } catch (ParseException e) {
      e.printStackTrace();
    }

    return dateInput;
  }

  /**
   * Mirrors stringDateGregorianToBuddhist. It subtracts 543 from years above 2400, and returns the
   * input when it cannot be parsed.
   */
  public static String stringDateBuddhistToGregorian(String dateInput) {
    setUTCFormat();
    try {
      Date dateUtility = utcDateSdfRemote.get().parse(dateInput);
      Calendar calendar = new GregorianCalendar();
      calendar.setTime(dateUtility);
      int year = calendar.get(Calendar.YEAR);

      if (year > 2400) calendar.set(Calendar.YEAR, convertBuddhistToGregorianYear(year));

      return utcDateSdfRemote.get().format(calendar.getTime());
    } catch (ParseException e) {
      e.printStackTrace();
    }

    return dateInput;
  }

  /**
   * Tries the "yyyy-MM-dd HH:mm:ss" pattern first, then the ISO pattern with milliseconds. If both
   * fail, it returns the current time, so callers cannot tell bad input from "now".
   */
  public static Date parseDateInUTC(String input) {
    setUTCFormat();
    try {
      return utcDateSdf.get().parse(input);
    } catch (ParseException e) {
      try {
        return utcDateSdfRemote.get().parse(input);
      } catch (ParseException e1) {
        e1.printStackTrace();
      }
    }
    return new Date();
  }

  /**
   * Must run before each use of the UTC formatters. Their per-thread instances otherwise start in
   * the device default zone.
   */
  private static void setUTCFormat() {
    utcDateSdf.get().setTimeZone(TimeZone.getTimeZone("UTC"));
    utcDateSdfRemote.get().setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  /**
   * Chooses the profile timezone, or the device zone when that is empty, and sets it on the shared
   * dateSdf and dateSdfRemote instances. It then parses the text as UTC, first with the space
   * pattern and then with the ISO pattern. The value is formatted and reparsed through the
   * matching zoned formatter. The current time is returned when neither pattern matches.
   */
  public static Date parseDate(String dateText) {
    setUTCFormat();
    // Dereferences the profile chain directly, so a current profile without profileData or
    // attributes throws NullPointerException.
    final String profileTimeZone = ProfileManager.getSharedInstance().getCurrentProfile(BaseApplication.getContext()).profileData.attributes.timezone;
    final String defaultTimeZone;
    if ("".equals(profileTimeZone)) {
      defaultTimeZone = TimeZone.getDefault().getID();
    } else {
      defaultTimeZone = profileTimeZone;
    }

    dateSdf.get().setTimeZone(TimeZone.getTimeZone(defaultTimeZone));
    dateSdfRemote.get().setTimeZone(TimeZone.getTimeZone(defaultTimeZone));

    try {
      final Date UTCDate = utcDateSdf.get().parse(dateText);
      final String dateAsString = dateSdf.get().format(UTCDate);

      return dateSdf.get().parse(dateAsString);
    } catch (ParseException e) {
      try {
        final Date UTCDate = utcDateSdfRemote.get().parse(dateText);
        final String dateAsString = dateSdfRemote.get().format(UTCDate);

        return dateSdfRemote.get().parse(dateAsString);
      } catch (ParseException e1) {
        e1.printStackTrace();
      }
    }

    return new Date();
  }

  /**
   * Builds Joda formatters fixed to UTC and tries the ISO pattern before the space pattern. It
   * then moves the instant into the profile zone, or the device zone when that is empty. Only the
   * first parse is guarded, so text matching neither pattern throws out of the second parse.
   */
  public static DateTime jodaParseDate(String dateText) {
    final String defaultTimeZone;
    final String profileTimeZone = ProfileManager.getSharedInstance().getCurrentProfile(BaseApplication.getContext()).profileData.attributes.timezone;
    final DateTimeZone currentDateTimezone = DateTimeZone.UTC;

    if ("".equals(profileTimeZone)) {
      defaultTimeZone = TimeZone.getDefault().getID();
    } else {
      defaultTimeZone = profileTimeZone;
    }

    // DateTimeZone.forID throws IllegalArgumentException for an ID it does not recognise.
    final DateTimeZone desiredTimeZone = DateTimeZone.forID(defaultTimeZone);
    final DateTimeFormatter utcDateSdf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(currentDateTimezone);
    final DateTimeFormatter UTC_DATE_SDF = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(currentDateTimezone);

    DateTime UTCDate;
    try {
      UTCDate= DateTime.parse(dateText, utcDateSdf);
    } catch (Exception e) {
      UTCDate = DateTime.parse(dateText, UTC_DATE_SDF);
    }
    UTCDate = UTCDate.withZone(desiredTimeZone);

    return UTCDate;
  }

  /**
   * Truncates to whole seconds before converting to minutes. For example, 90,500 ms becomes 90 s
   * and then 1.5.
   */
  public static float getTimeDifference(Date date1, Date date2) {
    long seconds = (date2.getTime() - date1.getTime()) / 1000;

    return seconds / 60.0F;
  }

  /**
   * Splits whole seconds into minutes and zero-padded seconds. For example, 125 s gives "2:05".
   * Minutes are not wrapped into hours.
   */
  public static String getTimeDifferenceString(Date date1, Date date2) {
    long seconds = (date2.getTime() - date1.getTime()) / 1000;
    int second = (int) seconds % 60;
    int minute = (int) seconds / 60;

    return minute + ":" + String.format(Locale.getDefault(), "%02d", second);
  }

  public static float getTimeDifference(long date1, long date2) {
    Date firstDate = parseDate(date1);
    Date secondDate = parseDate(date2);
    long seconds = (secondDate.getTime() - firstDate.getTime()) / 1000;

    return seconds / 60.0F;
  }

  /**
   * Returns whole seconds between the two epoch-millisecond values. The debug log shows the same
   * difference in minutes.
   */
  public static long calculateDifference(long date1, long date2) {
    Date firstDate = parseDate(date1);
    Date secondDate = parseDate(date2);
    long different = (secondDate.getTime() - firstDate.getTime())/1000;

    Timber.d("Date: %s", String.valueOf(secondDate.getTime() + " - "+firstDate.getTime() + " = "+ different / 60.0F));

    return different;
  }

  /**
   * Counts calendar-day boundaries between the local dates in each DateTime's own zone. The time
   * of day is ignored, and the result is negative when date2 is earlier.
   */
  public static int calculateDifferenceInDays(DateTime date1, DateTime date2) {
    return Days.daysBetween(date1.toLocalDate(), date2.toLocalDate()).getDays();
  }

  /**
   * Formats the span as HH:mm:ss, and hours are not capped at 24. For example, 3,723,000 ms gives
   * "01:02:03".
   */
  public static String calculateDifference(Date date1, Date date2) {
    long diff = date2.getTime() - date1.getTime();
    int hr = (int) (diff / (1000 * 60 * 60));
    int min = (int) (diff / (1000 * 60) % 60);
    int sec = (int) (diff / 1000 % 60);
    String difference = new DecimalFormat("00").format(hr) + ":" + new DecimalFormat("00").format(min) + ":" + new DecimalFormat("00").format(sec);

    return difference;
  }

  /**
   * With centiseconds true, a fixed ":000" field is appended after the seconds instead of a value
   * computed from millis.
   */
  public static String convertDuration(long millis, boolean centiseconds) {
    int hr = (int) (millis / (1000 * 60 * 60));
    int min = (int) (millis / (1000 * 60) % 60);
    int sec = (int) (millis / 1000 % 60);

    if(centiseconds)
      return new DecimalFormat("00").format(hr) + ":" + new DecimalFormat("00").format(min) + ":" + new DecimalFormat("00").format(sec) + ":" + "000";
    else
      return new DecimalFormat("00").format(hr) + ":" + new DecimalFormat("00").format(min) + ":" + new DecimalFormat("00").format(sec);
  }

  /**
   * Same split as convertDuration but without zero padding. For example, 3,723,000 ms gives
   * "1:2:3".
   */
  public static String convertDurationSpeak(long millis) {
    int hr = (int) (millis / (1000 * 60 * 60));
    int min = (int) (millis / (1000 * 60) % 60);
    int sec = (int) (millis / 1000 % 60);

    return new DecimalFormat("0").format(hr) + ":" + new DecimalFormat("0").format(min) + ":" + new DecimalFormat("0").format(sec);
  }

  /**
   * Builds a phrase from whole hours and minutes, and seconds are dropped. For example, 3,660,000
   * ms gives "01 Hour 01 min". With zero hours the text starts with a space, as in " 05 mins", and
   * with both zero it is empty.
   */
  public static String setTime(long millis) {
    int hr = (int) (millis / (1000 * 60 * 60));
    int min = (int) (millis / (1000 * 60) % 60);
    String time = "";
    if(hr!=0)
      if(hr>1) {
        time = new DecimalFormat("00").format(hr) + " hours";
      }else{
        time = new DecimalFormat("00").format(hr) + " Hour";
      }

    if(min!=0)
      if(min>1) {
        time = time+" "+new DecimalFormat("00").format(min) + " mins";
      }else{
        time = time+" "+new DecimalFormat("00").format(min) + " min";
      }

    return time;
  }

  public static int getHour(long millis) {
    return (int) (millis / (1000 * 60 * 60));
  }

  public static int getMinute(long millis) {
    return (int) (millis / (1000 * 60) % 60);
  }

  /**
   * Uses integer division, so 1,500 m gives "1 Km" and anything under 1,000 gives "0 Km".
   */
  public static String setDistance(int meter) {
    String distance = String.valueOf(meter/1000 + " Km");

    return distance;
  }

  /**
   * Produces the ISO-style text in UTC. For example, epoch 0 gives "1970-01-01T00:00:00.000Z".
   */
  public static String formatDate(long date) {
    setUTCFormat();
    Date newDate = new Date(date);
    return utcDateSdfRemote.get().format(newDate);
  }

  /**
   * Needs at least three colon-separated parts, otherwise indexing throws. The hour, minute and
   * second parts are converted to milliseconds.
   */
  public static long timeStringToMinute(String time) {
    String[] values = time.split(":");//split it at the colons

    //now convert the three parts and add them together
    double millis = (Integer.parseInt(values[0]) * 60 * 60 * 1000) +
                     (Integer.parseInt(values[1]) * 60 * 1000 ) +
                     (Double.parseDouble(values[2]) * 1000);

    // Fractional milliseconds are truncated here. For example, "1:02:03.5" yields 3,723,500.
    return (long)millis;
  }

  //pass in a duration in milliseconds, get back a formatted HH:MM:SS
  public static String MinuteToTimeFormat(long millis) {
    // Without a day token in the pattern the hours are not wrapped, so 90,000,000 ms prints as
    // "25:00:00".
    return (DurationFormatUtils.formatDuration(millis, "HH:mm:ss"));
  }

  /**
   * Uses the space pattern in UTC. A null date gives an empty string.
   */
  public static String formatDate(Date date) {
    setUTCFormat();
    if (date != null) {
      return utcDateSdf.get().format(date);
    } else {
      return "";
    }
  }

  /**
   * No zone is ever set on dateParam in this class, so the date is rendered in the device default
   * zone.
   */
  public static String formatDateParam(Date date) {
    if (date != null) {
      return dateParam.get().format(date);
    } else {
      return "";
    }
  }

  public static String formatDateShort(Date date) {
    if (date != null) {
      return dateShort.get().format(date);
    } else {
      return "";
    }
  }

  /**
   * Recursively turns nested JSONObject and JSONArray values into HashMap and List. Every other
   * value is stored exactly as JSONObject.get returns it.
   */
  private static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
    HashMap<String, Object> map = new HashMap<String, Object>();

    Iterator keysItr = object.keys();
    while (keysItr.hasNext()) {
      String key = (String) keysItr.next();
      Object value = object.get(key);

      if (value instanceof JSONArray) {
        value = toList((JSONArray) value);
      } else if (value instanceof JSONObject) {
        value = toMap((JSONObject) value);
      }
      map.put(key, value);
    }
    return map;
  }

  /**
   * Counterpart of toMap for arrays. It keeps element order and recurses into nested arrays and
   * objects.
   */
  private static List<Object> toList(JSONArray array) throws JSONException {
    List<Object> list = new ArrayList<Object>();
    for (int i = 0; i < array.length(); i++) {
      Object value = array.get(i);
      if (value instanceof JSONArray) {
        value = toList((JSONArray) value);
      } else if (value instanceof JSONObject) {
        value = toMap((JSONObject) value);
      }
      list.add(value);
    }
    return list;
  }

  /**
   * Creates a fresh formatter per call and prints the full weekday name in the device language.
   * The day is judged in the profile timezone, or the device zone when that is empty.
   */
  public static String getDay(Date date) {
    final Profile profile = ProfileManager.getSharedInstance().getCurrentProfile(BaseApplication.getContext());
    SimpleDateFormat f = new SimpleDateFormat("EEEE", Locale.getDefault());
    String defaultTimeZone = profile.profileData.attributes.timezone;
    f.setTimeZone(TimeZone.getTimeZone("".equals(defaultTimeZone) ? TimeZone.getDefault().getID() : defaultTimeZone));
    return f.format(date);
  }

  /**
   * Sums straight-line distances between consecutive points in metres, using Location.distanceTo,
   * and returns kilometres. A path with fewer than two points yields 0.
   */
  public static double getTotalDistance(ArrayList<RunPath> runPath) {
    double totalDistance = 0.;

    for(int i=0;i<runPath.size();i++) {
      if (i<runPath.size()-1) {
        Location firstPlace = new Location("Location A");
        firstPlace.setLatitude(runPath.get(i).latitude);
        firstPlace.setLongitude(runPath.get(i).longitude);
        Location secondPlace = new Location("Location B");
        secondPlace.setLatitude(runPath.get(i+1).latitude);
        secondPlace.setLongitude(runPath.get(i+1).longitude);

        totalDistance+=firstPlace.distanceTo(secondPlace);
      }
    }

    return (double)(totalDistance/1000);
  }

  /**
   * Picks the power of 1000 from the logarithm and prints one decimal with the matching suffix.
   * For example, 1500 gives exp 1 and "1.5 k", and 2,500,000 gives "2.5 M". Counts below 1000 are
   * returned as plain digits.
   */
  public static String withStepsSuffix(long count) {
    if (count < 1000) return "" + count;
    int exp = (int) (Math.log(count) / Math.log(1000));
    return String.format("%.1f %c", count / Math.pow(1000, exp), "kMGTPE".charAt(exp-1));
  }

  /**
   * Groups digits in threes using the device locale's separator. For example, 1234567 gives
   * "1,234,567" in an English locale.
   */
  public static String formatWithThousandsSeparator(long count) {
    DecimalFormat numberFormat = new DecimalFormat("#.##");
    numberFormat.setGroupingUsed(true);
    numberFormat.setGroupingSize(3);
    return numberFormat.format(count);
  }

  /**
   * The input is taken as kilometres and is scaled by 0.621371 only when the preference is
   * "MILES". The "00.00" pattern pads to two integer digits, so 5.3 km prints "05.30". In miles
   * mode, 10 km prints "06.21".
   */
  public static String distanceUnitConversion(Context context, float distance, boolean containUnit, boolean shortUnit) {
    String distanceUnit = SPManager.getString(context, "distanceUnit");
    String distanceResult;

    if ("MILES".equals(distanceUnit)) {
      DecimalFormat df = new DecimalFormat("00.00");

      distanceResult = df.format(distance*(0.621371));
    } else {
      distanceResult = new DecimalFormat("00.00").format(distance);
    }

    if (containUnit) {
      if (shortUnit){
        if ("MILES".equals(distanceUnit)) {
          return distanceResult+" "+"MI";
        } else {
          return distanceResult+" "+"KM";
        }
      } else {
        if ("MILES".equals(distanceUnit)) {
          return distanceResult+" "+"Mile";
        } else {
          return distanceResult+" "+"Kilometer";
        }
      }
    } else return distanceResult;
  }

  /**
   * Any stored value other than "MILES", including an absent one, yields the kilometre labels.
   */
  public static String getDistanceUnit(Context context, boolean shortUnit){
    String distanceUnit = SPManager.getString(context, "distanceUnit");

    if (shortUnit) {
      if ("MILES".equals(distanceUnit)) {
        return "MI";
      } else {
        return "KM";
      }
    } else {
      if ("MILES".equals(distanceUnit)) {
        return "Mile";
      } else {
        return "Kilometer";
      }
    }
  }

  /**
   * In miles mode the pace is divided by 0.6213. For example, 5.0 becomes about 8.05. Otherwise it
   * is returned unchanged.
   */
  public static float paceConverter(Context context,float pace) {
    String distanceUnit = SPManager.getString(context, "distanceUnit");
    float paceResult;

    if ("MILES".equals(distanceUnit)) {
      paceResult = (float) (pace / (0.6213));
    } else {
      paceResult = pace;
    }
    return paceResult;
  }

  /**
   * Sends the duration through convertDuration and back to drop sub-second parts. It then divides
   * total minutes by distance and rounds to two decimals through a "#.##" format. For example,
   * 1,575,000 ms over 5 gives 26.25 / 5 = 5.25. Any formatted value Float.parseFloat rejects, such
   * as the infinity from a zero distance, makes the method return 0.
   */
  public static float calculateAveragePace(long duration, float distance) {
    String timeConverted = convertDuration(duration, false);
    String[] time = timeConverted.split(":");

    double hours = Integer.parseInt(time[0]);
    double minutes = Integer.parseInt(time[1]);
    double seconds = Integer.parseInt(time[2]);
    double totalMinutes = (hours * 60) + (minutes) + (seconds / 60);
    float averagePace = (float) (totalMinutes / distance);
    DecimalFormat df = new DecimalFormat("#.##");
    try {
      averagePace = Float.parseFloat(df.format(averagePace));
      return averagePace;
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Splits decimal minutes into whole minutes and seconds. In the seconds branch the seconds are
   * rounded up to a multiple of 5 and can roll over. For example, 5.99 gives 59 s, which rounds to
   * 60 and becomes "6:00", while 5.75 gives "5:45". With withoutSeconds true the unrounded,
   * unpadded seconds are still appended.
   */
  public static String decimalToTime(float pace, boolean withoutSeconds) {
    double minDecimal = Math.floor(pace);
    double secDouble = pace - minDecimal;
    int minInt = (int)(pace-secDouble);
    double secondsDouble = secDouble*60;
    int secondsInt = (int)secondsDouble;
    String result;

    if (!withoutSeconds) {
      Timber.d("Seconds: %s", String.valueOf(secondsDouble));
      int roundedSeconds = roundHalf(secondsInt);
      if (roundedSeconds >= 60) {
        minInt += 1;
        roundedSeconds -= 60;
      }
      result = String.valueOf(minInt+":"+String.format(Locale.getDefault(), "%02d", roundedSeconds));
    }
    else {
      result = String.valueOf(minInt+":"+secondsInt);
    }

    return result;
  }

  public static int calculateCaloriesBurnt(float userWeight) {
    return (int)(62.5*userWeight);
  }

  /**
   * Relies on parseDate(String), so unparseable text yields the current time's millis rather than
   * an error.
   */
  public static long dateToTimepstamp(String date) {
    return parseDate(date).getTime();
  }

  /**
   * Rounds up to the next multiple of 5 with integer arithmetic. For example, 31 gives 35, 30
   * stays 30 and 0 stays 0.
   */
  private static int roundHalf(int result) {
    result = ((result+4)/5)*5;
    return result;
  }

  /**
   * Parses base-2 text to an int and casts it to a single char. For example, "1000001" gives 65,
   * which is "A". Bits above 16 are lost in the cast.
   */
  public static String binaryToAscii(String binary) {
    int decimal = Integer.parseInt(binary,2);
    String data = Character.valueOf((char)decimal).toString();

    return data;
  }

  /**
   * Quantises each 8-bit channel into one of four 2-bit codes, split at 255/4, 255/2 and 3×255/4,
   * behind a "00" prefix. For example, "FF8000" has r=255, giving "11", g=128, giving "10" because
   * it is above 127.5, and b=0, giving "00". The result is "00111000".
   */
  public static String hexToRGB(String hex) {
    int l = (int)Long.parseLong(hex, 16);
    int r = ( l >> 16) & 0xff;
    int g = (l >> 8) & 0xff;
    int b = l & 0xff;
    String rs="00";
    String gs="00";
    String bs="00";
    if (r <= (255 / 4.0)) {
      rs = "00";
    } else if (r > (255 / 4.0) && r <= (255 / 2.0)) {
      rs = "01";
    } else if (r > (255 / 2.0) && r <= (255 * 3 / 4.0)) {
      rs = "10";
    } else if (r > (255 * 3 / 4.0) && r <= (255 * 4 / 4.0)) {
      rs = "11";
    }

    if (g <= (255 / 4.0)) {
      gs = "00";
    } else if (g > (255 / 4.0) && g <= (255 / 2.0)) {
      gs = "01";
    } else if (g > (255 / 2.0) && g <= (255 * 3 / 4.0)) {
      gs = "10";
    } else if (g > (255 * 3 / 4.0) && g <= (255 * 4 / 4.0)) {
      gs = "11";
    }

    if (b <= (255 / 4.0)) {
      bs = "00";
    }  else if (b > (255 / 4.0) && b <= (255 / 2.0)) {
      bs = "01";
    } else if (b > (255 / 2.0) && b <= (255 * 3 / 4.0)) {
      bs = "10";
    } else if (b > (255 * 3 / 4.0) && b <= (255 * 4 / 4.0)) {
      bs = "11";
    }

    String result = "00"+rs+gs+bs;

    return result;
  }

  /**
   * Adds 0.5 before truncating, to round to the nearest pixel. For example, 10.3 dp at density 2.0
   * gives 21.
   */
  public static int getDP(Context context, float dp) {
    final float scale = context.getResources().getDisplayMetrics().density;
    int pixels = (int) (dp * scale + 0.5f);
    return pixels;
  }

  /**
   * Emits a WKT LINESTRING with longitude before latitude and comma separators between points. An
   * empty list gives "LINESTRING ()".
   */
  public static String parseRunPath(ArrayList<RunPath> runPath) {
    StringBuilder result = new StringBuilder("LINESTRING (");

    for(int i=0;i<runPath.size();i++) {
      if (i!=runPath.size()-1) {
        result.append(String.valueOf(runPath.get(i).longitude+" "+runPath.get(i).latitude+", "));
      } else {
        result.append(String.valueOf(runPath.get(i).longitude+" "+runPath.get(i).latitude));
      }
    }

    result.append(")");
    return result.toString();
  }

  /**
   * A missing "runStartAt" value reads as the -1 sentinel, meaning no run is in progress.
   */
  public static boolean userIsRunning(Context context) {
    long startAt = SPManager.getLong(context, "runStartAt", -1);

    return startAt != -1;
  }

  /**
   * Reports true for any stored status other than the "empty" default.
   */
  public static boolean diagnosticIsRunning(Context context) {
    String diagnosticStatus = SPManager.getString(context, "verifyBackgroundStatus", "empty");

    return !"empty".equals(diagnosticStatus);
  }

  /**
   * Selects bars 1 through level and never deselects any bar. A level outside 1–15 changes
   * nothing, so callers reset the bars first if the level can drop.
   */
  public static void setLevel(int level, View bar1, View bar2, View bar3, View bar4, View bar5, View bar6, View bar7, View bar8, View bar9, View bar10, View bar11, View bar12, View bar13, View bar14, View bar15) {
    switch (level) {
      case 1:
        bar1.setSelected(true);
        break;
      case 2:
        bar1.setSelected(true);
        bar2.setSelected(true);
        break;
      case 3:
        bar1.setSelected(true);
        bar2.setSelected(true);
        bar3.setSelected(true);
        break;
      case 4:
        bar1.setSelected(true);
        bar2.setSelected(true);
        bar3.setSelected(true);
        bar4.setSelected(true);
        break;
      case 5:
        bar1.setSelected(true);
        bar2.setSelected(true);
        bar3.setSelected(true);
        bar4.setSelected(true);
        bar5.setSelected(true);
        break;
      case 6:
        bar1.setSelected(true);
        bar2.setSelected(true);
        bar3.setSelected(true);
        bar4.setSelected(true);
        bar5.setSelected(true);
        bar6.setSelected(true);
        break;
      case 7:
        bar1.setSelected(true);
        bar2.setSelected(true);
        bar3.setSelected(true);
        bar4.setSelected(true);
        bar5.setSelected(true);
        bar6.setSelected(true);
        bar7.setSelected(true);
        break;
      case 8:
        bar1.setSelected(true);
        bar2.setSelected(true);
        bar3.setSelected(true);
        bar4.setSelected(true);
        bar5.setSelected(true);
        bar6.setSelected(true);
        bar7.setSelected(true);
        bar8.setSelected(true);
        break;
      case 9:
        bar1.setSelected(true);
        bar2.setSelected(true);
        bar3.setSelected(true);
        bar4.setSelected(true);
        bar5.setSelected(true);
        bar6.setSelected(true);
        bar7.setSelected(true);
        bar8.setSelected(true);
        bar9.setSelected(true);
        break;
      case 10:
        bar1.setSelected(true);
        bar2.setSelected(true);
        bar3.setSelected(true);
        bar4.setSelected(true);
        bar5.setSelected(true);
        bar6.setSelected(true);
        bar7.setSelected(true);
        bar8.setSelected(true);
        bar9.setSelected(true);
        bar10.setSelected(true);
        break;
      case 11:
        bar1.setSelected(true);
        bar2.setSelected(true);
        bar3.setSelected(true);
        bar4.setSelected(true);
        bar5.setSelected(true);
        bar6.setSelected(true);
        bar7.setSelected(true);
        bar8.setSelected(true);
        bar9.setSelected(true);
        bar10.setSelected(true);
        bar11.setSelected(true);
        break;
      case 12:
        bar1.setSelected(true);
        bar2.setSelected(true);
        bar3.setSelected(true);
        bar4.setSelected(true);
        bar5.setSelected(true);
        bar6.setSelected(true);
        bar7.setSelected(true);
        bar8.setSelected(true);
        bar9.setSelected(true);
        bar10.setSelected(true);
        bar11.setSelected(true);
        bar12.setSelected(true);
        break;
      case 13:
        bar1.setSelected(true);
        bar2.setSelected(true);
        bar3.setSelected(true);
        bar4.setSelected(true);
        bar5.setSelected(true);
        bar6.setSelected(true);
        bar7.setSelected(true);
        bar8.setSelected(true);
        bar9.setSelected(true);
        bar10.setSelected(true);
        bar11.setSelected(true);
        bar12.setSelected(true);
        bar13.setSelected(true);
        break;
      case 14:
        bar1.setSelected(true);
        bar2.setSelected(true);
        bar3.setSelected(true);
        bar4.setSelected(true);
        bar5.setSelected(true);
        bar6.setSelected(true);
        bar7.setSelected(true);
        bar8.setSelected(true);
        bar9.setSelected(true);
        bar10.setSelected(true);
        bar11.setSelected(true);
        bar12.setSelected(true);
        bar13.setSelected(true);
        bar14.setSelected(true);
        break;
      case 15:
        bar1.setSelected(true);
        bar2.setSelected(true);
        bar3.setSelected(true);
        bar4.setSelected(true);
        bar5.setSelected(true);
        bar6.setSelected(true);
        bar7.setSelected(true);
        bar8.setSelected(true);
        bar9.setSelected(true);
        bar10.setSelected(true);
        bar11.setSelected(true);
        bar12.setSelected(true);
        bar13.setSelected(true);
        bar14.setSelected(true);
        bar15.setSelected(true);
        break;
    }
  }

  /**
   * Uses the raw offset, so daylight saving is not reflected. For example, an offset of 19,800,000
   * ms renders as "(UTC+05:30)" followed by the zone ID.
   */
  public static String getPrettyTimeZone(TimeZone tz) {
    int hours = Math.abs(tz.getRawOffset()) / (60 * 60 * 1000);
    int minutes = Math.abs(tz.getRawOffset() / 60000) % 60;
    String sign = tz.getRawOffset() >= 0 ? "+" : "-";

    return String.format(Locale.getDefault(), "(UTC%s%02d:%02d) %s", sign, hours, minutes, tz.getID());
  }

  /**
   * Maps a SQL NULL column to an empty string instead of null.
   */
  public static String checkIsNull(Cursor cursor, int column) {
    return cursor.isNull(column) ? "" : cursor.getString(column);
  }

  /**
   * Clears the session, deletes the local "RunDB" database and logs out of the Facebook login SDK,
   * in that order.
   */
  public static void logoutMobile(Context context) {
    SessionManager.getSharedInstance().clear(context);
    context.deleteDatabase("RunDB");
    LoginManager.getInstance().logOut();
  }

  /**
   * Unrecognised names fall through to the basic-run label. Because the switch is on a String, a
   * null name throws NullPointerException.
   */
  public static String getRunCategoryName(Context context, String categoryName) {
    switch (categoryName) {
      case "distance_run":
        return context.getString(R.string.all_run_category_distance);

      case "timed_run":
        return context.getString(R.string.all_run_category_timed);

      case "basic_run":
      default:
        return context.getString(R.string.all_run_category_basic);
    }
  }

  /**
   * Encodes the bitmap as PNG and writes it to the app's private internal storage, replacing any
   * file with the same name. It returns the name on success and null if compression or writing
   * fails. The quality value is ignored for PNG.
   */
  public static String createImageFromBitmap(Context context, Bitmap bitmap, String imageName) {
    String fileName = imageName;
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
      FileOutputStream fo = context.openFileOutput(fileName, Context.MODE_PRIVATE);
      fo.write(bytes.toByteArray());
      fo.close();
    } catch (Exception e) {
      e.printStackTrace();
      fileName = null;
    }
    return fileName;
  }

  /**
   * Decodes in two passes. The first reads only the bounds so calculateInSampleSize can pick a
   * downscale, and the second decodes the real pixels. A stream that supports mark is rewound for
   * the second pass. Any other stream is fully buffered in memory and read through two separate
   * ByteArrayInputStreams, because the first pass consumes its stream. IO failures return null.
   */
  public static Bitmap getBitmapFromInputStream(InputStream inputStream, int width, int height) {
    try {
      final BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      if (inputStream.markSupported()) {
        // The mark limit is whatever available() reports. This must cover the bytes the bounds
        // pass reads, or reset throws.
        inputStream.mark(inputStream.available());
        BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.reset();
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeStream(inputStream, null, options);
      } else {
        // Convert to byte array
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] byteData = new byte[1024];
        int len;
        while ((len = inputStream.read(byteData)) >= 0) byteArrayOutputStream.write(byteData, 0, len);

        byte[] swapByte = byteArrayOutputStream.toByteArray();
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(swapByte);
        final ByteArrayInputStream byteArrayInputStream2 = new ByteArrayInputStream(swapByte);

        BitmapFactory.decodeStream(byteArrayInputStream, null, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeStream(byteArrayInputStream2, null, options);
      }
    } catch (Resources.NotFoundException | IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Doubles the sample size while both halved dimensions, divided by it, stay at least the target.
   * For example, a 4000×3000 image for 1000×750 gives 2 and then 4, and stops since 500 < 1000, so
   * the result is 4. An image already within the target gets 1.
   */
  private static int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
    final int heightRatio;
    final int widthRatio;

    final int imageHeight = options.outHeight;
    final int imageWidth = options.outWidth;
    int inSampleSize = 1;

    if (imageHeight > height || imageWidth > width) {
      heightRatio = imageHeight / 2;
      widthRatio = imageWidth / 2;

      while ((heightRatio / inSampleSize) >= height && (widthRatio / inSampleSize) >= width) {
        inSampleSize *= 2;
      }
    }

    return inSampleSize;
  }

  /**
   * True only for a non-null run whose four sync flags all equal "yes". A null flag counts as
   * unsynced.
   */
  public static boolean hasSyncedEverything(Run manualRun) {
    return manualRun != null && "yes".equals(manualRun.syncActivity)
        && "yes".equals(manualRun.syncMetric)
        && "yes".equals(manualRun.syncGPS)
        && "yes".equals(manualRun.syncAchievement);
  }

  /**
   * A missing file shows an alert and returns null. Data that BitmapFactory cannot decode also
   * yields null.
   */
  public static Bitmap uriToBitmap(Context context, Uri photoUri) {
    Bitmap rotatedBitmap = null;
    try {
      rotatedBitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(photoUri));
    } catch (FileNotFoundException e) {
      MDSUtilities.showGenericAlert(context, "", context.getString(R.string.image_error));
    }

    return rotatedBitmap;
  }

  /**
   * Opens the Uri's path as a file to read EXIF orientation and rotates by 90, 180 or 270 degrees.
   * Other orientations, including mirrored ones, and any read failure return the image unrotated.
   */
  public static Bitmap rotateImageIfRequired(Bitmap img, Uri selectedImage) {
    try {
      ExifInterface ei = new ExifInterface(selectedImage.getPath());
      int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          return rotateImage(img, 90);
        case ExifInterface.ORIENTATION_ROTATE_180:
          return rotateImage(img, 180);
        case ExifInterface.ORIENTATION_ROTATE_270:
          return rotateImage(img, 270);
        default:
          return img;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return img;
  }

  /**
   * Recycles the source, so callers must use only the returned bitmap afterwards.
   */
  private static Bitmap rotateImage(Bitmap source, int angle) {
    Matrix matrix = new Matrix();
    matrix.postRotate(angle);
    final Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    source.recycle(); // the original bitmap is no longer needed
    return rotatedBitmap;
  }

  /**
   * A logged-in user whose event start is now or already past gets the progress screen. Every
   * other case gets the detail screen. The start text goes through jodaParseDate, so it must match
   * one of that method's two patterns.
   */
  public static Intent getEventScreenIntent(Context context, String eventStartDate,  boolean isLogin, String membershipType, int eventId) {
    DateTime beforeStartDate = Utilities.jodaParseDate(eventStartDate);

    if (isLogin) {
      if (!beforeStartDate.isAfterNow()) {
        return EventProgressActivity.newIntent(context, membershipType, eventId);
      } else {
        return EventDetailActivity.newIntent(context, eventId);
      }
    } else {
      return EventDetailActivity.newIntent(context, eventId);
    }
  }

  /**
   * A profile needs creating when any level of the chain is null or any of the four attributes is
   * an empty string. A null attribute string does not trigger it.
   */
  public static boolean needCreateProfile(Profile profile) {
    return profile == null
        || profile.profileData == null
        || profile.profileData.attributes == null
        || "".equals(profile.profileData.attributes.firstName)
        || "".equals(profile.profileData.attributes.weight)
        || "".equals(profile.profileData.attributes.height)
        || "".equals(profile.profileData.attributes.gender);
  }

  public static int convertBuddhistToGregorianYear(int year) {
    return year - 543;
  }

  public static int convertGregorianToBuddhistYear(int year) {
    return year + 543;
  }

  /**
   * Converts minutes per unit into units per hour. For example, 5 gives 12. A pace of 0 yields
   * float infinity rather than an exception.
   */
  public static float paceToSpeed(float pace) {
    return 60 / pace;
  }
}
