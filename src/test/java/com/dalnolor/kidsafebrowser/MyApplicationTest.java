/*
 * Robolectric tests of the application's start-up state and its crash handler. The first test
 * checks the app context, the crash-report form address, both uncaught-exception handlers and the
 * licence flag. The second test sends a crash straight to the handler and checks the toast and the
 * handing on.
 */
package com.dalnolor.kidsafebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void applicationStartsWithCrashReportingHandlerAndNoLicence() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

        assertSame(app, MyApplication.getAppContext());
        assertEquals("https://reports.example/submit.php", ACRA.getConfig().formUri());
        // The process-wide default handler is the crash reporter, while the main thread carries
        // its own handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
        assertTrue(Looper.getMainLooper().getThread().getUncaughtExceptionHandler()
                instanceof KidsPlaceUnCaughtExceptionHandler);
        // The default true makes this pass only when the application has actually stored false
        // under the key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("licenced.version", true));
    }

    @Test
    public void crashShowsToastThenHandsOnToThePreviousHandler() {
        Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A recording handler replaces the default before the handler under test is built. The
        // crash that is handed on then lands in handedOn instead of ending the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
        try {
            RuntimeException crash = new RuntimeException("boom");
            new KidsPlaceUnCaughtExceptionHandler(RuntimeEnvironment.getApplication())
                    .uncaughtException(Thread.currentThread(), crash);

            assertSame(crash, handedOn[0]);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.uncaught_exception_msg),
                    ShadowToast.getTextOfLatestToast());
        } finally {
            // Restored so later tests keep the original default handler.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
