package com.solvelio.android.model

import com.cloudant.sync.documentstore.Attachment
import com.cloudant.sync.documentstore.DocumentRevision
import org.joda.time.LocalDateTime

/**
 * This class represents a Task document in the database.
 *
 * When you create an instance of this class it does not create the document in the
 * database. It merely represents the document and can be used as a mutable document that
 * can be saved using the [TasksModel.createDocument] and [TasksModel.updateDocument]
 * methods.
 *
 * The document revision can only be set when the task is loaded from the database.
 */
data class Task(var sharedPreferences: MutableMap<String, Any?>, var fileAttachments: HashMap<String, Attachment>?, var uploadDate:String = LocalDateTime.now().toString()) {

    /**
     * Used by fromRevision. It starts with empty preferences and no attachments, and uploadDate is
     * set to the current local time.
     */
    constructor() : this(mutableMapOf(), null)

    var documentRevision: DocumentRevision? = null
        /**
         * Only fromRevision sets this, so a Task built directly has no revision until it is
         * reloaded from the store.
         */
        private set

    /**
     * These keys must match the ones fromRevision reads back.
     */
    fun asMap(): Map<String, Any?> {
        val map = HashMap<String, Any?>()

        map["sharedPreferences"] = sharedPreferences
        map["fileAttachments"] = fileAttachments
        map["uploadDate"] = uploadDate

        return map
    }

    companion object {

        /**
         * Create a Task object from an existing [DocumentRevision]
         * This would be used when reading from the database
         * @param rev The revision to load the document from
         * @return The new Task object
         */
        @JvmStatic
        fun fromRevision(rev: DocumentRevision): Task? {
            val task = Task()
            task.documentRevision = rev
            val map = rev.body.asMap()

            // a document without shared preferences is not a task
            if (map.containsKey("sharedPreferences")) {
                // The sharedPreferences key alone decides. The other two values are cast as found,
                // so a differently typed value, or a missing or null uploadDate, makes the cast fail.
                task.sharedPreferences = map["sharedPreferences"] as MutableMap<String, Any?>
                task.fileAttachments = map["fileAttachments"] as HashMap<String, Attachment>?
                task.uploadDate = map["uploadDate"] as String
                return task

            }
            return null
        }
    }
}
