/*
 * Holds the live recording session and passes most calls on to it. Most methods check
 * currentSession and become a no-op or return 0, "", null or false when no session is running.
 * getCurrentView, getCurrentActivity, getSessionEventCount, retryHandshake, isFrameReady and
 * isFrameEnqueued use it directly, so they need a running session. startSession creates a session
 * only when none exists. closeSession flushes tracker data, clears the stored play URL, moves the
 * session into pastSessions and finishes the recording. The class also keeps weakly held tracked
 * and ignored views and a set of ignored view classes.
 */
package com.cyvazo.sdk.smartlook.analytics;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.cyvazo.sdk.smartlook.analytics.model.ActiveViewEvent;
import com.cyvazo.sdk.smartlook.analytics.model.KeyboardEvent;
import com.cyvazo.sdk.smartlook.analytics.model.OrientationEvent;
import com.cyvazo.sdk.smartlook.analytics.model.MultiTouchEvent;
import com.cyvazo.sdk.smartlook.analytics.interaction.model.SelectorEvent;
import com.cyvazo.sdk.smartlook.analytics.capture2.ActivityViewFinder;
import com.cyvazo.sdk.smartlook.check.CheckResponse;
import com.cyvazo.sdk.smartlook.check.InitResponse;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;
import com.cyvazo.sdk.smartlook.services.ApiServiceLocator;
import com.cyvazo.sdk.smartlook.interceptors.model.InterceptedRequest;
import com.cyvazo.sdk.smartlook.util.Logger;
import com.cyvazo.sdk.smartlook.util.SdkSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SessionTracker {

	public final String TAG = SessionTracker.class.getSimpleName();

	/**
	 * Keyed by session name; cleanSession adds entries and nothing here removes them, so a reused
	 * name replaces the older entry.
	 */
	public HashMap<String, Session> pastSessions = new HashMap<>();
	public Session currentSession;

	/**
	 * Weak references let views be garbage collected; cleared references stay in the list until
	 * something removes them.
	 */
	public List<WeakReference<View>> trackedViews = new ArrayList<>();
	public List<WeakReference<View>> ignoredViews = new ArrayList<>();
	/**
	 * Starts with EditText and WebView; callers can add or remove classes at run time.
	 */
	public Set<Class> ignoredClasses;

	/**
	 * Caches the last index read, so after a session closes getSessionIndex still returns the
	 * previous session's index.
	 */
	public int sessionIndex;

	public SessionTracker() {
		ignoredClasses = new HashSet<Class>();
		ignoredClasses.add(EditText.class);
		ignoredClasses.add(WebView.class);
	}

    public void startSession() {
    		// A second call while a session runs does nothing, so only one live session exists at
    		// a time.
    		if (currentSession == null) {
                ServiceLocator.requireTracker().resetSessionFinished();
                currentSession = new Session(false);
                currentSession.start();
            } else {
				return;
            }
    }

    public void onActivityResumed(Activity activity) {
        if(currentSession == null)
            return;

        // The timestamp is taken here, at the moment the callback arrives.
        currentSession.onActivityResumed(activity, System.currentTimeMillis());
    }

    public void addIgnoredView(View view) {
		ignoredViews.add(new WeakReference<>(view));
	}

	public void removeIgnoredView(View view) {
		removeView(view, ignoredViews);
	}

	public boolean hasPendingSessions() {
		// With no session running, only the past sessions count.
		return (currentSession != null && currentSession.hasPendingData()) || pastSessions.size() > 0;
	}

    public void cleanSession() {
    		// Requires a running session; closeSession checks this before calling.
    		pastSessions.put(currentSession.getName(),currentSession);
    		currentSession = null;

    		Logger.debug(-1, TAG, "Session cleaned");
		// Only logs the past sessions; the map is not changed.
		Iterator it = pastSessions.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Session> pair = (Map.Entry<String, Session>) it.next();
			Logger.debug(-1, TAG, String.format("Session cleaned: hashmapObjects=[%s]", pair.getValue().toString()));
		}
    }

	public long getStartTimestamp() {
		if(currentSession == null)
			return 0;
		return currentSession.getTimestamp();
	}

	public Session getCurrentSession() {
		// Goes through getSessionByKey, so a past session stored under this key takes precedence
		// over currentSession.
		return getSessionByKey("");
	}

	public boolean hasCurrentSession() {
		return getCurrentSession() != null;
	}

	public int getSessionIndex() {
        	// The cached index is refreshed only while a session runs.
        	if(currentSession != null)
        		sessionIndex = currentSession.getIndex();
		return sessionIndex;
	}

	public long getSessionDuration() {
		if(currentSession == null)
			return 0;
		return currentSession.getDuration();
	}

	public String getSessionName() {
        	if(currentSession == null)
        		return "";
		return currentSession.getName();
	}

    public View getCurrentView() {
        return currentSession.getCurrentView();
    }

	public Activity getCurrentActivity() {
		return currentSession.getCurrentActivity();
	}

    public CheckResponse getSessionConfig() {
        if(currentSession == null)
            return null;
        return currentSession.getCheckResponse();
    }

    public String getSessionId() {
		if(currentSession == null)
			return null;
		return currentSession.getSid();
	}

	public boolean isRecording() {
		if(currentSession == null)
			return false;
		return currentSession.isRecording();
	}

	public boolean isAnalyticsEnabled() {
		if(currentSession == null)
			return false;
		return currentSession.isAnalyticsEnabled();
	}

	public boolean isRecordingPaused() {
		if(currentSession == null)
			return false;
		return currentSession.isRecordingPaused();
	}

	/** The index of the recording being captured. */
	public int getSessionEventCount() {
		return currentSession.getEventCount();
	}



    public List<WeakReference<View>> getIgnoredViews() {
        return ignoredViews;
    }

    public List<Class> getIgnoredClasses() {
		// Returns a copy, so callers cannot change the ignored set through the returned list.
		return new ArrayList<>(ignoredClasses);
	}

	public void closeSession(String reason) {
		// A crash closes the session before the app stops.
		if(currentSession == null)
			return;
		Logger.debug(-1, TAG, "Closing session");

		// Captured before cleanSession nulls currentSession; afterwards getSessionName would
		// return "" and the flush and finishRecording calls would get the wrong name.
		String sessionName = getSessionName();

    		ServiceLocator.requireTracker().cancelAllTimedEvents(reason);
        	// The crash flag is true only when reason equals "crash"; reason must not be null
        	// here.
        	ServiceLocator.requireTracker().flush(true, reason.equals("crash"), sessionName);

        	// The play URL is cleared on the stored init response and the response is saved back.
        	InitResponse response = SdkSettings.getInitResponse();
		if (response != null) {
			response.setPlayUrl(null);
			SdkSettings.setInitResponse(response);
		}

        	// After this currentSession is null, so startSession can begin a new session while the
        	// old one is finished under its saved name.
        	cleanSession();
		ServiceLocator.requireVideoCaptureHandler().finishRecording(reason.equals("crash"), sessionName, true);
		ApiServiceLocator.INSTANCE.reset();
    }

	public void addTrackedView(View view) {
		trackedViews.add(new WeakReference<>(view));
	}

	public void removeTrackedView(View view) {
		removeView(view, trackedViews);
	}

	public InitResponse getInitResponse(String recordingOrder) {
		if(currentSession == null)
			return null;
		return currentSession.getInitResponse(recordingOrder);
	}

    public boolean hasSessionKey(String key) {
		if(currentSession == null)
			return false;
        return currentSession.hasKey(key);
    }

    public void removeIgnoredClass(Class clazz) {
		ignoredClasses.remove(clazz);
	}

    public void onActivityPaused(Activity activity) {
        if(currentSession == null)
            return;

        currentSession.onActivityPaused(activity);
    }


	public List<WeakReference<View>> getTrackedViews() {
		return trackedViews;
	}

	public void recordEvent(SelectorEvent selectorEvent) {
		if(currentSession == null)
			return;
		currentSession.recordEvent(selectorEvent);
	}

    public void retryHandshake(String recordingOrder) {
        currentSession.retryHandshake(recordingOrder);
    }

    public void removeEvent(SelectorEvent selectorEvent) {
		if(currentSession == null)
			return;
        currentSession.removeEvent(selectorEvent);
    }

    public void trackActivityEvent(Activity activity, String eventName) {
        String name = ActivityViewFinder.getActivityName(activity);
        logCustomEvent(name, "activity", eventName);
    }

	public void onActivityTouch(Activity activity, int action) {
		if(currentSession == null)
			return;

		currentSession.onActivityTouch(activity, action, System.currentTimeMillis());
    }

	public void addIgnoredClass(Class clazz) {
		ignoredClasses.add(clazz);
	}

	public void trackFragmentEvent(Fragment fragment, String eventName) {
		String name = ActivityViewFinder.getFragmentName(fragment);
		logCustomEvent(name, "fragment", eventName);
	}

    /**
     * Falls back to the running session whenever the key is not found, even if the key names some
     * other session.
     */
    public Session getSessionByKey(String sessionKey) {
        Session session = pastSessions.get(sessionKey);
        if (session != null) {
            return session;
        }
        return currentSession;
    }


    public void setSessionConfig(@NonNull CheckResponse checkResponse) {
		if(currentSession == null)
			return;
        currentSession.setCheckResponse(checkResponse);
    }

    public boolean isFrameReady(int frame) {
        return currentSession.isFrameReady(frame);
    }

	public boolean isFrameEnqueued(int frame) {
		return currentSession.isFrameEnqueued(frame);
	}

    public void setInitResponse(@NonNull InitResponse initResponse, String filename) {
		if(currentSession == null)
			return;
        currentSession.setInitResponse(initResponse, filename);
    }

    public void logCustomEvent(String target, String eventType, String customValue) {
		if(currentSession == null)
			return;
        currentSession.logCustomEvent(target, eventType, customValue);
    }

    public void addKeyboardEvent(KeyboardEvent keyboardEvent) {
		if(currentSession == null)
			return;
        currentSession.addKeyboardEvent(keyboardEvent);
    }

    public void addMultiTouchEvent(MultiTouchEvent multiTouchEvent) {
		if(currentSession == null)
			return;
        currentSession.addMultiTouchEvent(multiTouchEvent);
    }

    public void addSelectorEvent(SelectorEvent selectorEvent) {
		if(currentSession == null)
			return;
        currentSession.addSelectorEvent(selectorEvent);
    }

    public void addInterceptedRequest(InterceptedRequest request) {
		if(currentSession == null)
			return;

		currentSession.addInterceptedRequest(request);
    }

    public void addActiveViewEvent(ActiveViewEvent event) {
		if(currentSession == null)
			return;
		currentSession.addActiveViewEvent(event);
    }

    public void addOrientationEvent(OrientationEvent event) {
		if(currentSession == null)
			return;
		currentSession.addOrientationEvent(event);
    }

	public void setSessionTimestamp(long startTimestamp) {
		if(currentSession == null)
			return;
		currentSession.setTimestamp(startTimestamp);
	}

    public void onTouch(boolean isDown, float x, float y) {
		if(currentSession == null)
			return;
        currentSession.onTouch(isDown, x, y);
    }
    // HELPERS

	private void removeView(View view, List<WeakReference<View>> list) {
		// Removes only the first entry whose referent equals the view; cleared references are
		// skipped, and any later duplicates stay in the list.
		for (int i = 0; i < list.size(); i++) {
			WeakReference<View> item = list.get(i);
			if (item.get() != null && item.get().equals(view)) {
				list.remove(i);
				return;
			}
		}
	}



}
