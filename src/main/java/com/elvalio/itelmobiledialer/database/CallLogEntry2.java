package com.elvalio.itelmobiledialer.database;

import com.elvalio.itelmobiledialer.util.ByteArray;

/**
 * A row of the "messages" table, plus the resend state of a message on its way to the switch.
 * status -1 means not sent yet, 100 acknowledged; direction 0 sent, 1 received.
 */
public final class CallLogEntry2 {
    private static final int MAX_RETRIES = 5;

    public long id;
    public String number;
    public String body;
    public long time;
    public int direction;
    public int read;
    public short status;
    public String callerId;
    public int type;
    public ByteArray payload;
    int retries;

    public boolean isExpired() {
        return retries >= MAX_RETRIES;
    }

    public boolean needsResend() {
        return status == -1;
    }

    public void markRetried() {
        retries++;
        if (status == -1) {
            status = 0;
        }
    }
}
