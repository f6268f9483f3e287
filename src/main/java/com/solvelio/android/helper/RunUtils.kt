/*
 * Builds a route image for a Run and uploads a finished run through a chain of API calls:
 * activity, then metric, then GPS points, then eligible events, then event achievements. sync()
 * starts the chain at the first step whose flag on the Run still reads "no". Each success callback
 * marks its step done, on the Run and through BiibDBAdapter, and then calls the next step
 * directly. After events are chosen, the achievements are stored and sync() is called again; it
 * reads the flags afresh and either sends achievements or reports success. A failed step sets
 * syncError and ends the chain through SyncingCompleted.onFailure.
 */
package com.solvelio.android.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.util.Base64
import androidx.core.content.ContextCompat
import com.solvelio.android.R
import com.solvelio.android.adapter.BiibDBAdapter
import com.solvelio.android.event.ActivityUpdatedEvent
import com.solvelio.android.event.ShareEvent
import com.solvelio.android.model.Achievement
import com.solvelio.android.model.Activities
import com.solvelio.android.model.EventList
import com.solvelio.android.model.EventMembership
import com.solvelio.android.model.ProfileManager
import com.solvelio.android.model.Run
import com.solvelio.android.model.RunPath
import com.solvelio.android.network.ApiProvider
import com.solvelio.android.ui.base.BaseApplication
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

fun Run.updateMapUrlBase64() {
    try {
        val mapPath = if (!mapUrl.startsWith("file://")) {
            mapUrl
        } else {
            mapUrl.substringAfter("file://")
        }
        val stream = FileInputStream(mapPath)
        val buffer = ByteArray(8192)
        var len = stream.read(buffer)
        var byteBuffer = ByteArrayOutputStream()
        while (len != -1) {
            byteBuffer.write(buffer, 0, len)
            len = stream.read(buffer)
            // The encoding runs after every chunk, on all bytes read so far. The value left when
            // the loop ends therefore covers the whole file. An empty file never enters the loop
            // and leaves mapUrlBase64 unchanged.
            mapUrlBase64 = MDSUtilities.postProcessingOfByteArrayToString(true, Base64.encodeToString(byteBuffer.toByteArray(), Base64.DEFAULT))
        }
    } catch (e: IOException) {
        e.printStackTrace()
    }
}

/**
 * Draws the route on a transparent width×height bitmap as turquoise 4dp rounded strokes between
 * consecutive path points. The map's current projection places each point in screen pixels, so the
 * icon matches what the map shows at that moment. The bitmap is returned and also stored
 * base64-encoded in mapUrlBase64. Paused points are joined like any others.
 */
fun Run.createRunIcon(context: Context, width: Int, height: Int, googleMap: GoogleMap): Bitmap {
    val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val paint = Paint()
    paint.color = ContextCompat.getColor(context, R.color.colorTurquoise)
    paint.strokeWidth = MDSUtilities.convertDipToPixels(4).toFloat()
    paint.isDither = true
    paint.style = Paint.Style.STROKE
    paint.strokeJoin = Paint.Join.ROUND
    paint.strokeCap = Paint.Cap.ROUND
    paint.isAntiAlias = true

    for (i in 0 until pathList.size) {
        if (i != pathList.size - 1) {
            val latlng1 = LatLng(pathList[i].latitude, pathList[i].longitude)
            val latlng2 = LatLng(pathList[i + 1].latitude, pathList[i + 1].longitude)
            canvas.drawLine(latLngToPoint(googleMap, latlng1).x.toFloat(), latLngToPoint(googleMap, latlng1).y.toFloat(),
                    latLngToPoint(googleMap, latlng2).x.toFloat(), latLngToPoint(googleMap, latlng2).y.toFloat(), paint)
        }
    }
    mapUrlBase64 = MDSUtilities.encodeBitmapToBase64(bmp, true)
    return bmp
}

/**
 * The result depends on the map's current camera. Points outside the visible region give
 * coordinates outside the bitmap, and the canvas clips their lines.
 */
private fun latLngToPoint(googleMap: GoogleMap, location: LatLng): Point {
    return googleMap.projection.toScreenLocation(location)
}

/**
 * Every path point adds to pauseList, but pace, elevation and timestamp are added only for points
 * that are not paused, so those lists can be shorter than pauseList. The lists are rebuilt, so
 * calling this twice gives the same entries.
 */
