/*
 * Uploads a recording's video, event and record data as one multipart request, and sends batches
 * of analytics events separately, for either the live session or one taken from cache, chosen by
 * the fromCache flag. Both public upload methods follow the same path. They check whether the
 * network allows uploading, then build a bundle of endpoint URL, body and query parameters from
 * stored files and session responses. They then call syncSession on the recorder handler and send
 * through the REST handler with a callback. On success the uploaded files are deleted; on failure,
 * cached uploads are reported to the cache handler.
 */
package com.cyvazo.sdk.smartlook.sync;

import com.cyvazo.sdk.smartlook.analytics.event.Event;
import com.cyvazo.sdk.smartlook.analytics.model.RecordData;
import com.cyvazo.sdk.smartlook.api.ApiRequests;
import com.cyvazo.sdk.smartlook.api.ResponseCallback;
import com.cyvazo.sdk.smartlook.api.Server;
import com.cyvazo.sdk.smartlook.check.CheckResponse;
import com.cyvazo.sdk.smartlook.check.EventsRequest;
import com.cyvazo.sdk.smartlook.check.GeneralResponse;
import com.cyvazo.sdk.smartlook.check.InitResponse;
import com.cyvazo.sdk.smartlook.api.request.UrlFormatter;
import com.cyvazo.sdk.smartlook.api.client.model.QueryParam;
import com.cyvazo.sdk.smartlook.api.client.model.multipart.MultipartPart;
import com.cyvazo.sdk.smartlook.api.client.model.multipart.RecordDataPart;
import com.cyvazo.sdk.smartlook.api.client.model.multipart.VideoDataPart;
import com.cyvazo.sdk.smartlook.json.JsonConversionHandler;
import com.cyvazo.sdk.smartlook.util.FileStorage;
import com.cyvazo.sdk.smartlook.util.Logger;
import com.cyvazo.sdk.smartlook.util.NetworkUtils;
import com.cyvazo.sdk.smartlook.util.SdkSettings;

import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session and recording lookups and getCacheHandler are inherited from SessionAccessor.
 */
