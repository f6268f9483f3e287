/*
 * Builds the app settings screen: four switches persist their state through SPManager, and a
 * diagnostics row can send a support report. On create, getPostman fetches an API key and then
 * getSupport decides whether the diagnostics row is shown. Tapping the row runs getSupportApi,
 * which uses that key to fetch credentials and build a TasksModel. The SQLite database file
 * "RunDB" and every log file become attachments, and both preference files become the document
 * body of a Task. The activity registers itself as the replication listener, and
 * sendDiagnosticComplete or sendDiagnosticError hide the loading indicator and show the result.
 */
package com.solvelio.android.ui.settings.app

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast
import com.cloudant.sync.documentstore.Attachment
import com.cloudant.sync.documentstore.UnsavedFileAttachment
import com.solvelio.android.R
import com.solvelio.android.helper.LogUtil
import com.solvelio.android.helper.SPManager
import com.solvelio.android.model.Postman
import com.solvelio.android.model.Support
import com.solvelio.android.model.SupportApi
import com.solvelio.android.model.Task
import com.solvelio.android.model.TasksModel
import com.solvelio.android.network.ApiProvider
import com.solvelio.android.ui.base.BaseActivity
import kotlinx.android.synthetic.main.activity_app_settings.*
import timber.log.Timber
import java.io.File