fun Run.updateRunDetailsLists() {
    pauseList.clear(); paceList.clear(); elevationList.clear(); timestampList.clear()
    for (i in 0 until pathList.size) {
        val currentPath = pathList[i]
        pauseList.add(currentPath.pause)
        if (!currentPath.pause) {
            paceList.add(currentPath.pace)
            elevationList.add(currentPath.elevation)
            // The stored value is the toString() of what Utilities.parseDate returns, not the raw
            // timestamp text.
            timestampList.add(Utilities.parseDate(currentPath.timestamp).toString())
        }
    }
}

/**
 * Entry point of the upload. It makes sure a sync token exists and, when asked, records
 * achievements as synced. It then either runs the version check and starts the chain, or reports
 * success at once when no step is pending. continueSyncAfterSetEvent calls it again after events
 * are chosen.
 */
fun Run.sync(context: Context, biibDBAdapter: BiibDBAdapter,
         syncingCompleted: SyncingCompleted,
         shouldSync: Boolean = true) {

    // A token is created only once and written to the database. Later calls, including the
    // re-entry after event selection, send that same token with every request.
    if ("" == syncToken) {
        syncToken = UUID.randomUUID().toString()
        biibDBAdapter.updateSyncToken(id, syncToken)
    }

    // updateAchievementSync takes the achievement row's id, which createAchievements wrote back.
    if (!shouldSync) {
        eventIds.forEach { biibDBAdapter.updateAchievementSync(it.id, true) }
    }

    // shouldGetEvents makes an empty eventIds a pending step of its own. When nothing is pending,
    // the caller gets onSuccess without any network call.
    if (activityShouldSync() || metricShouldSync() || gpsShouldSync() || shouldGetEvents() || achievementShouldSync()) {
        MDSUtilities.checkUpdate(context, false, object : MDSUtilities.CheckUpdateCallback {
            override fun onContinue() {
                // This is read when checkUpdate calls back, so it is the token ensured above.
                val syncToken = this@sync.syncToken
                startSyncing(context, this@sync, syncToken, biibDBAdapter, syncingCompleted)
            }
        })
    } else {
        syncingCompleted.onSuccess(this)
    }
}

private fun startSyncing(context: Context, run: Run, syncToken: String,
                         biibDBAdapter: BiibDBAdapter, syncingCompleted: SyncingCompleted) {
    // The end time is filled in before any upload. It comes from the last stored path point, or
    // from startAt when the run has no path record, and is saved through updateRunEnd.
    if ("" == run.end_at) {
        val lastPathRecord = biibDBAdapter.getLastPathRecord(run.id)
        if (null != lastPathRecord) {
            val runEndAt = Utilities.formatDate(lastPathRecord.timestamp)
            run.updateRunEnd(runEndAt, biibDBAdapter)
        } else {
            run.updateRunEnd(run.startAt, biibDBAdapter)
        }
    }

    when {
        run.activityShouldSync() -> {
            if (null == run.category || "" == run.category) {
                // An empty or null category is replaced and persisted, so the activity request
                // always carries one.
                run.category = "basic_run"
                biibDBAdapter.updateRunCategory(run.id, run.category)
            }
            run.syncActivity(context, true, syncToken, biibDBAdapter, syncingCompleted)
        }
        run.metricShouldSync() -> run.syncMetric(context, true, syncToken, biibDBAdapter, syncingCompleted)
        run.gpsShouldSync() -> run.syncGPSInfo(context, true, run.paceList, run.elevationList, run.pathList, run.timestampList, run.pauseList, syncToken, biibDBAdapter, syncingCompleted)
        run.shouldGetEvents() -> run.getEligibleEvents(context, true, biibDBAdapter, syncingCompleted)
        else -> run.syncEventAchievement(context, true, biibDBAdapter, syncingCompleted)
    }
}

private fun Run.updateRunEnd(runEndAt: String, biibDBAdapter: BiibDBAdapter) {
    end_at = runEndAt
    biibDBAdapter.updateRun(id, end_at, pause_at)
}

fun Run.shouldGetEvents() : Boolean {
    return eventIds == null || eventIds.isEmpty()
}

/**
 * These checks treat only "no", in any letter case, as pending. "yes" is written after a
 * successful step, and null or any other value counts as done.
 */
fun Run.activityShouldSync(): Boolean {
    return "no".equals(syncActivity, ignoreCase = true)
}

