/*
 * Wraps Android logging so every entry is prefixed with the current local time. logMsg writes a
 * verbose entry only while DEBUG_MODE is true, and logErrorMsg writes two error entries while
 * LOGGING_ERR is true: a summary with the exception message, then a detailed dump. Both methods
 * catch and drop any exception, so callers never see a failure from logging.
 */
package com.dalnolor.library.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Utility {

    /**
     * Public and non-final, so other code can turn verbose logging off at runtime.
     */
    public static boolean DEBUG_MODE = true;
    private static boolean LOGGING_ERR = true;

    private final static String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";

    public static void logMsg(String message, String TAG) {
        try {


            if (DEBUG_MODE) {

                Log.v(TAG, now() + ": " + message);

            }
        } catch (Exception e) {
            // Logging must never throw.
        }
    }


    /**
     * A null ex logs the message with no stack trace.
     */
    public static void logErrorMsg(String message, String TAG, Exception ex) {
        try {
            if (LOGGING_ERR) {
                Log.e(TAG, now() + ": " + message + " :: Error :: " + (ex != null ? ex.getMessage() : null));
                // An empty array makes the frame loop run zero times when ex is null.
                StackTraceElement[] stackTraceElements = ex != null ? ex.getStackTrace() : new StackTraceElement[0];
                int max = stackTraceElements.length;
                StringBuilder stackTrace = new StringBuilder();
                if (ex != null)
                    stackTrace.append("\nException Message:" + ex.getMessage() + "\n");

                for (int i = 0; i < max; i++) {
                    // The header repeats for every frame with no newline after it, so one frame
                    // gives "Stack Trace Metadata:\nFoo::bar::12::".
                    stackTrace.append("Stack Trace Metadata:\n");
                    stackTrace.append(stackTraceElements[i].getClassName() + "::");
                    stackTrace.append(stackTraceElements[i].getMethodName() + "::");
                    stackTrace.append(stackTraceElements[i].getLineNumber() + "::");
                }

                // Captures printStackTrace output as a string instead of writing it to standard
                // error.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                if (ex != null)
                    ex.printStackTrace(pw);

                stackTrace.append("\nRaw Stack Trace:" + sw.toString() + "\n*******END OF ERROR****\n");

                Log.e(TAG, now() + ": " + message + " :: Stack  :: " + stackTrace.toString());
            }
        } catch (Exception e) {
            // Logging must never throw.
        }


    }

    private static String now() {

        Calendar cal = Calendar.getInstance();
        // SimpleDateFormat is not thread-safe, so a fresh instance per call avoids sharing one
        // across logging threads.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        return sdf.format(cal.getTime());

    }


}
