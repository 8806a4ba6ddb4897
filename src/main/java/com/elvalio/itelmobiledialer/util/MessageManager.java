/*
 * Posts instant-message notifications through one shared instance that holds the application
 * context. notifyMessage builds one notification per sender, keyed by the number's hash code, so a
 * later message from the same number replaces the earlier one. Each posted id is remembered so
 * that stop can cancel them all. start creates the notification channel used on API 26 and later,
 * and notifyMessage calls it itself before posting.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.elvalio.itelmobiledialer.ims.SendMessageActivity;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Posts one status bar notification per number for received instant messages. Tapping it opens
 * the chat with that number.
 */
public final class MessageManager {
    private static final String CHANNEL_ID = "messages";
    private static MessageManager instance;

    private final Context context;
    private final NotificationManager notificationManager;
    private final HashSet postedIds = new HashSet();

    private MessageManager(Context context) {
        this.context = context.getApplicationContext();
        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The first caller's context decides: its application context is kept, and the contexts passed
     * later are ignored.
     */
    public static synchronized MessageManager getInstance(Context context) {
        if (instance == null) {
            instance = new MessageManager(context);
        }
        return instance;
    }

    public void start() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT);
            this.notificationManager.createNotificationChannel(channel);
        }
    }

    /** Removes the message notifications this manager posted. */
    public synchronized void stop() {
        Iterator iterator = this.postedIds.iterator();
        while (iterator.hasNext()) {
            this.notificationManager.cancel(((Integer) iterator.next()).intValue());
        }
        this.postedIds.clear();
    }

    public synchronized void notifyMessage(String number, String body) {
        if (number == null) {
            return;
        }
        // This makes sure the channel exists even when start was never called; below API 26 it
        // does nothing.
        start();
        int id = number.hashCode();
        Intent intent = new Intent(this.context, SendMessageActivity.class);
        intent.putExtra("number", number);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Using the hash as request code gives each number its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the number extra when one already exists.
        PendingIntent contentIntent = PendingIntent.getActivity(this.context, id, intent, flags);

        String name = ContactImageLoader.getContactName(this.context, number);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(this.context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this.context);
        }
        // The title falls back to the raw number when the contacts give no name.
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(name != null ? name : number)
                .setContentText(body)
                .setTicker(body)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        this.notificationManager.notify(id, builder.build());
        // The id is recorded after posting so that stop can cancel it; the set ignores repeats
        // from the same number.
        this.postedIds.add(Integer.valueOf(id));
    }
}
