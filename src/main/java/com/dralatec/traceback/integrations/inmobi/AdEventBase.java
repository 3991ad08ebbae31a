package com.dralatec.traceback.integrations.inmobi;

import com.inmobi.ads.AdContainer;
import com.inmobi.commons.a.a;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

abstract class AdEventBase {

	private static long xorKey = -4302281034541586607L;
	/**
	 * SDK version, fetched once and cached
	 */
	private String cachedSdkVersion;

	private InMobiTracebackListener adapter;

	AdEventBase(InMobiTracebackListener listener) {
		adapter = listener;
	}

	/**
	 * Subscribe to additional events that should be registered upon this integration.
	 */
	abstract void setupListeners();

	/**
	 * Get the instance of the source listener adapter.
	 *
	 * @return adapter
	 */
	final InMobiTracebackListener getAdapter() {
		return adapter;
	}

	/**
	 * Fill the required data constants into the ad data map.
	 *
	 * @param adInfoMap the map to fill
	 * @param adType    ad type according to {@link com.dralatec.traceback.Advertising.AdType}
	 * @param adId      ad ID associated with this instance
	 */
	final JSONObject fillAdData(JSONObject adInfoMap, Advertising.AdType adType, String adId) {
		// Get SDK version once and cache it
		if (cachedSdkVersion == null) {
			cachedSdkVersion = fetchSdkVersion();
		}
		try {
			adInfoMap.put(decodeString(0, 9, '\u73e0').intern(), cachedSdkVersion);
			adInfoMap.put(decodeString(9, 11, '\u7351').intern(), adId);
			adInfoMap.put(LocalEventConsts.EVENT_KEY_AD_TYPE,
				adType != null ? Integer.valueOf(adType.getValue()) : null);
			adInfoMap.put(LocalEventConsts.EVENT_KEY_INTEGRATION, decodeString(20, 6, '\u4e8c').intern());
			adInfoMap.put(LocalEventConsts.EVENT_KEY_IV, decodeString(26, 5, '\0').intern());
			adInfoMap.put(LocalEventConsts.EVENT_KEY_SIV, adapter.getSdkVersion());
		} catch (JSONException e) {
			LogUtils.LogError(decodeString(31, 23, '\0').intern(),
				decodeString(54, 27, '\0').intern() +
					e.getLocalizedMessage());
		}
		return adInfoMap;
	}

	/**
	 * Fetch the SDK version, falling back to {@code a.e()} when {@code a.d()} is missing or yields no string.
	 *
	 * @return SDK version string
	 */
	private static String fetchSdkVersion() {
		try {
			Object version = a.d();
			if (version instanceof String) {
				return version.toString();
			}
		} catch (NoSuchMethodError e) {
			// fall back below
		}
		return a.e();
	}

	/**
	 * Get the InMobi instance's unique ID.
	 *
	 * @param instance InMobi instance to get the ID from
	 * @return instance's unique ID
	 */
	static String getAdIdString(Object instance) {
		if (instance != null) {
			try {
				FieldDefinition instanceIdDef =
					IntegrationUtils.createFieldDefBuilder().setTypeToFind(long.class).addModifiersToExclude(Modifier.PRIVATE | Modifier.PROTECTED).searchInSuperclass(true).build();

				Field instanceIdField =
					IntegrationUtils.getField(instance.getClass(), instanceIdDef);
				return Long.toString(instanceIdField.getLong(instance));
			} catch (Exception e) {
				IntegrationUtils.sendErrorForIntegration(decodeString(31, 23, '\0').intern(),
					decodeString(81, 25, '\u80ab').intern(), decodeString(106, 6, '\0').intern(), e);
				return null;
			}
		}
		return null;
	}

	/**
	 * Locate the object of a given type held by the ad container of the given view.
	 *
	 * @param view        view to start searching from
	 * @param objectClass type of the object to find
	 * @return associated object of the given type
	 */
	final Object findAssociatedObject(Object view, Class objectClass) {
		try {
			// Read the view's first AdContainer field and search it for the requested type
			Field instanceFinder = IntegrationUtils.getFirstFieldOfType(view, AdContainer.class);
			AdContainer container = (AdContainer) instanceFinder.get(view);
			Object clickedObj = findObjectOfType(container, objectClass);

			return clickedObj;
		} catch (Exception e) {
			IntegrationUtils.sendErrorForIntegration(decodeString(31, 23, '\0').intern(),
				decodeString(112, 20, '\0').intern(), decodeString(106, 6, '\0').intern(), e);
		}
		return null;
	}

	/**
	 * Search the container's fields for an object of a given type.
	 *
	 * @param container   container to start searching from
	 * @param objectClass class of the object to find
	 * @return associated object of the given type
	 */
	private Object findObjectOfType(AdContainer container, final Class objectClass) {
		try {
			// Look for a non-null field value whose type matches the requested class
			IntegrationUtils.ObjectField recipientObject;

			recipientObject =
				IntegrationUtils.getObjectField(container, new IntegrationUtils.ObjectFieldChecker() {

					@Override
					public boolean check(IntegrationUtils.ObjectField field) {
						return objectClass.isAssignableFrom(field.getField().getType()) &&
							field.getValue() != null;
					}
				}, new IntegrationUtils.FieldGetter() {

					@Override
					public Field[] get(Object object) {
						return IntegrationUtils.getFields(object, true);
					}
				}, Arrays.asList(decodeString(132, 11, '\u23dd').intern()), 5);

			if (recipientObject != null) {
				// Resolve the value found to the object holding the executor
				return getExecutorHolderField(recipientObject.getValue());
			}
		} catch (Exception e) {
			IntegrationUtils.sendErrorForIntegration(decodeString(31, 23, '\0').intern(),
				decodeString(143, 18, '\uff54').intern(), decodeString(106, 6, '\0').intern(), e);
		}
		return null;
	}

	/**
	 * Return the value of the first non-static, non-final field whose type declares an ExecutorService field.
	 */
	static Object getExecutorHolderField(Object instance) {
		if (instance != null) {
			try {
				FieldDefinition holderDef =
					IntegrationUtils.createFieldDefBuilder().setTypeToFind(Object.class).searchForExactType(false).addModifiersToExclude(Modifier.STATIC | Modifier.FINAL).build();

				List<Field> fields = IntegrationUtils.getFields(instance.getClass(), holderDef);
				FieldDefinition executorServiceDef =
					IntegrationUtils.createFieldDefBuilder().setTypeToFind(ExecutorService.class).searchInSuperclass(true).build();

				for (Field field : fields) {
					if (IntegrationUtils.getField(field.getType(), executorServiceDef) != null) {
						return field.get(instance);
					}
				}
			} catch (Exception e) {
				IntegrationUtils.sendErrorForIntegration(decodeString(31, 23, '\0').intern(),
					decodeString(161, 29, '\u00b6').intern(), decodeString(106, 6, '\0').intern(),
					e);
			}
		}
		return null;
	}

	final void setAdState(String hash, Advertising.AdType adType, String adId, JSONObject intgData,
						  boolean isReady) {
		adapter.setPlacementId(hash);
		adapter.setAdType(adType);
		adapter.setSourceName(adId);
		adapter.setConfig(intgData);
		adapter.setReady(isReady);
	}

	static private char[] encodedChars = {};

	private static String decodeString(int start, int value, char xorChar) {
		char resultChars[] = new char[value];
		for (int i = 0; (i < value); i++) {
			resultChars[i] = ((char) (((char) encodedChars[start + i]) ^ (((i * xorKey) ^ xorChar))));
		}

		return new String(resultChars);
	}
}
