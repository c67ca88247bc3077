/*
 * Analytic event model that serializes to and from a JSONObject with fixed keys, storing
 * screenName under "pageUrl" and the two property objects under "props" and "internalProps".
 * Subclasses use the short constructor, which assigns a generated id and an empty element list,
 * stamps createdAt and a session-relative time from the ServiceLocator session handler, and
 * records background state; subclasses then overwrite fields through the setters. The long
 * constructor and the companion's fromJson rebuild a stored event without touching the session.
 * Checked exceptions from org.json and the session lookup are rethrown unchecked through
 * sneakyThrow.
 */
package com.cyvazo.sdk.smartlook.analytics.event;

import com.cyvazo.sdk.smartlook.json.JsonDeserializer;
import com.cyvazo.sdk.smartlook.json.JsonSerializable;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;
import com.cyvazo.sdk.smartlook.util.IdGenerator;
import com.cyvazo.sdk.smartlook.util.JsonUtils;
import com.cyvazo.sdk.smartlook.util.helpers.JsonArrayUtils;


import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model object that represents single analytic event.
 */
public class Event implements JsonSerializable {

    /**
     * Static source type for mobile SDK.
     */
    public static final String MOBILE_SOURCE_TYPE = "mobile";

    /**
     * Default duration value used when there's no duration.
     */
    public static final long UNSET_DURATION = -1L;

    public static final class EventCompanion implements JsonDeserializer<Event> {

        public EventCompanion() {
        }

        @Override
        public final Event fromJson(String json) {
            // Parsing the string is left to the shared JsonDeserializer helper, with this
            // companion passed in as the deserializer.
            return JsonDeserializer.JsonDeserializerHelper.fromNullableJson(this, json);
        }

        public final List<Event> fromJsonArray(JSONArray json) {
            Iterable iterable = JsonArrayUtils.toJsonObjectList(json);
            // Presizes the list to the element count when toJsonObjectList returns a collection,
            // and to 10 otherwise.
            ArrayList<Event> list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
            for (JSONObject object : (Iterable<JSONObject>) iterable) {
                list.add(Event.Companion.fromJson(object));
            }
            return list;
        }

        /**
         * Creates a new instance from the given {@link JSONObject}.
         *
         * @param json The JSON.
         * @return A new {@link Event} instance.
         * @throws org.json.JSONException If some of the fields are missing.
         */
        @Override
        public final Event fromJson(JSONObject json) {
            // name, id, elements, time, createdAt, duration, type and sourceType are required, and
            // a missing one throws JSONException. pageUrl and value are read with optString, so a
            // null screenName or value that toJson dropped comes back as optString's empty default
            // rather than null.
            try {
                String name = json.getString("name");
                String id = json.getString("id");
                String screenName = json.optString("pageUrl");
                List<String> elements = JsonArrayUtils.toStringList(json.getJSONArray("elements"));
                String value = json.optString("value");
                long time = json.getLong("time");
                long createdAt = json.getLong("createdAt");
                long duration = json.getLong("duration");
                // props and internalProps are optional here: an event serialized with null
                // properties omits the key in toJson, and is read back with null.
                JSONObject props = json.optJSONObject("props");
                JSONObject internalProps = json.optJSONObject("internalProps");
                String type = json.getString("type");
                String sourceType = json.getString("sourceType");
                return new Event(name, id, screenName, elements, value, time, createdAt, duration, props, internalProps, type, sourceType);
            } catch (Throwable thrown) {
                // The original JSONException or other throwable reaches the caller unwrapped, even
                // though fromJson declares no checked exception.
                throw sneakyThrow(thrown);
            }
        }
    }

    public static final EventCompanion Companion = new EventCompanion();

    /**
     * Name of the event.
     */
    public String name = "";

    /**
     * Unique, generated identifier that is used to recognize this event.
     */
    public String id = "";

    /**
     * Name of screen that was shown when this event was triggered.
     */
    public String screenName;

    /**
     * Elements of what consists this event, e.g. a view hierarchy such as
     *
     * ["Button", "Linear Layout", "App Screen"]
     *
     */
    public List<String> elements;

    /**
     * Free-form payload whose meaning depends on the subclass, such as a request status code, a
     * stack trace or a view name.
     */
    public String value;

    /**
     * Time of this event relative to the session start timestamp.
     */
    public long time;

    /**
     * UNIX timestamp when this event object was created.
     */
    public long createdAt;

    /**
     * Duration of the event.
     */
    public long duration = UNSET_DURATION;

    /**
     * Caller-supplied properties, which may be null; in that case toJson omits the props key.
     */
    public JSONObject properties;

    /**
     * Filled by the short constructor with an isBackground flag, or restored from internalProps
     * when deserialized.
     */
    public JSONObject internalProperties;

    /**
     * The default "custom" keeps isCustomEvent true until a subclass or caller sets another type,
     * such as "error" or "request".
     */
    public String type = "custom";

    public String sourceType = MOBILE_SOURCE_TYPE;

    /**
     * Leaves id and name empty, time and createdAt at zero, and elements, properties and
     * internalProperties null; nothing is stamped or generated.
     */
    public Event() {
    }

