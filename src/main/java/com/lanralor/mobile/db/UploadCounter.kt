package com.lanralor.mobile.db

import android.content.ContentResolver
import android.database.Cursor

class UploadCounter(private val resolver: ContentResolver) : RowCounter {
    /**
     * Counts uploads still pending: status is not UPLOAD_COMPLETE and fileType is not "tracking".
     * Rows where either column is NULL fail the SQL != test and are not counted. Returns 0 when
     * the query yields no cursor.
     */
    override fun count(): Int {
        // The order must match the two ? placeholders in the clause.
        val excluded = listOf("UPLOAD_COMPLETE", "tracking")
        val uploadStatusClause = "uploadStatus!=? AND fileType!=?"
        val uploadQueryProjection = listOf("_id")
        val cursor: Cursor? = resolver.query(UploadsProvider.contentUri, uploadQueryProjection.toTypedArray(), uploadStatusClause, excluded.toTypedArray(), null)
        // Only the row count is needed, so the cursor is closed right away
        return cursor?.use { it.count } ?: 0
    }


}