class AppSettingsActivity : BaseActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * These fields cache preference values; refreshUI reloads them on every resume, so they hold
     * whatever was read last.
     */
    private var lockscreen = false
    private var notifySyncActivity = false
    private var pace = false
    private var language: String? = null
    private var version = ""
    private var mockSatellite = false

    /**
     * Stays empty until getPostman succeeds with a non-null body. While it is blank, tapping the
     * diagnostics row does nothing.
     */
    private var postmanApiKey = ""
    /**
     * Replaced by a new TasksModel on each successful support API response, so each tap of the
     * diagnostics row builds a fresh instance.
     */
    private var sTasks: TasksModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView (R.layout.activity_app_settings)

        toolbarTitle.setText(R.string.app_setting_title)
        initBackButton()

        lockscreenSwitch.setOnCheckedChangeListener(this)
        swi_notify_unsynced.setOnCheckedChangeListener(this)
        paceSwitch.setOnCheckedChangeListener(this)
        mockSatelliteConnectionSwitch.setOnCheckedChangeListener(this)
        checkForUpdatesBtn.setOnClickListener(this)

        ll_send_diagnostic.setOnClickListener(this)

        // The row stays hidden unless both requests succeed and the support attributes report it
        // as visible. A failure in either request also leaves it hidden.
        getPostman(object : ShowSupportCallback {
            override fun complete(isVisible: Boolean) {
                if (isVisible) {
                    ll_send_diagnostic.visibility = View.VISIBLE
                }
            }
        })

        Timber.d("Mock satellite connections: %s", SPManager.getBoolean(this, "satelliteConnection").toString())
    }

    /**
     * A null postman body calls neither getSupport nor the callback, so the row simply stays
     * hidden.
     */
    private fun getPostman(callback: ShowSupportCallback) {
        ApiProvider.getSharedInstance().getPostman(this, false, object : ApiProvider.APICompletionPostmanApi {
            override fun onSuccess(postman: Postman?) {
                if (postman != null) {
                    postmanApiKey = postman.apiKey
                    getSupport(callback)
                }
            }

            override fun onFailure(handleError: Boolean?, statusCode: Int?, errorMessage: String?) {
                callback.complete(false)
            }
        })
    }

    /**
     * Only runs after postmanApiKey has been set, so the diagnostics row becomes visible only when
     * a key is already present for getSupportApi.
     */
    private fun getSupport(callback: ShowSupportCallback) {
        ApiProvider.getSharedInstance().getSupport(this, false, object : ApiProvider.APICompletionSupport {
            override fun onSuccess(support: Support?) {
                if (support != null) {
                    callback.complete(support.data.attributes.visible)
                }
            }

            override fun onFailure(handleError: Boolean?, statusCode: Int?, errorMessage: String?) {
                callback.complete(false)
            }
        })
    }

    interface ShowSupportCallback {
        fun complete(isVisible: Boolean)
    }

    /**
     * Any loading indicator left open by this request is hidden by onFailure here, or by
     * sendDiagnosticComplete or sendDiagnosticError after replication.
     */
    private fun getSupportApi() {
        if (postmanApiKey.isNotBlank()) {
            ApiProvider.getSharedInstance().getSupportApi(
                this,
                true,
                false,
                postmanApiKey,
                object : ApiProvider.APICompletionSupportApi {

                override fun onSuccess(supportApi: SupportApi?) {
                    if (supportApi != null) {
                        val sUsername = supportApi.data.attributes.username
                        val sDatabaseName = supportApi.data.attributes.databaseName
                        val sApiKey = supportApi.data.attributes.apiKey
                        val sApiSecret = supportApi.data.attributes.apiSecret

                        sTasks = TasksModel(applicationContext, sUsername, sDatabaseName, sApiKey, sApiSecret)
                        // Registers the activity as the replication listener; onDestroy clears
                        // this again.
                        sTasks?.setReplicationListener(this@AppSettingsActivity)

                        val dbPath = getDiagnosticReports()
                        val dbFile = File(dbPath)
                        val dbAttachment = UnsavedFileAttachment(dbFile, "application/x-sqlite3")

                        // Keys are attachment names. A log file named "RunDB" would replace the
                        // database entry, and two logs with the same name keep only the last one.
                        val attachments = HashMap<String, Attachment>()
                        attachments.put("RunDB", dbAttachment)

                        val logFiles = LogUtil.retrieveLogs(this@AppSettingsActivity)
                        for (file in logFiles)
                        {
                            val attachment = UnsavedFileAttachment(file, "text/plain")
                            attachments.put(file.name, attachment)
                        }
                        createNewTask(attachments)
                    }
                }

                override fun onFailure(handleError: Boolean?, statusCode: Int?, errorMessage: String?) {
                    ApiProvider.getSharedInstance().hideLoading(this@AppSettingsActivity)
                }
            })
        }
    }

    override fun onDestroy() {
        Timber.d("onDestroy()")
        super.onDestroy()
        // Detaching the listener stops a replication that finishes later from calling back into
        // the destroyed activity.
        sTasks?.setReplicationListener(null)
    }

    override fun onResume() {
        super.onResume()
        refreshUI()
    }

    /**
     * Called from onResume, so values changed elsewhere appear whenever the screen returns.
     */
    private fun refreshUI() {
        developerOptionLayout.visibility = View.GONE

        lockscreen = SPManager.getBoolean(this, "lockscreen")
        // Unlike the other switches, this one defaults to on when nothing has been saved yet.
        notifySyncActivity = SPManager.getBoolean(this, "notifySyncActivity", true)
        pace = SPManager.getBoolean(this, "pace")
        language = SPManager.getString(this, "language")
        version = "1.29.4"
        mockSatellite = SPManager.getBoolean(this, "satelliteConnection")

        // A missing or empty language shows the fixed label "English"; any other stored value is
        // shown as it is.
        if (language == null || language == "") {
            appLanguageTV.text = "English"
        } else {
            appLanguageTV.text = language
        }

        appVersionTV.text = version
        // The listeners were set in onCreate, so a change of isChecked here fires
        // onCheckedChanged, which saves the same value straight back.
        lockscreenSwitch.isChecked = lockscreen
        swi_notify_unsynced.isChecked = notifySyncActivity
        paceSwitch.isChecked = pace
        mockSatelliteConnectionSwitch.isChecked = mockSatellite
    }

    /**
     * Each switch writes its own key immediately. Those keys are the ones refreshUI reads, so the
     * two lists must stay in step.
     */
    override fun onCheckedChanged(compoundButton: CompoundButton, checked: Boolean) {
        when (compoundButton.id) {
            R.id.lockscreenSwitch -> {
                SPManager.save(this, "lockscreen", checked)
            }
            R.id.mockSatelliteConnectionSwitch -> {
                SPManager.save(this, "satelliteConnection", checked)
                Timber.d("Mock satellite connections: %s", SPManager.getBoolean(this, "satelliteConnection").toString())
            }
            R.id.paceSwitch -> {
                SPManager.save(this, "pace", checked)
            }
            R.id.swi_notify_unsynced -> {
                SPManager.save(this, "notifySyncActivity", checked)
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.ll_send_diagnostic -> {
                getSupportApi()
            }
        }
    }

    /**
     * Resolves the app's private database file named "RunDB"; its path becomes the SQLite
     * attachment.
     */
    private fun getDiagnosticReports(): String {
        return this.getDatabasePath("RunDB").path
    }

    /**
     * Combines both preference files with the attachments into one Task, stores it, and then
     * starts push replication. The document must be created before the push so that the push
     * includes it.
     */
    private fun createNewTask(fileAttachments: HashMap<String, Attachment>) {
        val sharedPreferences1 = getSharedPreferences(
            "neu_plus_shared_prefs",
            Context.MODE_PRIVATE
        );

        val sharedPreferences2 = getSharedPreferences(
            "neu_plus_device_prefs",
            Context.MODE_PRIVATE
        );

        // Both preference files are merged into the task's document body
        val map: MutableMap<String, Any?> = LinkedHashMap()

        for (entry in sharedPreferences1.all.entries) {
            map[entry.key] = entry.value
        }

        // This file is read second, so it wins on a shared key. If both files hold "x", 1 and "x",
        // 2, the body holds 2.
        for (entry in sharedPreferences2.all.entries) {
            map[entry.key] = entry.value
        }

        val task = Task(map, fileAttachments)
        // Both calls do nothing if sTasks is still null.
        this.sTasks?.createDocument(task)
        this.sTasks?.startPushReplication()
    }

    /**
     * Not called within this class. Local logs are deleted only on success, so after an error they
     * remain available for the next attempt.
     */
    fun sendDiagnosticComplete() {
        ApiProvider.getSharedInstance().hideLoading(this)
        Toast.makeText(applicationContext, R.string.send_diagnostic_completed, Toast.LENGTH_LONG).show()
        LogUtil.deleteLog(this)
    }

    /**
     * Unlike the success path, this keeps the log files.
     */
    fun sendDiagnosticError() {
        ApiProvider.getSharedInstance().hideLoading(this)
        Timber.i("error()")
        Toast.makeText(applicationContext, R.string.send_diagnostic_error, Toast.LENGTH_LONG).show()
    }
}
