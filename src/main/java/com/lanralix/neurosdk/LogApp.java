/*
 * Writes timestamped text lines to a log file in a shared log folder through one static instance.
 * createInstance builds the instance, and the static d and e calls forward to it. Nothing is
 * written until setLogEnabled(true) makes initFileLog pick the folder, prune old files, open a
 * fresh file named by the current time and write the SDK version line. println switches to a new
 * file once the file's day has passed, and writeFormat with writeData turn numeric rows into
 * lines. packLogsAsZip archives the folder that updateWorkFolder chose.
 */
package com.lanralix.neurosdk;

import android.content.Context;
import android.os.Environment;

import com.lanralix.neurosdk.utils.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LogApp {
    private static LogApp instance = null;
    /**
     * Static and off by default, so a new instance opens no file; initFileLog reads it each time
     * it runs.
     */
    private static boolean logEnabled = false;

    public static LogApp getInstance() {
        return instance;
    }

    /**
     * Each call closes the previous instance's file and builds a new instance. Its file is opened
     * right away only if setLogEnabled(true) was called before.
     */
    public static void createInstance(Context context) {
        if (instance != null) instance.close();
        instance = new LogApp(context);
    }

    private LogApp(Context context) {
        mContext = context;
        initFileLog();
    }

    /**
     * d and e act the same: both go to addLog, and the text is dropped while there is no instance
     * or no open file.
     */
    public static void d(String s) {
        if (instance == null) return;
        instance.addLog(s);
    }

    public static void e(String s) {
        if (instance == null) return;
        instance.addLog(s);
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }

    /**
     * Stays empty until updateWorkFolder runs; packLogsAsZip also builds its path from this value.
     */
    public static String defaultPath = "";

    static public void updateWorkFolder(Context context) {
        try {
            boolean res = true;
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            String sState = Environment.getExternalStorageState();
            // внешняя память не используется, только если она не подключена
            if (!path.trim().isEmpty() && !sState.equals(Environment.MEDIA_MOUNTED)) {
                res = false;
            }
            // When a storage path is reported but the storage is not mounted, the app's internal
            // files folder is used; otherwise the public Documents folder is used.
            if (!res) {
                path = context.getFilesDir().getAbsolutePath();
            } else {
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                        .getAbsolutePath();
            }
            defaultPath = path + File.separator + "neyrox_logs";
        } catch (Exception e) {
            // in any case
            defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            e.printStackTrace();
        }

        // создаем папку, если такой нет
        try {
            File file = new File(defaultPath);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
        }

        // оставляем только файлы log_ за последние три дня
        Calendar calendar = Calendar.getInstance();
        // The limit is midnight three days back: at 15:00 on the 10th it becomes 00:00:00 on the
        // 7th, so a file stamped the 6th at 23:59 is deleted and one from the 7th is kept.
        // 3*24*60*60*1000 is 259,200,000, which fits in an int.
        calendar.setTime(new Date(new Date().getTime() - 3 * 24 * 60 * 60 * 1000));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        Date dateLimit = calendar.getTime();
        try {
            // удаляем файлы старше трех дней
            File dir = new File(defaultPath);
            // If the folder cannot be listed, listFiles returns null and the outer catch ends
            // pruning.
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    String name = file.getName();
                    // Requires room for the prefix, at least one character and a four-character
                    // extension, which substring then drops. Names that fail to parse are skipped
                    // by the inner catch. Zip files from packLogsAsZip carry the same prefix and
                    // stamp, so they are pruned the same way.
                    if (name.startsWith(filenamePrefix) && name.length() >= (filenamePrefix.length() + 5)) {
                        try {
                            String sDate = name.substring(filenamePrefix.length(), name.length() - 4);
                            Date date = formatForDateNowFilename.parse(sDate);
                            if (date.getTime() < dateLimit.getTime()) {
                                try {
                                    file.delete();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } catch (Exception ex) {

                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Null while logging is off or the file failed to open; every write method checks it.
     */
    private FileWriter log = null;
    private String fname = "";
    private Context mContext;
    private final SimpleDateFormat formatLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:S");
    /**
     * File naming and pruning both use this pattern, because pruning parses file names back with
     * it. The two stay in step only while this pattern is unchanged.
     */
    private static final SimpleDateFormat formatForDateNowFilename =
            new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss");

    private static final String filenamePrefix = "log_";
    /**
     * Holds midnight of the day the current file was opened; println compares the time against it.
     */
    private long filenameDateTimeMs = new Date().getTime();
    /**
     * 86,400,000 ms; the int product fits.
     */
    private static final long DAY_TIME_MS = 86400 * 1000;

    /**
     * Always closes any open file first. Each call while logging is enabled starts a new file, and
     * a call while it is disabled leaves no file open.
     */
    private void initFileLog() {
        try {
            if (log != null) {
                close();
                log = null;
            }
        } catch (Exception ex) {

        }
        if (!logEnabled)
            return;

        // working folder
        updateWorkFolder(mContext);
        // set new filename datetime milliseconds
        Calendar calendar = Calendar.getInstance();
        // Example: a file opened at 14:30 gets the mark 00:00 of that day, so the first println
        // after the next midnight opens a new file.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        filenameDateTimeMs = calendar.getTime().getTime();
        // The name is stamped to the second, so two inits in the same second reuse the name, and
        // the false flag below truncates that file.
        String s = defaultPath + File.separator + filenamePrefix + formatForDateNowFilename.format(new Date()) + ".txt";
        try {
            log = new FileWriter(s, false);
        } catch (Exception ex) {
            // A failed open leaves log null, so later writes are skipped without notice.
            log = null;
        }
        addLog("Version: " + SDKVersionApp.getVersionString());
    }

    /**
     * With no instance yet, only the flag is kept, and createInstance acts on it later.
     */
    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
        if (instance != null)
            instance.initFileLog();
    }

    /**
     * Flushes after every line so the file on disk stays current.
     */
    public void addLog(String s) {
        if (log == null)
            return;

        try {
            log.write("(" + formatLog.format(new Date()) + ")" + "  " + s + "\n");
            log.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the text as given, with no timestamp and no newline.
     */
    public void print(String s) {
        if (log == null) return;
        try {
            log.write(s);
            log.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The only write path that checks the day; addLog and print never switch files.
     */
    public void println(String s) {
        print(s + "\n");
        Date now = new Date();
        if (now.getTime() > (filenameDateTimeMs + DAY_TIME_MS)) {
            initFileLog();
        }
    }

    /**
     * Per-column format patterns; columns past the end of this array use %.7f.
     */
    private String[] format = new String[0];
    private String splitter = ";";

    public void writeFormat(String[] format, String splitter) {
        this.format = format;
        this.splitter = splitter;
    }

    /**
     * Example: values {1.5, 2} with format {"%.1f"} and ";" give "1.5;2.0000000;", so each value
     * ends with the splitter. String.format uses the default locale, so the decimal mark may be a
     * comma. An empty array writes an empty line.
     */
    public void writeData(double[] values) {
        String str = "";
        for (int i = 0; i < values.length; i++) {
            String f = (i < format.length) ? format[i] : "%.7f";
            str += String.format(f, values[i]) + splitter;
        }

        println(str);
    }

    /**
     * Leaves the field set; initFileLog clears it after calling this.
     */
    public void close() {
        if (log == null)
            return;

        try {
            log.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.err.printf(filenamePrefix + fname + ": close\n");
    }

    private static SimpleDateFormat formatForTimeStamp =
            new SimpleDateFormat("(yyyy.MM.dd HH:mm:ss)", java.util.Locale.getDefault());

    public static String getDateStrFromTimestamp(long timeMs) {
        try {
            // The fixed zone has zero UTC offset, so the output does not depend on the device
            // zone: 0 gives (1970.01.01 00:00:00). The formatter is static and shared by all
            // callers.
            formatForTimeStamp.setTimeZone(TimeZone.getTimeZone("Africa/Abidjan"));
            return formatForTimeStamp.format(new Date(timeMs));
        } catch (Exception ex) {

        }
        return "";
    }

    private String filenameZip = "";

    public boolean packLogsAsZip() {
        // Creating an empty file first checks that the folder is writable; on failure the name is
        // cleared and false is returned, so getFilenameZip then gives an empty string.
        filenameZip = defaultPath + File.separator + filenamePrefix + formatForDateNowFilename.format(new Date()) + ".zip";
        try {
            new FileWriter(filenameZip, false).close();
        } catch (Exception ex) {
            filenameZip = "";
            return false;
        }

        return FileUtils.zipFilesAtPath(defaultPath, filenameZip);
    }

    public String getFilenameZip() {
        return filenameZip;
    }
}
