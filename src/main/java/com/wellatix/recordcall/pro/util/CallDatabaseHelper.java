/*
 * Stores recorded calls in one SQLite table and returns them as Call objects. getInstance hands
 * out a shared helper bound to the application context and also makes a directory on external
 * storage, where onOpen looks for an older database file to merge in and delete. Every read goes
 * through cursorToCall, which fills display fields not kept in the row: the contact name from
 * preferences, a colour and a recent-call flag. queryCalls also drops rows whose recording file is
 * gone, and deleteExpiredCalls removes old non-favourite rows with their files. Each operation
 * runs in its own transaction, catches failures inside it and returns -1, null or an empty or
 * partial list.
 */
package com.wellatix.recordcall.pro.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.provider.CallLog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.wellatix.recordcall.pro.model.Call;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CallDatabaseHelper extends SQLiteOpenHelper {

    private static final boolean DEBUG = false;
    /**
     * Used twice: as the name of the app-private database file and as the top directory on
     * external storage.
     */
    private static final String FOLDER_NAME = "SCR";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_CALLS = "calls";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_PHONE_NUMBER = "phoneNumber";
    private static final String COLUMN_PEOPLE_NAME = "peopleName";
    private static final String COLUMN_PEOPLE_NAME_EN = "peopleNameEn";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_CALL_AT = "callAt";
    private static final String COLUMN_NOTE = "note";
    private static final String COLUMN_IS_FAV = "isFav";
    private static final String COLUMN_FILE_PATH = "filePath";
    private static final String COLUMN_FILE_DURATION = "fileDuration";
    private static final String COLUMN_CREATE_DAY = "createDay";

    private static final String TAG = "DatabaseHelper";
    /**
     * Resolves to the FOLDER_NAME directory followed by a ".db" subdirectory; getInstance creates
     * it and onOpen looks inside it for the legacy database file named FOLDER_NAME.
     */
    private static final String DB_PATH = FOLDER_NAME + File.separator + ".db";

    /**
     * The shared helper. The error paths of queryCalls and deleteExpiredCalls reset it to null, so
     * the next getInstance builds a fresh one.
     */
    private static CallDatabaseHelper instance = null;

    /**
     * Synchronized so concurrent first calls create only one helper. The external directory is
     * checked and created on every call, before the singleton check, and a failed mkdirs is
     * ignored.
     */
    public static synchronized CallDatabaseHelper getInstance(Context context) {
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + DB_PATH);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        if (instance == null) {
            Logger.debug("_instance == null");
            // Keeps the application context, not the caller's, so the long-lived helper does not
            // hold on to an activity.
            instance = new CallDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Read by cursorToCall for preference and colour lookups; weak, so it does not keep the
     * context alive.
     */
    private WeakReference<Context> contextRef;

    /**
     * Public, so an instance can also be made outside getInstance; such an instance opens the same
     * database file but is not the shared helper.
     */
    public CallDatabaseHelper(Context context) {
        super(context, FOLDER_NAME, null, DATABASE_VERSION);
        contextRef = new WeakReference<>(context);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Runs on every open, after onCreate or onUpgrade when those apply, so the merge below
        // happens as soon as any method first gets a database.
        super.onOpen(db);
        // Calls that an earlier version kept on shared storage move into this private database.
        File oldDatabase = new File(Environment.getExternalStorageDirectory() + File.separator + DB_PATH, FOLDER_NAME);
        if (oldDatabase.exists()) {
            // The path is bound as an argument, so the file name needs no quoting.
            db.execSQL("ATTACH DATABASE ? AS old", new Object[]{oldDatabase.getPath()});
            // SELECT * copies every column in table order, ids included, so the old table must
            // match this schema column for column.
            db.execSQL("INSERT INTO " + TABLE_CALLS + " SELECT * FROM old." + TABLE_CALLS);
            db.execSQL("DETACH DATABASE old");
            // Removing the file, with its journal files, stops the merge from repeating on the
            // next open.
            SQLiteDatabase.deleteDatabase(oldDatabase);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is INTEGER PRIMARY KEY, so SQLite assigns it on insert and insertCall gets it back as
        // the row id.
        try {
            db.execSQL("CREATE TABLE " + TABLE_CALLS + "(" +
                    COLUMN_ID + " INTEGER PRIMARY KEY," +
                    COLUMN_PHONE_NUMBER + " TEXT," +
                    COLUMN_PEOPLE_NAME + " TEXT," +
                    COLUMN_PEOPLE_NAME_EN + " TEXT," +
                    COLUMN_TYPE + " INTEGER," +
                    COLUMN_CALL_AT + " LONG," +
                    COLUMN_NOTE + " TEXT," +
                    COLUMN_IS_FAV + " INTEGER," +
                    COLUMN_FILE_PATH + " TEXT," +
                    COLUMN_FILE_DURATION + " LONG," +
                    COLUMN_CREATE_DAY + " LONG" +
                    ")");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, and with it every stored call.
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALLS);
        }
    }

    /**
     * Returns the new row id, or -1 when an exception is caught; db.insert also reports its own
     * failure as -1, so callers test for -1 in both cases.
     */
    public long insertCall(Call call) {
        SQLiteDatabase db = this.getWritableDatabase();
        long id;

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_PHONE_NUMBER, call.getPhoneNumber());
            values.put(COLUMN_PEOPLE_NAME, call.getPeopleName());
            // peopleNameEn holds AppUtils.toEnglish of the name so that searchCalls can match
            // either form.
            values.put(COLUMN_PEOPLE_NAME_EN, AppUtils.toEnglish(call.getPeopleName()));
            values.put(COLUMN_TYPE, call.getType());
            values.put(COLUMN_CALL_AT, call.getCallAt());
            values.put(COLUMN_NOTE, call.getNote());
            // Stored as 1 or 0; cursorToCall and getFavoriteCalls treat only 1 as favourite.
            values.put(COLUMN_IS_FAV, call.isFavorite() ? 1 : 0);
            values.put(COLUMN_FILE_PATH, call.getFilePath());
            values.put(COLUMN_FILE_DURATION, call.getFileDuration());
            values.put(COLUMN_CREATE_DAY, call.getCreatedDay());

            id = db.insert(TABLE_CALLS, null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to add call to database");
            // The finally block still runs and ends the transaction without success, so nothing is
            // written.
            return -1;
        } finally {
            db.endTransaction();
        }
        return id;
    }

    public Call getCall(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Call call = null;
        Cursor cursor = null;

        db.beginTransaction();
        try {
            cursor = db.query(TABLE_CALLS, null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
            if (cursor != null) {
                // With no matching row, moveToFirst leaves the cursor before the first row.
                // Reading a column in cursorToCall then throws, and the catch returns the
                // still-null call.
                cursor.moveToFirst();
                call = cursorToCall(cursor);
                db.setTransactionSuccessful();
            } else {
                call = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to get call from database");
            return call;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.endTransaction();
        }
        return call;
    }

    /**
     * Maps the cursor's current row, so the caller must have positioned it on a row. Only the
     * placeholder numbers "Incoming" and "Outgoing" use the stored peopleName; any other number
     * takes its name from the name preferences, keyed by the number, or null when none is saved.
     */
    private Call cursorToCall(Cursor cursor) {
        Call call;

        if (cursor == null) {
            call = null;
        } else {
            call = new Call();
            call.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            String number = cursor.getString(cursor.getColumnIndex(COLUMN_PHONE_NUMBER));
            call.setPhoneNumber(number);
            if (number.equals("Incoming") || number.equals("Outgoing")) {
                call.setPeopleName(cursor.getString(cursor.getColumnIndex(COLUMN_PEOPLE_NAME)));
            } else {
                SharedPreferences contactNamePref = AppUtils.getNamePreferences(contextRef.get());
                call.setPeopleName(contactNamePref.getString(call.getPhoneNumber(), null));
            }
            call.setType(cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE)));
            call.setCallAt(cursor.getLong(cursor.getColumnIndex(COLUMN_CALL_AT)));
            call.setNote(cursor.getString(cursor.getColumnIndex(COLUMN_NOTE)));
            call.setFavorite(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_FAV)) == 1);
            call.setFilePath(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_PATH)));
            call.setFileDuration(cursor.getLong(cursor.getColumnIndex(COLUMN_FILE_DURATION)));
            call.setCreatedDay(cursor.getString(cursor.getColumnIndex(COLUMN_CREATE_DAY)));

            // Marks calls from the last 300000 ms, five minutes: a call 120000 ms old is new, one
            // 400000 ms old is not.
            if (System.currentTimeMillis() - call.getCallAt() < 300000) {
                call.isNew = true;
            }

            // The colour comes from AppUtils per phone number, not from the row.
            int callColor = AppUtils.getCallColor(contextRef.get(), call.getPhoneNumber());
            call.setColor(callColor);
        }

        return call;
    }

    /**
     * Reads the retention option, then walks every row newest first and deletes each non-favourite
     * call at least that old, together with its recording file.
     */
    public void deleteExpiredCalls(Context context) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            Cursor cursor = null;
            try {
                cursor = db.query(TABLE_CALLS, null, null, null, null, null, "callAt DESC");
                if (cursor.moveToFirst()) {
                    SharedPreferences settings = AppUtils.getPreferences(context.getApplicationContext());
                    int option = settings.getInt("auto_delete_record", 0);
                    long diffTime = DateUtils.DAY_IN_MILLIS;
                    // Option 0 keeps everything; 1, 2, 3, 4 and 5 mean 1, 2, 7, 14 and 30 days;
                    // any other value keeps the one-day starting value.
                    switch (option) {
                        case 0:
                            diffTime = 0;
                            break;
                        case 1:
                            diffTime = DateUtils.DAY_IN_MILLIS;
                            break;
                        case 2:
                            diffTime = DateUtils.DAY_IN_MILLIS * 2;
                            break;
                        case 3:
                            diffTime = DateUtils.DAY_IN_MILLIS * 7;
                            break;
                        case 4:
                            diffTime = DateUtils.DAY_IN_MILLIS * 14;
                            break;
                        case 5:
                            diffTime = DateUtils.DAY_IN_MILLIS * 30;
                            break;
                        default:
                            break;
                    }
                    long currentTime = System.currentTimeMillis();
                    do {
                        Call call = cursorToCall(cursor);
                        if (!call.isFavorite()) {
                            // Age is measured from callAt. With option 3, a call 8 days old gives
                            // 8 × 86400000 >= 7 × 86400000 and is removed; a call exactly 7 days
                            // old also goes, because the test is >=.
                            if (diffTime != 0 && (currentTime - call.getCallAt()) >= diffTime) {
                                db.delete(TABLE_CALLS, "id=?", new String[]{String.valueOf(call.getId())});
                                // The row delete waits for the commit, but the file delete happens
                                // at once; a later exception rolls back the rows while files
                                // already removed stay gone.
                                File file = new File(call.getFilePath());
                                if (file.exists()) {
                                    if (file.delete()) {
                                        Logger.debug("delete " + call.getFilePath());
                                    }
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                    // Commits only when the table had rows; an empty table ends the transaction
                    // with nothing to keep.
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error while trying to get all calls from database");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            super.close();
            instance = null;
        }
    }

    /**
     * Returns rows matching selection, newest callAt first, keeping only those whose recording
     * file still exists. Rows with a missing file are deleted in the same transaction, so this
     * read also writes.
     */
    public List<Call> queryCalls(String selection, String[] selectionArgs) {
        List<Call> calls = new ArrayList<>();

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            db.beginTransaction();
            Cursor cursor = null;
            try {
                cursor = db.query(TABLE_CALLS, null, selection, selectionArgs, null, null, "callAt DESC");
                if (cursor.moveToFirst()) {
                    do {
                        Call call = cursorToCall(cursor);
                        // A null file path throws here: the list keeps the calls added so far, and
                        // this pass's deletions roll back.
                        if (new File(call.getFilePath()).exists()) {
                            calls.add(call);
                        } else {
                            db.delete(TABLE_CALLS, "id = ?",
                                    new String[]{String.valueOf(call.getId())});
                        }
                    } while (cursor.moveToNext());
                    // Commits the deletions of missing-file rows.
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error while trying to get all calls from database");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            super.close();
            instance = null;
        }
        return calls;
    }

    public List<Call> getAllCalls() {
        return queryCalls(null, null);
    }

    public List<Call> getIncomingCalls() {
        // The type column holds CallLog.Calls type codes, passed as text arguments.
        return queryCalls("type=?", new String[]{String.valueOf(CallLog.Calls.INCOMING_TYPE)});
    }

    public List<Call> getOutgoingCalls() {
        return queryCalls("type=?", new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE)});
    }

    public List<Call> getFavoriteCalls() {
        return queryCalls("isFav=?", new String[]{String.valueOf(1)});
    }

    public List<Call> getCallsByNumber(String phoneNumber) {
        return queryCalls("phoneNumber=?", new String[]{phoneNumber});
    }

    /**
     * Finds calls whose stored name, number or peopleNameEn contains the query, newest first;
     * unlike queryCalls, it does not check recording files. A null, empty or single-space query
     * returns an empty list without opening the database.
     */
    public List<Call> searchCalls(String query) {
        List<Call> calls = new ArrayList<>();
        if (!TextUtils.isEmpty(query) && !query.equals(" ")) {
            SQLiteDatabase db = this.getReadableDatabase();
            db.beginTransaction();
            Cursor cursor = null;
            try {
                if (query.length() != 0) {
                    // Wrapped for a substring LIKE: "ann" becomes "%ann%" and matches "Joanna".
                    // SQLite LIKE ignores ASCII case, and a % or _ typed by the user acts as a
                    // wildcard.
                    query = "%" + query + "%";
                }
                String sql = "select * from " + TABLE_CALLS + " where peopleName like ?" +
                        " or phoneNumber like ?" +
                        " or " + COLUMN_PEOPLE_NAME_EN + " like ? order by callAt desc";
                cursor = db.rawQuery(sql, new String[]{query, query, query});
                if (cursor.moveToFirst()) {
                    do {
                        Call call = cursorToCall(cursor);
                        calls.add(call);
                    } while (cursor.moveToNext());
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error while trying to get all calls from database");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.endTransaction();
            }
        }
        return calls;
    }

    /**
     * Overwrites every column of the row with the call's id. Returns the number of rows changed, 0
     * when no row has that id, or -1 after a caught exception.
     */
    public int updateCall(Call call) {
        SQLiteDatabase db = this.getWritableDatabase();
        int affectedRow = -1;

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_PHONE_NUMBER, call.getPhoneNumber());
            values.put(COLUMN_PEOPLE_NAME, call.getPeopleName());
            // Recomputed so search matches the new name.
            values.put(COLUMN_PEOPLE_NAME_EN, AppUtils.toEnglish(call.getPeopleName()));
            values.put(COLUMN_TYPE, call.getType());
            values.put(COLUMN_CALL_AT, call.getCallAt());
            values.put(COLUMN_NOTE, call.getNote());
            values.put(COLUMN_IS_FAV, call.isFavorite() ? 1 : 0);
            values.put(COLUMN_FILE_PATH, call.getFilePath());
            values.put(COLUMN_FILE_DURATION, call.getFileDuration());
            values.put(COLUMN_CREATE_DAY, call.getCreatedDay());

            affectedRow = db.update(TABLE_CALLS, values, "id=?", new String[]{String.valueOf(call.getId())});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to update call from database");
        } finally {
            db.endTransaction();
        }
        return affectedRow;
    }

    /**
     * Changes only the stored name and its peopleNameEn for one row. Rows with ordinary numbers
     * still show the preference name from cursorToCall.
     */
    public int updatePeopleName(int id, String peopleName) {
        SQLiteDatabase db = this.getWritableDatabase();
        int affectedRow = -1;
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_PEOPLE_NAME, peopleName);
            values.put(COLUMN_PEOPLE_NAME_EN, AppUtils.toEnglish(peopleName));

            affectedRow = db.update(TABLE_CALLS, values, "id=?", new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to update call from database");
        } finally {
            db.endTransaction();
        }
        return affectedRow;
    }

    /**
     * Renames every row with exactly this number and returns how many changed. The outer catch
     * also covers opening the database, returning -1 without resetting the singleton.
     */
    public int updatePeopleNameByNumber(String phoneNumber, String peopleName) {
        int affectedRow = -1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put(COLUMN_PEOPLE_NAME, peopleName);
                values.put(COLUMN_PEOPLE_NAME_EN, AppUtils.toEnglish(peopleName));

                affectedRow = db.update(TABLE_CALLS, values, "phoneNumber=?",
                        new String[]{phoneNumber});
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return affectedRow;
    }

    public List<String> getAllPhoneNumbers() {
        List<String> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        Cursor cursor = null;
        try {
            String[] columns = new String[]{COLUMN_PHONE_NUMBER};
            // Grouping by phoneNumber yields each distinct number once, with rows that have a null
            // number forming one group; no order is requested.
            cursor = db.query(TABLE_CALLS, columns, null, null, COLUMN_PHONE_NUMBER, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String number = cursor.getString(cursor.getColumnIndex(COLUMN_PHONE_NUMBER));
                    list.add(number);
                } while (cursor.moveToNext());
            }
            // Commits even when the table is empty; nothing is written either way.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.endTransaction();
        }

        return list;
    }

    /**
     * Returns the stored peopleName of one row with this number, limited to 1 with no ordering, or
     * null when no row matches. It reads the column directly, unlike cursorToCall.
     */
    public String getPeopleName(String phoneNumber) {
        String name = null;
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        Cursor cursor = null;
        try {
            String[] columns = new String[]{COLUMN_PEOPLE_NAME};
            cursor = db.query(TABLE_CALLS, columns, COLUMN_PHONE_NUMBER + "=?", new String[]{phoneNumber}, null, null, null, "1");
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(COLUMN_PEOPLE_NAME));
            } else {
                name = null;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return name;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.endTransaction();
        }
        return name;
    }

    /**
     * Removes the row only; unlike deleteExpiredCalls, it leaves the recording file on disk.
     * Returns the number of rows deleted, or -1 after a caught exception.
     */
    public int deleteCall(Call call) {
        SQLiteDatabase db = this.getWritableDatabase();
        int affectedRow = -1;

        db.beginTransaction();
        try {
            affectedRow = db.delete(TABLE_CALLS, "id=?", new String[]{String.valueOf(call.getId())});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to update call from database");
        } finally {
            db.endTransaction();
        }
        return affectedRow;
    }
}