fun Run.metricShouldSync(): Boolean {
    return "no".equals(syncMetric, ignoreCase = true)
}

fun Run.gpsShouldSync(): Boolean {
    return "no".equals(syncGPS, ignoreCase = true)
}

/**
 * Achievements become pending only after event handling has set hasSetEvent. Without that, this
 * flag never routes the chain to syncEventAchievement.
 */
fun Run.achievementShouldSync(): Boolean {
    return hasSetEvent && "no".equals(syncAchievement, ignoreCase = true)
}

/**
 * Uploads the run's times, category, map image and fraud flag; only a fraudDetected of 1 sends
 * true. On success it stores the server's activity id as run_id, which every later request in the
 * chain sends. It then marks the step done and goes straight to the metric step without checking
 * its flag.
 */
private fun Run.syncActivity(context: Context,
                         showLoading: Boolean, syncToken: String,
                         biibDBAdapter: BiibDBAdapter, syncingCompleted: SyncingCompleted) {
    val startAt = Utilities.stringDateBuddhistToGregorian(this.startAt)
    val endAt = Utilities.stringDateBuddhistToGregorian(end_at)
    val pauseAt = Utilities.stringDateBuddhistToGregorian(pause_at)

    ApiProvider.getSharedInstance().addActivity(context,
            showLoading, "", category, startAt, endAt, pauseAt,
            mapUrlBase64, fraudDetected == 1, syncToken, object
            : ApiProvider.APICompletionActivities {
        override fun onSuccess(activities: Activities) {
            run_id = activities.activitySummaryData.id
            biibDBAdapter.updateRunId(id, run_id)
            biibDBAdapter.updateActivitySync(id, true)
            syncActivity = "yes"
            syncError = false
            // onSyncActivity fires before the metric request starts, so listeners already see
            // run_id set.
            syncingCompleted.onSyncActivity(this@syncActivity)
            syncMetric(context, true, syncToken, biibDBAdapter, syncingCompleted)
        }

        override fun onFailure(handleError: Boolean?, statusCode: Int?, errorMessage: String?) {
            syncFailure(syncingCompleted)
        }
    })
}

/**
 * Sends duration, distance, calories and average pace against run_id. When the chain starts at
 * this step, run_id must already hold the server id from an earlier activity upload.
 */
private fun Run.syncMetric(context: Context, showLoading: Boolean, syncToken: String,
                       biibDBAdapter: BiibDBAdapter, syncingCompleted: SyncingCompleted) {
    ApiProvider.getSharedInstance().addActivityMetric(context,
            showLoading, run_id.toString(), duration,
            distance, calories_burnt, average_pace, syncToken, object : ApiProvider.APICompletionGeneral {
        override fun onSuccess() {
            biibDBAdapter.updateMetricSync(id, true)
            syncMetric = "yes"
            syncError = false

            // finish with syncing GPS
            syncGPSInfo(context, true, paceList, elevationList, pathList,
                    timestampList, pauseList, syncToken, biibDBAdapter, syncingCompleted)
        }

        override fun onFailure(handleError: Boolean?, statusCode: Int?, errorMessage: String?) {
            syncFailure(syncingCompleted)
        }
    })
}

/**
 * Both callers pass the Run's own detail lists. They are sent as they are, and nothing here
 * rebuilds them from pathList.
 */
private fun Run.syncGPSInfo(context: Context,
                        showLoading: Boolean,
                        paceList: ArrayList<Float>,
                        elevationList: ArrayList<Double>,
                        runPathArrayList: ArrayList<RunPath>,
                        timestamps: ArrayList<String>,
                        pauseList: ArrayList<Boolean>,
                        syncToken: String,
                        biibDBAdapter: BiibDBAdapter,
                        syncingCompleted: SyncingCompleted) {
        ApiProvider.getSharedInstance().addGPSInfo(context, showLoading,
                run_id.toString(), "10", paceList, elevationList,
                Utilities.parseRunPath(runPathArrayList), timestamps, pauseList, syncToken, object : ApiProvider.APICompletionGeneral {
            override fun onSuccess() {
                biibDBAdapter.updateGPSSync(id, true)
                syncGPS = "yes"
                syncError = false
                // Event lookup starts before the sticky ActivityUpdatedEvent is posted.
                // Subscribers get the Run with syncGPS already set to "yes".
                getEligibleEvents(context, true, biibDBAdapter, syncingCompleted)
                EventBus.getDefault().postSticky(ActivityUpdatedEvent(this@syncGPSInfo, false))
            }

            override fun onFailure(handleError: Boolean?, statusCode: Int?, errorMessage: String?) {
                syncFailure(syncingCompleted)
            }
        })
}

