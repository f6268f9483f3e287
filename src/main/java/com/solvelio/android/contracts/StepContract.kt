/*
 * Schema for the SQLite step table: its column names, a full projection, the matching cursor
 * column indexes and the create statement.
 */
package com.solvelio.android.contracts

import android.provider.BaseColumns

object StepContract {
    object StepEntry : BaseColumns {
        const val TABLE_NAME: String = "StepTable"
        const val COL_NAME_STEP_ID: String = "stepId"
        const val COL_NAME_STEPS_COUNT: String = "stepsCount"
        const val COL_NAME_DEVICE_ID: String = "deviceId"
        const val COL_NAME_DATE: String = "date"
        const val COL_NAME_SOURCE_TYPE: String = "sourceType"

        /**
         * The order of this projection must match the COL_* indexes below, so a cursor from a
         * query using this array can be read by position.
         */
        @JvmField
        val STEP_ALL_KEYS: Array<String> = arrayOf(
            BaseColumns._ID,
            COL_NAME_STEP_ID,
            COL_NAME_STEPS_COUNT,
            COL_NAME_DEVICE_ID,
            COL_NAME_DATE,
            COL_NAME_SOURCE_TYPE
        )

        const val COL_ID: Int = 0
        const val COL_STEP_ID: Int = 1
        const val COL_STEPS_COUNT: Int = 2
        const val COL_DEVICE_ID: Int = 3
        const val COL_DATE: Int = 4
        const val COL_SOURCE_TYPE: Int = 5

        /**
         * Every column except the autoincrementing _ID is NOT NULL, so an insert must supply all
         * five values; the step count is the only integer data column.
         */
        const val CREATE_STEP_TABLE: String =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_NAME_STEP_ID + " TEXT NOT NULL, " +
                    COL_NAME_STEPS_COUNT + " INTEGER NOT NULL, " +
                    COL_NAME_DEVICE_ID + " TEXT NOT NULL, " +
                    COL_NAME_DATE + " TEXT NOT NULL, " +
                    COL_NAME_SOURCE_TYPE + " TEXT NOT NULL);"
    }
}
