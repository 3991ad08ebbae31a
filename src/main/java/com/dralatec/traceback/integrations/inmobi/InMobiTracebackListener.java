/*
 * Connects the InMobi SDK to the traceback framework as a TracebackListener. initialize stores a
 * value and requests another through IntegrationUtils.getWebViewJs. That call's callback stores
 * its second argument and then calls setupListeners on each adapter in the list, which initialize
 * fills with an InMobiIntegration and a BannerEventHandler, each built with this listener. The
 * metadata getters return interned strings from decryptString, or the live InMobiSdk version.
 * Package-private accessors hold the ad type, placement id, config, ready flag and source name for
 * code holding this listener, while two static counters, shared by every instance, are advanced in
 * almost every method.
 */
package com.dralatec.traceback.integrations.inmobi;

import android.content.Context;
import android.text.TextUtils;

import com.inmobi.sdk.InMobiSdk;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.OnValueReceivedListener;
import com.dralatec.traceback.TracebackListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

class InMobiTracebackListener implements TracebackListener {
    // Counters that drive the opaque branches below.
    static int sCounterA;
    static int sCounterB = 1;
    /**
     * Key passed to CharPermuter.shuffleChars and mixed into each character inside decryptString;
     * every call uses the same key.
     */
    private static long sDecryptKey = 4301555923792542656L;

    /**
     * Instance state starts as null, or false for ready, until the matching setter runs; the
     * getters return these defaults before that.
     */
    private Advertising.AdType adType;
    private String placementId;
    private JSONObject config;
    private boolean ready;
    /**
     * Written only through setReceivedValue, which keeps the last non-empty value and ignores null
     * or empty input.
     */
    private String receivedValue;
    private String sourceName;

    List<AdEventBase> adapters;

    /**
     * Static entry point used by the anonymous callback in initialize to pass its value to the
     * private synchronized setter. Counter example: with sCounterB at 120, i is 129 and sCounterA
     * becomes 1, so non-negative counters stay within 0 to 127.
     */
    static void handleReceivedValue(InMobiTracebackListener listener, String value) {
        int i = sCounterB + 9;
        sCounterA = i % 128;
        listener.setReceivedValue(value);
        int i2 = sCounterB + 115;
        sCounterA = i2 % 128;
        if (i2 % 2 != 0) {
            int i3 = 62 / 0;
        }
    }

    @Override
    public void initialize(Context context) {
        // A first value is stored before the request; if it is empty it is dropped, and a later
        // non-empty value replaces it.
        setReceivedValue(decryptString("").intern());
        // The return value of getWebViewJs also goes through setReceivedValue. The callback
        // receives two strings but uses only the second.
        setReceivedValue(IntegrationUtils.getWebViewJs(decryptString("").intern(), decryptString("").intern(), new OnValueReceivedListener() {
            @Override
            public final void onValueReceived(String str, String str2) {
                handleReceivedValue(InMobiTracebackListener.this, str2);
                // Adapters are wired only after the new value is stored, so their setupListeners
                // can read it through getReceivedValue.
                setupAdapters(InMobiTracebackListener.this);
            }
        }));
        // Insertion order is the order setupAdapters visits, so InMobiIntegration gets
        // setupListeners before BannerEventHandler.
        adapters = new ArrayList<>();
        adapters.add(new InMobiIntegration(this));
        adapters.add(new BannerEventHandler(this));
        int i2 = sCounterB + 5;
        sCounterA = i2 % 128;
        if (i2 % 2 != 0) {
            int i3 = 85 / 0;
        }
    }

    @Override
    public String getListenerName() {
        // Interning makes repeated calls that produce equal text return the same String instance.
        String decryptString;
        int i = sCounterA + 23;
        sCounterB = i % 128;
        if (i % 2 == 0) {
            decryptString = decryptString("").intern();
            ((InMobiTracebackListener) null).superHashCode();
        } else {
            decryptString = decryptString("").intern();
        }
        return decryptString;
    }

    @Override
    public String getListenerVersion() {
        String decryptString;
        int i = sCounterB + 49;
        sCounterA = i % 128;
        if (i % 2 == 0) {
            decryptString = decryptString("").intern();
        } else {
            decryptString = decryptString("").intern();
            ((InMobiTracebackListener) null).superHashCode();
        }
        int i2 = sCounterA + 93;
        sCounterB = i2 % 128;
        return decryptString;
    }

