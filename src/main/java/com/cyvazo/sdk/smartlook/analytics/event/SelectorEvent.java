/*
 * Interaction event built from an interaction-model selector, copying its id, duration, activity
 * name and view name and recording the selector path.
 */
package com.cyvazo.sdk.smartlook.analytics.event;

import com.cyvazo.sdk.smartlook.services.ServiceLocator;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * Selector event.
 */
public final class SelectorEvent extends Event {

    public SelectorEvent(@NotNull String type, @NotNull com.cyvazo.sdk.smartlook.analytics.interaction.model.SelectorEvent selector, @Nullable JSONObject properties) {
        super("Selector", properties);

        setType(type);
        setId(selector.getId());
        setScreenName(selector.getActivityName());
        setValue(selector.getViewName());
        setDuration(selector.getDuration());

        // Appends to the mutable list the base constructor created, in the order selector, view,
        // activity.
        List<String> elements = getElements();
        elements.add(selector.getSelectorName());
        elements.add(selector.getViewName());
        elements.add(selector.getActivityName());

        // Set last, replacing the base timestamp with the current time minus the session start.
        setTime(System.currentTimeMillis() - ServiceLocator.instance.getSessionHandler().getStartTimestamp());
    }
}
