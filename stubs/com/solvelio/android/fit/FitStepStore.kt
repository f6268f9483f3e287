// Stand-in for Google Fit (play-services-fitness is not served): daily step totals of this device.
package com.solvelio.android.fit

import android.content.Context
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.util.Calendar

/**
 * Stand-in for Google Fit's step recording and history (play-services-fitness is not served).
 * Daily step totals of this device are kept in a preferences file: while subscribed, each rise of
 * the step-counter sensor is added to the current day, and addSteps records steps for any day
 * (for other code or a test). readDailySteps hands the totals back per local day.
 */
object FitStepStore {
    private const val PREFS = "fit_step_store"
    private const val KEY_LAST_COUNTER = "lastCounter"
    private const val KEY_DAY = "day_"

    private var listener: SensorEventListener? = null

    class DailySteps(val dayStart: Long, val steps: Int)

    /**
     * Starts recording from the step-counter sensor; without such a sensor nothing is recorded.
     */
    fun subscribe(context: Context) {
        /**
         * Steps are recorded only while this process holds the listener, unlike Google Fit, whose
         * recording goes on in the background.
         */
        if (listener != null) return
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager? ?: return
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) ?: return
        val appContext = context.applicationContext
        val sensorListener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // The counter gives the steps since boot and starts again from 0 after a reboot.
                val counter = event.values[0].toLong()
                val last = prefs(appContext).getLong(KEY_LAST_COUNTER, -1L)
                prefs(appContext).edit().putLong(KEY_LAST_COUNTER, counter).apply()
                val newSteps = when {
                    last < 0 -> 0L
                    counter >= last -> counter - last
                    else -> counter
                }
                if (newSteps > 0) addSteps(appContext, System.currentTimeMillis(), newSteps.toInt())
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        listener = sensorListener
    }

    fun unsubscribe(context: Context) {
        val sensorListener = listener ?: return
        (context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?)?.unregisterListener(sensorListener)
        listener = null
        prefs(context).edit().remove(KEY_LAST_COUNTER).apply()
    }

    /**
     * Adds steps to the local day that contains time.
     */
    fun addSteps(context: Context, time: Long, steps: Int) {
        val key = KEY_DAY + startOfDay(time)
        val prefs = prefs(context)
        prefs.edit().putInt(key, prefs.getInt(key, 0) + steps).apply()
    }

    /**
     * Totals of the days from the one containing start up to end, oldest first; days without
     * steps are left out.
     */
    fun readDailySteps(context: Context, start: Long, end: Long): List<DailySteps> {
        val prefs = prefs(context)
        val days = ArrayList<DailySteps>()
        val day = Calendar.getInstance()
        day.timeInMillis = startOfDay(start)
        while (day.timeInMillis <= end) {
            val steps = prefs.getInt(KEY_DAY + day.timeInMillis, 0)
            if (steps > 0) days.add(DailySteps(day.timeInMillis, steps))
            day.add(Calendar.DAY_OF_MONTH, 1)
        }
        return days
    }

    private fun startOfDay(time: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
