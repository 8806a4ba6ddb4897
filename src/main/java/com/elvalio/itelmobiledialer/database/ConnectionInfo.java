package com.elvalio.itelmobiledialer.database;

/**
 * A row of the "sms_log" table. type: 0 sent, 1 failed.
 */
public final class ConnectionInfo {
    public String number;
    public long date;
    public String content;
    public int type;
}
