/*
 * Groups the working folders; each lazy creates its subfolder on first access.
 */
package app.jobs

import java.io.File

data class WorkingPaths(
	val tempDir: File,
	val fileDir: File,
	val ffmpegPath: File = File(fileDir, "ffmpeg")
) {
	val tempDirLazy = lazy(JobTempDir(this))
	val logsDirLazy = lazy(JobLogsDir(this))
}
