/*
 * Marks the job done with its JobManager, then deletes the file at the job command's URI if it is
 * under 10 KiB. Content URIs go through DocumentsContract and other URIs through File. Any failure
 * is swallowed, so the foreground service update still runs.
 */
package app.jobs

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import app.task.Task
import java.io.File

class TempFileCleaner(val parent: JobManager, val job: Task) : () -> Unit {
	override fun invoke() {
		JobManager.notifyJobDone(parent, job)
		try {
			val uri = Uri.parse(job.command.uriString)
			if (uri.scheme == "content") {
				val context: Context = parent.context
				val contentResolver = context.contentResolver
				var length = 0L
				var cursor: Cursor? = null
				try {
					cursor = contentResolver.query(uri, arrayOf("_size"), null, null, null)
					if (cursor!!.moveToFirst() && !cursor.isNull(0))
						length = cursor.getLong(0)
				} catch (e: Exception) {
					Log.w("DocumentFile", "Failed query: $e")
				} finally {
					cursor?.close()
				}
				// If the size query fails or yields null, length stays 0, so the document is still
				// deleted.
				if (length < 10*1024) {
					try {
						DocumentsContract.deleteDocument(context.contentResolver, uri)
					} catch (e: Exception) {
						// A document that cannot be deleted is left in place
					}
				}
			} else {
				val f = File(uri.path!!)
				if (f.length() < 10*1024)
					f.delete()
			}
		} catch (e: Throwable) {
			// Cleanup failures are ignored
		}
		parent.updateForegroundService()
	}
}
