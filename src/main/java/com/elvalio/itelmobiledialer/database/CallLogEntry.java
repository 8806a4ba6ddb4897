package com.elvalio.itelmobiledialer.database;

/**
 * A row of the "log" table. type: 1 incoming, 2 outgoing, 3 missed (call-through is logged as 3 too).
 */
public final class CallLogEntry {
    public String number;
    public int type;
    public long date;
    public long duration;
}
