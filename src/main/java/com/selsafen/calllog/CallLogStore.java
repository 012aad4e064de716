/*
 * Reads and writes rows of the contacts_log table through the database methods it inherits,
 * opening the writable database before each statement. getNoOfTimes looks up the stored count for
 * a contact, flag and host, and insertLog appends one row stamped with the current time and then
 * closes the helper.
 */
package com.selsafen.calllog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public final class CallLogStore extends DbAccess
{
    final String tag = "CallLogHelper";
    Context context = null;
    public String query;

    public CallLogStore(Context context)
    {
        super(context);
        this.context = context;
    }

    /**
     * Returns -1 when no row matches; with several matches the last row's noOfTimes wins. The
     * database is left open.
     */
    public final int getNoOfTimes(String id, String flag, String loggedhost)
    {
        int noOfTimes = -1;
        // The SQL text is stored in the public query field, so each call overwrites whatever was
        // there.
        query = "select * from contacts_log where contact_id=? and flag=? and loggedHost=?";
        open();
        // Each argument passes through String.valueOf, so a null argument becomes the text "null"
        // and matches only rows holding that text.
        Cursor c = query(query, new String[]{String.valueOf(id), String.valueOf(flag), String.valueOf(loggedhost)});
        if (c.moveToFirst())
            do
                try {
                    // If the column is absent, getInt throws. The exception is caught per row, so
                    // noOfTimes keeps its previous value, which is -1 for the first row.
                    noOfTimes = c.getInt(c.getColumnIndex("noOfTimes"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            while (c.moveToNext());
        c.close();
        return noOfTimes;
    }

    public final void insertLog(String id, String flag, String noOfTimes, String contactName, String loggedhost,
                                String totalMin) {
        ContentValues cv = new ContentValues();
        cv.put("contact_id", id);
        cv.put("flag", flag);
        cv.put("noOfTimes", noOfTimes);
        cv.put("contactName", contactName);
        // Milliseconds since the epoch, stored in the long time column.
        cv.put("time", Long.valueOf(System.currentTimeMillis()));
        cv.put("loggedHost", loggedhost);
        cv.put("totalMin", totalMin);
        open();
        insert("contacts_log", cv);
        // This closes the database opened just above, so any later statement must call open()
        // again.
        helper.close();
    }
}
