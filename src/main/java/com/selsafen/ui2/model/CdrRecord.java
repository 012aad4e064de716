package com.selsafen.ui2.model;

/**
 * One logged call as the CDR list shows it; durationSeconds is a decimal integer string.
 */
public final class CdrRecord {
    public String number;
    public String displayName;
    /**
     * Whole seconds as text, e.g. "150" for a stored "02.30".
     */
    public String durationSeconds;
    public String label;
}
