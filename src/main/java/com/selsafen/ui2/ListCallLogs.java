/*
 * Shows the call history. onCreate reads every contacts_log row, newest first, into entries and
 * formats each stored time twice, as a clock time and as a date. The list goes to CallLogAdapter,
 * and tapping a row hands that row's number back to the calling activity and closes the screen.
 */
package com.selsafen.ui2;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.selsafen.calllog.CallLogStore;
import com.selsafen.ui2.adapter.CallLogAdapter;
import com.selsafen.ui2.model.CallLogEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Call history: the contacts_log rows, newest first. A picked row returns its number as the
 * "result" extra.
 */
public final class ListCallLogs extends ListActivity {
    /**
     * Kept as a field because onListItemClick indexes it by list position, so its order must stay
     * the same as the adapter's rows.
     */
    ArrayList<CallLogEntry> entries = new ArrayList<CallLogEntry>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locale.US keeps the digits and separators the same whatever the device's language is.
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
        SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        CallLogStore store = new CallLogStore(this);
        store.open();
        Cursor c = store.query("select * from contacts_log ORDER BY time DESC");
        while (c.moveToNext()) {
            CallLogEntry entry = new CallLogEntry();
            entry.count = c.getString(c.getColumnIndex("noOfTimes"));
            entry.name = c.getString(c.getColumnIndex("contactName"));
            entry.number = c.getString(c.getColumnIndex("contact_id"));
            entry.durationText = c.getString(c.getColumnIndex("totalMin"));
            // format receives a Long, which SimpleDateFormat reads as milliseconds since the epoch
            // in the device's time zone.
            entry.timeText = time.format(c.getLong(c.getColumnIndex("time")));
            entry.dateText = date.format(c.getLong(c.getColumnIndex("time")));
            entries.add(entry);
        }
        c.close();
        // The cursor is closed before the helper, and both are closed before the adapter is set,
        // since the entries already hold copies of every value.
        store.helper.close();
        setListAdapter(new CallLogAdapter(this, entries));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position maps straight onto entries because the adapter was built from this same
        // list, in this same order.
        setResult(RESULT_OK, new Intent().putExtra("result", entries.get(position).number));
        finish();
    }
}
