/*
 * Builds ffmpeg argument lists for trimming and reversing and runs them through one private
 * runner. Content uris are bridged through cache files: trim copies its input there, reverse
 * writes there and copies the result out, and both delete that file afterwards even on failure.
 * The runner reads ffmpeg's merged output on a second thread, turning progress lines into
 * fractions and keeping the last few other lines for the error message.
 */
package app.video

import android.content.Context
import android.net.Uri
import app.di.AppContainer
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Trims and reverses videos with the ffmpeg binary at WorkingPaths.ffmpegPath. Inputs and outputs
 * may be file paths, file uris or content uris.
 */
object VideoEditor {
    /**
     * A video file that [reverse] reads.
     */
    class VideoFile(val path: String)

    /**
     * Copies [startMs, endMs] of the video at [uri] into [outPath].
     */
    fun trim(context: Context, uri: Uri, outPath: String, startMs: Int, endMs: Int) {
        /**
         * ffmpeg needs a filesystem path, so content input is copied into a temp file; other uris
         * give their path directly.
         */
        val input = if (uri.scheme == "content") copyToCache(context, uri) else null
        try {
            // -ss before -i seeks the input, and -t is a length, not an end: startMs 1000 and
            // endMs 3000 give -ss 1.000 -t 2.000. Progress is ignored here.
            run(listOf("-ss", seconds(startMs), "-i", input?.path ?: uri.path!!, "-t", seconds(endMs - startMs), outPath)) {}
        } finally {
            // Runs whether ffmpeg succeeded or threw, so the copied input never stays in the
            // cache.
            input?.delete()
        }
    }

    /**
     * Writes [source] reversed into [outpath]: the video, and the audio when [reverseAudio] (else
     * the audio is kept as it is). [onProgress] receives fractions from 0 to 1.
     */
    fun reverse(context: Context, source: VideoFile, outpath: String, reverseAudio: Boolean, onProgress: (Float) -> Unit) {
        val outUri = Uri.parse(outpath)
        val toContent = outUri.scheme == "content"
        // A content uri has no path ffmpeg can write, so it writes a fixed cache file first.
        val output = if (toContent) File(context.cacheDir, "reverse_out.mp4") else File(outUri.path!!)
        try {
            // areverse reverses the audio track; -c:a copy passes the audio through without
            // re-encoding, so it then plays forward under the reversed picture.
            val audio = if (reverseAudio) listOf("-af", "areverse") else listOf("-c:a", "copy")
            run(listOf("-i", source.path, "-vf", "reverse") + audio + output.path, onProgress)
            if (toContent) {
                // Copies only after run returned normally; "wt" truncates whatever the uri held
                // before writing.
                context.contentResolver.openOutputStream(outUri, "wt")!!.use { out ->
                    output.inputStream().use { it.copyTo(out) }
                }
            }
        } finally {
            // The cache file is removed on success and failure alike; file outputs are left where
            // ffmpeg wrote them.
            if (toContent) output.delete()
        }
    }

    /**
     * Formats milliseconds as seconds with three decimals; Locale.ROOT keeps the dot, so 1500
     * becomes 1.500 even where the decimal mark is a comma.
     */
    private fun seconds(ms: Int) = "%.3f".format(Locale.ROOT, ms / 1000.0)

    private fun copyToCache(context: Context, uri: Uri): File {
        val file = File.createTempFile("input", null, context.cacheDir)
        context.contentResolver.openInputStream(uri)!!.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        return file
    }

    /**
     * Runs ffmpeg with [args], passing the fraction of the input's duration written so far to
     * [onProgress]. Throws with ffmpeg's last lines when it fails. An interrupt stops ffmpeg.
     */
    private fun run(args: List<String>, onProgress: (Float) -> Unit) {
        // The binary's location comes from JobManager's working paths, so AppContainer must be
        // initialized before any edit runs.
        val ffmpeg = AppContainer.INSTANCE.jobManager.workingPaths.ffmpegPath
        // -progress pipe:1 prints key=value lines on stdout; merging stderr into it lets one
        // reader see both those and the Duration header, and -y overwrites an existing output.
        val process = ProcessBuilder(
            listOf(ffmpeg.path, "-nostdin", "-hide_banner", "-nostats", "-y", "-progress", "pipe:1") + args
        ).redirectErrorStream(true).start()
        // Filled by the reader thread and read only after join, which makes its contents visible
        // to this thread.
        val lastLines = ArrayDeque<String>()
        val reader = Thread {
            val duration = Regex("Duration: (\\d+):(\\d+):(\\d+\\.\\d+)")
            val progressLine = Regex("\\w+=.*")
            var durationUs = 0.0
            // Reading to the end also drains the pipe, so ffmpeg never stalls on a full output
            // buffer.
            process.inputStream.bufferedReader().forEachLine { line ->
                val time = duration.find(line)?.destructured
                // Only the first Duration line counts: 00:01:02.50 gives (0*60+1)*60+62.5 = 122.5
                // s, or 122,500,000 µs.
                if (time != null && durationUs == 0.0) {
                    val (h, m, s) = time
                    durationUs = ((h.toInt() * 60 + m.toInt()) * 60 + s.toDouble()) * 1e6
                }
                // Against that duration, out_time_us=61250000 reports 0.5; values are clamped to
                // 0..1 and skipped until a duration is known.
                val written = if (line.startsWith("out_time_us=")) line.substringAfter('=').toDoubleOrNull() else null
                if (written != null && durationUs > 0) {
                    onProgress((written / durationUs).coerceIn(0.0, 1.0).toFloat())
                } else if (!line.matches(progressLine)) {
                    lastLines.addLast(line)
                    if (lastLines.size > 5) lastLines.removeFirst()
                }
            }
        }.apply { start() }
        try {
            // waitFor throws if this thread is interrupted, and the finally then kills ffmpeg.
            val code = process.waitFor()
            // Joining before reading lastLines ensures the message holds ffmpeg's final output.
            reader.join()
            if (code != 0) {
                throw IOException("ffmpeg exited with $code: ${lastLines.joinToString("\n")}")
            }
        } finally {
            // Also runs after a normal exit, when the process has already ended.
            process.destroyForcibly()
        }
    }
}
