/*
 * Works out the SoC maker and an approximate model year by matching identifier strings against
 * maker patterns and four year tables. getChipsetInfo tries up to three sources in order:
 * Build.BOARD, then the ro.board.platform property read through getprop, then the Hardware line of
 * /proc/cpuinfo. It moves to the next source only while the year or maker is still missing, and it
 * keeps whatever an earlier source found. A year is reported only when a maker is also recognised
 * in the same string. The four year sets are static and built lazily by their getters on first
 * lookup.
 */
package amp.core;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Set;

class DeviceYearHelper {

    /*
     Below are sets of SoC identifiers.
     */
    private static Set<String> YEAR_2015;

    private static Set<String> YEAR_2016;

    private static Set<String> YEAR_2017;

    private static Set<String> YEAR_2018;

    /**
     * Immutable result pair. When a value is not found, year is -1 and maker is "unknown".
     */
    static class Info {
        final int year;
        final String maker;

        Info(int year, String maker) {
            this.year = year;
            this.maker = maker;
        }
    }

    /**
     * Example: a board of "qcom" matches no maker rule, so both values stay null. The platform
     * property is then tried, and if it yields both values, /proc/cpuinfo is never read.
     */
    static Info getChipsetInfo() {
        //Attempt to fetch board info from properties
        String board = getBoard();

        //Attempt to fetch Manufacturer and chipset model year from system properties
        String manufacturer = tryFetchManufacturer(board);
        Integer modelYear = tryFetchYear(board);
        if (modelYear == null || manufacturer == null) {
            //Attempt to fetch chipset info from getprop shell app
            String platform = getPlatform();
            modelYear = modelYear != null ? modelYear : tryFetchYear(platform);
            manufacturer = manufacturer != null ? manufacturer : tryFetchManufacturer(platform);

            if (modelYear == null || manufacturer == null) {
                String hardwareInfo = getHardwareInfo();
                modelYear = modelYear != null ? modelYear : tryFetchYear(hardwareInfo);
                manufacturer = manufacturer != null ? manufacturer : tryFetchManufacturer(hardwareInfo);
            }
        }

        modelYear = modelYear != null ? modelYear : DeviceUtils.UNKNOWN_VALUE;
        manufacturer = manufacturer != null ? manufacturer : DeviceUtils.UNKNOWN_STRING_VALUE;

        return new Info(modelYear, manufacturer);
    }

    static String getBoard() {
        return Build.BOARD;
    }