/**
 * Fills eventIds with the events this run can count toward. Several events open a multi-choice
 * dialog, exactly one is taken without asking, and none leads to the placeholder path. Cancelling
 * the dialog fails the sync, while confirming with nothing checked goes on as if there were no
 * events.
 */
private fun Run.getEligibleEvents(context: Context, showLoading: Boolean, biibDBAdapter: BiibDBAdapter, syncingCompleted: SyncingCompleted) {
    ApiProvider.getSharedInstance().getEligibleEvents(context, showLoading, run_id,
        object : ApiProvider.APICompletionEventList {
            override fun onSuccess(eventList: EventList) {
                val events = eventList.events
                // When events is null, the sync is reported as failed.
                if (events != null) {
                    if (events.size > 1) {
                        // Titles keep the order of events, so dialog index i maps back to
                        // events[i].
                        val eventNames = arrayOfNulls<String>(events.size)
                        for (i in events.indices) {
                            eventNames[i] = events[i].attributes.title
                        }
                        MDSUtilities.showListAlert(context, context.getString(R.string.title_select_event), eventNames, object : MDSUtilities.SelectItemCallback {
                            override fun onSelected(itemsChecked: BooleanArray?) {
                                // When nothing is selected, including a null selection, a
                                // placeholder achievement is stored as in the no-events case.
                                if (itemsChecked != null) {
                                    // For example, three events checked as [true, false, true] add
                                    // achievements for events 0 and 2, each with hasSynced false.
                                    itemsChecked.forEachIndexed { index, itemChecked ->
                                        if (itemChecked) {
                                            Timber.d("Event selected: %s", events[index].toString())
                                            val achievement = Achievement(id, events[index].id, false)
                                            eventIds.add(achievement)
                                        }
                                    }
                                }

                                val eventMemberships = eventList.eventMemberships
                                // This runs after the loop, so only memberships of the chosen
                                // events count.
                                ebibUrls = getEbibUrls(eventMemberships, eventIds)
                                if (eventIds.isEmpty()) {
                                    continueSyncWithoutEvent(context, biibDBAdapter, syncingCompleted)
                                } else {
                                    hasSetEvent = true
                                    continueSyncAfterSetEvent(context, biibDBAdapter, syncingCompleted)
                                }
                            }

                            override fun onCancel() {
                                syncFailure(syncingCompleted)
                            }
                        })
                    } else if (events.size == 1) {
                        val achievement = Achievement(id, events[0].id, false)
                        eventIds.add(achievement)
                        val eventMemberships = eventList.eventMemberships
                        ebibUrls = getEbibUrls(eventMemberships, eventIds)
                        hasSetEvent = true
                        continueSyncAfterSetEvent(context, biibDBAdapter, syncingCompleted)
                    } else {
                        continueSyncWithoutEvent(context, biibDBAdapter, syncingCompleted)
                    }
                } else {
                    syncFailure(syncingCompleted)
                }
            }

            override fun onFailure(handleError: Boolean?, statusCode: Int?, errorMessage: String?) {
                syncFailure(syncingCompleted)
            }
        })
}

/**
 * With no eligible or chosen event a placeholder achievement with event id 0 and hasSynced true is
 * stored. Achievement sync is marked done, and shouldSync false makes sync() record it as synced
 * without a request.
 */
private fun Run.continueSyncWithoutEvent(context: Context, biibDBAdapter: BiibDBAdapter,
                                         syncingCompleted: SyncingCompleted) {
    val achievement = Achievement(id, 0, true)
    eventIds.add(achievement)
    syncAchievement = "yes"
    hasSetEvent = true
    continueSyncAfterSetEvent(context, biibDBAdapter, syncingCompleted, false)
}

/**
 * Keeps memberships of type event_memberships that belong to one of the given achievements' events
 * and to the current profile, and returns their ebib_url values. Null URLs are dropped, and a null
 * membership list gives an empty list. For example, this user's memberships for events 7 and 9,
 * with achievement eventIds [7], give only the event 7 URL.
 */
