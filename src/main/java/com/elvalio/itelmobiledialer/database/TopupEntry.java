package com.elvalio.itelmobiledialer.database;

/**
 * A row of the "topuplog" table.
 */
public final class TopupEntry {
    public int topupId;
    public String number;
    public String amount;
    public long date;
    public int status;
}