    static String getPlatform() {
        String platform = null;
        try {
            // Runs getprop and reads only the first line of its output. Returns null on an
            // IOException or when there is no output, since readLine gives null at end of stream.
            Process process = Runtime.getRuntime().exec("getprop ro.board.platform");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            platform = reader.readLine();
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return platform;
    }

    static String getHardwareInfo() {
        String hardwareInfo = null;
        try {
            String attrName = "Hardware";
            // The value returned is everything after "Hardware" on the line, separator included.
            // For example, "Hardware\t: X MSM8953" gives "\t: X MSM8953", so only the
            // contains-based rules can match it, not the startsWith ones.
            hardwareInfo = readStringValueFromFile("/proc/cpuinfo", attrName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hardwareInfo;
    }

    /**
     * Returns the rest of the first line that starts with the prefix, or null if no line does. The
     * stream is closed in the finally block on both paths.
     */
    private static String readStringValueFromFile(String filePath, String attrNamePrefix) throws IOException {

        FileInputStream fis = new FileInputStream(filePath);

        String value;
        try {
            Scanner scanner = new Scanner(fis);
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                if (line.startsWith(attrNamePrefix)) {
                    value = line.substring(attrNamePrefix.length(), line.length());
                    return value;
                }
            }
        } finally {
            fis.close();
        }
        return null;
    }

    /**
     * The string is lowercased, and a year is looked up only after some maker rule matches. A
     * string that no maker rule recognises gets no year, even if a year table would match it.
     */
    private static Integer tryFetchYear(String board) {
        if (board == null || board.isEmpty()) {
            return null;
        } else {
            board = board.toLowerCase();

            String manufacturer = tryFetchManufacturer(board);
            if (manufacturer != null) {
                return getYearFromBoardInfo(board);
            } else {
                return null;
            }
        }
    }

    /**
     * Years are checked from newest to oldest, and a match counts when the string equals a set
     * entry or contains one. So "mt6757dt" gives 2017 before the 2016 entry "mt6757" is reached,
     * and "hi6250", listed in both 2017 and 2016, gives 2017.
     */
    private static Integer getYearFromBoardInfo(String board) {
        if (getYear2018().contains(board) || stringContainsValueFromSet(board, getYear2018())) {
            return 2018;
        }
        if (getYear2017().contains(board) || stringContainsValueFromSet(board, getYear2017())) {
            return 2017;
        }
        if (getYear2016().contains(board) || stringContainsValueFromSet(board, getYear2016())) {
            return 2016;
        }
        if (getYear2015().contains(board) || stringContainsValueFromSet(board, getYear2015())) {
            return 2015;
        }
        return null;
    }

    /**
     * True as soon as any set entry occurs anywhere inside the string.
     */
    private static boolean stringContainsValueFromSet(String string, Set<String> values) {
        boolean stringContainsValue = false;
        Iterator<String> iterator = values.iterator();
        while (iterator.hasNext()) {
            if (string.contains(iterator.next())) {
                stringContainsValue = true;
                break;
            }
        }
        return stringContainsValue;
    }

    /**
     * Rules are tried in order and the first hit wins. Contains-checks match anywhere in the
     * string, while startsWith checks need the identifier at the very start. So a string
     * containing "samsung" returns that maker before any prefix rule is tried.
     */
    private static String tryFetchManufacturer(String board) {
        if (board == null || board.isEmpty()) {
            return null;
        }

        board = board.toLowerCase();

        if (board.contains("universal") || board.contains("exynos") || board.contains("samsung")) {
            return "Samsung";
        }

        if (board.startsWith("sdm") || board.startsWith("msm") || board.contains("qualcomm")) {
            return "Qualcomm";
        }

        if (board.startsWith("mt")) {
            return "MediaTek";
        }

        if (board.startsWith("hi") || board.contains("kirin") || board.contains("hisilicon")) {
            return "HiSilicon";
        }

        return null;
    }

    /**
     * The set is built on the first call, and the same instance is returned on every later call.
     */
    private static Set<String> getYear2018() {
        if (YEAR_2018 == null) {
            YEAR_2018 = new HashSet<>();

            YEAR_2018.add("sdm845");
            YEAR_2018.add("sdm850");
            YEAR_2018.add("sdm710");
            YEAR_2018.add("sdm632");
            YEAR_2018.add("sdm670");
            YEAR_2018.add("sdm429");
            YEAR_2018.add("sdm439");

            YEAR_2018.add("universal7872");
            YEAR_2018.add("universal7874");
            YEAR_2018.add("universal7885");
            YEAR_2018.add("universal9610");
            YEAR_2018.add("universal9110");
            YEAR_2018.add("universal9810");

            YEAR_2018.add("mt6762");

            YEAR_2018.add("kirin710");

            YEAR_2018.add("kirin980");
        }
        return YEAR_2018;
    }

    private static Set<String> getYear2017() {
        if (YEAR_2017 == null) {
            YEAR_2017 = new HashSet<>();

            YEAR_2017.add("msm8920");
            YEAR_2017.add("msm8905");
            YEAR_2017.add("msm8998");
            YEAR_2017.add("sdm630");
            YEAR_2017.add("sdm636");
            YEAR_2017.add("sdm660");
            YEAR_2017.add("sdm450");

            YEAR_2017.add("universal7880");

            YEAR_2017.add("universal8895");

            YEAR_2017.add("mt6757dt");
            YEAR_2017.add("mt6763");
            YEAR_2017.add("mt6799");

            YEAR_2017.add("kirin658");
            YEAR_2017.add("kirin659");
            YEAR_2017.add("kirin970");
            YEAR_2017.add("hi6250");
        }
        return YEAR_2017;
    }

    private static Set<String> getYear2016() {
        if (YEAR_2016 == null) {
            YEAR_2016 = new HashSet<>();

            YEAR_2016.add("msm8996");
            YEAR_2016.add("msm8956");
            YEAR_2016.add("msm8976");
            YEAR_2016.add("msm8953");
            YEAR_2016.add("msm8917");
            YEAR_2016.add("msm8937");
            YEAR_2016.add("msm8940");

            YEAR_2016.add("universal7870");
            YEAR_2016.add("universal7570");
            YEAR_2016.add("universal8890");

            YEAR_2016.add("mt6737");
            YEAR_2016.add("mt6738");
            YEAR_2016.add("mt6750");
            YEAR_2016.add("mt6755");
            YEAR_2016.add("mt6757");
            YEAR_2016.add("mt6797");

            YEAR_2016.add("mt8176");
            YEAR_2016.add("mt8321");

            YEAR_2016.add("kirin650");
            YEAR_2016.add("kirin655");
            YEAR_2016.add("kirin955");
            YEAR_2016.add("kirin960");
            YEAR_2016.add("hi3660");
            YEAR_2016.add("hi6250");
        }
        return YEAR_2016;
    }

    private static Set<String> getYear2015() {
        if (YEAR_2015 == null) {
            YEAR_2015 = new HashSet<>();

            YEAR_2015.add("msm8952");
            YEAR_2015.add("msm8936");
            YEAR_2015.add("msm8916");
            YEAR_2015.add("msm8929");
            YEAR_2015.add("msm8909");

            YEAR_2015.add("universal3475");
            YEAR_2015.add("universal7420");
            YEAR_2015.add("universal7580");

            YEAR_2015.add("mt6570");
            YEAR_2015.add("mt6580");
            YEAR_2015.add("mt6735");
            YEAR_2015.add("mt6753");
            YEAR_2015.add("mt8161");
            YEAR_2015.add("mt8163");

            YEAR_2015.add("kirin620");
            YEAR_2015.add("kirin930");
            YEAR_2015.add("kirin935");
            YEAR_2015.add("kirin940");
            YEAR_2015.add("kirin950");
            YEAR_2015.add("hi3635");
            YEAR_2015.add("hi6620");
        }
        return YEAR_2015;
    }
}
