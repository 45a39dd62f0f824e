/*
 * Supplies the jobTemp folder under tempDir, creating it when missing.
 */
package app.jobs

import java.io.File

class JobTempDir(val paths: WorkingPaths) : () -> File {
	override fun invoke(): File {
		return File(paths.tempDir, "jobTemp").apply {
			mkdirs()
		}
	}
}
