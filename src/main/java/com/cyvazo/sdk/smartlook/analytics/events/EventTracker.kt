/*
 * Buffers analytics events in memory, adds session and user properties to them, writes them to
 * per-session files and hands batches to RecordingUploader. Each tracking method checks canTrack,
 * merges its own properties with the stored ones and passes an Event to enqueueEvent. enqueueEvent
 * appends the event under a lock and, on first use, starts a periodic flush every 20 seconds; more
 * than 100 pending events force an immediate flush. Timed events wait in a map keyed by a
 * generated id until they are stopped or canceled, and their duration is measured at that point.
 * Calling flush with isSessionFinished blocks further tracking and stops the scheduler until
 * resetSessionFinished is called.
 */
package com.cyvazo.sdk.smartlook.analytics.events

import android.os.Bundle
import com.cyvazo.sdk.smartlook.analytics.SessionTracker
import com.cyvazo.sdk.smartlook.analytics.event.ApplicationNotRespondingEvent
import com.cyvazo.sdk.smartlook.analytics.event.CrashEvent
import com.cyvazo.sdk.smartlook.analytics.event.CustomEventStop
import com.cyvazo.sdk.smartlook.analytics.event.Event
import com.cyvazo.sdk.smartlook.analytics.event.RequestEvent
import com.cyvazo.sdk.smartlook.analytics.event.ScreenEvent
import com.cyvazo.sdk.smartlook.analytics.event.SelectorEvent
import com.cyvazo.sdk.smartlook.analytics.interaction.model.SelectorEvent as ViewSelector
import com.cyvazo.sdk.smartlook.sync.RecordingUploader
import com.cyvazo.sdk.smartlook.check.EventsRequest
import com.cyvazo.sdk.smartlook.interceptors.model.InterceptedRequest
import com.cyvazo.sdk.smartlook.services.ServiceLocator
import com.cyvazo.sdk.smartlook.util.ErrorLogger
import com.cyvazo.sdk.smartlook.util.FileStorage
import com.cyvazo.sdk.smartlook.util.IdGenerator
import com.cyvazo.sdk.smartlook.util.JsonUtils
import com.cyvazo.sdk.smartlook.util.Logger
import com.cyvazo.sdk.smartlook.util.SdkSettings
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Only pendingEvents is accessed inside synchronized blocks on this instance; timedEvents, the
 * property caches and flushExecutor are plain fields.
 */
class EventTracker {

    companion object {
        val TAG: String = EventTracker::class.java.simpleName
        /**
         * 20 s gives 20,000 ms, used as both the initial delay and the period of the flush task.
         */
        val FLUSH_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(20)
    }

    /**
     * The start time is taken when the object is built, which happens inside
     * startTimedCustomEvent, so the duration covers the span from start to stop or cancel.
     */
    class TimedEvent(
        val eventName: String,
        val properties: JSONObject?
    ) {
        val startTimeMillis: Long = System.currentTimeMillis()
    }

    /**
     * Both collaborators are resolved from ServiceLocator on first access, so
     * ServiceLocator.instance must be ready before the first tracking call or flush.
     */
    private val uploadApiHandler: RecordingUploader by lazy { ServiceLocator.instance.uploadApiHandler }

    private val sessionHandler: SessionTracker by lazy { ServiceLocator.instance.sessionHandler }

    // common

    protected var sessionFinished = false

    // event-stack

    protected var pendingEvents = arrayListOf<Event>()

    // timed event

    private val timedEvents = HashMap<String, TimedEvent>()

    // properties

    private var combinedProperties: JSONObject? = null
    /**
     * sessionProperties and userProperties cache the JSON strings kept in SdkSettings, and
     * combinedProperties above caches their merge; null means not yet loaded, so the loaders try
     * storage again on every call while the value is null.
     */
    private var sessionProperties: JSONObject? = null
    private var userProperties: JSONObject? = null

    // scheduler

    private var flushExecutor: ScheduledThreadPoolExecutor? = null

    // common

    private val canTrack: Boolean
        get() = sessionHandler.isAnalyticsEnabled && !sessionFinished

    // --- scheduler

