package com.cyvazo.sdk.smartlook.util

import android.graphics.Bitmap
import com.cyvazo.sdk.smartlook.analytics.event.Event
import com.cyvazo.sdk.smartlook.json.JsonDeserializer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * The SDK's files, one folder per session under the app's cache:
 * SESSION/analytics/ORDER/events-N.json (the batches of events of one recording order, each a JSON
 * array), SESSION/analytics_temp/ORDER/events.json (the events taken while recording ORDER, for its
 * record), SESSION/config/check.txt and SESSION/config/ORDER (the server's check and init answers),
 * SESSION/video/ORDER/{video.zip,duration.txt} (the frames of recording ORDER in
 * SESSION/video/ORDER/frames, their list in SESSION/video/ORDER/{frames.txt,frames.json}),
 * SESSION/records/ORDER/record.json (the record of a closed recording) and
 * SESSION/events/ORDER/record.json (the same record, moved there once the recording is rendered).
 * With create set, the folders on the path are made.
 */
object FileStorage {

    /** Set with the SDK's context (see Config). */
    @JvmField
    var cacheDirPath: String = ""

    /**
     * Builds cacheDirPath/sessionName[/kind]/names. For example, ("s1", "video", "3", "frames")
     * gives s1/video/3/frames. A failed mkdirs is not reported, and the File is returned anyway.
     */
    private fun folder(create: Boolean, sessionName: String, kind: String?, vararg names: String): File {
        var file = File(cacheDirPath, sessionName)
        if (kind != null) file = File(file, kind)
        for (name in names) file = File(file, name)
        if (create) file.mkdirs()
        return file
    }

    /**
     * Only the folder is made; the file itself is not created.
     */
    private fun file(create: Boolean, folder: File, name: String): File {
        if (create) folder.mkdirs()
        return File(folder, name)
    }

    // --- folders

    @JvmStatic
    fun getSessionFolder(create: Boolean, mkdirs: Boolean, sessionName: String, vararg names: String) =
        folder(create && mkdirs, sessionName, null, *names)

    /**
     * Folders are made only when both create and mkdirs are set.
     */
    @JvmStatic
    fun getAnalyticsFolder(create: Boolean, mkdirs: Boolean, sessionName: String, vararg names: String) =
        folder(create && mkdirs, sessionName, "analytics", *names)

    @JvmStatic
    fun getVideoFolder(create: Boolean, mkdirs: Boolean, sessionName: String, vararg names: String) =
        folder(create && mkdirs, sessionName, "video", *names)

    @JvmStatic
    fun getRecordsFolder(create: Boolean, mkdirs: Boolean, sessionName: String, vararg names: String) =
        folder(create && mkdirs, sessionName, "records", *names)

    @JvmStatic
    fun getEventsFolder(create: Boolean, mkdirs: Boolean, sessionName: String, vararg names: String) =
        folder(create && mkdirs, sessionName, "events", *names)

    /** The path of the session's video folder, or of a folder in it. */
    @JvmStatic
    fun getSessionPath(create: Boolean, mkdirs: Boolean, sessionName: String, vararg names: String): String =
        getVideoFolder(create, mkdirs, sessionName, *names).path

    @JvmStatic
    fun getConfigDir(create: Boolean, mkdirs: Boolean, sessionName: String) = folder(create && mkdirs, sessionName, "config")

    // --- files

    private val batches = AtomicInteger()

    /** A new file for the next batch of events of a recording order, beside the batches not yet sent. */
    @JvmStatic
    fun getEventsFile(create: Boolean, sessionName: String, recordingOrder: String) =
        file(create, folder(false, sessionName, "analytics", recordingOrder), "events-${System.currentTimeMillis()}-${batches.incrementAndGet()}.json")

    /** The events taken while recording ORDER (names: ORDER), for its record. */
    @JvmStatic
    fun getEventsFile(create: Boolean, mkdirs: Boolean, sessionName: String, vararg names: String) =
        file(create, folder(false, sessionName, "analytics_temp", *names), "events.json")

    /**
     * This is the same file the vararg getEventsFile gives for names = ORDER.
     */
    @JvmStatic
    fun getTempEventsFile(create: Boolean, sessionName: String, recordingOrder: String) =
        file(create, folder(false, sessionName, "analytics_temp", recordingOrder), "events.json")

    @JvmStatic
    fun getCheckResponseFile(create: Boolean, sessionName: String) = file(create, folder(false, sessionName, "config"), "check.txt")

    /**
     * Each recording order has its own init answer, in a file named just ORDER beside check.txt.
     */
    @JvmStatic
    fun getInitResponseFile(create: Boolean, sessionName: String, recordingOrder: String) =
        file(create, folder(false, sessionName, "config"), recordingOrder)

    @JvmStatic
    fun getVideoFile(create: Boolean, sessionName: String, recordingOrder: String) =
        file(create, folder(false, sessionName, "video", recordingOrder), "video.zip")

    @JvmStatic
    fun getDurationFile(create: Boolean, sessionName: String, recordingOrder: String) =
        file(create, folder(false, sessionName, "video", recordingOrder), "duration.txt")

    /**
     * Frames are named by their index: batch 3, frame 12 is SESSION/video/3/frames/12.jpg.
     */
    @JvmStatic
    fun getFrameFile(create: Boolean, sessionName: String, batch: Int, frame: Int) =
        file(create, folder(false, sessionName, "video", batch.toString(), "frames"), "$frame.jpg")

    /** The frame list of a recording, as the lines "fileName 'N.jpg'" and "duration SECONDS". */
    @JvmStatic
    fun getConfigFile(create: Boolean, sessionName: String, batch: Int) =
        file(create, folder(false, sessionName, "video", batch.toString()), "frames.txt")

    /** The frame list of a recording as JSON: fileName, duration and generalTime of each frame. */
    @JvmStatic
    fun getConfigJsonPath(create: Boolean, sessionName: String, batch: Int) =
        file(create, folder(false, sessionName, "video", batch.toString()), "frames.json")

    /** The record of a closed recording, until the recording is rendered. */
    @JvmStatic
    fun getClosedRecordFile(create: Boolean, sessionName: String, recordingOrder: String) =
        file(create, folder(false, sessionName, "records", recordingOrder), "record.json")

    /** The record of a rendered recording: there, the recording is ready to upload. */
    @JvmStatic
    fun getRecordFile(create: Boolean, sessionName: String, recordingOrder: String) =
        file(create, folder(false, sessionName, "events", recordingOrder), "record.json")

    // --- reading and writing

    @JvmStatic
    fun readText(file: File): String? = if (file.isFile) file.readText() else null

    /**
     * The parent folders are made first, so they need not exist beforehand. The text is written as
     * UTF-8 and replaces any earlier content.
     */
    @JvmStatic
    fun writeText(text: String, file: File) {
        file.parentFile?.mkdirs()
        file.writeText(text)
    }

    /** A JSONObject or JSONArray. */
    @JvmStatic
    fun writeJson(json: Any, file: File) = writeText(json.toString(), file)

    /**
     * quality is JPEG's 0..100. The stream is closed even if compress throws.
     */
    @JvmStatic
    fun saveBitmap(bitmap: Bitmap, quality: Int, file: File) {
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    }

    /** Reads a model through its companion's JsonDeserializer; null when the file is missing or unreadable. */
    @JvmStatic
    fun readJson(file: File, type: Class<*>): Any? {
        // A missing file, or a folder, gives null without logging; only a failed parse is logged.
        val text = readText(file) ?: return null
        // type must have a public static Companion field holding a JsonDeserializer, as
        // InterceptedRequest has. Otherwise the result is null.
        return try {
            (type.getField("Companion").get(null) as JsonDeserializer<*>).fromJson(JSONObject(text))
        } catch (e: Exception) {
            ErrorLogger.logError(-1, "FileStorage", e)
            null
        }
    }

    /** Events of a file, or of every file in a folder, in file order. */
    @JvmStatic
    fun readEvents(file: File): ArrayList<Event> {
        val events = ArrayList<Event>()
        // Files are sorted by path as strings, which puts events-TIME-N.json batches in time order
        // when their times differ. An unreadable folder gives no events.
        if (file.isDirectory) {
            file.listFiles()?.sorted()?.forEach { events.addAll(readEvents(it)) }
        } else {
            // A file that is not a JSON array throws JSONException to the caller.
            readText(file)?.let { events.addAll(Event.Companion.fromJsonArray(JSONArray(it))) }
        }
        return events
    }

    /** Adds the events to those already in the file. */
    @JvmStatic
    fun writeEvents(file: File, events: List<Event>) {
        // This is not atomic: the whole file is read, appended to and rewritten. Only one writer
        // may use a file at a time, or events are lost.
        val array = readText(file)?.let { JSONArray(it) } ?: JSONArray()
        events.forEach { array.put(it.toJson()) }
        writeText(array.toString(), file)
    }

    /**
     * True when the folder or any folder below it holds a file. Empty folders alone give false,
     * and a plain file counts as itself.
     */
    @JvmStatic
    fun hasFiles(folder: File): Boolean = folder.walkTopDown().any { it.isFile }

    @JvmStatic
    fun fileExists(file: File): Boolean = file.exists()

    @JvmStatic
    fun deleteFile(file: File) {
        // Removes a folder with everything in it. A file that does not exist is not an error.
        file.deleteRecursively()
    }

    @JvmStatic
    fun delete(path: String) = deleteFile(File(path))

    @JvmStatic
    fun deleteFiles(files: Array<File>?) {
        // A null array, which listFiles gives on failure, does nothing.
        files?.forEach { deleteFile(it) }
    }
}
