/*
 * Crash handler that, when an exception escapes the thread it is installed on, shows a short
 * toast, sends a silent ACRA report and writes the error to the app log through Utility. It then
 * passes the exception on to the previous default handler.
 */
package com.dalnolor.kidsafebrowser;

import android.content.Context;
import android.widget.Toast;

import com.dalnolor.kpsbcontrolpanel.Utility;

import org.acra.ErrorReporter;

public class KidsPlaceUnCaughtExceptionHandler implements
		Thread.UncaughtExceptionHandler {
	private Context context;
	private Utility utility;
	private Thread.UncaughtExceptionHandler defaultUEH;
	private static final String TAG = "KidsHomeUnCaughtExceptionHandler";

	public KidsPlaceUnCaughtExceptionHandler(Context ctxt) {
		context = ctxt;
		utility = Utility.GetInstance();
		// Captured at construction, so the handler chains to whichever default handler was set at
		// that moment.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Toast.makeText(context, R.string.uncaught_exception_msg,
				Toast.LENGTH_SHORT).show();
		ErrorReporter.getInstance().handleSilentException(ex);
		Utility.logErrorMsg("UnCaughtException",
				"KidsHomeUnCaughtExceptionHandler", ex);
		this.defaultUEH.uncaughtException(thread, ex);
	}
}