    private fun scheduleFlush(runnable: Runnable) {
        // The executor is created once; while it exists, later calls return without using the
        // runnable they were given.
        if (flushExecutor == null) {
            flushExecutor = ScheduledThreadPoolExecutor(2).apply {
                // Two core threads run the fixed-rate flush task, first after 20,000 ms and then
                // every 20,000 ms.
                scheduleAtFixedRate(runnable, FLUSH_INTERVAL_MILLIS, FLUSH_INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
            }
        }
    }

    private fun shutdownExecutor() {
        // After shutdown a ScheduledThreadPoolExecutor by default runs no further periodic
        // executions; setting the field to null lets the next enqueueEvent create a new executor.
        flushExecutor?.shutdown()
        flushExecutor = null
    }

    // --- track event

    fun track(eventName: String) {
        // The cast picks the JSONObject? overload over the Bundle? one for a plain null argument.
        track(eventName, null as JSONObject?)
    }

    fun track(eventName: String, bundle: Bundle?) {
        track(eventName, JsonUtils.bundleToJson(bundle))
    }

    fun track(eventName: String, properties: JSONObject?) {
        Logger.log(-1, TAG, "track(): eventName=[$eventName] canTrack=[$canTrack]")
        if (canTrack) {
            // The call's own properties are listed before the combined session and user
            // properties; mergeJsons decides which value wins on a shared key.
            val eventProperties = JsonUtils.mergeJsons(listOf(properties, buildCombinedProperties()), false)
            enqueueEvent(Event(eventName, eventProperties))
        }
    }

    // --- timed event

    fun startTimedCustomEvent(eventName: String): String? {
        return startTimedCustomEvent(eventName, null as JSONObject?)
    }

    fun startTimedCustomEvent(eventName: String, bundle: Bundle?): String? {
        return startTimedCustomEvent(eventName, JsonUtils.bundleToJson(bundle))
    }

    fun startTimedCustomEvent(eventName: String, properties: JSONObject?): String? {
        Logger.log(-1, TAG, "startTimedCustomEvent(): eventName=[$eventName] canTrack=[$canTrack]")
        return if (canTrack) {
            // The returned id is the only handle for stopping or canceling this event; when
            // tracking is blocked nothing is stored and null is returned.
            val eventId = IdGenerator.generateId()
            // Start properties are kept as given and merged only when the event ends, together
            // with the end properties and the combined properties current at that time.
            timedEvents[eventId] = TimedEvent(eventName, properties)
            eventId
        } else {
            null
        }
    }

    fun cancelTimedCustomEvent(eventId: String, reason: String) {
        cancelTimedCustomEvent(eventId, reason, null as JSONObject?)
    }

    fun cancelTimedCustomEvent(eventId: String, reason: String, bundle: Bundle?) {
        cancelTimedCustomEvent(eventId, reason, JsonUtils.bundleToJson(bundle))
    }

    fun cancelTimedCustomEvent(eventId: String, reason: String, properties: JSONObject?) {
        Logger.log(-1, TAG, "cancelTimedCustomEvent(): eventId=[$eventId]canTrack=[$canTrack]")
        if (canTrack) {
            // remove returns null for an unknown or already ended id, so a second stop or cancel
            // does nothing.
            timedEvents.remove(eventId)?.let {
                val eventProperties = JsonUtils.mergeJsons(listOf(it.properties, properties, buildCombinedProperties()), false)
                // For example, a start at 1,000 ms and a cancel at 4,500 ms give a duration of
                // 3,500 ms.
                val duration = System.currentTimeMillis() - it.startTimeMillis

                // Setting canceledReason is what marks this event as canceled rather than stopped.
                enqueueEvent(
                    CustomEventStop(
                        eventName = it.eventName,
                        eventDuration = duration,
                        eventProperties = eventProperties,
                        canceledReason = reason
                    )
                )
            }
        }
    }

    fun stopTimedCustomEvent(eventId: String) {
        stopTimedCustomEvent(eventId, null as JSONObject?)
    }

    fun stopTimedCustomEvent(eventId: String, bundle: Bundle?) {
        stopTimedCustomEvent(eventId, JsonUtils.bundleToJson(bundle))
    }

    fun stopTimedCustomEvent(eventId: String, properties: JSONObject?) {
        Logger.log(-1, TAG, "stopTimedCustomEvent(): eventId=[$eventId] canTrack=[$canTrack]")
        if (canTrack) {
            // The same lookup and merge as cancellation, but the CustomEventStop carries no
            // reason.
            timedEvents.remove(eventId)?.let {
                val eventProperties = JsonUtils.mergeJsons(listOf(it.properties, properties, buildCombinedProperties()), false)
                val duration = System.currentTimeMillis() - it.startTimeMillis

                enqueueEvent(
                    CustomEventStop(
                        eventName = it.eventName,
                        eventDuration = duration,
                        eventProperties
                    )
                )
            }
        }
    }

    fun cancelAllTimedEvents(reason: String) {
        Logger.log(-1, TAG, "Canceling all timed events because of: $reason")
        // iterate over a copy of the ids, canceling removes entries from the map
        for (eventId in ArrayList(timedEvents.keys)) {
            cancelTimedCustomEvent(eventId, reason)
        }
    }

    // - ANR

    fun trackAnr(stackTrace: String) {
        if (canTrack) {
            // ANR events use the cached combined properties without any extra properties of their
            // own.
            enqueueEvent(ApplicationNotRespondingEvent(stackTrace, buildCombinedProperties()))
        }
    }

    // - crash

    fun trackCrash(crashStackTrace: String, screenName: String, crashProperties: JSONObject) {
        if (canTrack) {
            // Crash and request events read the session and user properties directly instead of
            // using the combinedProperties cache.
            val eventProperties = JsonUtils.mergeJsons(listOf(crashProperties, loadSessionProperties(), loadUserProperties()), false)
            enqueueEvent(
                CrashEvent(
                    crashStackTrace,
                    screenName,
                    eventProperties
                )
            )
        }
    }

    // - request

    fun trackInterceptedRequest(interceptedRequest: InterceptedRequest) {
        if (canTrack) {
            val eventProperties = JsonUtils.mergeJsons(listOf(interceptedRequest.toJson(), loadSessionProperties(), loadUserProperties()), false)
            enqueueEvent(RequestEvent(interceptedRequest, eventProperties))
        }
    }

    // - screen

    private fun buildViewProperties(viewType: String): JSONObject? {
        // The view-type JSON comes first, followed by the combined properties, in the merge passed
        // to ScreenEvent.
        return JsonUtils.mergeJsons(
            listOf(
                ScreenEvent.Companion.generateViewTypeJson(viewType),
                buildCombinedProperties()
            ),
            false
        )
    }

    fun trackViewState(id: String, screenName: String, timestamp: Long, viewType: String, viewState: String) {
        if (canTrack) {
            // ScreenEvent maps the viewState string to an event type; the timestamp is the one
            // supplied by the caller, not the current time.
            enqueueEvent(
                ScreenEvent(
                    id,
                    screenName,
                    timestamp,
                    ScreenEvent.Companion.viewStateToEventType(viewState),
                    buildViewProperties(viewType)
                )
            )
        }
    }

    // - selector

    fun trackViewSelector(type: String, selector: ViewSelector) {
        if (canTrack) {
            enqueueEvent(SelectorEvent(type, selector, buildCombinedProperties()))
        }
    }

    // --- properties

    fun updateProperties(properties: JSONObject?, forUser: Boolean) {
        // A null update returns at once, so nothing is merged or saved.
        properties ?: return

        val updateProperties = JsonUtils.copy(properties)

        if (forUser) {
            // The update is merged into the loaded existing properties, and the save also clears
            // combinedProperties so the next event rebuilds it.
            userProperties = JsonUtils.merge(loadUserProperties(), updateProperties, forUser)
            saveUserProperties()
        } else {
            sessionProperties = JsonUtils.merge(loadSessionProperties(), updateProperties, forUser)
            saveSessionProperties()
        }
    }

    fun removeProperty(propertyKey: String) {
        // Loading first fills the caches from storage; otherwise a cache that was never loaded
        // would be null and the stored key would not be removed.
        loadSessionProperties()
        loadUserProperties()

        // The key is removed from every scope that has properties, and each changed scope is saved
        // on its own.
        sessionProperties?.let {
            it.remove(propertyKey)
            saveSessionProperties()
        }
        userProperties?.let {
            it.remove(propertyKey)
            saveUserProperties()
        }
    }

    fun clearProperties() {
        // Nulling the caches makes the next access read from storage, which
        // SdkSettings.clearProperties has just cleared.
        combinedProperties = null
        sessionProperties = null
        userProperties = null

        SdkSettings.clearProperties()
    }

    private fun buildCombinedProperties(): JSONObject? {
        // The merge is computed once and reused until saveSessionProperties, saveUserProperties or
        // clearProperties sets it to null.
        if (combinedProperties == null) {
            val sessionProperties = loadSessionProperties()
            val userProperties = loadUserProperties()

            combinedProperties = JsonUtils.mergeJsons(listOf(sessionProperties, userProperties), false)
        }

        return combinedProperties
    }

    private fun loadSessionProperties(): JSONObject? {
        if (sessionProperties == null) {
            // A read or parse failure is logged and leaves the cache null, so the read is tried
            // again on the next call.
            try {
                val storedProperties = SdkSettings.getSessionProperties()
                if (storedProperties != null) {
                    sessionProperties = JSONObject(storedProperties)
                }
            } catch (e: Exception) {
                ErrorLogger.logError(-1, TAG, e)
            }
        }

        return sessionProperties
    }

    private fun loadUserProperties(): JSONObject? {
        if (userProperties == null) {
            try {
                val storedProperties = SdkSettings.getUserProperties()
                if (storedProperties != null) {
                    userProperties = JSONObject(storedProperties)
                }
            } catch (e: Exception) {
                ErrorLogger.logError(-1, TAG, e)
            }
        }

        return userProperties
    }

    private fun saveSessionProperties() {
        // The merged cache is cleared before the save so that events tracked after this point get
        // the new values.
        combinedProperties = null
        SdkSettings.setSessionProperties(sessionProperties.toString())
    }

    private fun saveUserProperties() {
        combinedProperties = null
        SdkSettings.setUserProperties(userProperties.toString())
    }

    // --- pending events

    private fun enqueueEvent(event: Event) {
        // The lock matches the one in drainPendingEvents, so an add cannot land in a list that has
        // already been swapped out.
        synchronized(this) {
            pendingEvents.add(event)
        }
        // Only the first enqueue actually starts the periodic task; a new flush task is still
        // created on every call.
        scheduleFlush(createFlushTask())
        // The 101st pending event triggers a flush on the calling thread instead of waiting for
        // the timer.
        if (pendingEvents.count() > 100) {
            flushPendingEvents()
        }
    }

    private fun drainPendingEvents(): ArrayList<Event> {
        synchronized(this) {
            // Copying and then replacing the list hands the caller a snapshot, while later events
            // collect in a fresh list.
            val events = ArrayList<Event>(pendingEvents)
            pendingEvents = ArrayList()
            return events
        }
    }

    private fun createFlushTask(): Runnable {
        return object : Runnable {
            override fun run() {
                // Runs on an executor thread every 20 seconds once scheduling has started.
                flushPendingEvents()
            }
        }
    }

    private fun flushPendingEvents() {
        // An empty buffer returns early, so a timer tick with no events writes and uploads
        // nothing.
        if (pendingEvents.isEmpty()) {
            return
        }

        // Event data

        val events = drainPendingEvents()

        // Write to temp file

        if (sessionHandler.isRecording) {
            writeEventsToTempFile(events, sessionHandler.getSessionByKey("").name)
        }

        // Write to file

        val sessionName = sessionHandler.getSessionByKey("").name
        val eventFile = writeEventsToFile(events, sessionName)

        // Upload

        if (sessionHandler.isRecordingPaused && sessionHandler.isAnalyticsEnabled) {
            uploadApiHandler.uploadEventsBatch(
                eventFile,
                null,
                EventsRequest(events),
                false,
                sessionHandler.getSessionByKey("").recordingOrder
            )
        }
    }

    fun resetSessionFinished() {
        sessionFinished = false
    }

    // --- temp write

    private fun persistEvents(eventStackArray: ArrayList<Event>?, key: String) {
        // A null or empty list returns without creating any file; the temporary copy is written
        // only while recording.
        eventStackArray?.let {
            if (it.isNotEmpty()) {
                if (sessionHandler.isRecording) {
                    writeEventsToTempFile(it, key)
                }
                writeEventsToFile(it, key)
            }
        }
    }

    private fun writeEventsToFile(data: ArrayList<Event>, key: String): File {
        // Session name and recording order both come from the session for the given key and
        // together select the events file.
        val sessionName = sessionHandler.getSessionByKey(key).name
        val sessionRecordingOrder = sessionHandler.getSessionByKey(key).recordingOrder

        val eventsFile = FileStorage.getEventsFile(true, sessionName, sessionRecordingOrder)
        FileStorage.writeEvents(eventsFile, data)
        return eventsFile
    }

    private fun writeEventsToTempFile(data: ArrayList<Event>, key: String): File {
        val sessionName = sessionHandler.getSessionByKey(key).name
        val sessionRecordingOrder = sessionHandler.getSessionByKey(key).recordingOrder

        val tmpFile = FileStorage.getTempEventsFile(true, sessionName, sessionRecordingOrder)
        FileStorage.writeEvents(tmpFile, data)
        return tmpFile
    }


    // --- flush

    fun clearSession() {
        val sessionName = sessionHandler.sessionName
        // Deletes the analytics folder and the events file of the current session and throws away
        // any events not yet flushed.
        FileStorage.deleteFile(FileStorage.getAnalyticsFolder(true, false, sessionName))
        FileStorage.deleteFile(FileStorage.getEventsFile(true, false, sessionName))

        pendingEvents = arrayListOf()
    }

    fun getWholeSessionEventsStack(sessionKey: String, recordOrder: Int): ArrayList<Event> {
        Logger.log(-1, TAG, "getWholeSessionEventsStack(): sessionKey=[$sessionKey] recordOrder=[$recordOrder]")

        // Pending events are drained and written to the session file before the stored events file
        // for recordOrder is read.
        val events = drainPendingEvents()
        writeEventsToFile(events, sessionKey)

        val eventsFile = FileStorage.getEventsFile(true, false, sessionKey, recordOrder.toString())
        val combinedEvents: ArrayList<Event> = FileStorage.readEvents(eventsFile)

        // The stored file is deleted after reading, so a second call on the same key and order
        // finds none of these stored events.
        FileStorage.deleteFile(eventsFile)

        combinedEvents.addAll(events)

        // Of the stored plus drained events, only those flagged isCustomEvent are returned.
        return ArrayList(combinedEvents.filter { it.isCustomEvent })
    }

    fun flush(isSessionFinished: Boolean, skipUpload: Boolean, key: String) {
        Logger.log(-1, TAG, String.format("Flushing events: isSessionFinished=[%b]", isSessionFinished))

        // Setting sessionFinished makes canTrack false, so tracking calls are dropped until
        // resetSessionFinished, and stopping the executor ends the periodic flushes.
        if (isSessionFinished) {
            sessionFinished = true
            shutdownExecutor()
        }

        val events = drainPendingEvents()
        // The remaining pending events are saved under the given key before the stored folders are
        // scanned.
        persistEvents(events, key)

        val sessionName = sessionHandler.getSessionName()
        val analyticsFolder = FileStorage.getAnalyticsFolder(true, true, sessionName)

        // Each entry of the analytics folder is handled as one folder whose name serves as a
        // session key; a null listing means no iterations.
        for (folder in analyticsFolder.listFiles() ?: emptyArray()) {
            // initing files

            val currentSessionName = sessionHandler.getSessionName()
            val analyticsFolderPath = FileStorage.getAnalyticsFolder(true, true, currentSessionName, folder.name)

            // getting stored stack

            val storedEvents: ArrayList<Event> = FileStorage.readEvents(analyticsFolderPath)

            // getting temp stack

            val cachedEventsFiles = ArrayList<File>()
            // Every file in the folder is collected and passed to the upload together with the
            // stored events.
            cachedEventsFiles.addAll(folder.listFiles().toList())

            // uploading stored events unless the upload is skipped

            Logger.log(-1, TAG, "flush(): just before loadAnalyticsEventsFromFolder: isSessionFinished=[$isSessionFinished]")

            // Nothing is uploaded when skipUpload is set or the folder holds no stored events.
            if (!skipUpload && storedEvents.isNotEmpty()) {
                Logger.log(-1, TAG, String.format("flush(): analyticsFolderPath=[%s]", analyticsFolderPath.path))
                ErrorLogger.logFiles(-1, TAG, cachedEventsFiles, "flush(): cachedEventsFiles=[%s]")

                // The upload also requires the folder name to be a known session key and analytics
                // to be enabled, and the file argument is passed only when the session is
                // finished.
                if (sessionHandler.hasSessionKey(folder.name) && sessionHandler.isAnalyticsEnabled) {
                    uploadApiHandler.uploadEventsBatch(
                        if (isSessionFinished) analyticsFolderPath else null,
                        cachedEventsFiles.toTypedArray(),
                        EventsRequest(storedEvents),
                        false,
                        folder.name
                    )
                }
            }
        }
    }
}
