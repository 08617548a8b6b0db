/*
 * Passes the message, tag and exception unchanged to Utility.logErrorMsg.
 */
package logging;

import com.dalnolor.kpsbcontrolpanel.Utility;

public class ErrorLogger {
    public static void logError(String msg, String tag, Exception e) {
        Utility.logErrorMsg(msg, tag, e);
    }
}
