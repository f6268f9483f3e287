/*
 * Shows the step records kept in the local database as a RecyclerView list grouped under one
 * header per month, with an empty-state panel whose wording depends on whether the stored session
 * says Google Fit is connected. onCreate calls init, which sets up the layout manager, the
 * FlexibleAdapter and the Google Fit button, then calls initUI to build the list. The button
 * either syncs steps or shows the Google Fit link dialog. Permission and activity results are
 * passed to GoogleFitHelper with this activity as the result callback, and onCompleted rebuilds
 * the list with initUI.
 */
package com.solvelio.android.ui.steps

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvelio.android.R
import com.solvelio.android.adapter.BiibDBAdapter
import com.solvelio.android.helper.CustomToast
import com.solvelio.android.helper.GoogleFitHelper
import com.solvelio.android.helper.Utilities
import com.solvelio.android.item.StepsHistoryHeaderItem
import com.solvelio.android.item.StepsHistoryItem
import com.solvelio.android.model.SessionManager
import com.solvelio.android.model.StepData
import com.solvelio.android.network.ApiProvider
import com.solvelio.android.ui.base.BaseActivity
import com.solvelio.android.ui.base.BaseApplication

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.IFlexible

import java.text.SimpleDateFormat
import java.util.Locale

import timber.log.Timber

/**
 * Shows the steps history of a user
 */
