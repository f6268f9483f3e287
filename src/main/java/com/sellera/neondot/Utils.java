/*
 * Static helpers that convert dp to pixels, format durations and distances, and advance a Joda
 * date according to a training type.
 */
package com.sellera.neondot;

import android.content.Context;

import java.text.DecimalFormat;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.joda.time.LocalDate;

public class Utils {
    public final static String KM = "KM";
    public final static String MILES = "MILES";
    public final static double KM_TO_MILES = 0.621371;

    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 4 dp at density 1.4 gives 5.6
        // + 0.5 = 6.1, which becomes 6.
        return (int) (dipValue * scale + 0.5f);
    }

    public static String MinuteToTimeFormat(long millis) {
        // The input is in milliseconds: 3,725,000 ms formats as 01:02:05.
        return DurationFormatUtils.formatDuration(millis, "HH:mm:ss");
    }

    public static String distanceUnitConversion(Context context, String unit, float distance, boolean isUnit) {
        String transDistance;
        // Any unit other than MILES is treated as kilometres; the 00.00 pattern pads to two
        // integer digits, so 5 km becomes 3.106855 miles and prints as 03.11.
        if (MILES.equals(unit))
            transDistance = new DecimalFormat("00.00").format(distance * KM_TO_MILES);
        else
            transDistance = new DecimalFormat("00.00").format(distance);
        if (isUnit)
            return MILES.equals(unit) ? (transDistance + " MI") : (transDistance + " KM");
        else
            return transDistance;
    }

    static LocalDate getNextLabelValue(LocalDate currentDate, int trainingType) {
        switch (trainingType) {
            case 0:
            // Types 0 and 1, and any unknown type, advance one day; type 2 advances one month,
            // which Joda clamps to the last day of the month.
            case 1:
                return currentDate.plusDays(1);
            case 2:
                return currentDate.plusMonths(1);

            default:
                return currentDate.plusDays(1);
        }

    }


}
