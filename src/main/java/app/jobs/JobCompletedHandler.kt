/*
 * Success callback for a runner that moves the completion work onto the manager's single scheduler
 * thread.
 */
package app.jobs

import app.task.Task

internal class JobCompletedHandler(
    private val manager: JobManager
) : (Task) -> Unit {
    override fun invoke(task: Task) {
        manager.runOnScheduler(FinishJobAction(manager, task))
    }
}
