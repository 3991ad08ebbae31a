/*
 * Turns the lifecycle of an ad SDK's full-screen ad activity into this library's local events for
 * display, click, video completion and close. The constructor registers a description of that
 * activity with the activity listener. It then registers five LocalEvent handlers, each keyed by
 * an event constant plus two decoded suffixes. The display path stores a snapshot in adInfo, wraps
 * click listeners in the ad view tree and puts a completion wrapper on the video player; both
 * wrappers later read adInfo when they fire. Every handler branches on an intent extra that
 * defaults to 102: 102 posts ad events, 100 posts browser events. Reflection failures are reported
 * through IntegrationUtils.sendErrorForIntegration rather than thrown.
 */
package com.dralatec.traceback.integrations.inmobi;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.inmobi.ads.AdUnit;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.NativeVideoView;
import com.inmobi.rendering.InMobiAdActivity;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one adInfo snapshot at a time. The wrappers are inner classes, so they read whatever
 * adInfo is current when their callback runs, not the value it had when the wrapper was made.
 */
@SuppressWarnings({"ConstantConditions"})
final class InMobiIntegration extends AdEventBase {
    // Assigned by handleInterstitialDisplay as a copy of the display event data. It stays null
    // until a display reaches that method, so a click or completion before then works from a null
    // snapshot.
    private JSONObject adInfo;

    // The adapter handed to super is what getAdapter() returns in every handler below; it supplies
    // the placement id, config, ad type, source name and the ready flag.
    InMobiIntegration(InMobiTracebackListener adapter) {
        super(adapter);

        // Both suffixes are appended to every event key registered below, so all five handlers
        // listen under the same integration scope. The second suffix is also the name stored in
        // the activity description.
        final String firstSuffix = decodeString(0, 1, '\0');
        final String secondSuffix = decodeString(1, 18, '\0');

        // Describes the SDK's ad activity by class name, integration name and the adapter's
        // current received value; setupListeners later rebuilds an identical description.
        JSONObject interstitialInfo = buildAdInfo(com.inmobi.rendering.InMobiAdActivity.class.getName(),
                secondSuffix);

        IntegrationUtils.setupActivityListener(interstitialInfo);

        // Register to local events
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED + firstSuffix +
                secondSuffix, new LocalEvent() {
            // Display handler. params[0] is read as a WebView and may be null; params[1] is the
            // Activity and is used without a null check, so it must be present.
            @Override
            public void onEvent(JSONObject data, Object... params) {
                WebView webview = (WebView) getParam(0, params);
                Activity activity = (Activity) getParam(1, params);

                // Looks up the tagged ad container under the activity's content root. A missing
                // root or a match that is not a ViewGroup skips click wrapping but still lets the
                // video and intent steps run.
                View contentView = activity.findViewById(android.R.id.content);
                if (contentView != null) {
                    View view = contentView.findViewWithTag(decodeString(337, 12, '\0'));
                    // The layout listener re-runs the wrapping after each layout pass, so children
                    // added later are covered too.
                    if (view instanceof ViewGroup) {
                        // Wrap onClick event listeners in its hierarchy, again whenever its layout changes
                        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                // Repeated layout passes are harmless, because wrapClickListeners
                                // leaves already-wrapped listeners as they are.
                                wrapClickListeners(v);
                            }
                        });

                        // Wraps the current children at once, since no layout change is guaranteed
                        // to follow.
                        wrapClickListeners(view);
                    }
                }

