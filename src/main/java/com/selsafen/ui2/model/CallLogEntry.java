package com.selsafen.ui2.model;

/**
 * One contacts_log row as the call history shows it.
 */
public final class CallLogEntry {
    /**
     * noOfTimes as stored: how many calls this one row counts.
     */
    public String count;
    public String name;
    public String number;
    public String durationText;
    public String timeText;
    public String dateText;
}
