/*
 * Wraps another uncaught-exception handler and, for a few exception kinds, first writes the stack
 * trace to a timestamped log file in a folder on external storage. The log is written only when
 * that folder already exists; it is never created here. Every exception, logged or not, is then
 * handed to the wrapped handler, so the usual crash handling still runs.
 */
package fi.dormeza.vowifi.application.settings2;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
* Log the crash if possible
*/
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Receives every exception after any logging attempt, whatever the outcome of that attempt.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    /**
     * Writes exception to the file, then passes it to the default handler.
     */
    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        // Classes are compared for exact equality, so subclasses do not match: a throwable
        // qualifies only if it is exactly one of these three types, or if its direct cause is
        // exactly a NullPointerException.
        if (throwable.getClass().equals(OutOfMemoryError.class) 
                || throwable.getClass().equals(IllegalArgumentException.class)
                || throwable.getClass().equals(NullPointerException.class)
                || (throwable.getCause() != null
                        && throwable.getCause().getClass().equals(NullPointerException.class))) {
            StringWriter writer = null;
            try {
                File dir = new File(Environment.getExternalStorageDirectory(), "Neusoft_VoWiFi");
                if (dir.exists()) {
                    // The kk pattern gives hours 1 to 24, so a crash just after midnight is
                    // stamped with hour 24.
                    String date =  new SimpleDateFormat("yyyyMMdd-kkmmss",Locale.getDefault()).format(new Date());
                    String fileName = "crash-" + date + ".log";
                    File file = new File(Environment.getExternalStorageDirectory() + "/Neusoft_VoWiFi", fileName);
                    final FileOutputStream fileOutputStream = new FileOutputStream(file);
                    writer = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(writer);
                    throwable.printStackTrace(printWriter);
                    
                    try {
                        // write all exception at once to the file
                        fileOutputStream.write(writer.toString().getBytes());
                    } finally {
                        fileOutputStream.close();
                    }
                    
                }
            } catch (final OutOfMemoryError outOfMemoryError) {
                // ignored, the default handler still gets the exception
            } catch (final Exception exception) {
                // ignored, the default handler still gets the exception
            } finally {
                
                // This is in finally so that the wrapped handler gets the exception even when
                // opening or writing the log failed.
                defaultHandler.uncaughtException(thread, throwable);
            }
        } else {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
