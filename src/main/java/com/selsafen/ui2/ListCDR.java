/*
 * Builds the call-detail list once, at creation. Every contacts_log row, newest first, becomes a
 * CdrRecord with its duration turned into whole seconds and a direction label, and the list goes
 * to CdrListAdapter. The store is opened and its helper closed inside onCreate, so nothing stays
 * open after the list is built.
 */
package com.selsafen.ui2;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;

import com.selsafen.calllog.CallLogStore;
import com.selsafen.ui2.adapter.CdrListAdapter;
import com.selsafen.ui2.model.CdrRecord;

import java.util.ArrayList;

/**
 * Call detail records: one row per logged call, with its duration.
 */
public final class ListCDR extends ListActivity {

    /**
     * totalMin is stored as minutes and seconds, "00.00" by outgoing calls and "0:0" by answered
     * ones.
     */
    static int durationSeconds(String totalMin) {
        // Splitting on either "." or ":" covers both stored forms. "02.30" gives 2 * 60 + 30 =
        // 150, "1:5" gives 65, and "3" with no separator gives 180.
        try {
            String[] parts = totalMin.split("[.:]");
            return Integer.parseInt(parts[0]) * 60 + (parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<CdrRecord> records = new ArrayList<CdrRecord>();
        CallLogStore store = new CallLogStore(this);
        store.open();
        Cursor c = store.query("select * from contacts_log ORDER BY time DESC");
        while (c.moveToNext()) {
            CdrRecord record = new CdrRecord();
            record.number = c.getString(c.getColumnIndex("contact_id"));
            record.displayName = c.getString(c.getColumnIndex("contactName"));
            record.durationSeconds = String.valueOf(durationSeconds(c.getString(c.getColumnIndex("totalMin"))));
            // Only flag "2" is labelled incoming; any other value, null included, is shown as
            // outgoing.
            record.label = "2".equals(c.getString(c.getColumnIndex("flag"))) ? "Incoming" : "Outgoing";
            records.add(record);
        }
        c.close();
        store.helper.close();
        setListAdapter(new CdrListAdapter(this, records));
    }
}
