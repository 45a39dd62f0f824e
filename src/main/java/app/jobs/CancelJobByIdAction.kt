package app.jobs

internal class CancelJobByIdAction(
    private val taskId: Long,
    private val manager: JobManager
) : () -> Unit {
    override fun invoke() {
        val runner = manager.currentRunner
        // A running task is cancelled rather than deleted. Any other task id is removed from the
        // repository.
        if (taskId == runner?.task?.id && manager.isRunning(runner)) {
            manager.currentRunner?.cancel()
        } else {
            manager.taskRepository.deleteTaskById(taskId, true)
                .c(w6.d_2 { c8.a_2.a("[delete] task $taskId") })
        }
        manager.updateForegroundService()
    }
}
