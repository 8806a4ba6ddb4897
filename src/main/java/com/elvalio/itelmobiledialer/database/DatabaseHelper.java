/*
 * Keeps the dialer's call log, SMS log, chat messages, subscriber presence list and top-up log in
 * one SQLite file, mobiledialer.db, and hands them to the rest of the app through a single shared
 * instance. The constructor runs a one-time table migration, controlled by a flag in shared
 * preferences, and then creates any missing tables and resets every subscriber's presence state.
 * Each method opens its own connection, runs one query or write, and closes the connection in a
 * finally block. Writes call notifyChange on the matching URI constant, and read methods hand back
 * either plain values or cursors.
 */
package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.ContactImageLoader;

import java.util.ArrayList;

public final class DatabaseHelper {
    /**
     * Change-notification URIs. Write methods pass them to notifyChange so that observers
     * registered on the same URI can reload. Message writes and delivery or read-state updates
     * notify both MESSAGES_URI and SUBSCRIBER_URI.
     */
    public static final Uri CALL_LOG_URI = Uri
            .parse("sqlite://com.elvalio.itelmobiledialer/log");
    public static final Uri SMS_LOG_URI = Uri.parse("sqlite://com.elvalio.itelmobiledialer/sms_log");
    public static final Uri SUBSCRIBER_URI = Uri
            .parse("sqlite://com.elvalio.itelmobiledialer/subscriber");
    public static final Uri MESSAGES_URI = Uri
            .parse("sqlite://com.elvalio.itelmobiledialer/messages");
    public static final Uri TOPUP_LOG_URI = Uri.parse("sqlite://com.elvalio.itelmobiledialer/topuplog");

    /**
     * Shared instance that getInstance creates on its first call and returns on every later call.
     */
    private static DatabaseHelper instance = null;

    /**
     * Application context used for every database open and every change notification made after
     * construction.
     */
    private Context context;

    public static void init() {
    }

    /**
     * Runs the upgrade steps only while the "new_update" preference is true, and then ensures that
     * every table exists. The preference defaults to true, so the upgrade branch also runs on the
     * first start after a fresh install. Its table rebuilds then fail on tables that do not exist
     * yet, and those failures are only logged.
     */
    private DatabaseHelper(Context context) {
        // The application context is stored instead of the caller's context, so the long-lived
        // shared instance does not hold on to whatever component created it.
        this.context = context.getApplicationContext();

        boolean newUpdate = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE)
                .getBoolean("new_update", true);

