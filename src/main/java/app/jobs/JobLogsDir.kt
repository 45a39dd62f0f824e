/*
 * Supplies the jobLogs folder under fileDir, creating it when missing.
 */
package app.jobs

import java.io.File

class JobLogsDir(val paths: WorkingPaths) : () -> File {
	override fun invoke(): File {
		return File(paths.fileDir, "jobLogs").apply {
			mkdirs()
		}
	}
}
