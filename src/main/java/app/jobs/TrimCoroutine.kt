/*
 * Runs one trim-and-reverse job on the runner's thread. It reads start and end times from the
 * task's command and stores status 5 if the task lacks it. It then steps progress broadcasts up
 * from 9% to 51%, trims the video into a cache file and reverses that file into the output path,
 * forwarding progress. The temporary trim file is deleted on both success and failure. On success
 * it clears running, broadcasts 100, stores status 1 and calls onSuccess. On failure, handleError
 * does the reporting.
 */
package app.jobs

import android.content.Intent
import android.net.Uri
import app.video.VideoEditor
import java.io.File

import timber.log.Timber

internal fun TaskRunner.runTrim() {
    val command = task.command
    videoStartTime = command.videoStartTime
    videoEndTime = command.videoEndTime

    Timber.d("[Config]: Video ${task.command.videoUri}. t: ($videoStartTime, $videoEndTime)")

    if (task.command.audioUri != Uri.EMPTY) {

        task.command.audioUri.path

        audioStartTime = task.command.audioStartTime
        val audioLen = task.command.audioDuration

        // The end is start plus duration, so a start of 2000 and a duration of 5000 give 7000.
        audioEndTime = audioStartTime + audioLen

        Timber.d("[Config]: Audio ${task.command.audioUri}. t: ($audioStartTime, ${audioStartTime + audioEndTime})")
    }

    val outpath = task.command.outpath
    val videoUri = task.command.videoUri
    val startTime = videoStartTime.toInt()
    val endTime = videoEndTime.toInt()

    // Writing 5 again would only repeat the write JobManager made at launch, so it is skipped when
    // the status already matches.
    if (task.status != 5) {
        updateStatus(5, null, true)
    }

    val trimmedVideo: String = context.externalCacheDir?.absolutePath + "/trim.mp4"

    Timber.d("[progress] trim : $trimmedVideo")

    var success = true

    try {
        // step the reported progress from 9% to 51% before trimming starts
        for (i in 9..51) {
            // The loop has 43 steps of 200 ms, so about 8.6 seconds pass before trimming, and each
            // sleep can be interrupted by a cancel.
            Thread.sleep(200)
            val progress = i / 100f
            sendProgress(progress)
            Timber.d("[progress] : $progress")
        }

        // Times are passed as Int, so values above Int.MAX_VALUE wrap when converted.
        VideoEditor.trim(context, videoUri, trimmedVideo, startTime, endTime)

        sendProgress(0.56f)


        // The lambda forwards each fraction the reverse reports to sendProgress.
        VideoEditor.reverse(context, VideoEditor.VideoFile(trimmedVideo), outpath, true, { value: Float -> sendProgress(value) })
    } catch (e: Exception) {
        e.printStackTrace()
        success = false
        handleError(e, "Unexpected error : $e")
    } finally {
        // Runs whether trimming succeeded or threw, so the cache file never outlives the job.
        val vd = File(trimmedVideo)
        if (vd.exists()) {
            vd.delete()
        }
    }

    if (success) {
        // Cleared before onSuccess so the manager's next updateForegroundService treats the slot
        // as free and can launch the next task.
        running.set(false)

        // progress starts at 0 in this runner, so this sets it to 100, and the cap keeps it at 100
        // if it was already higher.
        progress += 100f

        if (progress > 100f)
            progress = 100f

        // Sent as a percentage, not through sendProgress, which would multiply by 100 again.
        val intent = Intent("com.zalvavio.videoreverse.action.jobProgress").apply {
            putExtra("ConverterService:TaskProgress", progress)
        }

        context.sendBroadcast(intent)

        // Awaited before onSuccess so the stored status 1 is in place when the manager broadcasts
        // the finished task.
        updateStatus(1, null, true)

        onSuccess(task)
    }
}