    @Override
    public String getSdkVersion() {
        int i = sCounterB + 35;
        sCounterA = i % 128;
        // Read from the linked SDK on each call instead of a fixed string, so it tracks the SDK
        // version actually bundled.
        String version = InMobiSdk.getVersion();
        int i2 = sCounterB + 5;
        sCounterA = i2 % 128;
        if (i2 % 2 == 0) {
            return version;
        }
        int i3 = 91 / 0;
        return version;
    }

    @Override
    public String getMinAgentVersion() {
        String decryptString;
        int i = sCounterA + 31;
        sCounterB = i % 128;
        if (i % 2 == 0) {
            decryptString = decryptString("").intern();
            int i2 = 8 / 0;
        } else {
            decryptString = decryptString("").intern();
        }
        int i3 = sCounterB + 39;
        sCounterA = i3 % 128;
        return decryptString;
    }

    @Override
    public String getMinSdkVersion() {
        String decryptString;
        int i = sCounterA + 67;
        sCounterB = i % 128;
        if (i % 2 != 0) {
            decryptString = decryptString("").intern();
        } else {
            decryptString = decryptString("").intern();
            ((InMobiTracebackListener) null).superHashCode();
        }
        return decryptString;
    }

    @Override
    public String getMaxSdkVersion() {
        int i = sCounterB + 87;
        sCounterA = i % 128;
        String decryptString = decryptString("").intern();
        int i2 = sCounterB + 73;
        sCounterA = i2 % 128;
        if (i2 % 2 != 0) {
            ((InMobiTracebackListener) null).superHashCode();
        }
        return decryptString;
    }

    /**
     * Synchronized on this instance, like getReceivedValue, so a write from the callback and a
     * read elsewhere do not interleave. TextUtils.isEmpty is true for both null and "", so neither
     * overwrites a stored value.
     */
    private synchronized void setReceivedValue(String receivedValue) {
        int i = sCounterA + 63;
        sCounterB = i % 128;
        if (i % 2 == 0) {
            boolean empty = TextUtils.isEmpty(receivedValue);
            ((InMobiTracebackListener) null).superHashCode();
            if (!empty) {
                this.receivedValue = receivedValue;
            }
        } else if (!TextUtils.isEmpty(receivedValue)) {
            this.receivedValue = receivedValue;
        }
        int i2 = sCounterA + 73;
        sCounterB = i2 % 128;
        if (i2 % 2 != 0) {
            return;
        }
        int length = ((Object[]) null).length;
    }

    /**
     * Returns the current value under the same lock as setReceivedValue; it stays null until a
     * non-empty value arrives.
     */
    final synchronized String getReceivedValue() {
        String str;
        int i = sCounterB + 5;
        sCounterA = i % 128;
        if (i % 2 == 0) {
            str = this.receivedValue;
        } else {
            str = this.receivedValue;
            ((InMobiTracebackListener) null).superHashCode();
        }
        int i3 = sCounterA + 101;
        sCounterB = i3 % 128;
        if (i3 % 2 != 0) {
            return str;
        }
        ((InMobiTracebackListener) null).superHashCode();
        return str;
    }

    final boolean isReady() {
        boolean z;
        int i = sCounterA + 23;
        sCounterB = i % 128;
        if (i % 2 != 0) {
            z = this.ready;
        } else {
            z = this.ready;
            int i2 = 41 / 0;
        }
        return z;
    }

    final void setReady(boolean z) {
        int i = sCounterA + 3;
        sCounterB = i % 128;
        // Plain boolean flag with no lock; the counter updates around it do not change the stored
        // value.
        this.ready = z;
        int i2 = sCounterB + 55;
        sCounterA = i2 % 128;
        if (i2 % 2 == 0) {
            return;
        }
        ((InMobiTracebackListener) null).superHashCode();
    }

    final String getSourceName() {
        String str;
        int i = sCounterA + 91;
        sCounterB = i % 128;
        if (i % 2 == 0) {
            str = this.sourceName;
            int length = ((Object[]) null).length;
        } else {
            str = this.sourceName;
        }
        int i2 = sCounterB + 93;
        sCounterA = i2 % 128;
        return str;
    }

    final void setSourceName(String str) {
        int i = sCounterB + 5;
        sCounterA = i % 128;
        // Stores the reference as given; null is accepted and later returned by getSourceName.
        this.sourceName = str;
        int i2 = sCounterB + 71;
        sCounterA = i2 % 128;
        if (i2 % 2 == 0) {
            return;
        }
        int length = ((Object[]) null).length;
    }

