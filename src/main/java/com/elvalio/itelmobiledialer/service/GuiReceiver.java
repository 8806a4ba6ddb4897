/*
 * Carries out screen commands for the service. onReceive only posts the intent to the service
 * handler; handle then checks the extras in a fixed order and acts on the first one present, so an
 * intent carrying two commands runs only the earlier one. Call, SMS composer and messaging
 * requests go to static DialerService helpers. Most other commands need the current
 * SignallingManager and are dropped while it is null. handleCallCommand maps in-call commands onto
 * manager calls.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.ims.StatusChangeFragment;
import com.elvalio.itelmobiledialer.signalling.SignallingManager;

/**
 * Carries out the requests the screens send on "com.elvalio.itelmobiledialer.dialerguiintent".
 */
final class GuiReceiver extends BroadcastReceiver {
    final DialerService service;

    GuiReceiver(DialerService service) {
        super();
        this.service = service;
    }

    // the commands go out on the network, so they run on the service's handler thread
    @Override
    public final void onReceive(Context context, final Intent intent) {
        this.service.serviceHandler.post(new Runnable() {
            @Override
            public void run() {
                handle(intent);
            }
        });
    }

    private void handle(Intent intent) {
        // Read once per intent on the handler thread, so a registration that replaces the manager
        // affects only later intents.
        SignallingManager manager = this.service.signallingManager;
        if(intent.hasExtra("startcall")) {
            DialerService.placeCall(this.service, intent.getStringExtra("startcall"));
        }
        else if(intent.hasExtra("startsms")) {
            DialerService.openSmsComposer(this.service, intent.getStringExtra("startsms"));
        }
        else if(intent.hasExtra("startims")) {
            DialerService.openMessaging(this.service, intent.getStringExtra("startims"));
        }
        else if(intent.hasExtra("sendmessage")) {
            String[] message = intent.getStringArrayExtra("sendmessage");
            // A missing array or one shorter than two is dropped silently; [0] is the number and
            // [1] the text.
            if(manager != null && message != null && message.length >= 2) {
                DialerService.sendTextMessage(this.service, message[0], message[1]);
            }
        }
        else if(intent.hasExtra("changestatus")) {
            if(manager != null) {
                // The status values come from StatusChangeFragment's static fields, not from the
                // intent; the extra only triggers the send.
                manager.sendStatus(StatusChangeFragment.status, StatusChangeFragment.statusMessage);
            }
        }
        else if(intent.hasExtra("from_call")) {
            if(manager != null) {
                this.handleCallCommand(manager, intent.getStringExtra("from_call"));
            }
        }
        else if(intent.hasExtra("send_dtmf")) {
            if(manager != null) {
                manager.sendDtmf(intent.getStringExtra("send_dtmf"));
            }
        }
        else if(intent.hasExtra("signup")) {
            // The phone number is committed even when no manager exists; only the signup request
            // itself needs one.
            this.service.preferences.edit().putString("phone", intent.getStringExtra("signup")).commit();
            if(manager != null) {
                manager.requestSignup();
            }
        }
        else if(intent.hasExtra("verifypin")) {
            String pin = intent.getStringExtra("verifypin");
            // As with signup, the PIN is stored before the manager check, and only verification is
            // skipped without a manager.
            this.service.preferences.edit().putString("TEMP_PIN", pin).commit();
            if(manager != null) {
                manager.verifyPin(pin);
            }
        }
        else if(intent.hasExtra("refresh_operator")) {
            // Unlike the neighbouring commands, this one is not guarded by the manager check.
            this.service.startRegistration();
        }
        else if(intent.hasExtra("sendsms")) {
            String[] sms = intent.getStringArrayExtra("sendsms");
            if(manager != null && sms != null && sms.length >= 2) {
                manager.sendSms(sms[0], sms[1]);
            }
        }
    }

    /**
     * Commands come in start_/stop_ pairs that set a flag true or false. "accept" answers the call
     * and "reject" ends it. An unknown or null command does nothing, because equals is called on
     * the literal.
     */
    private void handleCallCommand(SignallingManager manager, String command) {
        if("accept".equals(command)) {
            manager.acceptCall();
        }
        else if("reject".equals(command)) {
            manager.endCall();
        }
        else if("start_mute".equals(command)) {
            manager.setMute(true);
        }
        else if("stop_mute".equals(command)) {
            manager.setMute(false);
        }
        else if("start_speaker".equals(command)) {
            manager.setSpeaker(true);
        }
        else if("stop_speaker".equals(command)) {
            manager.setSpeaker(false);
        }
        else if("start_bluetooth".equals(command)) {
            manager.setBluetooth(true);
        }
        else if("stop_bluetooth".equals(command)) {
            manager.setBluetooth(false);
        }
        else if("start_sound".equals(command)) {
            manager.setSoundOff(true);
        }
        else if("stop_sound".equals(command)) {
            manager.setSoundOff(false);
        }
    }
}
