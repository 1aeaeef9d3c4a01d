/*
 * Content provider over a SQLite database with two tables, channels and the shows of each channel,
 * reached through a channels URI and a schedules URI under TvTables.AUTHORITY. Inserts take either
 * URI, deletes only channels, and update changes nothing. A channels query joins each channel to
 * its shows and returns one row per channel carrying its latest show, while a schedules query
 * reads shows alone. Each opened connection starts with foreign keys off, and delete turns them
 * on, which is what lets the cascade from channels to schedules take effect.
 */
package org.android.tvprogram;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.HashMap;

public class TvProvider extends ContentProvider
{
    /**
     * Column names the channels query gives to the latest show's time and name.
     */
    public static final String TIME_ALIAS = "sch_time";
    public static final String SCHEDULES_ALIAS = "sch_name";
    public static final String CHANNELS_TABLE_NAME = "channels";
    public static final String SCHEDULES_TABLE_NAME = "schedules";

    /**
     * Maps the two paths to CHANNELS and SCHEDULES; any other URI gives NO_MATCH, which every
     * method rejects with IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher;
    /**
     * Translate the column names callers ask for into the qualified SQL the query builder writes.
     */
    private static HashMap<String, String> sChannelsProjectionMap;
    private static HashMap<String, String> sSchedulesProjectionMap;

    private static final int CHANNELS = 1;
    private static final int SCHEDULES = 2;

    private static final String DATABASE_NAME = "tv_base.db";
    private static final int DATABASE_VERSION = 1;

    private DatabaseHelper mOpenHelper;