    /**
     * Returns the stored enum reference; the counter arithmetic has no effect on the result.
     */
    final Advertising.AdType getAdType() {
        int i = sCounterB + 5;
        sCounterA = i % 128;
        Advertising.AdType adType = this.adType;
        int i2 = sCounterA + 15;
        sCounterB = i2 % 128;
        return adType;
    }

    final void setAdType(Advertising.AdType adType) {
        int i = sCounterA + 41;
        sCounterB = i % 128;
        boolean odd = i % 2 != 0;
        this.adType = adType;
        if (!odd) {
            int length = ((Object[]) null).length;
        }
        int i2 = sCounterA + 103;
        sCounterB = i2 % 128;
        if (i2 % 2 != 0) {
            return;
        }
        int i3 = 20 / 0;
    }

    final JSONObject getConfig() {
        int i = sCounterB + 113;
        sCounterA = i % 128;
        JSONObject jSONObject = this.config;
        int i2 = sCounterA + 43;
        sCounterB = i2 % 128;
        return jSONObject;
    }

    final void setConfig(JSONObject jSONObject) {
        int i = sCounterB + 1;
        sCounterA = i % 128;
        // Only the reference is kept, so changes the caller later makes to the same JSONObject
        // show up through getConfig.
        this.config = jSONObject;
        int i3 = sCounterA + 33;
        sCounterB = i3 % 128;
    }

    /**
     * Plain accessor; the value is whatever setPlacementId last stored, or null.
     */
    final String getPlacementId() {
        int i = sCounterB + 7;
        sCounterA = i % 128;
        String str = this.placementId;
        int i2 = sCounterA + 47;
        sCounterB = i2 % 128;
        return str;
    }

    final void setPlacementId(String str) {
        int i = sCounterB + 61;
        sCounterA = i % 128;
        boolean even = i % 2 == 0;
        this.placementId = str;
        if (!even) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Calls setupListeners once per adapter per invocation, so calling this twice sets up
     * listeners twice. listener.adapters must already be assigned, or iterator() throws
     * NullPointerException.
     */
    static void setupAdapters(InMobiTracebackListener listener) {
        int i = sCounterB + 61;
        sCounterA = i % 128;
        Iterator<AdEventBase> iterator = listener.adapters.iterator();
        while (iterator.hasNext()) {
            int i2 = sCounterA + 35;
            sCounterB = i2 % 128;
            if (i2 % 2 != 0) {
                iterator.next().setupListeners();
                continue;
            }
            iterator.next().setupListeners();
            int i3 = 85 / 0;
        }
        int i4 = sCounterA + 17;
        sCounterB = i4 % 128;
        if (i4 % 2 != 0) {
            return;
        }
        ((InMobiTracebackListener) null).superHashCode();
    }

    // Decodes an obfuscated string constant.
    private static String decryptString(String str) {
        // Turns the input into chars (null stays null) and permutes them with
        // CharPermuter.shuffleChars keyed by sDecryptKey. The first four permuted chars act as a
        // prefix that mixes into the rest and is cut from the result.
        int i = sCounterB + 73;
        sCounterA = i % 128;
        char[] chars = str != null ? str.toCharArray() : null;
        char[] shuffleChars = CharPermuter.shuffleChars(sDecryptKey, chars);
        int i4 = 4;
        while (i4 < shuffleChars.length) {
            int i5 = sCounterA + 103;
            sCounterB = i5 % 128;
            if (i5 % 2 != 0) {
                // Each char from index 4 on is XORed with one of the four prefix chars (index i4 %
                // 4) and with (i4 - 4) times the key. The cast keeps only the low 16 bits.
                // Example: at i4 = 6 it uses shuffleChars[2] and 2 * sDecryptKey.
                shuffleChars[i4] = (char) (shuffleChars[i4] ^ shuffleChars[i4 % 4] ^ (i4 - 4) * sDecryptKey);
                i4++;
                continue;
            }
            shuffleChars[i4] = (char) ((shuffleChars[i4] | shuffleChars[i4 + 4]) - ((i4 * 5) ^ sDecryptKey));
            i4 += 105;
        }
        // The result is four chars shorter than the permuted array; an array shorter than four
        // makes this constructor throw StringIndexOutOfBoundsException.
        String str2 = new String(shuffleChars, 4, shuffleChars.length - 4);
        int i7 = sCounterB + 93;
        sCounterA = i7 % 128;
        return str2;
    }

    @Override
    public void shutdown() {
        // No resources are held, so shutdown releases nothing and only advances the counter.
        int i = sCounterB + 79;
        sCounterA = i % 128;
    }

    /**
     * Returns Object's identity-based hashCode through super.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
