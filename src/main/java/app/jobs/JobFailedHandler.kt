/*
 * Failure callback for a runner that queues a TempFileCleaner for the failed task on the manager's
 * scheduler thread.
 */
package app.jobs

import app.task.Task

internal class JobFailedHandler(
    private val manager: JobManager
) : (Task, Throwable) -> Unit {
    override fun invoke(task: Task, throwable: Throwable) {
        manager.runOnScheduler(TempFileCleaner(manager, task))
    }
}