                // Handle video completed
                try {
                    NativeVideoView videoView =
                            (NativeVideoView) (IntegrationUtils.getFirstFieldOfType(InMobiAdActivity.class, NativeVideoView.class)).get(activity);
                    if (videoView != null) {
                        MediaPlayer mediaPlayer = (MediaPlayer) (IntegrationUtils.getFirstFieldOfType(NativeVideoView.class, MediaPlayer.class, false)).get(videoView);
                        if (mediaPlayer != null) {
                            Field field = IntegrationUtils.getFirstFieldOfType(NativeVideoView.class, MediaPlayer.OnCompletionListener.class, 0, 16);
                            if (field != null) {
                                MediaPlayer.OnCompletionListener listener =
                                        (MediaPlayer.OnCompletionListener) field.get(videoView);
                                if (listener != null) {
                                    // The wrapper is written back into the view's field and also
                                    // set on the player, so the stored listener and the active one
                                    // agree. The original listener is kept inside the wrapper and
                                    // runs after the completion event.
                                    VideoCompletionWrapper wrapper = new VideoCompletionWrapper(listener);
                                    field.set(videoView, wrapper);
                                    mediaPlayer.setOnCompletionListener(wrapper);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    IntegrationUtils.sendErrorForIntegration(decodeString(57, 33, '\0'), decodeString(240, 31, '\0'), decodeString(271, 6, '\0'), e);
                }

                // With the extra absent the state is 102, so a plain launch takes the ad branch. A
                // value of 100 takes the browser branch, and any other value does nothing in this
                // handler.
                int initialState = activity.getIntent().getIntExtra(decodeString(277, 60, '\uc654'),
                        102);
                if (initialState == 102) {
                    // In the ad state, this handler displays only when the intent carries the
                    // second extra and no WebView came with the event. The extra-display handler
                    // below is the other route into handleInterstitialDisplay.
                    if (activity.getIntent().hasExtra(decodeString(122, 62, '\0')) &&
                            webview == null) {

                        handleInterstitialDisplay(data, activity);
                    }
                } else if (activity.getIntent().getIntExtra(decodeString(277, 60, '\uc654'),
                        102) == 100) {
                    // The browser's click URL comes from the intent. A JSONException is ignored,
                    // and a null URL makes JSONObject.put remove the key rather than store it.
                    String url = activity.getIntent().getStringExtra(decodeString(184, 56, '\0'));
                    try {
                        data.put(LocalEventConsts.EVENT_KEY_CLICK_URL, url);
                    } catch (JSONException e) {
                    }

                    // Browser events carry no ad type or id, which is why fillAdData receives two
                    // nulls here.
                    LocalEventManager.post(LocalEventConsts.EVENT_BROWSER_DISPLAYED,
                            fillAdData(data, null, null));
                }
            }
        });

        // Extra-display handler. It takes the ad path for every state except 100, including the
        // default 102, without the extra and WebView checks used by the display handler.
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED_EXTRA +
                firstSuffix + secondSuffix, new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... params) {
                Activity activity = (Activity) getParam(1, params);

                // The extra is read with the same default of 102, so an intent without it counts
                // as the ad state here too.
                if (activity.getIntent().getIntExtra(decodeString(277, 60, '\uc654'), 102) !=
                        100) {
                    handleInterstitialDisplay(data, activity);
                }
            }
        });

        // Click handler. It stamps the placement id as the ad hash, merges the adapter's config
        // when present, then posts a generic ad-click event.
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLICKED + firstSuffix +
                secondSuffix, new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... params) {

                // A JSONException on the hash is ignored, so the click is still posted without it.
                try {
                    data.put(LocalEventConsts.EVENT_KEY_AD_HASH, getAdapter().getPlacementId());
                } catch (JSONException e) {
                }

                if (getAdapter().getConfig() != null) {
                    IntegrationUtils.copyJSONEntries(data, getAdapter().getConfig());
                }

                LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED,
                        fillAdData(data, getAdapter().getAdType(), getAdapter().getSourceName()));
            }
        });

        // Custom-event handler. Only one event name leads to onVideoCompleted; every other name is
        // dropped.
        LocalEventManager.register(LocalEventConsts.EVENT_CUSTOM + firstSuffix +
                secondSuffix, new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... params) {
                // The name is removed before any forwarding, so it never appears in the posted
                // payload.
                String event = (String) data.remove(decodeString(349, 6, '\0'));

                // Calling equals on the decoded constant means a missing name (null) simply fails
                // to match instead of throwing.
                if (decodeString(355, 15, '\0').equals(event)) {
                    onVideoCompleted(data);
                }
            }
        });

        // Close handler. In the ad state it posts a collapse event if the adapter is ready and a
        // close event otherwise. In state 100 it posts a browser-closed event.
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLOSED + firstSuffix +
                secondSuffix, new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... params) {
                Activity activity = (Activity) getParam(1, params);
                int initialState = activity.getIntent().getIntExtra(decodeString(277, 60, '\uc654'),
                        102);

                if (initialState == 102) {
                    // Ready is cleared after the collapse event is posted. A second close for the
                    // same ad therefore takes the close branch: first close collapses, second
                    // close closes.
                    if (getAdapter().isReady()) {
                        try {
                            data.put(LocalEventConsts.EVENT_KEY_AD_HASH, getAdapter().getPlacementId());
                        } catch (JSONException e) {
                        }


                        LocalEventManager.post(LocalEventConsts.EVENT_AD_COLLAPSED,
                                fillAdData(data, getAdapter().getAdType(), getAdapter().getSourceName()));
                        getAdapter().setReady(false);
                    } else {
                        // Only the close branch merges config entries; the collapse branch stamps
                        // just the placement id.
                        if (getAdapter().getConfig() != null) {
                            IntegrationUtils.copyJSONEntries(data, getAdapter().getConfig());
                        }
                        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED,
                                fillAdData(data, getAdapter().getAdType(), getAdapter().getSourceName()));
                    }
                } else if (activity.getIntent().getIntExtra(decodeString(277, 60, '\uc654'),
                        102) == 100) {
                    LocalEventManager.post(LocalEventConsts.EVENT_BROWSER_CLOSED,
                            fillAdData(data, null, null));
                }
            }
        });
    }

    // Rebuilds the description at call time, so it carries the adapter's current received value
    // rather than the one read during construction.
    @Override
    final void setupListeners() {
        IntegrationUtils.setupActivityListener(buildAdInfo(InMobiAdActivity.class.getName(),
                decodeString(1, 18, '\0')));
    }

    // Builds a three-key description. A JSONException is only logged, so callers may receive a
    // partly filled object.
    private JSONObject buildAdInfo(String className, String name) {
        JSONObject adInfo = new JSONObject();
        try {
            adInfo.put(decodeString(19, 14, '\0'), className);
            adInfo.put(decodeString(33, 14, '\0'), name);
            adInfo.put(decodeString(47, 10, '\u5613'), getAdapter().getReceivedValue());
        } catch (JSONException e) {
            LogUtils.LogError(
                    decodeString(57, 33, '\0'),
                    decodeString(90, 29, '\u14be') + e + decodeString(119, 3, '\u9406') + e.getLocalizedMessage());
        }
        return adInfo;
    }

    /**
     * Wrap all click listeners in the hierarchy with our own wrapper.
     *
     * @param view The view to search in which click listeners will be wrapped.
     */
    private void wrapClickListeners(View view) {
        // Views with no listener are skipped. A listener that is already a ClickListenerWrapper is
        // not wrapped again, which stops wrappers from nesting.
        View.OnClickListener listener = IntegrationUtils.getOnClickListener(view);
        if (listener != null) {
            if (!(listener instanceof ClickListenerWrapper)) {
                view.setOnClickListener(new ClickListenerWrapper(listener));
            }
        }
        // Recurses depth-first into every child, covering the whole subtree under the tagged
        // container.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                wrapClickListeners(viewGroup.getChildAt(i));
            }
        }
    }

    private void handleInterstitialDisplay(JSONObject data, Activity activity) {
        // The snapshot is taken first, before extractClickUrl removes keys from data, so adInfo
        // keeps the URL and advertiser keys as they arrived.
        adInfo = IntegrationUtils.copyJSONObject(data, true);
        Object interstitialObj = findAssociatedObject(activity,
                com.inmobi.ads.InMobiInterstitial.class);

        Advertising.AdType adType;
        // A boolean in the data decides the type when present: true gives REWARDED_VIDEO and false
        // gives INTERSTITIAL. Without it, the type is inferred from the SDK interstitial object
        // found for this activity.
        if (!data.has(decodeString(403, 10, '\ucd84'))) {
            adType = resolveAdType(interstitialObj);
        } else {
            adType = data.optBoolean(decodeString(403, 10, '\ucd84')) ?
                    Advertising.AdType.REWARDED_VIDEO : Advertising.AdType.INTERSTITIAL;
        }

        String adId = getAdIdString(interstitialObj);

        // Markup is extracted before the display post, so keys moved out of data are absent from
        // the display event. They are merged back only for the following impression-extra event.
        JSONObject markupInfo = extractClickUrl(interstitialObj, data);
        setAdState(data.optString(LocalEventConsts.EVENT_KEY_AD_HASH), adType, adId, markupInfo, false);

        LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED,
                fillAdData(data, adType, adId));

        // A null result means no URL source was found or extraction failed, so no impression-extra
        // event is posted.
        if (markupInfo != null) {
            IntegrationUtils.copyJSONEntries(data, markupInfo);
            LocalEventManager.post(LocalEventConsts.EVENT_IMP_EXTRA, fillAdData(data, adType, adId));
        }
    }

    private JSONObject extractClickUrl(Object delegate, JSONObject data) {
        try {
            JSONObject markupInfo = new JSONObject();
            // If any of the three keys is present, all five URL and advertiser keys are moved out
            // of data into the result. Keys that were absent add nothing, because put with null
            // removes the key.
            if (data.has(LocalEventConsts.EVENT_KEY_DESTINATION_URL) ||
                    data.has(LocalEventConsts.EVENT_KEY_FINAL_URL) ||
                    data.has(LocalEventConsts.EVENT_KEY_ADVERTISER_ID)) {
                // no need to get these values from the object itself, we got them from data.
                markupInfo.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL,
                        data.remove(LocalEventConsts.EVENT_KEY_DESTINATION_URL));
                markupInfo.put(LocalEventConsts.EVENT_KEY_FINAL_URL,
                        data.remove(LocalEventConsts.EVENT_KEY_FINAL_URL));
                markupInfo.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID,
                        data.remove(LocalEventConsts.EVENT_KEY_ADVERTISER_ID));
                markupInfo.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_SOURCE,
                        data.remove(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_SOURCE));
                markupInfo.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE,
                        data.remove(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE));
                return markupInfo;
            }

            // Otherwise the SDK object is searched, but only when its markup type is supported.
            String markup = findMarkupString(delegate);

            if (isSupportedType(markup)) {
                IntegrationUtils.ObjectField actionUrl = IntegrationUtils.getObjectField(delegate,
                        new IntegrationUtils.ObjectFieldChecker() {
                            @Override
                            public boolean check(IntegrationUtils.ObjectField objectField)
                                    throws UnsupportedEncodingException {
                                // A field is accepted only when it is a non-null String starting
                                // with the decoded prefix and its declaring class also declares a
                                // List field; both conditions must hold.
                                if (objectField.getField().getType().equals(String.class) &&
                                        objectField.getValue() != null &&
                                        (((String) objectField.getValue()).startsWith(decodeFieldPrefix(null, null, 127, "")) ||
                                                ((String) objectField.getValue()).startsWith(decodeFieldPrefix(null, null, 127, "")))) {
                                    Field listField = IntegrationUtils.getFirstFieldOfType(objectField.getField().getDeclaringClass(), List.class);
                                    return listField != null;
                                }
                                return false;
                            }
                        }, new IntegrationUtils.FieldGetter() {
                            @Override
                            public Field[] get(Object object) {
                                return IntegrationUtils.getFields(object, true);
                            }
                        }, Arrays.asList(decodeString(370, 11, '\0')), 2);
                // This path fills only the destination URL; the other four keys stay absent from
                // the result.
                if (actionUrl != null) {
                    markupInfo.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, actionUrl.getValue());

                    return markupInfo;
                }
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString(57, 33, '\0'), decodeString(381, 22, '\u9321'), decodeString(271, 6, '\0'), e);
        }
        return null;
    }

    // Returns INTERSTITIAL unless several conditions all hold. A description string must start
    // with one of two decoded prefixes, the markup type must be supported, and the description
    // must parse as JSON containing one key; then the result is REWARDED_VIDEO.
    private Advertising.AdType resolveAdType(Object delegate) {
        try {
            String markup = findMarkupString(delegate);
            String description = findStringField(delegate, new StringFilter() {
                @Override
                public boolean accept(String value) {
                    return (value.startsWith(decodePrefix('\0', 1, 0)) ||
                            value.startsWith(decodePrefix('\0', 1, 1)));
                }
            });

            // With no matching description, nothing is reported and the INTERSTITIAL default
            // applies.
            if (description != null) {
                if (isSupportedType(markup)) {
                    JSONObject obj = new JSONObject(description);
                    if (obj.has(decodeString(413, 7, '\0'))) {
                        return Advertising.AdType.REWARDED_VIDEO;
                    }
                } else {
                    // An unsupported markup is reported with its value appended; a JSON parse
                    // failure goes to the catch below instead.
                    IntegrationUtils.sendErrorForIntegration(decodeString(57, 33, '\0'), decodeString(420, 16, '\0') + markup, decodeString(271, 6, '\0'), null);
                }
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString(57, 33, '\0'), decodeString(436, 20, '\ube83'), decodeString(271, 6, '\0'), e);
        }
        return Advertising.AdType.INTERSTITIAL;
    }

    // Accepts exactly two markup names, and a null markup matches neither. findMarkupString
    // returns the second name for the JSON markup type, so that type always passes.
    private static boolean isSupportedType(String markup) {
        return decodeString(456, 23, '\u0cf9').equals(markup) ||
                decodeString(479, 10, '\u63fd').equals(markup);
    }

    // Scans String fields of the object's class and its superclasses, and returns the first
    // non-null value the filter accepts. Null comes back when nothing matches or reflection fails.
    private static String findStringField(Object targetObject, StringFilter filter) {
        try {
            FieldDefinition fieldDef = IntegrationUtils.createFieldDefBuilder().setTypeToFind(String.class).searchForExactType(false).searchInSuperclass(true).build();
            for (Field field : IntegrationUtils.getFields(targetObject.getClass(), fieldDef)) {
                String value = (String) field.get(targetObject);
                if (value != null && filter.accept(value)) {
                    return value;
                }
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString(57, 33, '\0'), decodeString(489, 33, '\u2f6b'), decodeString(271, 6, '\0'), e);
        }
        return null;
    }

    // First reads the object's AdMarkupType field and maps the JSON type to its name. A
    // NoClassDefFoundError, or any type other than JSON, falls through to a string-field search
    // for two known names. Any other failure is reported and returns null without the fallback.
    private String findMarkupString(Object markupSrcObject) {
        try {
            FieldDefinition fieldDef = IntegrationUtils.createFieldDefBuilder().
                    setTypeToFind(AdUnit.AdMarkupType.class).searchInSuperclass(true).build();

            Field markupField = IntegrationUtils.getField(markupSrcObject.getClass(), fieldDef);
            AdUnit.AdMarkupType markupType = (AdUnit.AdMarkupType) markupField.get(markupSrcObject);
            if (markupType == AdUnit.AdMarkupType.AD_MARKUP_TYPE_INM_JSON) {
                return decodeString(479, 10, '\u63fd');
            }
        } catch (NoClassDefFoundError e) {
            // The markup type class is missing; fall back to searching the string fields
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString(57, 33, '\0'), decodeString(522, 26, '\u16a9'), decodeString(271, 6, '\0'), e);
            return null;
        }

        try {
            return findStringField(markupSrcObject, new StringFilter() {
                @Override
                public boolean accept(String value) {
                    return value.equals(decodeMarkupName(-615763491, (short) 0, (byte) 0, -1807141510, -92)) ||
                            value.equals(decodeMarkupName(-615763481, (short) 0, (byte) 0, -1807141511, -92));
                }
            });
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString(57, 33, '\0'), decodeString(522, 26, '\u16a9'), decodeString(271, 6, '\0'), e);
        }
        return null;
    }

    // Merges config into the data it receives. VideoCompletionWrapper passes a copy of adInfo, so
    // the stored snapshot stays unchanged; the custom-event path passes its own data.
    private void onVideoCompleted(JSONObject data) {
        if (getAdapter().getConfig() != null) {
            IntegrationUtils.copyJSONEntries(data, getAdapter().getConfig());
        }

        LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_COMPLETED,
                fillAdData(data, getAdapter().getAdType(), getAdapter().getSourceName()));
    }

    // Posts completion before calling the original listener. Any Exception raised while posting is
    // caught, so the original still runs, and a null delegate is tolerated.
    final class VideoCompletionWrapper implements MediaPlayer.OnCompletionListener {
        /**
         * The enclosing instance, stored explicitly for the onVideoCompleted call.
         */
        private InMobiIntegration owner;
        private MediaPlayer.OnCompletionListener delegate;

        VideoCompletionWrapper(MediaPlayer.OnCompletionListener delegate) {
            this.owner = InMobiIntegration.this;
            this.delegate = delegate;
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            try {
                owner.onVideoCompleted(IntegrationUtils.copyJSONObject(adInfo));
            } catch (Exception e) {
                IntegrationUtils.sendErrorForIntegration(decodeVideoString("", false, new int[]{}), decodeVideoString("", true, new int[]{}), decodeVideoString("", false, new int[]{}), e);
            }

            if (delegate != null) {
                delegate.onCompletion(mediaPlayer);
            }
        }
    }

    // Posts an ad-click event only when the listener's ad JSON carries the expected action value.
    // The click is then forwarded to the original listener even if that check threw an Exception.
    final class ClickListenerWrapper implements View.OnClickListener {
        private InMobiIntegration owner;
        private View.OnClickListener delegate;

        ClickListenerWrapper(View.OnClickListener delegate) {
            this.owner = InMobiIntegration.this;
            this.delegate = delegate;
        }

        @Override
        public void onClick(View v) {
            try {
                // A null result, meaning no ad JSON was found, skips posting but still forwards
                // the click.
                JSONObject adJson = findAdJson();
                if (adJson != null) {
                    // The action is read from one key, falling back to a second key, then to an
                    // empty string when both are missing.
                    String value = adJson.optString(decodeClickString('\u69f6', 7, 0),
                            adJson.optString(decodeClickString('\u7da9', 6, 7)));
                    String[] parts = value.split(decodeClickString('\0', 2, 13));
                    // With a separator present, parts[1] is compared. With none, split yields one
                    // element and the whole value is compared.
                    if ((parts.length > 1 ? parts[1] : value).equals(decodeClickString('\u094e', 5, 15))) {
                        // Works on a copy, so stamping the hash and merging config leave adInfo,
                        // which the video wrapper also reads, unchanged.
                        JSONObject data = IntegrationUtils.copyJSONObject(owner.adInfo);
                        try {
                            data.put(LocalEventConsts.EVENT_KEY_AD_HASH, getAdapter().getPlacementId());
                        } catch (JSONException e) {
                        }

                        if (getAdapter().getConfig() != null) {
                            IntegrationUtils.copyJSONEntries(data, getAdapter().getConfig());
                        }

                        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED,
                                fillAdData(data, getAdapter().getAdType(), getAdapter().getSourceName()));
                    }
                }
            } catch (Exception e) {
                IntegrationUtils.sendErrorForIntegration(decodeClickString('\0', 33, 20), decodeClickString('\u717f', 40, 53), decodeClickString('\u5fe7', 6, 93), e);
            }

            if (delegate != null) {
                delegate.onClick(v);
            }
        }

        /**
         * Walks the wrapped listener's fields and, for each non-null value, looks for a JSONObject
         * field in that field's declared type with the configured superclass search. It returns
         * the first nested object found under a fixed key, or null.
         */
        private JSONObject findAdJson() {
            try {
                FieldDefinition objectFieldDef = IntegrationUtils.createFieldDefBuilder().
                        setTypeToFind(Object.class).searchForExactType(false).build();
                List<Field> genericFields = IntegrationUtils.getFields(delegate.getClass(), objectFieldDef);
                FieldDefinition jsonFieldDef = IntegrationUtils.createFieldDefBuilder().setTypeToFind(JSONObject.class).searchInSuperclass(true, 2).build();
                for (Field field : genericFields) {
                    // This local delegate shadows the field: it is the value held by the listener,
                    // not the listener itself.
                    Object delegate = field.get(this.delegate);
                    if (delegate != null) {
                        // The field is reassigned to the JSON field, so the next get reads the
                        // nested value from the held object.
                        field = IntegrationUtils.getField(field.getType(), jsonFieldDef);
                        if (field != null) {
                            JSONObject clickData = (JSONObject) field.get(delegate);
                            if (clickData != null) {
                                JSONObject adJson = clickData.optJSONObject(decodeClickString('\0', 12, 99));
                                if (adJson != null) {
                                    return adJson;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                IntegrationUtils.sendErrorForIntegration(decodeClickString('\0', 33, 20), decodeClickString('\0', 28, 111), decodeClickString('\u5fe7', 6, 93), e);
            }
            return null;
        }
    }

    // Predicate for findStringField; callers receive only non-null values.
    interface StringFilter {
        boolean accept(String value);
    }

    // Filled once by the static initializer. Every offset plus length passed to decodeString must
    // stay within its 548 entries; the largest use, offset 522 with length 26, ends exactly at
    // 548.
    private static char[] stringTable;
    private static long decodeKey = 9147837490131883288L;

    // Loads the encoded string table
    static {
        // Any failure while filling the table is rethrown unchecked, so class initialization fails
        // instead of leaving the table null.
        try {
            char[] table = new char[548];
            ByteBuffer.wrap(""
                    .getBytes("")).asCharBuffer().get(table, 0, 548);
            stringTable = table;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Each output char is the table char XORed with i times decodeKey and then with the caller's
    // mask. The char cast keeps the low 16 bits, and at i = 0 the key term is zero, so only the
    // mask applies.
    @SuppressWarnings({"ConstantConditions", "ConstantIfStatement"})
    private static String decodeString(int tableOffset, int length, char beginIndex) {
        char[] result = new char[length];
        for (int i = 0; i < result.length; ++i) {
            result[i] = (char)((stringTable[i + tableOffset] ^ (i * decodeKey)) ^ beginIndex);
        }
        return new String(result);
    }

    // Two entries, so callers of decodePrefix must keep offset plus length at most 2.
    private static char[] prefixTable = {'<', '{'};
    private static long prefixDecodeKey = -218163035941101769L;

    // Same XOR scheme as decodeString, using its own table and key.
    private static String decodePrefix(char mask, int length, int offset) {
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            result[i] = (char) (prefixTable[offset + i] ^ i * prefixDecodeKey ^ mask);
        }
        return new String(result);
    }

    private static byte[] markupTable = {};
    private static int markupOffset = 615763491;
    private static int markupLengthBase = 91;
    private static int markupCharBase = 1807141615;

    // The first char is first plus markupCharBase. Each later char adds a table-derived delta to
    // the previous char while the table is read backwards from position.
    private static String decodeMarkupName(int offset, short shift, byte mask, int first, int lengthCode) {
        StringBuilder builder = new StringBuilder();
        // Callers pass a lengthCode of -92, which gives -92 + 91 = -1 and switches the length to
        // the table-read path.
        int length = lengthCode + markupLengthBase;
        boolean lengthFromTable = length == -1;
        if (lengthFromTable) {
            length = (byte) (markupTable[markupOffset + offset] + markupLengthBase);
        }
        // A length that is zero or negative yields an empty string.
        if (length > 0) {
            int position = offset + length - 2 + markupOffset + (lengthFromTable ? 1 : 0);
            char current = (char) (first + markupCharBase);
            builder.append(current);
            for (int i = 1; i < length; i++) {
                current += (byte) (markupTable[position] + shift) ^ mask;
                position--;
                builder.append(current);
            }
        }
        return builder.toString();
    }

    private static char[] fieldPrefixTable = {};
    private static boolean fieldPrefixFromBytes = true;
    private static boolean fieldPrefixUseChars = true;
    private static int fieldPrefixBase = 236;

    // Picks one of three sources using the two flags: the bytes of encoded, the int codes, or the
    // chars of text. Each is read in reverse and used as an index into fieldPrefixTable, with
    // offset added for bytes and subtracted otherwise, and fieldPrefixBase is taken from each
    // looked-up value.
    private static String decodeFieldPrefix(int[] codes, String text, int offset, String encoded)
            throws UnsupportedEncodingException {
        byte[] bytes = encoded != null ? encoded.getBytes("") : null;
        char[] chars = text != null ? text.toCharArray() : null;
        char[] table = fieldPrefixTable;
        int base = fieldPrefixBase;
        // With the flag initialized to true, only this bytes path runs, and the codes and text
        // arguments go unused.
        if (fieldPrefixFromBytes) {
            int length = bytes.length;
            char[] result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = (char) (table[bytes[length - 1 - i] + offset] - base);
            }
            return new String(result);
        }
        if (!fieldPrefixUseChars) {
            int length = codes.length;
            char[] result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = (char) (table[codes[length - 1 - i] - offset] - base);
            }
            return new String(result);
        }
        int length = chars.length;
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            result[i] = (char) (table[chars[length - 1 - i] - offset] - base);
        }
        return new String(result);
    }

    private static char[] videoStringTable = {};

    // params holds start, length, subtract amount and rotation, in that order. Chars are copied
    // from videoStringTable and, when encoded is non-null, each is doubled, gets 1 added when its
    // byte is 1, and has the previous decoded char subtracted.
    private static String decodeVideoString(String encoded, boolean reverse, int[] params) {
        byte[] bits = null;
        if (encoded != null) {
            try {
                bits = encoded.getBytes("");
            } catch (UnsupportedEncodingException e) {
                throw rethrow(e);
            }
        }
        int start = params[0];
        int length = params[1];
        int subtract = params[2];
        int rotation = params[3];
        char[] chars = new char[length];
        System.arraycopy(videoStringTable, start, chars, 0, length);
        char[] decoded;
        if (bits != null) {
            decoded = new char[length];
            char previous = '\0';
            for (int i = 0; i < length; i++) {
                if (bits[i] != 1) {
                    decoded[i] = (char) ((chars[i] << 1) - previous);
                } else {
                    decoded[i] = (char) ((chars[i] << 1) + 1 - previous);
                }
                previous = decoded[i];
            }
        } else {
            decoded = chars;
        }
        // A positive rotation moves the first rotation chars to the end; for length 5 and rotation
        // 2, abcde becomes cdeab.
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(decoded, 0, copy, 0, length);
            int split = length - rotation;
            System.arraycopy(copy, 0, decoded, split, rotation);
            System.arraycopy(copy, rotation, decoded, 0, split);
        }
        char[] result;
        if (reverse) {
            result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = decoded[length - i - 1];
            }
        } else {
            result = decoded;
        }
        // The subtract amount is applied last, after any reversal, so it shifts every output char
        // equally.
        if (subtract > 0) {
            for (int i = 0; i < length; i++) {
                result[i] -= params[2];
            }
        }
        return new String(result);
    }

    private static char[] clickStringTable = {};
    private static long clickDecodeKey = 3491474035660019495L;

    // Same XOR scheme as decodeString, applied over clickStringTable with its own key.
    private static String decodeClickString(char mask, int length, int offset) {
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            result[i] = (char) (clickStringTable[offset + i] ^ i * clickDecodeKey ^ mask);
        }
        return new String(result);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so a checked Throwable escapes without a throws clause. The
        // RuntimeException return type lets callers write throw rethrow(t), so Java's flow
        // analysis treats the path as ended.
        throw (T) thrown;
    }
}