public final class RecordingUploader
  extends SessionAccessor
{
  public static final Companion Companion = new Companion();
  public static final String TAG = RecordingUploader.class.getSimpleName();
  /**
   * Each Lazy resolves its service from the provider on the first getValue and reuses it for the
   * life of this uploader. Kotlin's default lazy mode synchronizes that first call.
   */
  public final Lazy jsonConversionHandlerLazy = LazyKt.lazy(JsonConversionHandlerProvider.INSTANCE);
  public final Lazy recorderApiHandlerLazy = LazyKt.lazy(RecordingManagerProvider.INSTANCE);
  public final Lazy restHandlerLazy = LazyKt.lazy(ApiHandlerProvider.INSTANCE);
  public final Lazy serverLazy = LazyKt.lazy(ServerConfigProvider.INSTANCE);

  private final JsonConversionHandler getJsonConversionHandler()
  {
    return (JsonConversionHandler)jsonConversionHandlerLazy.getValue();
  }

  private final RemoteSessionSync getRecorderApiHandler()
  {
    return (RemoteSessionSync)recorderApiHandlerLazy.getValue();
  }

  private final ApiRequests getRestHandler()
  {
    return (ApiRequests)restHandlerLazy.getValue();
  }

  private final Server getServer()
  {
    return (Server)serverLazy.getValue();
  }

  /**
   * The raw record text is sent unchanged under this part name. The record_data part carries a
   * converted form of the same text.
   */
  private final RecordDataPart buildEventDataPart(String eventsJson)
  {
    return new RecordDataPart("event_data", eventsJson);
  }

  /**
   * The record text and the duration are read before any session lookup, so a missing file fails
   * first. Every exception thrown here is caught by uploadRecording and routed to
   * handleRecordingFailure.
   */
  private final RecordingDataBundle buildRecordingBundle(boolean fromCache, String sessionName, String recordingOrder)
    throws RecordingUploader.MissingRecordFileException, RecordingUploader.MissingDurationException, RecordingUploader.MissingIdException, JSONException
  {
    String eventsJson = readRecordFile(sessionName, recordingOrder);
    long duration = parseRecordingDuration(sessionName, recordingOrder);
    CheckResponse session = getSessionCheckResponse(fromCache, sessionName);
    InitResponse recording = getRecordingForSession(fromCache, recordingOrder, sessionName);
    // Both responses are needed. The session supplies the writer host, store group and vid; the
    // recording supplies rid.
    if ((session == null) || (recording == null)) {
      throw new MissingIdException();
    }
    String url = UrlFormatter.INSTANCE.formatRecordingUrl(session.getRecording().getWriterHost());
    // Part order is video_data, event_data, record_data. Building record_data parses eventsJson,
    // so malformed JSON throws JSONException here, before the rid and vid checks.
    List<MultipartPart> parts = Arrays.asList(new MultipartPart[] { buildVideoDataPart(sessionName, recordingOrder), buildEventDataPart(eventsJson), buildRecordDataPart(recordingOrder, eventsJson) });
    // There are five fixed slots: group, rid, vid, serverHost, duration. A null rid or vid aborts
    // with MissingIdException rather than sending an incomplete query.
    QueryParam[] queryParams = new QueryParam[5];
    queryParams[0] = new QueryParam("group", session.getOptions().getStoreGroup());
    String rid = recording.getRid();
    if (rid == null) {
      throw new MissingIdException();
    }
    queryParams[1] = new QueryParam("rid", rid);
    String vid = session.getVid();
    if (vid == null) {
      throw new MissingIdException();
    }
    queryParams[2] = new QueryParam("vid", vid);
    queryParams[3] = new QueryParam("serverHost", getServer().getHost());
    queryParams[4] = new QueryParam("duration", duration);
    List<QueryParam> queries = Arrays.asList(queryParams);
    return new RecordingDataBundle(url, parts, queries);
  }

  private final VideoDataPart buildVideoDataPart(String sessionName, String recordingOrder)
  {
    File videoFile = FileStorage.getVideoFile(false, sessionName, recordingOrder);
    return new VideoDataPart("video_data", videoFile);
  }

  private final RecordDataPart buildRecordDataPart(String recordingOrder, String eventsJson)
    throws JSONException
  {
    // The record text must parse as a JSON object. RecordData is built from it and re-serialized
    // with the lazily resolved JSON handler.
    JSONObject recordJson = new JSONObject(eventsJson);
    RecordData recordData = RecordData.Companion.fromRecordJSON(recordingOrder, recordJson);
    JsonConversionHandler jsonSerializer = getJsonConversionHandler();
    return new RecordDataPart("record_data", jsonSerializer.toJson(recordData));
  }

  /**
   * Used when an events bundle can't be built. Deletion errors are swallowed, so
   * onAnalyticsDataUploaded is still reported, for cached and live batches alike.
   */
  private final void deleteBatchFile(File batchFile)
  {
    if (batchFile != null) {
      try
      {
        FileStorage.deleteFile(batchFile);
      }
      catch (Exception exception) {}
    }
    getCacheHandler().onAnalyticsDataUploaded();
  }

  /**
   * Runs after a multipart response, from the Runnable posted in uploadRecording. This recording's
   * video and events folders are removed first, so deleteSessionFiles can find the session folder
   * empty.
   */
  private final void deleteRecordingFiles(String sessionName, boolean fromCache, String recordingOrder)
  {
    File videoFolder = FileStorage.getVideoFolder(true, false, sessionName, recordingOrder);
    File eventsFolder = FileStorage.INSTANCE.getEventsFolder(true, false, sessionName, recordingOrder);
    FileStorage.deleteFile(videoFolder);
    FileStorage.deleteFile(eventsFolder);
    Logger.logInfo(-1, TAG, "videoFolderPath=[" + videoFolder.getPath() + ']');
    // For a live session, the session folder is removed if nothing remains, then a stored session,
    // if any, is processed next. For a cached one, onRecordingDataUploaded gets false, where
    // handleRecordingFailure passes true.
    if (!fromCache)
    {
      deleteSessionFiles(sessionName);
      if (SdkSettings.INSTANCE.getStoredSession() != null) {
        getCacheHandler().processNextSession();
      }
    }
    else
    {
      getCacheHandler().onRecordingDataUploaded(false);
    }
  }

  /**
   * Deletes the session folder once neither its records folder nor its video folder holds any files.
   */
  public final void deleteSessionFiles(String sessionId)
  {
    if ((!FileStorage.hasFiles(FileStorage.getRecordsFolder(true, false, sessionId, new String[0]))) && (!FileStorage.hasFiles(FileStorage.getVideoFolder(true, false, sessionId, new String[0])))) {
      FileStorage.deleteFile(FileStorage.getSessionFolder(true, false, sessionId, new String[0]));
    }
  }

  /**
   * Only cached batches notify the cache handler. A live batch failure is only logged, and its
   * batch files stay on disk.
   */
  private final void handleBatchUploadFailure(boolean fromCache)
  {
    Logger.logWarning(-1, TAG, "Upload events batch rest call failed -> fallback");
    if (fromCache) {
      getCacheHandler().onUploadError();
    }
  }

  /**
   * Same rule as for batch failures but without logging: a live recording's files stay on disk.
   */
  private final void handleRecordingUploadFailure(boolean fromCache)
  {
    if (fromCache) {
      getCacheHandler().onUploadError();
    }
  }

  /**
   * For cached batches, only the single batchFile is deleted, then the cache handler is notified.
   * For live batches, batchFile is deleted when given, otherwise every file in batchFiles, and the
   * cache handler is not notified.
   */
  private final void handleEventsBatchResponse(boolean fromCache, File batchFile, File[] batchFiles)
  {
    if (fromCache)
    {
      if (batchFile != null) {
        FileStorage.deleteFile(batchFile);
      }
      getCacheHandler().onAnalyticsDataUploaded();
    }
    else
    {
      Logger.logInfo(-1, TAG, "Upload events batch response batchPath=[" + batchFile + ']');
      if (batchFile != null) {
        FileStorage.deleteFile(batchFile);
      } else {
        FileStorage.INSTANCE.deleteFiles(batchFiles);
      }
    }
  }

  /**
   * When a recording can't be built from cache, onRecordingDataUploaded(true) marks the entry so the
   * cache moves on. A live session only has its folder removed, and only if it is already empty.
   */
  private final void handleRecordingFailure(boolean fromCache, String sessionName)
  {
    if (!fromCache) {
      deleteSessionFiles(sessionName);
    } else {
      getCacheHandler().onRecordingDataUploaded(true);
    }
  }

  /**
   * Returns false, meaning upload allowed, when SDK options permit mobile data or Wi-Fi is
   * connected. With null options only Wi-Fi counts. Null options and no Wi-Fi block; mobile data
   * on and no Wi-Fi allows. A blocked cached upload is reported as an upload error, so callers
   * only need to return.
   */
  private final boolean isUploadBlocked(boolean fromCache)
  {
    CheckResponse.SDKOptions sdkOptions = SdkSettings.INSTANCE.getSdkOptions();
    if (((sdkOptions != null) && (sdkOptions.getMobileData())) || (NetworkUtils.isWifiConnected())) {
      return false;
    }
    Logger.logInfo(-1, TAG, "Cannot upload recording data -> no WIFI && mobile not allowed");
    if (fromCache) {
      getCacheHandler().onUploadError();
    }
    return true;
  }

  /**
   * Returns the record file's contents (the recording's session record). A null read throws
   * MissingRecordFileException.
   */
  private final String readRecordFile(String sessionName, String recordingOrder)
    throws RecordingUploader.MissingRecordFileException
  {
    File recordFile = FileStorage.getRecordFile(false, sessionName, recordingOrder);
    String text = FileStorage.readText(recordFile);
    if (text != null) {
      return text;
    }
    throw new MissingRecordFileException();
  }

  /**
   * Throws MissingDurationException on null or empty text. After trimming, " 1234\n" gives start 1
   * and end 4 and parses to 1234. All-whitespace text trims to an empty string, which fails with
   * NumberFormatException, as does any non-numeric text; uploadRecording catches these like the
   * declared exceptions.
   */
  private final long parseRecordingDuration(String sessionName, String recordingOrder)
    throws RecordingUploader.MissingDurationException
  {
    File durationFile = FileStorage.getDurationFile(false, sessionName, recordingOrder);
    String text = FileStorage.readText(durationFile);
    if ((text == null) || (text.length() == 0)) {
      throw new MissingDurationException();
    }
    // Trims whitespace and Unicode space separators from both ends
    int start = 0;
    int end = text.length() - 1;
    while ((start <= end) && (Character.isWhitespace(text.charAt(start)) || Character.isSpaceChar(text.charAt(start)))) {
      start++;
    }
    while ((end >= start) && (Character.isWhitespace(text.charAt(end)) || Character.isSpaceChar(text.charAt(end)))) {
      end--;
    }
    return Long.parseLong(text.substring(start, end + 1));
  }

  /**
   * Uses the current check response and recording, not ones looked up by session name. The slots
   * are rid, sid, vid, key (the API key from SdkSettings) and group. A null rid, sid or vid throws
   * MissingIdException.
   */
  private final EventsBatchBundle buildEventsBatchBundle(EventsRequest eventsRequest, boolean fromCache, String recordingOrder)
    throws RecordingUploader.MissingIdException
  {
    CheckResponse session = getCurrentCheckResponse(fromCache);
    InitResponse recording = getCurrentRecording(fromCache, recordingOrder);
    if ((session == null) || (recording == null)) {
      throw new MissingIdException();
    }
    String url = UrlFormatter.INSTANCE.formatEventsUrl(session.getAnalytics().getWriterHost());
    // The events list is stored in the bundle by reference, not copied.
    ArrayList<Event> events = eventsRequest.getEvents();
    QueryParam[] queryParams = new QueryParam[5];
    String rid = recording.getRid();
    if (rid == null) {
      throw new MissingIdException();
    }
    queryParams[0] = new QueryParam("rid", rid);
    String sid = recording.getSid();
    if (sid == null) {
      throw new MissingIdException();
    }
    queryParams[1] = new QueryParam("sid", sid);
    String vid = session.getVid();
    if (vid == null) {
      throw new MissingIdException();
    }
    queryParams[2] = new QueryParam("vid", vid);
    queryParams[3] = new QueryParam("key", SdkSettings.INSTANCE.getApiKey());
    queryParams[4] = new QueryParam("group", session.getOptions().getStoreGroup());
    List<QueryParam> queries = Arrays.asList(queryParams);
    return new EventsBatchBundle(url, events, queries);
  }

  /**
   * batchFile or batchFiles names what to delete after a successful send; a non-null batchFile
   * takes precedence (see handleEventsBatchResponse). If the bundle can't be built, batchFile is
   * deleted and nothing is sent.
   */
  public final void uploadEventsBatch(final File batchFile, final File[] batchFiles, EventsRequest eventsRequest, final boolean fromCache, String recordingOrder)
  {
    if (isUploadBlocked(fromCache)) {
      return;
    }
    EventsBatchBundle bundle;
    try
    {
      bundle = buildEventsBatchBundle(eventsRequest, fromCache, recordingOrder);
    }
    catch (Exception exception)
    {
      deleteBatchFile(batchFile);
      return;
    }
    // syncSession runs only once a bundle has been built, right before the send.
    getRecorderApiHandler().syncSession();
    // On success the uploaded batch files are removed; on failure control goes to
    // handleBatchUploadFailure.
    getRestHandler().sendEvents(bundle.getEndpoint(), bundle.getEventsList(), bundle.getQueriesList(), new ResponseCallback<GeneralResponse>(new ResponseCallback.ResultListener<GeneralResponse>()
    {
      @Override
      public final void onSuccess(GeneralResponse responseBody)
      {
        handleEventsBatchResponse(fromCache, batchFile, batchFiles);
      }

      @Override
      public final void onFailure()
      {
        handleBatchUploadFailure(fromCache);
      }
    }));
  }

  /**
   * Uploads one recording, identified by session name and recording order. On any build error
   * nothing is sent and handleRecordingFailure runs.
   */
  public final void uploadRecording(final String sessionName, final boolean fromCache, final String recordingOrder)
  {
    if (isUploadBlocked(fromCache)) {
      return;
    }
    RecordingDataBundle bundle;
    try
    {
      bundle = buildRecordingBundle(fromCache, sessionName, recordingOrder);
    }
    catch (Exception exception)
    {
      handleRecordingFailure(fromCache, sessionName);
      return;
    }
    getRecorderApiHandler().syncSession();
    getRestHandler().sendMultipart(bundle.getEndpoint(), bundle.getPartsList(), bundle.getQueriesList(), new ApiRequests.Callback<Void>()
    {
      // statusCode is not inspected: every response delivered here leads to deletion of the
      // recording files.
      @Override
      public final void onResponse(int statusCode, Void body)
      {
        // Cleanup is posted to the looper of the thread delivering the response
        new Handler().post(new Runnable()
        {
          @Override
          public final void run()
          {
            deleteRecordingFiles(sessionName, fromCache, recordingOrder);
          }
        });
      }

      @Override
      public final void onError(Exception exception)
      {
        handleRecordingUploadFailure(fromCache);
      }
    });
  }

  /**
   * Holds one multipart request: endpoint URL, parts and query parameters. The lists are kept as
   * given.
   */
  public static final class RecordingDataBundle
  {
    public final String url;
    public final List<MultipartPart> parts;
    public final List<QueryParam> queries;

    public RecordingDataBundle(String url, List<? extends MultipartPart> parts, List<QueryParam> queries)
    {
      this.url = url;
      this.parts = (List<MultipartPart>)parts;
      this.queries = queries;
    }

    /**
     * Builds a new bundle only from the arguments; this instance's fields are not used.
     */
    public final RecordingDataBundle copy(String url, List<? extends MultipartPart> parts, List<QueryParam> queries)
    {
      return new RecordingDataBundle(url, parts, queries);
    }

    public final List<MultipartPart> getPartsList()
    {
      return parts;
    }

    public final List<QueryParam> getQueriesList()
    {
      return queries;
    }

    public final String getEndpoint()
    {
      return url;
    }

    /**
     * Positional accessors return the same fields as the named getters: component1 is url,
     * component2 is parts, component3 is queries.
     */
    public final String component1()
    {
      return url;
    }

    public final List<MultipartPart> component2()
    {
      return parts;
    }

    /**
     * Value equality over all three fields. Intrinsics.areEqual treats two nulls as equal.
     */
    @Override
    public final boolean equals(Object other)
    {
      if (this != other)
      {
        if (other instanceof RecordingDataBundle)
        {
          RecordingDataBundle bundle = (RecordingDataBundle)other;
          if ((Intrinsics.areEqual(url, bundle.url)) && (Intrinsics.areEqual(parts, bundle.parts)) && (Intrinsics.areEqual(queries, bundle.queries))) {
            return true;
          }
        }
        return false;
      }
      return true;
    }

    public final List<QueryParam> component3()
    {
      return queries;
    }

    @Override
    public final int hashCode()
    {
      // Computes (h(url)*31 + h(parts))*31 + h(queries), with a null field counted as 0. For
      // example, hashes 1, 2 and 3 give (31 + 2)*31 + 3 = 1026.
      int hash = (url != null ? url.hashCode() : 0) * 31;
      hash = (hash + (parts != null ? parts.hashCode() : 0)) * 31;
      return hash + (queries != null ? queries.hashCode() : 0);
    }

    @Override
    public final String toString()
    {
      return "RecordingDataBundle(url=" + url + ", parts=" + parts + ", queries=" + queries + ")";
    }
  }

  /**
   * Same shape as RecordingDataBundle, but holds the events list passed to sendEvents instead of
   * multipart parts.
   */
  public static final class EventsBatchBundle
  {
    public final String url;
    public final List<Event> events;
    public final List<QueryParam> queries;

    public EventsBatchBundle(String url, List<? extends Event> events, List<QueryParam> queries)
    {
      this.url = url;
      this.events = (List<Event>)events;
      this.queries = queries;
    }

    public final EventsBatchBundle copy(String url, List<? extends Event> events, List<QueryParam> queries)
    {
      return new EventsBatchBundle(url, events, queries);
    }

    public final List<Event> getEventsList()
    {
      return events;
    }

    public final List<QueryParam> getQueriesList()
    {
      return queries;
    }

    public final String getEndpoint()
    {
      return url;
    }

    public final String component1()
    {
      return url;
    }

    public final List<Event> component2()
    {
      return events;
    }

    @Override
    public final boolean equals(Object other)
    {
      if (this != other)
      {
        if (other instanceof EventsBatchBundle)
        {
          EventsBatchBundle bundle = (EventsBatchBundle)other;
          // Equal only when url, events and queries all match.
          if ((Intrinsics.areEqual(url, bundle.url)) && (Intrinsics.areEqual(events, bundle.events)) && (Intrinsics.areEqual(queries, bundle.queries))) {
            return true;
          }
        }
        return false;
      }
      return true;
    }

    public final List<QueryParam> component3()
    {
      return queries;
    }

    @Override
    public final int hashCode()
    {
      // Same formula as RecordingDataBundle.hashCode, applied to url, events and queries.
      int hash = (url != null ? url.hashCode() : 0) * 31;
      hash = (hash + (events != null ? events.hashCode() : 0)) * 31;
      return hash + (queries != null ? queries.hashCode() : 0);
    }

    @Override
    public final String toString()
    {
      return "EventsBatchBundle(url=" + url + ", events=" + events + ", queries=" + queries + ")";
    }
  }

  /**
   * Common base for build failures. Both public upload methods catch Exception, so none of these
   * escape them.
   */
  public static abstract class UploadException
    extends Exception
  {}

  /**
   * Thrown when the record file reads as null.
   */
  public static final class MissingRecordFileException
    extends RecordingUploader.UploadException
  {}

  /**
   * Thrown when the duration file is null or empty.
   */
  public static final class MissingDurationException
    extends RecordingUploader.UploadException
  {}

  /**
   * Thrown when a session or recording response is null, or when the rid, sid or vid it carries is
   * null.
   */
  public static final class MissingIdException
    extends RecordingUploader.UploadException
  {}

  public static final class Companion
  {
    public Companion() {}
  }
}
