/*
 * Collects a snapshot of device, app, clock and hardware facts into one map that defaultContext
 * returns. defaultContext is the only entry point that assembles it: it reads Build fields, system
 * Resources, the sticky battery broadcast, package info and the /sys CPU tree, then asks
 * DeviceYearHelper for the chipset year and maker. Each helper falls back on its own sentinel when
 * a value cannot be read: UNKNOWN_VALUE (-1), UNKNOWN_STRING_VALUE, INVALID_VERSION ("-1") or 0
 * for battery. The core count is read before the clock speed and passed into getCPUMaxFreqMHz,
 * which depends on that count.
 */
package amp.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class DeviceUtils {

    private final static String ANDROID_KEY = "android";
    private final static String APP_VERSION_KEY = "appVersion";
    private final static String BATTERY_LEVEL_KEY = "batteryLevel";
    private final static String BATTERY_STATE_KEY = "batteryState";
    private final static String CPU_CLOCK_SPEED_KEY = "cpu.clockSpeed";
    private final static String CPU_CORES_KEY = "cpu.cores";
    private final static String DEVICE_FAMILY_KEY = "device.family";
    private final static String DEVICE_HEIGHT_KEY = "device.height";
    private final static String DEVICE_KEY = "device";
    private final static String DEVICE_RAM_KEY = "device.ram";
    private final static String DEVICE_TIMEZONE_KEY = "device.timeZone";
    private final static String DEVICE_TIME_DAY_OF_MONTH_KEY = "device.time.dayOfMonth";
    private final static String DEVICE_TIME_DAY_OF_WEEK_KEY = "device.time.dayOfWeek";
    private final static String DEVICE_TIME_HOUR_OF_DAY_KEY = "device.time.hourOfDay";
    private final static String DEVICE_TIME_PART_OF_DAY_KEY = "device.time.partOfDay";
    private final static String DEVICE_TIME_PART_OF_WEEK_KEY = "device.time.partOfWeek";
    private final static String DEVICE_UTC_TIME_KEY = "device.utcTime";
    private final static String DEVICE_WIDTH_KEY = "device.width";
    private final static String IDENTIFIER_FOR_VENDOR = "identifierForVendor";
    private final static String INVALID_VERSION = "-1";
    private final static String LIBRARY_VERSION_KEY = "version";
    /**
     * Used together with 128 in getTotalRAM to form a 128 MB block size in bytes.
     */
    private final static long MEGABYTE = 1024L * 1024L;
    private final static String MODEL_KEY = "model";
    private final static String ORIENTATION_KEY = "orientation";
    private final static String OS_FAMILY_KEY = "os.family";
    private final static String SCREEN_DENSITY_KEY = "screen.density";
    private final static String SCREEN_SIZE_KEY = "screen.size";
    private final static String SOC_MANUFACTURER_KEY = "soc.manufacturer";
    private final static String SOC_YEAR_KEY = "soc.year";
    private final static String SYSTEM_VERSION_KEY = "systemVersion";
    /**
     * Package-visible so DeviceYearHelper can report an unknown maker with the same text.
     */
    final static String UNKNOWN_STRING_VALUE = "unknown";
    /**
     * Shared -1 sentinel for unknown numbers; DeviceYearHelper also uses it for an unknown year.
     */
    final static int UNKNOWN_VALUE = -1;
    private final static String USER_LANGUAGE_KEY = "user.language";

    /**
     * Accepts only entries named "cpu" followed by nothing but digits, such as cpu0 or cpu12.
     * Siblings like cpufreq or cpuidle fail on their first letter after the prefix. A bare "cpu"
     * passes because the digit loop runs zero times.
     */
    private final static FileFilter CPU_FILE_FILTER = new FileFilter() {
        @Override
        public boolean accept(File pFile) {
            String fileName = pFile.getName();
            if (fileName.startsWith("cpu")) {
                // Starts at 3 to skip the three-letter "cpu" prefix.
                for (int i = 3; i < fileName.length(); i++) {
                    if (!Character.isDigit(fileName.charAt(i))) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Keys with dots such as "device.width" are literal top-level keys in the returned map. Only
     * model, systemVersion, identifierForVendor, battery and orientation go into the nested
     * "device" map.
     */
    static Map<String, Object> defaultContext(Context context) {
        // Day names are formatted with Locale.US so they do not depend on the device language.
        Locale locale = Locale.US;
        Date date = new Date();

        DateFormat dateFormat = new SimpleDateFormat("EEEE", locale);
        // The calendar uses the default time zone, so hourOfDay, dayOfMonth and partOfWeek are
        // local time.
        Calendar calendar = Calendar.getInstance(locale);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        // Saturday and Sunday give "weekend"; the other five days give "weekday".
        String partOfWeek = dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY ? "weekend" : "weekday";

        int orientationValue = Resources.getSystem().getConfiguration().orientation;
        // Any orientation other than landscape, including an undefined one, is reported as
        // "portrait".
        String orientation = orientationValue == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";

        Map<String, Object> contextMap = new HashMap<>();

        Map<String, Object> device = new HashMap<>();
        device.put(MODEL_KEY, Build.MODEL);
        device.put(SYSTEM_VERSION_KEY, Build.VERSION.SDK_INT);
        device.put(IDENTIFIER_FOR_VENDOR, Build.MANUFACTURER);
        device.put(BATTERY_LEVEL_KEY, getBatteryPct(context));
        device.put(BATTERY_STATE_KEY, getBatteryState(context));
        device.put(ORIENTATION_KEY, orientation);
        contextMap.put(DEVICE_KEY, device);

        contextMap.put(OS_FAMILY_KEY, ANDROID_KEY);
        contextMap.put(DEVICE_FAMILY_KEY, Build.DEVICE);
        contextMap.put(DEVICE_WIDTH_KEY, getScreenWidth());
        contextMap.put(DEVICE_HEIGHT_KEY, getScreenHeight());
        contextMap.put(USER_LANGUAGE_KEY, Locale.getDefault().toString());
        // getRawOffset is in milliseconds and ignores daylight saving; for example, a zone one
        // hour ahead of UTC gives 3600000 all year.
        contextMap.put(DEVICE_TIMEZONE_KEY, TimeZone.getDefault().getRawOffset());
        contextMap.put(DEVICE_UTC_TIME_KEY, System.currentTimeMillis());
        contextMap.put(DEVICE_TIME_DAY_OF_WEEK_KEY, dateFormat.format(date));
        contextMap.put(DEVICE_TIME_HOUR_OF_DAY_KEY, calendar.get(Calendar.HOUR_OF_DAY));
        contextMap.put(DEVICE_TIME_PART_OF_WEEK_KEY, partOfWeek);
        // partOfDay reads the clock again with its own Calendar instead of reusing the hour taken
        // above.
        contextMap.put(DEVICE_TIME_PART_OF_DAY_KEY, partOfDay());
        contextMap.put(DEVICE_TIME_DAY_OF_MONTH_KEY, calendar.get(Calendar.DAY_OF_MONTH));
        contextMap.put(LIBRARY_VERSION_KEY, AndroidPlatformConfig.CURRENT_VERSION);
        contextMap.put(APP_VERSION_KEY, getAppVersion(context));
        // The count is read once and reused, so the clock-speed probe checks exactly cpu0 to
        // cpu(n-1).
        int numberOfCPUCores = getNumberOfCPUCores();
        contextMap.put(CPU_CORES_KEY, numberOfCPUCores);
        contextMap.put(CPU_CLOCK_SPEED_KEY, getCPUMaxFreqMHz(numberOfCPUCores));
        contextMap.put(DEVICE_RAM_KEY, getTotalRAM(context));
        DeviceYearHelper.Info chipsetInfo = DeviceYearHelper.getChipsetInfo();
        contextMap.put(SOC_YEAR_KEY, chipsetInfo.year);
        contextMap.put(SOC_MANUFACTURER_KEY, chipsetInfo.maker);
        DisplayMetrics displayMetrics = getDisplayMetrics(context);
        contextMap.put(SCREEN_DENSITY_KEY, getScreenDensity(displayMetrics));
        contextMap.put(SCREEN_SIZE_KEY, getScreenSizeInches(displayMetrics));

        return contextMap;
    }

    private static String getBatteryState(Context context) {
        // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky broadcast
        // without subscribing to it. The result is null when no broadcast is available, and the
        // state is then "unknown".
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryStatus != null
                ? batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
                : BatteryManager.BATTERY_STATUS_UNKNOWN;
        switch(status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return "charging";
            case BatteryManager.BATTERY_STATUS_FULL:
                return "full";
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            // Both discharging and not-charging are reported as "unplugged".
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return "unplugged";
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
            default:
                return UNKNOWN_STRING_VALUE;
        }
    }

    /**
     * Returns the app's versionName, which can itself be null. Returns "-1" when there is no
     * PackageManager or the package cannot be found.
     */
    private static String getAppVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
                return info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return INVALID_VERSION;
            }
        }

        return INVALID_VERSION;
    }

    /**
     * Percentage is level divided by scale times 100, then truncated; for example, level 3 with
     * scale 4 gives 75. With no broadcast it returns 0. Missing extras default to level 0 and
     * scale 1, which also gives 0.
     */
    private static int getBatteryPct(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) {
            return 0;
        } else {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 1);

            return (int) (((float) level / scale) * 100.0f);
        }
    }

    /**
     * Width in pixels from system Resources. This is separate from the real metrics that
     * getDisplayMetrics supplies for density and screen size.
     */
    private static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    private static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Hour bands: 7 to 11 is morning, 12 to 17 afternoon, 18 to 20 evening, and everything else,
     * 21 to 6, is night. For example, hour 6 gives "night".
     */
    private static String partOfDay() {
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        String partOfDay;

        if (currentHour >= 7 && currentHour < 12) {
            partOfDay = "morning";
        } else if (currentHour >= 12 && currentHour < 18) {
            partOfDay = "afternoon";
        } else if (currentHour >= 18 && currentHour < 21) {
            partOfDay = "evening";
        } else {
            partOfDay = "night";
        }

        return partOfDay;
    }

    /**
     * @return The total physical RAM of the device in megabytes rounded up to the nearest 128mb
     * increment.
     */
    static int getTotalRAM(Context context) {
        int totalRAM = UNKNOWN_VALUE;
        // MemoryInfo.totalMem is only available from API 16 (JELLY_BEAN), so older devices keep
        // -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            // Example: a totalMem of 3,900,000,000 bytes is 29.06 blocks of 134,217,728 bytes,
            // which rounds up to 30 and gives 3840.
            manager.getMemoryInfo(info);
            // Raw memory returned in bytes, convert to 128 megabyte blocks.
            totalRAM = (int) (Math.ceil(info.totalMem / (float) (128 * MEGABYTE)) * 128.0);
        }
        return totalRAM;
    }

    /**
     * On API 24 and later this returns DENSITY_DEVICE_STABLE, the device's stable density
     * unaffected by the user's display-size setting. Older releases use the current densityDpi.
     */
    static long getScreenDensity(DisplayMetrics metrics) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return DisplayMetrics.DENSITY_DEVICE_STABLE;
        }
        else {
            return metrics.densityDpi;
        }
    }

    /**
     * Diagonal in inches from pixel counts divided by pixels per inch on each axis, rounded up to
     * the next tenth. Example: 1080 by 2160 at 400 dpi gives 2.7 and 5.4 inches, and sqrt(36.45) =
     * 6.037 becomes 6.1.
     */
    static float getScreenSizeInches(DisplayMetrics metrics) {
        double x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
        double y = Math.pow(metrics.heightPixels / metrics.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
        double roundedScreenInchSize = Math.ceil(screenInches * 10) / 10;
        return (float) roundedScreenInchSize;
    }

    /**
     * From API 17 getRealMetrics gives the full display size including system bars; older releases
     * fall back to getMetrics.
     */
    static private DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wm.getDefaultDisplay().getRealMetrics(dm);
        } else {
            wm.getDefaultDisplay().getMetrics(dm);
        }
        return dm;
    }

    /**
     * listFiles returns null if the directory cannot be listed. Reading its length then throws,
     * and the catch falls back to the runtime's processor count.
     */
    static int getNumberOfCPUCores() {
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(CPU_FILE_FILTER);
            return files.length;
        } catch (Exception e) {
            // Fall back to the processor count reported by the runtime
            return Runtime.getRuntime().availableProcessors();
        }
    }

    /**
     * Keeps the highest cpuinfo_max_freq across cores. Unreadable cores give -1 and never raise
     * the maximum, so if every core fails the result stays -1.
     */
    static int getCPUMaxFreqMHz(int totalCoresCount) {
        int max_freq = UNKNOWN_VALUE;
        try {
            for(int i = 0; i < totalCoresCount; i++) {
                //Build the file path for this core's frequency
                String coreNumber = String.valueOf(i);
                String totalFilePath = "/sys/devices/system/cpu/cpu"
                + coreNumber + "/cpufreq/cpuinfo_max_freq";

                //Attempt to read the value from file.
                int freq = readIntegerFromFile(totalFilePath);

                //Find the maximum freq of all cores
                if(freq > max_freq)
                {
                    max_freq = freq;
                }
            }
            //Convert the max frequency from kHz -> MHz e.g. 1417000 -> 1417
            int maxFreqMHz = max_freq == UNKNOWN_VALUE ? UNKNOWN_VALUE : max_freq / 1000;
            return maxFreqMHz;
        } catch (Exception e) {
            //If any of the above parsing or file manipulations fail, return -1 to signal failure.
            return UNKNOWN_VALUE;
        }
    }

    /*
     Utility for reading a single Integer from a file.
     */
    private static int readIntegerFromFile(String filePath) throws IOException {

        File file = new File(filePath);

        if(!file.exists() || !file.canRead())
        {
            //If the file doesn't exist or isn't a readable file, automatically fail
            return UNKNOWN_VALUE;
        }

        // Only the bytes from a single read, at most 128, are parsed. Unfilled bytes stay zero,
        // which is not a digit, so they end the number.
        byte[] input = new byte[128];

        FileInputStream fis = new FileInputStream(file);

        int value;
        try {
            fis.read(input);

            value = extractIntegerValue(input, 0);
        } catch (NumberFormatException e) {
            value = UNKNOWN_VALUE;
        } finally {
            fis.close();
        }

        return value;
    }

    /*
     Utility for extracting a single Integer from a sequence of bytes.
     */
    private static int extractIntegerValue(byte[] input, int offset) {
        // Returns the first run of digits found before the first newline. For example, "1417000\n"
        // gives 1417000 and "ab 42x" gives 42. A leading minus is skipped, so "-5" gives 5.
        // Returns -1 when no digit appears before the newline.
        int value = UNKNOWN_VALUE;

        // Search for the first digit
        for (int index = offset; index < input.length && input[index] != '\n'; index++) {
            if (Character.isDigit(input[index])) {
                // The extracted input begins at this first digit
                int start = index;

                // Search for the first non-digit or the end of the input. Note that we do not support
                // negative numbers.
                int end = start + 1;
                // This loop does not test for a newline, but a newline is not a digit, so it still
                // stops there.
                while (end < input.length && Character.isDigit(input[end])) {
                    end++;
                }
                value = Integer.parseInt(new String(input, start, end - start));
                break;
            }
        }

        return value;
    }
}