class StepsHistoryActivity : BaseActivity(), GoogleFitHelper.Companion.OnResultCallback {
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var adapter: FlexibleAdapter<IFlexible<*>>
    private var stepsHistoryItems: List<IFlexible<*>> = ArrayList()
    private var stepsArrayList: ArrayList<StepData> = ArrayList()
    /**
     * Label of the most recent month header. It is not reset between initUI calls, so a rebuild
     * starts by comparing against the last label of the previous build.
     */
    private var monthName: String = ""
    /**
     * Stays false until setBlankStateUI reads the session; the Google Fit button's click handler
     * branches on it, so it reflects the session as of the last rebuild.
     */
    private var isConnectedToGfit: Boolean = false
    var biibDBAdapter: BiibDBAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_steps_history)
        initBackButton()
        toolbarTitle.text = getString(R.string.text_steps_history_activity)
        init()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes this activity as the OnResultCallback, so a sync started from here reports back
        // through onCompleted.
        GoogleFitHelper.onRequestPermissionResult(
            this,
            null,
            true,
            requestCode,
            this
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Like onRequestPermissionsResult, this passes the result to GoogleFitHelper with this
        // activity as the callback.
        GoogleFitHelper.onActivityResult(
            this,
            true,
            requestCode,
            data,
            this
        )
    }

    private fun init() {
        linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val recyStepsHistory: RecyclerView = findViewById(R.id.rcv_stepshistory_container)
        recyStepsHistory.layoutManager = linearLayoutManager
        adapter = FlexibleAdapter(stepsHistoryItems)
        adapter.setDisplayHeadersAtStartUp(true)
        FlexibleAdapter.enableLogs(Log.DEBUG)
        findViewById<LinearLayout>(R.id.btn_stepshistory_gfit).setOnClickListener {
            if (isConnectedToGfit) {
                // Passes this activity as the callback, so onCompleted hides the loading indicator
                // and rebuilds the list once the sync ends.
                GoogleFitHelper.readAndSyncSteps(this, true, this)

            } else {
                GoogleFitHelper.displayGFitLinkDialog(
                    this,
                    null,
                    false,
                    true,
                    object : GoogleFitHelper.Companion.OnPermissionNotGrantedCallback {
                        override fun requestPermission() {
                            // Request code 100 is what comes back to onRequestPermissionsResult,
                            // which passes it on to GoogleFitHelper.
                            requestPermissions(
                                arrayOf(Manifest.permission.ACTIVITY_RECOGNITION),
                                100
                            )
                        }
                    },
                    this
                )
            }
        }
        // Must be assigned before initUI runs, because initUI dereferences it with !!.
        biibDBAdapter = BaseApplication.getDbAdapter()
        initUI()
    }

    /**
     * Rebuilds the whole list from the database. Records are sorted, then each one is labelled
     * with a month string. A new header object is created whenever that label differs from the
     * previous one, so every record in a run of equal labels shares one header. Example: three
     * sorted records, two in one month and one in the next, give two headers, the first holding
     * two items and the second holding one.
     */
    fun initUI() {
        stepsArrayList.clear()
        // Clearing first keeps a repeated call, such as the one after a sync, from appending
        // duplicates.
        adapter.clear()
        // Throws if the adapter or its step list is null. The field now holds the database's list
        // instead of the cleared one.
        stepsArrayList = biibDBAdapter!!.allSteps!!
        // Uses StepData's natural ordering. Grouping only compares each record with the one before
        // it, so records of the same month must be adjacent after this sort.
        stepsArrayList.sort()
        // Starts with the leftover label, so if the first record's month matches it, that record
        // still gets a header with the same text.
        var headerItem = StepsHistoryHeaderItem(monthName)
        Timber.d(stepsArrayList.toString())
        for (i in stepsArrayList.indices) {
            val currentStepData = stepsArrayList[i]
            Timber.d(currentStepData.toString())
            val dateAndTime = Utilities.parseDate(currentStepData.attributes!!.date)
            Timber.d(dateAndTime.toString())
            val currentDateAndTime =
                SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(dateAndTime)
            val newDateStr: String = Utilities.convertMonthYear(currentDateAndTime)
            // A new month starts a new section header
            if (!(monthName == newDateStr)) {
                monthName = newDateStr
                headerItem = StepsHistoryHeaderItem(newDateStr)
                val stepsHistoryItem = StepsHistoryItem(currentStepData)
                stepsHistoryItem.header = headerItem
                adapter.addItem(stepsHistoryItem)
            } else {
                val sectionableItem = StepsHistoryItem(stepsArrayList[i])
                sectionableItem.header = headerItem
                adapter.addItem(sectionableItem)
            }
        }
        notifyAdapters()
        setBlankStateUI()
    }

    private fun notifyAdapters() {
        // The adapter is attached again on every rebuild, which also makes the RecyclerView
        // display the items just added.
        val recyStepsHistory: RecyclerView = findViewById(R.id.rcv_stepshistory_container)
        recyStepsHistory.setAdapter(adapter)
        findViewById<RecyclerView>(R.id.rcv_stepshistory_container).setHasFixedSize(true)
    }

    private fun setBlankStateUI() {
        // The session is reloaded on every call, so a Google Fit connection made during a sync is
        // picked up here before the empty state is chosen.
        val sessionManager = SessionManager.getSharedInstance()
        sessionManager.loadCurrentSession(this)
        isConnectedToGfit = sessionManager.currentSession.data.attributes.connectedToGfit
        // With no records the panel is shown either way. Only its title, subtitle, icon visibility
        // and button text change with the connection state.
        if (stepsArrayList.size > 0) {
            //hide the layout
            findViewById<LinearLayout>(R.id.ll_stepshistory_empty).visibility = View.GONE
        } else {
            //show the layout depending on the Google Fit connection
            if (isConnectedToGfit) {
                //show sync now view
                val blankTitle = getString(R.string.stepshistory_message_title_blank)
                findViewById<TextView>(R.id.tv_stepshistory_blank_title).text = blankTitle
                val blankSubtitle = getString(R.string.stepshistory_message_subtitle_blank)
                findViewById<TextView>(R.id.tv_stepshistory_blank_subtitle).text = blankSubtitle
                findViewById<ImageView>(R.id.imv_stepshistory_gfit_icon).visibility = View.GONE
                val btnText = getString(R.string.btn_stepshistory_syncnow)
                findViewById<TextView>(R.id.tv_stepshistory_gfit_text).text = btnText
                findViewById<LinearLayout>(R.id.ll_stepshistory_empty).visibility = View.VISIBLE
            } else {
                //show not connected view
                val blankTitle = getString(R.string.stepshistory_message_title_notconnected)
                findViewById<TextView>(R.id.tv_stepshistory_blank_title).text = blankTitle
                val blankSubtitle = getString(R.string.stepshistory_message_subtitle_notconnected)
                findViewById<TextView>(R.id.tv_stepshistory_blank_subtitle).text = blankSubtitle
                findViewById<ImageView>(R.id.imv_stepshistory_gfit_icon).visibility = View.VISIBLE
                val btnText = getString(R.string.btn_stepshistory_gfit)
                findViewById<TextView>(R.id.tv_stepshistory_gfit_text).text = btnText
                findViewById<LinearLayout>(R.id.ll_stepshistory_empty).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Hides the loading indicator whatever the result. A success or NO_DATA shows the toast for
     * 5000. The list and empty state are always rebuilt, including after a failure.
     */
    override fun onCompleted(result: GoogleFitHelper.SyncResult, error: String?) {
        ApiProvider.getSharedInstance().hideLoading(this)
        if (result == GoogleFitHelper.SyncResult.SYNC_SUCCESS || result == GoogleFitHelper.SyncResult.NO_DATA) {
            CustomToast.showToast(getString(R.string.text_steps_synced), 5000)
        }
        initUI()
    }
}
