/*
 * Registers a new task: keeps access to a content output URI beyond the current grant, stores the
 * task, and then lets the manager start it. This is the path by which new tasks reach the
 * database, as the manager's note requires.
 */
package app.jobs

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import app.task.Task

internal class PersistUriPermissionAction(
    private val task: Task,
    private val manager: JobManager
) : () -> Unit {
    override fun invoke() {
        val outpath = Uri.parse(task.command.outpath)
        // Only content URIs can hold persistable permissions, and runCatching drops any failure,
        // for example when the URI was not granted with a persistable flag.
        if (outpath.scheme == ContentResolver.SCHEME_CONTENT) {
            runCatching {
                manager.context.contentResolver.takePersistableUriPermission(
                    outpath,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            }
        }
        // The insert completes before updateForegroundService runs, so the new task is already
        // stored when the manager looks for pending work.
        manager.taskRepository.insertTask(task)
            .subscribe { _: Task -> manager.updateForegroundService() }
    }
}
