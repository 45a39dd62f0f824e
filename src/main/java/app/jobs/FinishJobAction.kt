/*
 * Broadcasts a finished task's result, then lets the manager pick the next pending task.
 */
package app.jobs

import app.task.Task

internal class FinishJobAction(
    private val manager: JobManager,
    private val task: Task,
) : () -> Unit {
    override fun invoke() {
        JobManager.notifyJobDone(manager, task)
        manager.updateForegroundService()
    }
}