        if (newUpdate) {
            context.deleteFile("STUN_INFO.txt");
            // The flag is cleared with commit before the migration steps run. A crash partway
            // through the migration therefore does not repeat it on the next start.
            context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                    .putBoolean("new_update", false).remove("autostart").commit();

            SQLiteDatabase db = null;

            ArrayList<String> fieldNames = new ArrayList<String>();
            ArrayList<String> fieldTypes = new ArrayList<String>();

            // CallLogEntry

            fieldNames.add(BaseColumns._ID);
            // The column list and types are parallel lists, so index i in fieldNames must always
            // match index i in fieldTypes.
            fieldTypes.add("integer primary key autoincrement");
            fieldNames.add("number");
            fieldTypes.add("text not null");
            fieldNames.add("type");
            fieldTypes.add("integer not null");
            fieldNames.add("time");
            fieldTypes.add("integer not null");
            fieldNames.add("duration");
            fieldTypes.add("integer not null");

            // Rebuilds log with its existing columns, including time. This runs before the rename
            // step below, which still expects a column named time.
            recreateTable("mobiledialer.db", "log", fieldNames, fieldTypes);

            try {
                db = this.context.openOrCreateDatabase("mobiledialer.db",
                        SQLiteDatabase.OPEN_READWRITE, null);
                // Adds type to sms_log with default 0, so existing rows get 0. The sms_log rebuild
                // below lists type among the columns it copies, so that copy needs this column. If
                // the column already exists, the SQLiteException is logged and migration
                // continues.
                db.execSQL("ALTER TABLE sms_log ADD COLUMN type integer not null DEFAULT 0;");
            } catch (SQLiteException e) {
                Log.e(getClass().getSimpleName(), "Could not create or Open the database");
            } finally {
                if (db != null) {
                    db.close();
                }
            }

            // The same two lists are reused for each table, so they are cleared before the next
            // column set is added.
            fieldNames.clear();
            fieldTypes.clear();

            fieldNames.add(BaseColumns._ID);
            fieldTypes.add("integer primary key autoincrement");
            fieldNames.add("number");
            fieldTypes.add("text not null");
            fieldNames.add("type");
            fieldTypes.add("integer not null");
            fieldNames.add("time");
            fieldTypes.add("integer not null");
            fieldNames.add("duration");
            fieldTypes.add("integer not null");

            // Index 3 is time. For example, the new log table gets columns _id, number, type,
            // date, duration, and the copy selects _id, number, type, time, duration from the old
            // table. Old time values therefore land in date.
            recreateTableWithNewColumn("mobiledialer.db", "log", fieldNames, fieldTypes, 3, "date");

            // SmsLogEntry

            fieldNames.clear();
            fieldTypes.clear();

            fieldNames.add(BaseColumns._ID);
            fieldTypes.add("integer primary key autoincrement");
            fieldNames.add("number");
            fieldTypes.add("text not null");
            fieldNames.add("time");
            fieldTypes.add("integer not null");
            fieldNames.add("content");
            fieldTypes.add("text not null");
            fieldNames.add("type");
            fieldTypes.add("integer not null");

            // Index 2 in this list is time, so sms_log's time column becomes date. The new table
            // keeps the order _id, number, date, content, type.
            recreateTableWithNewColumn("mobiledialer.db", "sms_log", fieldNames, fieldTypes, 2,
                    "date");

            // Topup Log Entry

            fieldNames.clear();
            fieldTypes.clear();

            fieldNames.add(BaseColumns._ID);
            fieldTypes.add("integer primary key autoincrement");
            fieldNames.add("topupid");
            fieldTypes.add("integer not null");
            fieldNames.add("number");
            fieldTypes.add("text not null");
            fieldNames.add("amount");
            fieldTypes.add("text not null default 0");
            fieldNames.add("status");
            fieldTypes.add("integer not null");
            fieldNames.add("time");
            fieldTypes.add("integer not null");

            // Index 5 is time, so topuplog's time column becomes date, and the other five columns
            // keep their names and order.
            recreateTableWithNewColumn("mobiledialer.db", "topuplog", fieldNames, fieldTypes, 5,
                    "date");

            // These three tables are dropped together with their rows. The create-if-not-exists
            // statements below then rebuild subscriber and messages empty. contacts is not
            // recreated here.
            dropTable("contacts");
            dropTable("subscriber");
            dropTable("messages");
        }