    public final String getName() {
        return this.name;
    }

    public final String getId() {
        return this.id;
    }

    public final String getScreenName() {
        return this.screenName;
    }

    public final List<String> getElements() {
        return elements;
    }

    public final String getValue() {
        return this.value;
    }

    public final long getTime() {
        return this.time;
    }

    public final long getCreatedAt() {
        return this.createdAt;
    }

    public final long getDuration() {
        return this.duration;
    }

    public final JSONObject getProperties() {
        return this.properties;
    }

    public final JSONObject getInternalProperties() {
        return this.internalProperties;
    }

    public final String getType() {
        return this.type;
    }

    public final String getSourceType() {
        return this.sourceType;
    }

    public final boolean isCustomEvent() {
        return Intrinsics.areEqual(type, "custom");
    }

    public final void setName(@NotNull String name) {
        this.name = name;
    }

    public final void setId(@NotNull String id) {
        this.id = id;
    }

    public final void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public final void setElements(@NotNull List<String> elements) {
        this.elements = elements;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    public final void setTime(long time) {
        this.time = time;
    }

    public final void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public final void setDuration(long duration) {
        this.duration = duration;
    }

    public final void setProperties(JSONObject properties) {
        this.properties = properties;
    }

    public final void setInternalProperties(final JSONObject internalProperties) {
        this.internalProperties = internalProperties;
    }

    public final void setType(@NotNull String type) {
        this.type = type;
    }

    public final void setSourceType(@NotNull String sourceType) {
        this.sourceType = sourceType;
    }

    private final void createInternalProperties() {
        try {
            JSONObject internalProperties = new JSONObject();

            // Asks the session handler for a session and stores its background flag. A failing
            // lookup is rethrown unchecked, so building an event this way needs a working
            // ServiceLocator.
            internalProperties.put(
                    "isBackground",
                    ServiceLocator.instance.getSessionHandler().getSessionByKey("").isBackground()
            );

            // Replaces any earlier internalProperties object instead of merging into it.
            this.internalProperties = internalProperties;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private final void setupTimestamps() {
        createdAt = System.currentTimeMillis();
        long startTimestamp = ServiceLocator.instance.getSessionHandler().getStartTimestamp();
        // When the session start is 0, time stays 0 instead of taking the raw clock; otherwise,
        // for example, start 1000 and now 4500 give time 3500. The clock is read twice, so
        // createdAt and time can differ by a few milliseconds.
        time = (startTimestamp != 0) ? (System.currentTimeMillis() - startTimestamp) : startTimestamp;
    }

    @Override
    @NotNull
    public JSONObject toJson() {
        try {
            // Keys mirror fromJson. org.json removes a key whose value is null, so a null
            // screenName, value, props or internalProps is simply absent from the output.
            JSONObject json = new JSONObject();

            json.put("name", this.name);
            json.put("id", this.id);
            json.put("pageUrl", this.screenName);
            json.put("elements", JsonUtils.INSTANCE.toJsonArray(elements));
            json.put("value", this.value);
            json.put("time", this.time);
            json.put("createdAt", this.createdAt);
            json.put("duration", this.duration);
            json.put("props", this.properties);
            json.put("internalProps", this.internalProperties);
            json.put("type", this.type);
            json.put("sourceType", this.sourceType);
            return json;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    @NotNull
    public String toString() {
        // Leaves out id, screenName, elements, value and sourceType, so two distinct events can
        // print the same text.
        return "Event{" +
                "createdAt=" + createdAt +
                ", time=" + time +
                ", name='" + name + '\'' +
                ", properties=" + properties +
                ", internalProps=" + internalProperties +
                ", type='" + type + '\'' +
                ", duration=" + duration +
                '}';
    }

    /**
     * Subclass constructors call this first and then override type, time, duration, id or
     * screenName through setters. The new ArrayList gives SelectorEvent a mutable list to append
     * to.
     */
    public Event(@NotNull String name, @Nullable JSONObject properties) {
        this.name = name;
        this.id = IdGenerator.INSTANCE.generateId();
        this.elements = new ArrayList<>();
        this.properties = properties;
        setupTimestamps();
        createInternalProperties();
    }

    /**
     * Restores a stored event as given, without reading the session or generating an id. elements
     * is copied into a new mutable list, so later appends do not change the caller's list.
     */
    public Event(@NotNull String name, @NotNull String id, @NotNull String screenName, @NotNull List<String> elements, String value, long time, long createdAt, long duration, JSONObject properties, JSONObject internalProperties, @NotNull String type, @NotNull String sourceType) {
        this.name = name;
        this.id = id;
        this.screenName = screenName;
        this.elements = CollectionsKt.toMutableList(elements);
        this.value = value;
        this.time = time;
        this.createdAt = createdAt;
        this.duration = duration;
        this.properties = properties;
        this.internalProperties = internalProperties;
        this.type = type;
        this.sourceType = sourceType;
    }

    /**
     * Rethrows checked exceptions without declaring them.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable is rethrown unchanged while the compiler
        // treats it as unchecked. The method never returns; its RuntimeException return type only
        // lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
