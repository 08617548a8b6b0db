package datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import com.dalnolor.kidsplace.sdk.KPUtility;
import com.dalnolor.kpsbcontrolpanel.Utility;

/**
 * The browser's data about the device: for each bookmark, which browser packages are locked out
 * of it, and the onboarding step reached.
 */
public class BrowserDataStore {
    private static final Uri BOOKMARKS_URI =
            Uri.parse("content://com.dalnolor.kidsafebrowser.providers.SafeBrowserHomeGridProvider/bookmarks");

    /** Kids Place's state: -1 when it is not installed. */
    public static int getKidsPlaceState(Context context) {
        return KPUtility.isKidsPlaceInstalled(context);
    }

    /** The bookmark ids (column _id), or null when the bookmarks cannot be read. */
    public static Cursor getIdCursor(Context context) {
        return context.getContentResolver().query(BOOKMARKS_URI, new String[]{BaseColumns._ID}, null, null, null);
    }

    /** Locks the package out of each of the bookmarks. */
    public static void updatePackageForIds(Context context, String packageName, String[] ids) {
        for (String id : ids) {
            updatePackageForId(context, packageName, Long.parseLong(id), 1L);
        }
    }

    /** Sets the package's lock on the bookmark: 0 unlocked, 1 locked. */
    public static void updatePackageForId(Context context, String packageName, Long id, Long value) {
        ContentValues values = new ContentValues();
        values.put(LocksDatabase.BOOKMARK_ID, id);
        values.put(LocksDatabase.PACKAGE, packageName);
        values.put(LocksDatabase.LOCKED, value);
        try (LocksDatabase locks = new LocksDatabase(context)) {
            locks.getWritableDatabase().insertWithOnConflict(LocksDatabase.TABLE, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public static void setOnboardingStep(Context context, int step) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(Utility.KEY_LAST_ONBOARDING_STEP, step).apply();
    }

    /** Lets the package through the Kids Place child lock. */
    public static void allowPackage(Context context, String packageName) {
        KPUtility.addAppToWhiteList(context, packageName);
    }

    /** True when the PIN is the Kids Place PIN. */
    public static boolean verifyPin(Context context, String pin) {
        return KPUtility.validatePin(context, pin);
    }

    private static class LocksDatabase extends SQLiteOpenHelper {
        static final String TABLE = "package_locks";
        static final String BOOKMARK_ID = "bookmark_id";
        static final String PACKAGE = "package";
        static final String LOCKED = "locked";

        LocksDatabase(Context context) {
            super(context, "browserdata.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (" + BOOKMARK_ID + " INTEGER NOT NULL, " + PACKAGE
                    + " TEXT NOT NULL, " + LOCKED + " INTEGER NOT NULL, PRIMARY KEY (" + BOOKMARK_ID + ", " + PACKAGE + "))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
