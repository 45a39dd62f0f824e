/*
 * Describes one task's ffmpeg inputs, output and env values, with typed accessors over them, and
 * converts itself to and from a JSON string so Room can store it in a single column. Env values
 * stay strings and are parsed to Long on every read.
 */
package app.task

import android.net.Uri
import androidx.room.TypeConverter
import org.json.JSONArray
import org.json.JSONObject

/**
 * What a task runs: the input uris (video first, then audio), the output and its format, and env
 * values such as the trim range in milliseconds.
 */
data class Command(
    val inputUris: List<String>,
    val outputUri: String,
    val outputFmt: String,
    val outputArgs: String,
    val outputEnvVariables: Map<String, String>
) {
    /**
     * inputUris[0] throws on an empty list, so every command needs its video input.
     */
    val videoUri: Uri get() = Uri.parse(inputUris[0])
    /**
     * A second entry is optional audio; without it Uri.EMPTY is returned rather than null.
     */
    val audioUri: Uri get() = inputUris.getOrNull(1)?.let(Uri::parse) ?: Uri.EMPTY
    /**
     * Non-numeric text also reads as 0: "abc" fails toLongOrNull, while "1000" gives 1000.
     */
    val videoStartTime: Long get() = env("videoStartTime")
    val videoEndTime: Long get() = env("videoEndTime")
    val audioStartTime: Long get() = env("audioStartTime")
    val audioDuration: Long get() = env("audioDuration")
    val outpath: String get() = outputUri
    val uriString: String get() = outputUri

    /** An env value in milliseconds, 0 when absent. */
    private fun env(name: String): Long = outputEnvVariables[name]?.toLongOrNull() ?: 0L

    /** Stores a command in its task's row as JSON. */
    class Converter {
        /**
         * The env map becomes a nested JSON object, so its keys survive the round trip unchanged.
         */
        @TypeConverter
        fun toJson(command: Command): String = JSONObject()
            .put("inputUris", JSONArray(command.inputUris))
            .put("outputUri", command.outputUri)
            .put("outputFmt", command.outputFmt)
            .put("outputArgs", command.outputArgs)
            .put("outputEnvVariables", JSONObject(command.outputEnvVariables))
            .toString()

        @TypeConverter
        fun fromJson(json: String): Command {
            // fromJson mirrors toJson key for key; a missing key throws JSONException instead of
            // filling a default.
            val o = JSONObject(json)
            val inputs = o.getJSONArray("inputUris")
            val env = o.getJSONObject("outputEnvVariables")
            // Env values come back as strings: {"videoStartTime":"1000"} restores videoStartTime
            // as 1000.
            return Command(
                inputUris = List(inputs.length()) { inputs.getString(it) },
                outputUri = o.getString("outputUri"),
                outputFmt = o.getString("outputFmt"),
                outputArgs = o.getString("outputArgs"),
                outputEnvVariables = env.keys().asSequence().associateWith { env.getString(it) }
            )
        }
    }
}
