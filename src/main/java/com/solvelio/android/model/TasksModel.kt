package com.solvelio.android.model

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cloudant.sync.documentstore.ConflictException
import com.cloudant.sync.documentstore.DocumentBodyFactory
import com.cloudant.sync.documentstore.DocumentException
import com.cloudant.sync.documentstore.DocumentNotFoundException
import com.cloudant.sync.documentstore.DocumentRevision
import com.cloudant.sync.documentstore.DocumentStore
import com.cloudant.sync.documentstore.DocumentStoreException
import com.cloudant.sync.documentstore.DocumentStoreNotOpenedException
import com.cloudant.sync.event.Subscribe
import com.cloudant.sync.event.notifications.ReplicationCompleted
import com.cloudant.sync.event.notifications.ReplicationErrored
import com.cloudant.sync.replication.Replicator
import com.cloudant.sync.replication.ReplicatorBuilder
import com.solvelio.android.ui.settings.app.AppSettingsActivity
import java.io.File
import java.net.URI
import java.net.URISyntaxException
import timber.log.Timber

class TasksModel/**
 * Construct tasks model object
 * @param mContext Application context
 * @param username Cloudant username
 * @param dbName Name of Cloudant database to use
 * @param apiKey API key
 * @param apiSecret API secret
 */
(
        private val mContext: Context,
        private val username: String,
        private val dbName: String,
        private val apiKey: String,
        private val apiSecret: String)
{

    // Stays null when the store cannot be opened. Every database method dereferences it with !!,
    // so they all need an opened store.
    private val mDocumentStore: DocumentStore?

    private var mPushReplicator: Replicator? = null
    private var mPullReplicator: Replicator? = null
    private var mListener: AppSettingsActivity? = null
    private val mHandler: Handler


    init {

        // Application internal storage path
        val path = mContext.applicationContext.getDir(DOCUMENT_STORE_DIR, Context.MODE_PRIVATE)

        // Create the datastore with a given name (tasks) at the above path
        var documentStore: DocumentStore? = null
        // An open failure is only logged, so construction still succeeds.
        try {
            documentStore = DocumentStore.getInstance(File(path, DOCUMENT_STORE_NAME))
        } catch (e: DocumentStoreNotOpenedException) {
            Timber.e("Unable to open DocumentStore: %s", e.message)
        }

        mDocumentStore = documentStore

        Timber.d("Set up database at %s", path.absolutePath)

        // A bad URI leaves both replicators null, and the start methods then throw
        // RuntimeException.
        try {
            this.reloadReplicationSettings()
        } catch (e: URISyntaxException) {
            Timber.e("Unable to construct remote URI from configuration %s", e.message)

        }

        // Replication events may arrive off the main thread. Posting through this handler runs the
        // listener calls on the main thread.
        mHandler = Handler(Looper.getMainLooper())

        Timber.d("TasksModel set up %s", path.absolutePath)

    }

    fun setReplicationListener(listener: AppSettingsActivity?) {
        mListener = listener
    }

    /**
     * Create a task and save it into the datastore. Returns a new task object
     * loaded from the created revision.
     *
     * @param task The task to save
     *
     * @return created task, or null if saving failed
     */
    fun createDocument(task: Task): Task? {

        // Create a DocumentRevision with a null ID. The ID will be generated
        // when the document is saved.
        val revision = DocumentRevision()

        // Add the body to the revision
        revision.body = DocumentBodyFactory.create(task.asMap())

        try {
            // Save the document to the datastore
            var rev = mDocumentStore!!.database().create(revision)
            // Attachments are added to the revision returned by create and saved by a second
            // write. A task with attachments therefore gets two revisions.
            if (task.fileAttachments != null && !task.fileAttachments!!.isEmpty()) {
                for (attachment in task.fileAttachments!!) {
                    Timber.d("Adding attachment")
                    val attMap = rev.attachments
                    attMap[attachment.key] = attachment.value
                }
                rev = mDocumentStore.database().update(rev)
            }
            // Either caught exception ends in a null return.
            return Task.fromRevision(rev)
        } catch (e: DocumentStoreException) {
        } catch (de: DocumentException) {
        }

        return null

    }

    /**
     * update task
     * @param task The task to update
     *
     * @return updated task, or null if updating failed
     */
    @Throws(ConflictException::class, DocumentStoreException::class)
    fun updateDocument(task: Task): Task? {

        // The task must come from fromRevision; a directly constructed task has a null revision
        // here.
        val revision = task.documentRevision

        // Set the body of the revision
        revision!!.body = DocumentBodyFactory.create(task.asMap())

        try {
            // Update the document in the datastore
            val rev = mDocumentStore!!.database().update(revision)
            return Task.fromRevision(rev)
        } catch (e: DocumentException) {
        }

        return null
    }

    /**
     * Deletes the given task
     * @param task The task to delete
     */
    @Throws(ConflictException::class, DocumentNotFoundException::class, DocumentStoreException::class)
    fun deleteDocument(task: Task) {
        mDocumentStore!!.database().delete(task.documentRevision)
    }

    /**
     * Returns all tasks in the DocumentStore.
     * @return All tasks in the DocumentStore
     */
    @Throws(DocumentStoreException::class)
    fun allTasks(): List<Task> {

        // Reads from offset 0 with documentCount as the limit, so every document comes back in one
        // call. Documents without sharedPreferences are dropped below.
        val allDocs = mDocumentStore!!.database().read(0, mDocumentStore.database().documentCount, true)
        val retval = ArrayList<Task>()

        for (rev in allDocs) {
            val task = Task.fromRevision(rev)

            if (task != null) {
                retval.add(task)
            }
        }
        return retval

    }

    fun stopAllReplications() {
        if (mPullReplicator != null)
            mPullReplicator!!.stop()

        if (mPushReplicator != null)
            mPushReplicator!!.stop()
    }

    fun startPushReplication() {
        if (mPushReplicator != null) {
            mPushReplicator!!.start()
        } else {
            throw RuntimeException("Push replication not set up correctly")
        }
    }

    @Throws(Throwable::class)
    fun startPullReplication() {
        if (mPullReplicator != null) {
            mPullReplicator!!.start()
        } else {
            throw RuntimeException("Pull replication not set up correctly")
        }
    }

    /**
     * Rebuild replicators for a new remote database URI
     */
    @Throws(URISyntaxException::class)
    fun reloadReplicationSettings() {

        // The current replicators are stopped before being replaced, so none is left running
        // without a reference.
        stopAllReplications()

        val uri = this.createServerURI()

        mPullReplicator = ReplicatorBuilder.pull().to(mDocumentStore).from(uri).build()
        mPushReplicator = ReplicatorBuilder.push().from(mDocumentStore).to(uri).build()

        // Register for event bus callbacks
        mPushReplicator!!.eventBus.register(this)
        mPullReplicator!!.eventBus.register(this)

        // Log the URI without the credentials
        Timber.d("Set up replicators for URI:%s", URI(uri.scheme, null, uri.host, uri.port, uri.path, null, null).toString())

    }

    @Throws(URISyntaxException::class)
    private fun createServerURI(): URI {
        val userInfo = apiKey + ":" + apiSecret
        // With the solvelio.server.url setting (as in ApiProvider), the database is <server>/db/<dbName>.
        val server = System.getProperty("solvelio.server.url")?.let { URI(it.trimEnd('/')) }
        if (server != null) return URI(server.scheme, userInfo, server.host, server.port, server.path + "/db/" + dbName, null, null)

        return URI("https", userInfo, username + ".cloudant.com", 443, "/" + dbName, null, null)

    }

    // The event listener for the replicators
    // Both the pull and push replicator use the same callback.

    @Subscribe
    fun complete(rc: ReplicationCompleted) {
        // The null check runs inside the posted block, so a listener cleared before the post runs
        // is not called.
        mHandler.post { if (mListener != null) mListener!!.sendDiagnosticComplete() }
    }

    @Subscribe
    fun error(re: ReplicationErrored) {
        Timber.e("Replication error: %s", re.errorInfo.message)
        mHandler.post { if (mListener != null) mListener!!.sendDiagnosticError() }
    }


    companion object {
        private const val DOCUMENT_STORE_DIR = "data"
        private const val DOCUMENT_STORE_NAME = "tasks"
    }
}
