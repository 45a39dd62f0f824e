/*
 * Runs once at manager start on the scheduler thread. It moves every task with status 5 back to
 * status 3 and every task with status 4 back to status 2, each with a new detail text. It then
 * calls updateForegroundService so a pending task can launch.
 */
package app.jobs

internal class RestartInterruptedJobsAction(
    private val manager: JobManager
) : () -> Unit {
    override fun invoke() {
        // The status writes are not awaited, so the manager's next read may run before they
        // finish; the repository's single thread still applies them in order.
        manager.taskRepository.getTasksByStatus(5)
            .blockingGet()
            .forEach { task ->
                manager.taskRepository.updateTask(
                    task.copy(
                        status = 3,
                        statusDetail = "Ready to restart"
                    ), false
                ).subscribe()
            }

        manager.taskRepository.getTasksByStatus(4)
            .blockingGet()
            .forEach { task ->
                manager.taskRepository.updateTask(
                    task.copy(
                        status = 2,
                        statusDetail = "Ready to prepare again"
                    ), false
                ).subscribe()
            }

        manager.updateForegroundService()
    }
}