        // Runs on every construction, whether or not the migration ran. Tables that already exist
        // are left as they are.
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);

            String sql = "create table if not exists log(" + "_id integer primary key autoincrement, "
                    + "number text not null, " + "type integer not null, " + "date integer not null, "
                    + "duration integer not null" + ")";
            db.execSQL(sql);

            sql = "create table if not exists sms_log(_id integer primary key autoincrement, "
                    + "number text not null, " + "type integer not null, "
                    + "date integer not null, content text not null)";
            db.execSQL(sql);

            // s_id is the row key. _id is an ordinary nullable integer that addSubscriber fills
            // in, so it is not unique.
            sql = "create table if not exists subscriber(" +
                    "s_id integer primary key autoincrement, " +
                    "_id integer, " +
                    "number text not null, " +
                    "lookup_key text not null, " +
                    "presencestate integer not null default 0, " +
                    "presencenote text" +
                    ")";

            db.execSQL(sql);

            // New messages default to messagetype 2 and deliverystatus 1 when an insert leaves
            // those columns out.
            sql = "create table if not exists messages(_id integer primary key autoincrement, "
                    + "number text not null, " + "messagetype integer not null default 2, "
                    + "deliverystatus integer not null default 1, "
                    + "date integer not null, " + "messagecontent text not null, "
                    + "notification integer, " + "callerid text)";
            db.execSQL(sql);

            sql = "create table if not exists topuplog(_id integer primary key autoincrement, "
                    + "topupid integer not null, " + " number text not null, "
                    + "amount text not null default 0, " + " status integer not null, "
                    + "date integer not null)";
            db.execSQL(sql);

            // reset the presence state of all subscribers on a second connection
            SQLiteDatabase subscriberDb = null;
            try {
                // Sets every subscriber's presencestate back to 0 each time the helper is built,
                // and then notifies SUBSCRIBER_URI observers. Presence values stored earlier
                // therefore do not carry over into a new instance.
                subscriberDb = this.context.openOrCreateDatabase("mobiledialer.db",
                        SQLiteDatabase.OPEN_READWRITE, null);
                subscriberDb.execSQL("update subscriber set presencestate = 0");
                subscriberDb.rawQuery("update subscriber set presencestate = 0", null);
                this.context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (subscriberDb != null)
                    subscriberDb.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Builds the helper on the first call only. Later calls ignore their context argument and
     * return the existing instance.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Renames the table to tableName_temp, creates a fresh table from the given columns, copies
     * every listed column across by name, and drops the temp table. Each name in fieldNames must
     * exist in the old table for the copy to succeed.
     */
    private void recreateTable(String databaseName, String tableName, ArrayList<String> fieldNames,
            ArrayList<String> fieldTypes) {

        String newTableName = tableName + "_temp";

        String sqlCreate = "";
        String sqlInsert = "";

        // Builds two comma-separated strings, for example "_id integer primary key
        // autoincrement,number text not null" for the create statement and "_id, number" for the
        // insert and select lists.
        for (int i = 0; i < fieldNames.size(); i++) {
            if (i != 0) {
                sqlCreate += ",";
                sqlInsert += ", ";
            }
            sqlCreate += fieldNames.get(i) + " " + fieldTypes.get(i);
            sqlInsert += fieldNames.get(i);
        }

        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase(databaseName, SQLiteDatabase.OPEN_READWRITE, null);

            // The four statements run one at a time without a transaction. An SQLiteException at
            // any step is logged, and the steps after it do not run. For example, when the table
            // is missing, the rename throws and nothing else happens.
            String sql = "ALTER TABLE " + tableName + " RENAME TO " + newTableName + ";";
            db.execSQL(sql);
            sql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" + sqlCreate + ");";
            db.execSQL(sql);
            sql = "INSERT INTO " + tableName + "(" + sqlInsert + ") SELECT " + sqlInsert + " FROM "
                    + newTableName + ";";
            db.execSQL(sql);
            sql = "DROP TABLE " + newTableName + ";";
            db.execSQL(sql);

        } // end try
        catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not create or Open the database");
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Works like recreateTable, but renames one column during the copy. The column at changedField
     * takes newFieldName in the new table, while the select still reads the old name from the temp
     * table. changedField must be a valid index into both lists.
     */
    private void recreateTableWithNewColumn(String databaseName, String tableName,
            ArrayList<String> fieldNames, ArrayList<String> fieldTypes, int changedField,
            String newFieldName) {

        String newTableName = tableName + "_temp";
        String sqlCreate = "";
        String sqlInsert = "";
        String sqlSelect = "";

        // Three lists are built instead of two, because the insert target names and the select
        // source names differ at exactly one index.
        for (int i = 0; i < fieldNames.size(); i++) {
            if (i != 0) {
                sqlInsert += ", ";
                sqlCreate += ",";
                sqlSelect += ", ";

            }
            // At changedField the new column takes its type from fieldTypes, so only the name
            // changes.
            if (i == changedField) {
                sqlCreate += newFieldName + " " + fieldTypes.get(i);
                sqlInsert += newFieldName;
                sqlSelect += fieldNames.get(i);

            } else {
                sqlCreate += fieldNames.get(i) + " " + fieldTypes.get(i);
                sqlInsert += fieldNames.get(i);
                sqlSelect += fieldNames.get(i);
            }
        }

        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase(databaseName, SQLiteDatabase.OPEN_READWRITE, null);
            // Uses the same rename, create, copy and drop sequence as recreateTable, with the same
            // one-statement-at-a-time failure behaviour.
            String sql = "ALTER TABLE " + tableName + " RENAME TO " + newTableName + ";";
            db.execSQL(sql);
            sql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" + sqlCreate + ");";
            db.execSQL(sql);
            sql = "INSERT INTO " + tableName + "(" + sqlInsert + ") SELECT " + sqlSelect + " FROM "
                    + newTableName + ";";
            db.execSQL(sql);
            sql = "DROP TABLE " + newTableName + ";";
            db.execSQL(sql);
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not create or Open the database");
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Uses DROP TABLE without IF EXISTS, so a missing table raises an SQLiteException, which is
     * logged and ignored.
     */
    private void dropTable(String tableName) {
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            String sql = "DROP TABLE " + tableName + ";";
            db.execSQL(sql);
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not create or Open the database");
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Treats a message as present when a row has the same callerid, number and messagecontent.
     * Timestamps and direction are not compared. The method returns false if the query throws.
     */
    private boolean messageExists(CallLogEntry2 message) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        boolean exists = false;
        try {
            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            // Each value goes through String.valueOf and a ? placeholder, so the values are bound
            // as text parameters.
            cursor = db
                    .query("messages", new String[] {
                            BaseColumns._ID
                    }, "callerid =? and number =? and messagecontent =?", new String[] {
                            String.valueOf(message.callerId), String.valueOf(message.number),
                            String.valueOf(message.body)
                    }, null, null, null);
            exists = cursor.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return exists;

    }

    /**
     * Matches the number exactly as stored. The method returns false on any exception, so a failed
     * lookup lets addSubscriber go on to insert.
     */
    private boolean subscriberExists(String number) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        boolean exists = false;
        try {
            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            cursor = db.query("subscriber", new String[] {
                BaseColumns._ID
            }, "number =?", new String[] {
                String.valueOf(number)
            }, null, null, null);
            exists = cursor.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return exists;
    }

    /**
     * Returns up to nbRows sms_log rows, newest date first, or null if the query throws.
     */
    public final Cursor getSmsLog(int nbRows) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            cursor = db.query("sms_log", new String[] {
                    BaseColumns._ID, "number", "date", "type", "content"
            }, null, null, null, null, "date desc", String.valueOf(nbRows));
            // The finally block still runs before this return, so the connection is closed before
            // the caller receives the cursor.
            return cursor;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // getCount makes the cursor run its query and fill its first window of rows before the
            // connection is closed.
            if (cursor != null)
                cursor.getCount();
            if (db != null)
                db.close();
        }
        return null;
    }

    /**
     * The inner query takes the newest nbRows messages for the number, and the outer query
     * reverses them into oldest-first order. For example, with 50 stored messages and nbRows 20,
     * the result is the 20 most recent, ordered oldest to newest. nbRows is concatenated into the
     * SQL rather than bound.
     */
    public final Cursor getMessagesForNumber(String number, int nbRows) {
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            c = db.rawQuery("select * from ("
                    + "select * from messages where number=?"
                    + " order by date desc limit " + nbRows + ") as t order by date asc", new String[] {
                        String.valueOf(number)
                    });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.getCount();
            if (db != null)
                db.close();
        }
        return c;
    }

    /**
     * Updates every topuplog row whose topupid equals topupId. It also writes topupid back with
     * the same value.
     */
    public final void updateTopupStatus(int topupId, int status) {
        SQLiteDatabase db = null;
        try {
            ContentValues cv = new ContentValues();
            cv.put("topupid", topupId);
            cv.put("status", status);

            db = context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            // The int is written straight into the where clause as a number literal.
            db.update("topuplog", cv, "topupid=" + topupId, null);
            this.context.getContentResolver().notifyChange(TOPUP_LOG_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Selects messages by their date value. Every message with that exact date gets the new
     * status.
     */
    public final void updateDeliveryStatus(long date, short deliveryStatus) {
        SQLiteDatabase db = null;
        try {
            ContentValues cv = new ContentValues();
            cv.put("deliverystatus", deliveryStatus);

            db = context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            // The date is quoted as text. SQLite applies the integer affinity of the date column
            // to the literal, so it is compared as a number.
            db.update("messages", cv, "date='" + date + "'", null);
            this.context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            this.context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Copies the entry's number, type, date and duration into a new log row and then notifies
     * CALL_LOG_URI.
     */
    public final void insertCallLog(CallLogEntry callLogEntry) {
        SQLiteDatabase db = null;
        try {
            ContentValues values = new ContentValues();
            values.put("number", callLogEntry.number);
            values.put("type", callLogEntry.type);
            values.put("date", callLogEntry.date);
            values.put("duration", callLogEntry.duration);
            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            db.insert("log", null, values);
            this.context.getContentResolver().notifyChange(CALL_LOG_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Skips the insert when messageExists finds the same callerid, number and content. The check
     * and the insert use separate connections.
     */
    public final void insertMessage(CallLogEntry2 message) {
        SQLiteDatabase db = null;
        if (messageExists(message))
            return;
        try {
            ContentValues values = new ContentValues();
            values.put("number", message.number);
            // Field mapping: time goes to date, read to notification, body to messagecontent,
            // direction to messagetype, and status to deliverystatus.
            values.put("date", message.time);
            values.put("notification", message.read);
            values.put("messagecontent", message.body);
            values.put("messagetype", message.direction);
            values.put("callerid", message.callerId);
            values.put("deliverystatus", message.status);

            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            // insert returns the new row id, or -1 when the row is rejected. The value is only
            // logged.
            long rowId = db.insert("messages", null, values);
            this.context.getContentResolver().notifyChange(MESSAGES_URI, null);
            this.context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            Log.d("message inserted", rowId + "");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Copies the info's number, date, type and content into sms_log and then notifies SMS_LOG_URI.
     */
    public final void insertSmsLog(ConnectionInfo info) {
        SQLiteDatabase db = null;
        try {
            ContentValues values = new ContentValues();
            values.put("number", info.number);
            values.put("date", info.date);
            values.put("type", info.type);
            values.put("content", info.content);
            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            db.insert("sms_log", null, values);
            this.context.getContentResolver().notifyChange(SMS_LOG_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Adds one topuplog row. A later updateTopupStatus with the same topupid changes its status.
     */
    public final void insertTopup(TopupEntry topupLogEntry) {
        SQLiteDatabase db = null;
        try {
            ContentValues values = new ContentValues();
            values.put("topupid", topupLogEntry.topupId);
            values.put("number", topupLogEntry.number);
            values.put("amount", topupLogEntry.amount);
            values.put("date", topupLogEntry.date);
            values.put("status", topupLogEntry.status);
            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            db.insert("topuplog", null, values);
            this.context.getContentResolver().notifyChange(TOPUP_LOG_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Inserts a subscriber only if no row has the same number. The _id and lookup_key values come
     * from ContactImageLoader for that number.
     */
    public final void addSubscriber(String number) {
        SQLiteDatabase db = null;
        if (subscriberExists(number)) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("number", number);
            values.put(BaseColumns._ID, ContactImageLoader.getContactId(this.context, number));
            // presencenote starts as a single space.
            values.put("presencenote", " ");
            values.put("lookup_key", ContactImageLoader.getLookupKey(this.context, number));

            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            db.insert("subscriber", null, values);
            this.context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            Log.i("datahelper", "subsciber added " + number);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Updates the presence state and note of rows whose number matches exactly. Unknown numbers
     * change nothing and no row is inserted. The number column is rewritten with its own value.
     */
    public final void updateSubscriberPresence(String number, int presenceState, String presenceNote) {
        SQLiteDatabase db = null;
        try {
            ContentValues cv = new ContentValues();
            cv.put("number", number);
            cv.put("presencestate", presenceState);
            cv.put("presencenote", presenceNote);

            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            db.update("subscriber", cv, "number=?", new String[] {
                String.valueOf(number)
            });
            this.context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Lists all subscribers with the highest presencestate first, and equal states ordered by
     * lookup_key. The method returns null if the query throws.
     */
    public final Cursor getSubscriberPresenceList() {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            cursor = db
                    .rawQuery(
                            "SELECT _id,  number, lookup_key,  presencestate, presencenote from subscriber ORDER BY presencestate DESC, lookup_key ASC",
                            null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.getCount();
            if (db != null) {
                db.close();
            }
        }
        return cursor;
    }

    /**
     * Returns up to nbRows log rows whose type is not 3, newest first. getMissedCallLog returns
     * the type 3 rows, so together the two methods split the log.
     */
    public final Cursor getCallLog(int nbRows) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.context.openOrCreateDatabase("mobiledialer.db",
                    SQLiteDatabase.OPEN_READWRITE, null);
            cursor = db
                    .query(
                            "log",
                            new String[] {
                                    BaseColumns._ID, "number", "type", "date", "duration"
                            },
                            "type != 3", null, null, null, "date desc",
                            String.valueOf(nbRows));
            return cursor;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.getCount();
            if (db != null) {
                db.close();
            }
        }
        return null;
    }

    /**
     * Finds conversations whose number contains match anywhere, for example match "234" finds
     * "12345". It returns one row per number, with the largest _id and earliest date of that
     * group, and sorts groups by that earliest date, newest first.
     */
    public final Cursor searchConversations(String match) {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            cursor = db
                    .rawQuery(
                            "SELECT Max(_id) as _id, number, messagecontent, messagetype, Min(date) as date FROM messages where messages.number like ?"
                                    + " GROUP BY number ORDER BY date DESC", new String[] {
                                        "%" + match + "%"
                                    });

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.getCount();
            if (db != null) {
                db.close();
            }
        }
        return cursor;
    }

    /**
     * Returns up to nbRows log rows whose type equals 3, newest first, or null if the query
     * throws.
     */
    public final Cursor getMissedCallLog(int nbRows) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.context.openOrCreateDatabase("mobiledialer.db",
                    SQLiteDatabase.OPEN_READWRITE, null);
            cursor = db
                    .query(
                            "log",
                            new String[] {
                                    BaseColumns._ID, "number", "type", "date", "duration"
                            },
                            "type = 3", null, null, null, "date desc",
                            String.valueOf(nbRows));
            return cursor;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.getCount();

            if (db != null) {
                db.close();
            }
        }
        return null;
    }

    /**
     * Collects the number column of every subscriber row in cursor order. The result is empty when
     * the table is empty or the query fails.
     */
    public final ArrayList<String> getSubscriberNumbers() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ArrayList<String> subscribers = new ArrayList<String>();

        try {
            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            cursor = db.rawQuery("SELECT _id, number from subscriber", null);
            // The loop runs only when at least one row exists and moveToFirst succeeds. Column 1
            // is number, because the select lists _id first.
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        subscribers.add(cursor.getString(1));
                    } while (cursor.moveToNext());

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return subscribers;
    }

    /**
     * Reports whether any subscriber row carries this lookup key, and returns false on error.
     */
    public final boolean hasLookupKey(String lkey) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        boolean lookupExists = false;
        try {
            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            cursor = db.query("subscriber", new String[] {
                BaseColumns._ID
            }, "lookup_key =?", new String[] {
                String.valueOf(lkey)
            }, null, null, null);
            lookupExists = cursor.getCount() > 0;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return lookupExists;
    }

    /**
     * Groups messages by number, so each number yields one row with its largest _id and largest
     * date. The groups are ordered by that largest date, newest first.
     */
    public final Cursor getLatestMessagePerNumber() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE,
                    null);

            cursor = db.rawQuery(
                    "SELECT Max(_id) as _id, number, messagecontent, messagetype, Max(date) as date FROM messages GROUP BY number "
                            +
                            "HAVING messages._id = max(messages._id) ORDER BY date DESC", null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.getCount();
            if (db != null) {
                db.close();
            }
        }
        return cursor;
    }

    /**
     * Returns up to nbRows log rows of every type, newest first. The "1=1" selection matches all
     * rows.
     */
    public final Cursor getAllCallLog(int nbRows) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.context.openOrCreateDatabase("mobiledialer.db",
                    SQLiteDatabase.OPEN_READWRITE, null);
            cursor = db
                    .query(
                            "log",
                            new String[] {
                                    BaseColumns._ID, "number", "type", "date", "duration"
                            }, "1=1", null, null, null, "date desc", String.valueOf(nbRows));
            return cursor;
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null)
                cursor.getCount();

            if (db != null) {
                db.close();
            }
        }
        return null;
    }

    /**
     * Needs both conditions: the stored lookup_key must equal the key that ContactImageLoader
     * gives for numberParam, and the stored number must end with numberParam. For example, a
     * stored "0012345" matches numberParam "12345".
     */
    public final boolean hasSubscriberMatching(String numberParam) {
        boolean lookupExists = false;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String lookup = ContactImageLoader.getLookupKey(this.context, numberParam);
        try {
            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            cursor = db.query("subscriber", new String[] {
                BaseColumns._ID
            }, "lookup_key =? and number like ?", new String[] {
                    String.valueOf(lookup), "%" + numberParam
            }, null, null, null);
            lookupExists = cursor.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return lookupExists;
    }

    /**
     * Returns the number of the newest log row by date, or an empty string when the log is empty.
     * The method has no catch block, so query exceptions reach the caller after the finally block
     * closes the cursor and connection.
     */
    public final String getLastCalledNumber() {
        String number = "";

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            // The limit clause rides inside the orderBy argument and is appended after ORDER BY,
            // which limits the result to a single row.
            cursor = db.query("log", new String[] {
                "number"
            }, null, null, null, null,
                    "date desc limit 1");
            if (cursor == null) {
                return number;
            }
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    number = cursor.getString(0);
                }
            }

        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null) {
                db.close();
            }
        }
        return number;
    }

    /**
     * Uses the same lookup-key and suffix match as hasSubscriberMatching. It returns the stored
     * form of the number when a row is found, and otherwise returns the input unchanged.
     */
    public final String getSubscriberNumber(String number) {
        String num = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String lookup = ContactImageLoader.getLookupKey(this.context, number);

        try {
            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            cursor = db.query("subscriber", new String[] {
                    BaseColumns._ID, "number"
            }, "lookup_key =? and number like ?", new String[] {
                    String.valueOf(lookup), "%" + number
            }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                num = cursor.getString(cursor.getColumnIndex("number"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return (num != null) ? num : number;
    }

    /**
     * Returns 1 when any subscriber row has exactly this number, whatever its presencestate value.
     * It returns 0 when there is no such row or the query fails.
     */
    public final int hasPresence(String number) {
        int hasPresence = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            cursor = db.rawQuery("select presencestate from subscriber where number=?",
                    new String[] {
                        String.valueOf(number)
                    });
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                hasPresence = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return hasPresence;
    }

    /**
     * Returns every topuplog row, newest date first, with no row limit. It returns null if the
     * query throws.
     */
    public final Cursor getTopupLog() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.context.openOrCreateDatabase("mobiledialer.db",
                    SQLiteDatabase.OPEN_READWRITE, null);
            cursor = db.query("topuplog", new String[] {
                    BaseColumns._ID, "topupid", "number", "amount", "status", "date"
            }, null,
                    null, null, null, "date desc");
            return cursor;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.getCount();
            if (db != null) {
                db.close();
            }
        }
        return null;
    }

    /**
     * Reads presencestate from the first row with this exact number. It returns 0 when the number
     * is not a subscriber, which is the same value the constructor resets every subscriber to.
     */
    public final int getPresenceState(String number) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int state = 0;
        try {
            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            cursor = db.rawQuery("select presencestate from subscriber where number=?",
                    new String[] {
                        String.valueOf(number)
                    });
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                state = cursor.getInt(cursor.getColumnIndex("presencestate"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return state;
    }

    /**
     * Collects the topupid values of rows whose status is 2 or 3. The array is sized from the row
     * count, so its length equals the number of matching rows. It stays null if the query throws
     * before the array is created.
     */
    public final String[] getSuccessfulTopupIds() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String[] topupIds = null;
        try {
            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            cursor = db.rawQuery("SELECT topupid from topuplog WHERE status=2 or status=3", null);
            topupIds = new String[cursor.getCount()];
            int i = 0;
            if (cursor.moveToFirst()) {
                do {
                    topupIds[i++] = cursor.getString(0);
                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return topupIds;
    }

    /**
     * Deletes every subscriber row with exactly this number and then notifies SUBSCRIBER_URI.
     */
    public final void removeSubscriber(String number) {
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            db.delete("subscriber", "number = ?", new String[] {
                String.valueOf(number)
            });
            this.context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Sets notification to 1 on every message for the number, whatever its type. getUnreadCount
     * counts only rows with notification 0, so after this call it returns 0 for that number.
     */
    public final void markNotificationsRead(String number) {
        SQLiteDatabase db = null;
        try {
            ContentValues cv = new ContentValues();
            cv.put("notification", (short) 1);

            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            db.update("messages", cv, "number=?", new String[] {
                String.valueOf(number)
            });
            this.context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            this.context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Counts messages for the number with messagetype 1 and notification 0. The aggregate query
     * always yields one row, so the count is 0 when nothing matches, and 0 is also returned on
     * error.
     */
    public final int getUnreadCount(String number) {
        int unreadCount = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            cursor = db
                    .rawQuery(
                            "select count(notification) as cnt from messages where number=?"
                                    + " and messagetype =1 and notification =0", new String[] {
                                        String.valueOf(number)
                                    });
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                unreadCount = cursor.getInt(cursor.getColumnIndex("cnt"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return unreadCount;
    }
}
