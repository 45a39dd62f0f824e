/*
 * Cancels the active runner if there is one, then lets the manager launch the next pending task or
 * stop the service.
 */
package app.jobs

internal class CancelRunningJobAction(
    private val manager: JobManager
) : () -> Unit {
    override fun invoke() {
        if (manager.isRunning(manager.currentRunner)) {
            manager.currentRunner?.cancel()
        }
        manager.updateForegroundService()
    }
}