fun getEbibUrls(eventMemberships: List<EventMembership>?, event_ids: List<Achievement>): List<String> {
    val profileManager = ProfileManager.getSharedInstance()
    val profile = profileManager.getCurrentProfile(BaseApplication.getContext())
    val list = eventMemberships?.filter {
        it.type == "event_memberships"
        && it.attributes != null
        && event_ids.any { achievement -> achievement.eventId == it.attributes?.eventId }
        && it.attributes != null
        && it.attributes?.userId == profile.profileData.id
    }

    return list?.mapNotNull { it.attributes?.ebib_url } ?: arrayListOf()
}

/**
 * Writes the achievements to the database first, so the ids written back are in place before
 * sync() or syncEventAchievement use them. It then passes the first ebib URL to the sticky
 * ShareEvent and re-enters sync() to run any step still pending.
 */
private fun Run.continueSyncAfterSetEvent(context: Context, biibDBAdapter: BiibDBAdapter,
                              syncingCompleted: SyncingCompleted, shouldSync: Boolean = true) {
    if (eventIds != null && eventIds.size > 0) {
        biibDBAdapter.createAchievements(id, eventIds)
    }

    if (ebibUrls.isNotEmpty() && !ebibUrls[0].isNullOrEmpty()) {
        // The sticky event is changed in place and posted again so subscribers are notified. When
        // no sticky ShareEvent exists, nothing happens.
        val shareEvent = EventBus.getDefault().getStickyEvent(ShareEvent::class.java)
        shareEvent?.currentShare?.let { it.eBibUrl = ebibUrls[0] }
        shareEvent?.let {EventBus.getDefault().postSticky(it)}
    }
    sync(context, biibDBAdapter, syncingCompleted, shouldSync)
}

/**
 * Sends one request for each achievement not yet synced and counts already-synced ones at once;
 * the shared counter decides when all are done. With a null or empty eventIds, neither
 * SyncingCompleted callback is made.
 */
private fun Run.syncEventAchievement(context: Context, showLoading: Boolean,
                                 biibDBAdapter: BiibDBAdapter, syncingCompleted: SyncingCompleted) {
    if (eventIds != null && eventIds.isNotEmpty()) {
        val atomicCounter = AtomicInteger(0)
        val atomicError = AtomicBoolean(false)
        eventIds.forEach { achievement ->
            if(!achievement.hasSynced) {
                ApiProvider.getSharedInstance().addEventAchievement(context, showLoading,
                    run_id.toString(), achievement.eventId.toString(), object :
                        ApiProvider.APICompletionGeneral {

                    override fun onSuccess() {
                        checkSyncComplete(atomicCounter, atomicError, biibDBAdapter, achievement.id, syncingCompleted)
                    }

                    // A failure still counts toward the total and sets the error flag, which keeps
                    // checkSyncComplete from reporting success. Each failed request reports its
                    // own onFailure.
                    override fun onFailure(handleError: Boolean?, statusCode: Int?, errorMessage: String?) {
                        atomicCounter.incrementAndGet()
                        atomicError.set(true)
                        syncFailure(syncingCompleted)
                    }
                })
            } else {
                checkSyncComplete(atomicCounter, atomicError, biibDBAdapter, achievement.id, syncingCompleted)
            }
        }
    }
}

/**
 * Marks the achievement synced in the database, then reports success only when the count reaches
 * eventIds.size with no error recorded. For example, with three achievements of which one is
 * already synced and two are sent, only the call that brings the count to 3 finishes the sync.
 */
private fun Run.checkSyncComplete(atomicCounter: AtomicInteger, atomicError: AtomicBoolean,
                              biibDBAdapter: BiibDBAdapter, achievementId: Int, syncingCompleted: SyncingCompleted) {
    val count = atomicCounter.incrementAndGet()
    biibDBAdapter.updateAchievementSync(achievementId, true)
    if (count == eventIds.size && !atomicError.get()) {
        Timber.d("Sync Successful, no error")
        syncError = false
        syncAchievement = "yes"
        EventBus.getDefault().postSticky(ActivityUpdatedEvent(this, false))
        syncingCompleted.onSuccess(this)
    }
}

/**
 * Every step's error path ends here. syncError stays true until a later successful step clears it.
 */
private fun Run.syncFailure(syncingCompleted: SyncingCompleted) {
    syncError = true
    syncingCompleted.onFailure(this)
}
