package com.zenvetia.bcr.worldcard.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * utilities of date and time.
 *
 */

public class DateTimeUtil {

    //region Log control
    private static final String TAG = "DateTimeUtil";

    //endregion Log control

    /**
     * Get current date time in unixtime
     * @return unixtime
     */
    public static long getCurrentUnixTime() {
        // The value is in milliseconds since the epoch, the same unit that every unixTime
        // parameter in this class expects.
        return System.currentTimeMillis();
    }

    /**
     * get current date time with specified formatter and time zone.
     *
     * @param format the format of the date time like "yyyy-MM-dd" or the others.
     * @param tz the time zone
     * @return the current date
     */
    public static String getCurrentDate(final String format, final TimeZone tz) {

        // Locale.US keeps digits and names in ASCII whatever the device language is, so the text
        // stays parseable by the fixed patterns used elsewhere in this class.
        Locale locale = Locale.US;
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. A
        // shared static instance would need synchronization.
        SimpleDateFormat formatter = new SimpleDateFormat(format, locale);
        formatter.setTimeZone(tz);
        formatter.setLenient(false);  // set property to strict date time format checking

        Date curDate = new Date();
        long currentUnixTime = curDate.getTime();
        return formatter.format(currentUnixTime);
    }

    /**
     * get current date time with specified formatter in UTC.
     *
     * @param format the format of the date time like "yyyy-MM-dd" or the others.
     * @return the current date
     */
    public static String getCurrentDate(final String format) {
        return getCurrentDate(format, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Just change string to date, date to string format.
     * @param inDateStr the date string before format translation
     * @param inDateFormat the format of the input string
     * @param inTZ the time zone of the input string
     * @param outDateFormat the format of the output string
     * @param outTZ the time zone of the output string
     * @return the replaced string of format.
     */
    public static String changeDateFormat(final String inDateStr, final String inDateFormat, final TimeZone inTZ,
                                          final String outDateFormat, final TimeZone outTZ) throws ParseException {

        SimpleDateFormat inFormat = new SimpleDateFormat(inDateFormat, Locale.US);
        inFormat.setTimeZone(inTZ);
        inFormat.setLenient(false);

        SimpleDateFormat outFormat = new SimpleDateFormat(outDateFormat, Locale.US);
        outFormat.setTimeZone(outTZ);
        outFormat.setLenient(false);

        // Non-lenient parsing throws ParseException when a field is out of range, such as month
        // 13. Parsing reads only a matching prefix, so with "yyyy-MM-dd" the text
        // "2017-01-27T08:00:00Z" is accepted and the time part is ignored.
        return outFormat.format(inFormat.parse(inDateStr));

    }

    /**
     * Just change string to date, date to string format.
     * @param inDateStr the date string before format translation
     * @param inDateFormat the format of the input string
     * @param outDateFormat the format of the output string
     * @return the replaced string of format.
     * @throws ParseException e
     */
    public static String changeDateFormat(final String inDateStr, final String inDateFormat, final String outDateFormat) throws ParseException {

        // Input and output are both UTC, so only the layout changes and the clock value is never
        // shifted.
        return changeDateFormat(inDateStr, inDateFormat, TimeZone.getTimeZone("UTC"), outDateFormat, TimeZone.getTimeZone("UTC"));

    }

    /**
     * parse the date time string to be unix time.
     *
     * @param dateTimeString the date time string
     * @param fmt format of string
     * @return unix time
     */
    public static long convertStringToUnixTime(final String dateTimeString, final String fmt) throws ParseException {

        SimpleDateFormat formatter = new SimpleDateFormat(fmt, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        formatter.setLenient(false);

        // The text is read as UTC. For example, "1970-01-01" with "yyyy-MM-dd" gives 0.
        Date date = formatter.parse(dateTimeString);
        return date == null? 0 : date.getTime();
    }

    /**
     * parse the date to text with particular format
     *
     * @param date date for parsing to string
     * @param fmt format of string
     * @param tz timezone
     * @return the formatted string
     */
    public static String convertDateToString(final Date date, final String fmt, final TimeZone tz) {

        SimpleDateFormat formatter = new SimpleDateFormat(fmt, Locale.US);
        formatter.setTimeZone(tz);
        formatter.setLenient(false);

        return formatter.format(date);
    }

    public static String convertDateToString(final Date date, final String fmt) {
        return convertDateToString(date, fmt, TimeZone.getTimeZone("UTC"));
    }

    /**
     * parse the date in unixtime (ms) to text with particular format
     *
     * @param unixTime unixtime for parsing to string
     * @param fmt format of string
     * @param tz timezone
     * @return string
     */
    public static String convertUnixTimeToString(final long unixTime, final String fmt, final TimeZone tz) {
        // unixTime is in milliseconds. For example, 0 with "yyyy-MM-dd" gives "1970-01-01" in UTC.
        Date date = new Date(unixTime);
        return convertDateToString(date, fmt, tz);
    }

    /**
     * parse the date in unixtime (ms) to text with particular format
     *
     * @param unixTime unixtime for parsing to string
     * @param fmt format of string
     * @return string
     */
    public static String convertUnixTimeToString(final long unixTime, final String fmt) {
        return convertUnixTimeToString(unixTime, fmt, TimeZone.getTimeZone("UTC"));
    }

    /**
     * parse date time text with specified pattern like '20120724080000' to '2012/07/24 08:00:00'
     *
     * @param inDateTime the date time string before format translation
     * @param inPattern the format string
     * @param outPattern the target format string
     * @return the replaced string of format.
     */
    public static String parseSpecificPattern(final String inDateTime, final String inPattern, final String outPattern) throws ParseException {

        // No zone or leniency is set, so both sides use the device default zone and the wall-clock
        // fields carry over unchanged. For example, "20120724080000" with "yyyyMMddHHmmss" becomes
        // "2012/07/24 08:00:00" with "yyyy/MM/dd HH:mm:ss".
        SimpleDateFormat inputFormat = new SimpleDateFormat(inPattern, Locale.US);
        Date date = inputFormat.parse(inDateTime);

        SimpleDateFormat outputFormat = new SimpleDateFormat(outPattern, Locale.US);
        return outputFormat.format(date);
    }

    /**
     * Parsing 2017-01-27T00:00:00Z to UTC 2017-01-27 00:00:00.000
     *
     * @param date
     * @return String
     */
    public static String parseBirthdayPatternForWCXF(final String date) {
        String formatStr = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        String outputStr = null;
        // minimum length of the input text, without the pattern's quote characters
        if (date != null && date.length() >= formatStr.replace("'", "").length()) {
            // The unquoted pattern has 20 characters, the same length as "2017-01-27T00:00:00Z".
            try {
                // 'Z' is a quoted literal, not a zone field; the input is taken as UTC by the
                // overload. "2017-01-27T00:00:00Z" becomes "2017-01-27 00:00:00.000". The method
                // returns null on short, null or unparseable input.
                outputStr = changeDateFormat(date, formatStr, "yyyy-MM-dd HH:mm:ss.SSS");

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return outputStr;
    }


    /**
     * Parsing date str to UTC 2017-01-27 00:00:00.000
     *
     * @param date
     * @return String
     */
    public static String parseDatePattern(final String date) {
        String formatStr = "yyyyMMdd";
        String outputStr = null;
        if (date != null && date.length() >= formatStr.length()) {
            try {
                // Text of 10 or more characters is taken as the dash form, for example
                // "2017-01-27". Anything longer parses only its date prefix. Text of 8 or 9
                // characters is read as yyyyMMdd, for example "20170127". In both cases the time
                // comes out as 00:00:00.000 UTC.
                if (date.length() >= 10) {
                    outputStr = changeDateFormat(date, "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss.SSS");
                } else {
                    outputStr = changeDateFormat(date, formatStr, "yyyy-MM-dd HH:mm:ss.SSS");
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return outputStr;
    }

    /**
     * @param context is a context of application
     * @return "version name +   build date"
     */
    public static String getBuildVersion(Context context) {
        String rtx = "";
        try {

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // build timestamp in ms
            String buildDate = DateFormat.format("yyyyMMdd", new Date(1698994318224L)).toString();
            rtx = packageInfo.versionName + "_" + buildDate;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "NameNotFoundException: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Exception: " + e.getMessage());
        }
        return rtx;
    }

    /**
     * 將yyyyMMdd or yyyy-MM-dd 轉換成yyyy-MM-dd HH:mm:ss
     *
     * @return String
     */
    public static String convertDayToDate(final String day) {

        String date = null;
        SimpleDateFormat sf;
        try {
            // day must not be null. Only ParseException is caught, so a null input throws. Parsing
            // and output both use the default zone, so "20170127" becomes "2017-01-27 00:00:00".
            if (day.contains("-")) {
                sf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

            } else {
                sf = new SimpleDateFormat("yyyyMMdd", Locale.US);

            }
            Date result = sf.parse(day);
            date = DateFormat.format("yyyy-MM-dd HH:mm:ss", result).toString();

        } catch (ParseException e) {

            e.printStackTrace();

        }

        return date;


    }

    /**
     * 取得現在時間(yyyy-MM-dd HH:mm:ss)
     *
     * @return String
     */
    public static String getNowDateInfo() {

        Date today = new Date();
        // There is no Locale and no zone here, so the result follows the device locale and the
        // device zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(today.getTime());
    }

    /**
     * 取得現在時間(yyyyMMdd)
     *
     * @return String
     */
    public static String getNowDate() {

        Date today = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return sdf.format(today.getTime());
    }

    /**
     * 取得系統時間(yyyy-MM-dd HH:mm:ss.SSS)
     *
     * @return String
     */
    public static String getSyncNowDate() {

        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
        // This is UTC with milliseconds, the same layout that convertDateToLong tries first.
        sdf.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        sdf.setLenient( false );

        return sdf.format(new Date());
    }

    /**
     * 取得手機系統時間(yyyy-MM-dd HH:mm:ss.SSS)
     * @return long phone UTC time
     */
    public static long getPhoneUTCTime() {

        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
        String strUTCTime;
        sdf.setTimeZone( TimeZone.getTimeZone("UTC") );
        sdf.setLenient( false );

        strUTCTime = sdf.format( new Date() );

        try {
            // The pattern keeps milliseconds and UTC has no daylight shifts, so the round trip
            // returns the captured time to the millisecond. The method returns 0 only if parsing
            // fails.
            return sdf.parse( strUTCTime ).getTime();
        } catch (ParseException e) {
            // Formatter change or syntax error
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Convert String to Long
     * @param sDate Convert Date
     * @return unixTime
     */
    public static long convertSSSDateToLong(final String sDate) {

        // The first two patterns are read as UTC, like the ".SSS" layout of getSyncNowDate and
        // convertDateToLong; only the first is non-lenient. The last uses the device default zone,
        // so "2017-01-27 00:00:00" gives different values on devices in different zones. The
        // method returns 0 when all three patterns fail.
        SimpleDateFormat utcSssFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utcSssFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        utcSssFormatter.setLenient(false);

        try {
            return utcSssFormatter.parse(sDate).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The ".SSS" pattern must be tried before plain seconds. Because parsing reads only a
        // prefix, the seconds pattern would also accept "…00.123" and drop the milliseconds.
        utcSssFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        utcSssFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return utcSssFormatter.parse(sDate).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        utcSssFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return utcSssFormatter.parse(sDate).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Convert String to Long
     * @param sDate Convert Date
     * @return unixTime
     */
    public static long convertDateToLong(final String sDate) {

        // This first pattern and the last one are read as UTC. The middle one uses the device zone.
        // The method returns 0 when all fail.
        SimpleDateFormat utcSssFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        utcSssFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        utcSssFormatter.setLenient(false);

        try {
            return utcSssFormatter.parse(sDate).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // This is tried after ".SSS" for the same prefix reason, so that milliseconds are kept.
        utcSssFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return utcSssFormatter.parse(sDate).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        utcSssFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utcSssFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return utcSssFormatter.parse(sDate).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * 取得現在時間(yyyyMMdd)
     *
     * @return String
     */
    public static String getActivationDateInfo() {

        Date today = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return sdf.format(today.getTime());
    }
    /**
     * Convert String to Date
     * @param str Convert Date
     * @return date
     */
    public static Date convertTZStringToDate(final String str) {

        // The first two patterns use the device default zone and the last is read as UTC. The
        // method returns null when none match.
        SimpleDateFormat utcMsFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        try {
            return utcMsFormatter.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        utcMsFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return utcMsFormatter.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        utcMsFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utcMsFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return utcMsFormatter.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * format time to yyyy-02-03T03:03:03Z
     *
     * @param date before format date time string
     * @return the date after formatter
     */
    public static String convertDateFormat(final String date) {

        // Example: "2017-01-27T08:05:09Z" becomes "2017-01-27:08:05:09", which splits into "2017",
        // "01" and "27:08:05:09". The last piece supplies the day, hour, minute and second. date
        // must not be null.
        String[] dateTimeArray = date.replace("T", ":").replace(" ", ":").replace("Z", "").split("-");
        int year = -1;
        int month = -1;
        int day = -1;
        int hour = -1;
        int minute = -1;
        int sec = -1;
        try {
            // A NumberFormatException stops the loop. Fields already read are kept. With
            // "…09.123", Integer.valueOf("09.123") fails and the seconds become 0.
            for (String dateTimeStr : dateTimeArray) {
                if (dateTimeStr.contains(":")) {
                    String[] timeArray = dateTimeStr.split(":");
                    for (String str : timeArray) {
                        if (day == -1) {
                            day = Integer.valueOf(str);
                        } else if (hour == -1) {
                            hour = Integer.valueOf(str);
                        } else if (minute == -1) {
                            minute = Integer.valueOf(str);
                        } else if (sec == -1) {
                            sec = Integer.valueOf(str);
                        }
                    }
                } else if (year == -1) {
                    year = Integer.valueOf(dateTimeStr);
                }else if (month == -1) {
                    month = Integer.valueOf(dateTimeStr);
                }else if (day == -1) {
                    day = Integer.valueOf(dateTimeStr);
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // Missing fields print as zero. For example, "2017" gives "2017-00-00T00:00:00Z".
        month = (month == -1)?0:month;
        day = (day == -1)?0:day;
        hour = (hour == -1)?0:hour;
        minute = (minute == -1)?0:minute;
        sec = (sec == -1)?0:sec;

        // %04d pads the year, so a missing year prints as "0000".
        return String.format("%1$04d-%2$02d-%3$02dT%4$02d:%5$02d:%6$02dZ", (year == -1)?0:year, month, day, hour, minute, sec);
    }

    /**
     * get note date
     *
     * @return the note date
     */
    public static String getNoteDate() {

        Date today = new Date();
        // The device default zone and locale are used, with slashes as separators.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        return sdf.format(today.getTime());
    }

    public static String convertSSSDateToString(final String sssDateStr) {
        String outputDateStr = "";
        try {
            // Input is read as UTC and written in the device zone. On a UTC+8 device,
            // "2017-01-27T00:00:00.000Z" becomes "2017-01-27 08:00:00". The method returns "" if
            // all three patterns fail.
            outputDateStr = changeDateFormat(sssDateStr, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"), "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault());
        } catch (ParseException e) {
            e.printStackTrace();

            try {
                outputDateStr = changeDateFormat(sssDateStr, "yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getTimeZone("UTC"), "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault());
            } catch (ParseException e2) {
                e2.printStackTrace();

                try {
                    outputDateStr = changeDateFormat(sssDateStr, "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC"), "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault());
                } catch (ParseException e3) {
                    e3.printStackTrace();
                }
            }
        }

        return outputDateStr;
    }

    /**
     * Convert String to Date
     * @param sDate Convert Date
     * @return MM-dd
     */
    public static String convertViewerDateToString(final String sDate) {

        // date only
        if (sDate != null && sDate.length() <= 10) {
            try {
                // With "yy", exactly two digits map into a window running from 80 years before to
                // 20 years after now, and longer years are read literally. So "17-01-27" and
                // "2017-01-27" both give "01-27" here. Both zones are UTC, so the day never
                // shifts.
                return changeDateFormat(sDate, "yy-MM-dd", TimeZone.getTimeZone( "UTC" ), "MM-dd", TimeZone.getTimeZone("UTC"));
            } catch (ParseException e1) {
                e1.printStackTrace();
            }

            try {
                return changeDateFormat(sDate, "yyyy-MM-dd", TimeZone.getTimeZone( "UTC" ), "MM-dd", TimeZone.getTimeZone("UTC"));
            } catch (ParseException e1) {
                e1.printStackTrace();
            }

            // end of date only
            return "";
        }

        if (sDate == null) {
            return "";
        }

        // with time
        try {
            // Text longer than 10 characters is taken to include a time, and patterns are tried
            // from most to least precise.
            return changeDateFormat(sDate, "yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getTimeZone( "UTC" ), "MM-dd", TimeZone.getTimeZone("UTC"));
        } catch (ParseException e3) {
            e3.printStackTrace();
        }

        try {
            return changeDateFormat(sDate, "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone( "UTC" ), "MM-dd", TimeZone.getTimeZone("UTC"));
        } catch (ParseException e3) {
            e3.printStackTrace();
        }

        try {
            return changeDateFormat(sDate, "yy-MM-dd HH:mm:ss", TimeZone.getTimeZone( "UTC" ), "MM-dd", TimeZone.getTimeZone("UTC"));
        } catch (ParseException e3) {
            e3.printStackTrace();
        }

        // end of with time
        return "";
    }

    /**
     * formatter the string to yyyy-MM-dd using UTC time zone.
     *
     * @param inputDateString the input date string
     * @return the formatter string
     */
    public static String convertSystemContactDateToString(final String inputDateString) {
        String outputDateStr = "";

        // date only
        if (inputDateString != null && inputDateString.length() <= 10) {
            try {
                // The output always has four year digits, so "17-01-27" becomes "2017-01-27".
                return changeDateFormat(inputDateString, "yy-MM-dd", TimeZone.getTimeZone( "UTC" ), "yyyy-MM-dd", TimeZone.getTimeZone("UTC"));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            try {
                return changeDateFormat(inputDateString, "yyyy-MM-dd", TimeZone.getTimeZone( "UTC" ), "yyyy-MM-dd", TimeZone.getTimeZone("UTC"));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // end of date only
            return outputDateStr;
        }

        if (inputDateString == null) {
            return outputDateStr;
        }

        // with time
        try {
            // Parsing reads only a prefix, so ".SSS" is tried first to keep the precise match. The
            // result is "" when nothing matches.
            return changeDateFormat(inputDateString, "yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getTimeZone( "UTC" ), "yyyy-MM-dd", TimeZone.getTimeZone("UTC"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            return changeDateFormat(inputDateString, "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone( "UTC" ), "yyyy-MM-dd", TimeZone.getTimeZone("UTC"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            return changeDateFormat(inputDateString, "yy-MM-dd HH:mm:ss", TimeZone.getTimeZone( "UTC" ), "yyyy-MM-dd", TimeZone.getTimeZone("UTC"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // end of with time
        return outputDateStr;
    }
}
