/*
 * Keeps the schedule table in a static cache shared across the app and persists it to the private
 * file events.sav with Java serialization. deSerialize reads the file only while the cache is
 * empty and then keeps the result, so later calls return the same object; serialize writes
 * whatever the cache holds back to disk.
 */
package org.android.tvprogram;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.Calendar;

final public class Commons {
    public static final String SETTINGS = "SETTINGS";
    public static final String RECEIVER = "RECEIVER";
    private static final String EVENT_FILE = "events.sav";

    private static ScheduleTable mEventList;

    private Commons() {
    }

    static ScheduleTable getEventList() {
        return mEventList;
    }

    static void setEventList(ScheduleTable eventList) {
        mEventList = eventList;
    }

    /**
     * Returns the milliseconds from now until tim: for tim one minute ahead it gives about 60000,
     * and a negative value means tim has already passed.
     */
    static long getTimeDiff(long tim) {
        long tm = Calendar.getInstance().getTimeInMillis();
        return (tim - tm);
    }

    static ScheduleTable deSerialize(Context packageContext) {
        ScheduleTable result = getEventList();

        if (result == null) {
            try (FileInputStream is = packageContext.openFileInput(EVENT_FILE)) {
                ObjectInputStream ois = new ObjectInputStream(is);
                result = (ScheduleTable) ois.readObject();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (OptionalDataException e) {
                e.printStackTrace();
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A missing, unreadable or corrupt file leaves result null, and an empty table is
            // cached instead, so deSerialize never returns null.
            result = (result == null) ? new ScheduleTable() : result;
            setEventList(result);
        }
        return result;
    }

    static void serialize(Context packageContext) throws IOException {
        ScheduleTable scheduleTable = getEventList();
        // With nothing cached, nothing is written and the existing file is left as it is.
        if (scheduleTable != null) {
            FileOutputStream stream = packageContext.openFileOutput(EVENT_FILE, Context.MODE_PRIVATE);
            // Closing the object stream also closes the file stream beneath it.
            try (ObjectOutputStream oos = new ObjectOutputStream(stream)) {
                oos.writeObject(scheduleTable);
            }
        }
    }
}