    /**
     * Creates the schema on first open; schedules.channel_id refers to channels._id with ON DELETE
     * CASCADE.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE " + CHANNELS_TABLE_NAME + " ("
                    + TvTables.ChannelTable._ID + " INTEGER PRIMARY KEY,"
                    + TvTables.ChannelTable.NAME + " TEXT,"
                    + TvTables.ChannelTable.IMAGE + " TEXT"
                    + ");");

            db.execSQL("CREATE TABLE " + SCHEDULES_TABLE_NAME + " ("
                    + TvTables.ScheduleTable._ID + " INTEGER PRIMARY KEY,"
                    + TvTables.ScheduleTable.NAME + " TEXT,"
                    + TvTables.ScheduleTable.TIME + " INTEGER,"
                    + TvTables.ScheduleTable.CHANNEL_ID + " INTEGER,"
                    + "FOREIGN KEY(" + TvTables.ScheduleTable.CHANNEL_ID + ") REFERENCES "
                    + CHANNELS_TABLE_NAME + "(" + TvTables.ChannelTable._ID + ")"
                    + " ON DELETE CASCADE);");
        }

        @Override
        public void onOpen(SQLiteDatabase db)
        {
            super.onOpen(db);
            // Each open turns off locking, waiting for writes to reach disk and foreign key
            // checks, so the cascade declared above works only where delete turns the keys back
            // on.
            db.setLockingEnabled(false);
            db.execSQL("PRAGMA synchronous=OFF;");
            db.execSQL("PRAGMA foreign_keys=OFF;");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {

        }
    }


    /**
     * Only channels can be deleted; where and its args go straight to SQLite, so a null where
     * removes every channel.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count;
        String table;

        switch (sUriMatcher.match(uri)) {
            case CHANNELS:
                table = CHANNELS_TABLE_NAME;
                break;

            default:
                throw  new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // With the OFF from onOpen the deleted channels' shows would remain; turning keys on here
        // lets ON DELETE CASCADE remove them too.
        db.execSQL("PRAGMA foreign_keys=ON;");
        count = db.delete(table, where, whereArgs);
        // Observers of the channels URI, such as cursors from query, are notified.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri)
    {
        switch (sUriMatcher.match(uri)) {
            case CHANNELS: {
                return TvTables.ChannelTable.CHANNELS_CONTENT_TYPE;
            }

            case SCHEDULES: {
                return TvTables.ScheduleTable.SCHEDULES_CONTENT_TYPE;
            }

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Each table names its NAME column as nullColumnHack, so an empty ContentValues still yields a
     * valid INSERT.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        String table, nullColumnHack;

        switch (sUriMatcher.match(uri)) {
            case CHANNELS: {
                table = CHANNELS_TABLE_NAME;
                nullColumnHack = TvTables.ChannelTable.NAME;
                break;
            }

            case SCHEDULES: {
                table = SCHEDULES_TABLE_NAME;
                nullColumnHack = TvTables.ScheduleTable.NAME;
                break;
            }

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(table, nullColumnHack, values);
        // SQLiteDatabase.insert returns -1 on failure; on success the row URI is returned, and
        // applyBatch reads back-reference IDs from it.
        if (rowId > 0) {
            Uri rowUri = ContentUris.withAppendedId(uri, rowId);
            // The notice goes to the row URI, for example channels/7, and reaches table-URI
            // observers that watch descendants.
            getContext().getContentResolver().notifyChange(rowUri, null);
            return rowUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        // The database itself opens on the first get...Database call, not here.
        mOpenHelper = new DatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        String groupBy = null;

        switch (sUriMatcher.match(uri)) {
            case CHANNELS: {
                // Inner join, so a channel with no shows is left out of the result.
                qb.setTables(CHANNELS_TABLE_NAME + " JOIN " + SCHEDULES_TABLE_NAME + " ON " +
                        CHANNELS_TABLE_NAME + "." + TvTables.ChannelTable._ID +
                        " = " + SCHEDULES_TABLE_NAME + "." + TvTables.ScheduleTable.CHANNEL_ID);
                qb.setProjectionMap(sChannelsProjectionMap);

                // If no sort order is specified use the default
                if (sortOrder == null) {
                    // By default channels come in ascending ID order.
                    sortOrder = CHANNELS_TABLE_NAME + "." + TvTables.ChannelTable._ID + " ASC, " + SCHEDULES_TABLE_NAME + "." +
                            TvTables.ScheduleTable.TIME + " DESC " ;
                }

                // Groups the join to one row per channel.
                groupBy = CHANNELS_TABLE_NAME + "." + TvTables.ChannelTable._ID + "," +
                        CHANNELS_TABLE_NAME + "." + TvTables.ChannelTable.NAME + "," +
                        CHANNELS_TABLE_NAME + "." + TvTables.ChannelTable.IMAGE;

                break;
            }

            case SCHEDULES: {
                qb.setTables(SCHEDULES_TABLE_NAME);
                qb.setProjectionMap(sSchedulesProjectionMap);

                // If no sort order is specified use the default
                if (sortOrder == null) {
                    sortOrder = TvTables.ScheduleTable.DEFAULT_SORT_ORDER;
                }
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // Make the query.
        Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder,
                null);

        // The cursor watches the URI it was queried with, so changes notified on it or on a row
        // URI below it reach the cursor.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
    {
        return 0;
    }

    static
    {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        sUriMatcher.addURI(TvTables.AUTHORITY, CHANNELS_TABLE_NAME, CHANNELS);
        sUriMatcher.addURI(TvTables.AUTHORITY, SCHEDULES_TABLE_NAME, SCHEDULES);

        sChannelsProjectionMap = new HashMap<>();

        sChannelsProjectionMap.put(TvTables.ChannelTable._ID,
                CHANNELS_TABLE_NAME + "." + TvTables.ChannelTable._ID);

        sChannelsProjectionMap.put(TvTables.ChannelTable.NAME,
                CHANNELS_TABLE_NAME + "." + TvTables.ChannelTable.NAME);

        sChannelsProjectionMap.put(TvTables.ChannelTable.IMAGE,
                CHANNELS_TABLE_NAME + "." + TvTables.ChannelTable.IMAGE);

        sChannelsProjectionMap.put(SCHEDULES_ALIAS,
                SCHEDULES_TABLE_NAME + "." + TvTables.ScheduleTable.NAME);

        // MAX makes SQLite take the grouped row's bare columns (sch_name) from the latest show.
        sChannelsProjectionMap.put(TIME_ALIAS,
                "MAX(" + SCHEDULES_TABLE_NAME + "." + TvTables.ScheduleTable.TIME + ") AS " + TIME_ALIAS);

        sSchedulesProjectionMap = new HashMap<>();

        sSchedulesProjectionMap.put(TvTables.ScheduleTable._ID,
                SCHEDULES_TABLE_NAME + "." + TvTables.ScheduleTable._ID);

        sSchedulesProjectionMap.put(TvTables.ScheduleTable.NAME,
                SCHEDULES_TABLE_NAME + "." + TvTables.ScheduleTable.NAME);

        sSchedulesProjectionMap.put(TvTables.ScheduleTable.TIME,
                SCHEDULES_TABLE_NAME + "." + TvTables.ScheduleTable.TIME);

        sSchedulesProjectionMap.put(TvTables.ScheduleTable.CHANNEL_ID,
                SCHEDULES_TABLE_NAME + "." + TvTables.ScheduleTable.CHANNEL_ID);


    }
}
