/*
 * Cancels a job by task id, then asks the manager to launch or stop work: a live runner for that
 * id has its coroutine cancelled, otherwise the stored task is deleted.
 */
package app.jobs

import timber.log.Timber

internal class CancelJobByIdAction(
    private val taskId: Long,
    private val manager: JobManager
) : () -> Unit {
    override fun invoke() {
        val runner = manager.currentRunner
        if (taskId == runner?.task?.id && manager.isRunning(runner)) {
            manager.currentRunner?.cancel()
        } else {
            manager.taskRepository.deleteTaskById(taskId, true)
                .subscribe { Timber.d("[delete] task $taskId") }
        }
        manager.updateForegroundService()
    }
}
