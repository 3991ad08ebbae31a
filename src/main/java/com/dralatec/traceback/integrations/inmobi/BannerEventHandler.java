/*
 * Turns display and click events from web views inside an InMobiBanner into Traceback ad events.
 * The constructor first sends the listener setup JSON, then registers two handlers whose event
 * names end in the same suffix. The display handler keeps a copy of its data for each WebView, and
 * the click handler later reuses that copy. Both handlers find the banner, get an ad ID through
 * reflection and post data filled by fillAdData.
 */
package com.dralatec.traceback.integrations.inmobi;

import android.view.View;
import android.webkit.WebView;

import com.inmobi.ads.InMobiBanner;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class BannerEventHandler extends AdEventBase {
	
	/**
	 * Per-index multiplier used by decodeString2; it is separate from the private field of the
	 * same name in AdEventBase.
	 */
	private static long xorKey = -8627203998068767591L;

	/**
	 * Weak keys let an entry go away once its WebView is collected, so clicks on an old view get
	 * null here.
	 */
	private Map<WebView, JSONObject> dataByView = new WeakHashMap<WebView, JSONObject>();
		
	BannerEventHandler(InMobiTracebackListener adapter) {
		super(adapter);
		
		setupListeners();
		
		LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED + decodeString2(0, 1, '\uc02c').intern() + decodeString2(1, 12, '\uc8e0').intern(),
			new LocalEvent() {
				@Override
				public void onEvent(JSONObject intgData, Object... extraData) {
					WebView source = (WebView) getParam(0, extraData);
					View sourceView = source;
					// A copy is stored because fillAdData below adds keys to intgData itself.
					dataByView.put(source, IntegrationUtils.copyJSONObject(intgData, true));
					
					// Find the instance of the InMobiBanner by going back up the hierarchy
					while (sourceView != null &&
						(!(sourceView instanceof InMobiBanner))) {
						sourceView = (View) sourceView.getParent();
					}
					
					Object instance = getExecutorHolderField((InMobiBanner) sourceView);
					LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED,
						fillAdData(intgData, Advertising.AdType.BANNER, getAdIdString(instance)));
				}
			});
		
		LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLICKED + decodeString2(0, 1, '\uc02c').intern() + decodeString2(1, 12, '\uc8e0').intern(),
			new LocalEvent() {
				@Override
				public void onEvent(JSONObject intgData, Object... extraData) {
					WebView source = (WebView) getParam(0, extraData);
					View sourceView = source;
					JSONObject fixedData = dataByView.get(source);
					
					// When the click source matches this value, the click is posted as an
					// expansion instead of a click.
					if (!intgData.opt(LocalEventConsts.EVENT_KEY_CLICK_SOURCE).equals(decodeString2(134, 6, '\ue3b0').intern())) {
						// Find the instance of the InMobiBanner by going back up the hierarchy
						while (sourceView != null &&
							(!(sourceView instanceof InMobiBanner))) {
							sourceView = (View) sourceView.getParent();
						}
					
						Object instance = getExecutorHolderField((InMobiBanner) sourceView);
						if (fixedData != null) {
							// Combines the display data stored for this WebView with the click
							// data before it is filled and posted.
							IntegrationUtils.copyJSONEntries(intgData, fixedData);
						}
						LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED,
							fillAdData(intgData, Advertising.AdType.BANNER, getAdIdString(instance)));
					} else {
						Object instance = findAssociatedObject(source, InMobiBanner.class);
						String instanceIdString = getAdIdString(instance);
						// fixedData is null if no display event was seen for this WebView.
						setAdState(intgData.optString(LocalEventConsts.EVENT_KEY_AD_HASH),
							Advertising.AdType.BANNER, instanceIdString, fixedData, true);
						LocalEventManager.post(LocalEventConsts.EVENT_AD_EXPANDED,
							fillAdData(intgData, Advertising.AdType.BANNER, instanceIdString));
					}
				}
			});
	}

	/**
	 * Set up the view listeners with a freshly built integration JSON.
	 */
	@Override
	final void setupListeners() {
		IntegrationUtils.setupViewListeners(buildIntegrationJson());
	}

	/**
	 * Build a JSON containing the data required by the listeners.
	 *
	 * @return JSON integration data
	 */
	private JSONObject buildIntegrationJson() {
		JSONObject args = new JSONObject();
		try {
			args.put(decodeString2(13, 15, '\0').intern(), InMobiBanner.class.getName());
			args.put(decodeString2(28, 13, '\ub541').intern(), decodeString2(41, 10, '\0').intern());
			// Built from the same arguments as the suffix of both registered event names, so the
			// two strings are equal.
			args.put(decodeString2(51, 14, '\0').intern(), decodeString2(1, 12, '\uc8e0').intern());
			args.put(decodeString2(65, 10, '\0').intern(), getAdapter().getReceivedValue());
		} catch (JSONException e) {
			// On failure the error is logged and the partly filled object is still returned.
			LogUtils.LogError(decodeString2(75, 27, '\ud338').intern(), decodeString2(102, 29, '\u9b5f').intern() +
				e + decodeString2(131, 3, '\u0834').intern() + e.getLocalizedMessage());
		}
		return args;
	}

	static private char[] encodedChars = {};

	private static String decodeString2(int start, int value, char xorChar) {
		char resultChars[] = new char[value];
		for (int i = 0; i < value; i++) {
			resultChars[i] = ((char) (((char) encodedChars[start + i]) ^ (((i * xorKey) ^ xorChar))));
		}

		return new String(resultChars);
	}
}
