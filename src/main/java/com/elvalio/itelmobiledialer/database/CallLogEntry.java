package com.elvalio.itelmobiledialer.database;

/**
 * A row of the "log" table. type: 1 incoming, 2 outgoing, 3 missed, 4 call-through.
 */
public final class CallLogEntry {
    public String number;
    public int type;
    public long date;
    public long duration;
}
