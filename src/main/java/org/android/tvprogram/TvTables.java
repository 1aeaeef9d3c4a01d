/*
 * Holds the content-provider contract: one authority string and two non-instantiable nested
 * classes, each giving its table's content URI, directory MIME type, default sort order and column
 * names, and each inheriting _ID and _COUNT from BaseColumns.
 */
package org.android.tvprogram;

import android.net.Uri;
import android.provider.BaseColumns;

public class TvTables {
    public static final String AUTHORITY = "org.android.tvprogram.TvProvider";

    /**
     * Программа телевидения - имя и время
     */
    public static final class ScheduleTable implements BaseColumns {
        // Запрещаем instance
        private ScheduleTable() {
        }

        public static final Uri SCHEDULES_CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/schedules");

        public static final String SCHEDULES_CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.google.schedule";

        /**
         * Sorts rows by the TIME column, earliest first.
         */
        public static final String DEFAULT_SORT_ORDER = "time ASC";
        public static final String CHANNEL_ID = "channel_id";
        public static final String NAME = "name";
        public static final String TIME = "time";
    }

    /**
     * Программа телевидения - телеканал, название и изображение
     */
    public static final class ChannelTable implements BaseColumns {
        // Запрещаем instance
        private ChannelTable() {
        }

        public static final Uri CHANNELS_CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/channels");

        public static final String CHANNELS_CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.google.channel";

        /**
         * Resolves to "_id ASC", ordering channels by row id.
         */
        public static final String DEFAULT_SORT_ORDER = BaseColumns._ID + " ASC";

        public static final String NAME = "name";
        public static final String IMAGE = "image";
    }
}
