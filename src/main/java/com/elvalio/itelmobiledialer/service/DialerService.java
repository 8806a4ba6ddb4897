/*
 * Runs as a sticky background service that owns the dialer's signalling, call routing, messaging
 * and screen updates. onCreate sets up shared state in order: the static instance, the database
 * helper, a background HandlerThread whose looper backs serviceHandler, the preferences, the
 * phone-state listener, receivers and content observers, then registration on its own thread.
 * Other components reach it through the static helpers and the binder, and it reports back to
 * screens by local broadcasts keyed by extra names. onDestroy undoes each registration that
 * onCreate makes.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.calllog.CallLogObserver;
import com.elvalio.itelmobiledialer.database.CallLogEntry;
import com.elvalio.itelmobiledialer.database.CallLogEntry2;
import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.SignupActivity;
import com.elvalio.itelmobiledialer.dialogues.IncomingCallDialogue;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.signalling.SignallingManager;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.itelmobiledialer.topup.TopUpClient;
import com.elvalio.itelmobiledialer.util.CallStateChecker;
import com.elvalio.itelmobiledialer.util.MessageManager;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.mobiledialer.city_telecom.oxygen.R;

import java.util.ArrayList;
import java.util.Date;

public class DialerService extends Service {
    SignallingManager signallingManager;
    StunInfo stunInfo;
    DatabaseHelper callLogDatabase;
    /**
     * Static flags shared with other threads and classes, hence volatile.
     */
    public static volatile boolean serviceRunning = false;
    public static volatile ArrayList pendingDialNumbers;
    public static volatile boolean connectionReady = true;
    public static volatile boolean registering = false;
    private ContentResolver contentResolver;
    private CallLogObserver callLogObserver;
    /**
     * Handler on the background HandlerThread made in onCreate; postTask, sendMessage,
     * obtainMessage and the advertisement rotation all go through it, so none may run before
     * onCreate.
     */
    ServiceHandler serviceHandler = null;
    private final IBinder binder = new ServiceBinder(this);
    /**
     * Listener and receiver objects are created with the instance so onCreate and onDestroy
     * register and unregister the same references.
     */
    private PhoneStateHandler phoneStateHandler = new PhoneStateHandler(this);
    private RegistrationRunnable registrationTask = new RegistrationRunnable(this);
    private ArrayList pendingList = null;
    private BroadcastReceiver guiReceiver = new GuiReceiver(this);
    SharedPreferences preferences;
    /**
     * Record of the current call-through call; the same object is handed to CallLogObserver in
     * onCreate, so callThrough fills in the record that observer holds.
     */
    private CallLogEntry callRecord = new CallLogEntry();
    private MessageManager messageManager;
    long lastEventTime;
    long lastActionTime;
    volatile boolean advertisementRunning;
    long advertisementIntervalMs;
    int advertisementIndex;
    AdRotationRunnable advertisementTask;
    private final ContentObserver contactObserver = new ContactObserver(this);
    private String operatorName;
    private String operatorWebsite;
    private BroadcastReceiver outgoingCallReceiver = new OutgoingCallReceiver(this);
    private BroadcastReceiver shutdownReceiver = new ShutdownReceiver(this);
    public static String versionName;
    public static boolean provisioningDone;
    public static boolean signupShown;
    /**
     * Set in onCreate and cleared in onDestroy, so it is null while no service is alive.
     */
    static DialerService instance;
    public static boolean callThroughActive;
    public static Object stateLock;
    public static Object phoneBookLock;
    public static boolean callThroughIdle;

    static {
        // Per-process defaults for the call-through flags, provisioning flags and the two lock
        // objects.
        DialerService.stateLock = new Object();
        DialerService.provisioningDone = false;
        DialerService.signupShown = false;
        DialerService.instance = null;
        DialerService.callThroughActive = false;
        DialerService.phoneBookLock = new Object();
        DialerService.callThroughIdle = true;
    }

    public DialerService() {
        this.lastEventTime = 0;
        this.lastActionTime = 0;
        this.advertisementRunning = false;
        this.advertisementIntervalMs = 2000;
        this.advertisementTask = new AdRotationRunnable(this);
    }

    static void placeCall(DialerService service, String number) {
        // State 0 is also used when there is no signalling manager; state 1 starts
        // ActiveCallThread, and any other state does nothing.
        switch(service.signallingManager != null ? service.signallingManager.getCallState() : 0) {
            case 0:
                // choose VoIP or call-through from the network state and the user's settings
                if(service.signallingManager != null && !SignallingManager.registered
                        || !NetworkUtil.isNetworkAvailable(service)) {
                    // Because && binds tighter than ||, this runs when the manager exists but is
                    // unregistered, or whenever no network is available; with a null manager and a
                    // network, the wifi and mobile checks below decide.
                    service.callThrough(number);
                    break;
                }
                // Each preference stores a radio button id and defaults to the VoIP choice; for
                // example, wifi connected with no wifion saved gives wifi_on_voip, so dialOutgoing
                // runs.
                if(NetworkUtil.isWifiConnected(service)
                        && service.preferences.getInt("wifion", R.id.wifi_on_voip) == R.id.wifi_on_voip) {
                    service.dialOutgoing(number);
                    break;
                }
                if(NetworkUtil.isWifiConnected(service)
                        && service.preferences.getInt("wifion", R.id.wifi_on_voip) == R.id.wifi_on_call_through) {
                    service.callThrough(number);
                    break;
                }
                if(NetworkUtil.isMobileDataConnected(service)
                        && service.preferences.getInt("gon", R.id.g_on_voip) == R.id.g_on_voip) {
                    service.dialOutgoing(number);
                    break;
                }
                // With no wifi and a mobile setting matching neither id, or with neither
                // connection type, no call is placed.
                if(NetworkUtil.isMobileDataConnected(service)
                        && service.preferences.getInt("gon", R.id.g_on_voip) == R.id.g_on_call_through) {
                    service.callThrough(number);
                }
                break;
            case 1:
                new ActiveCallThread(service).start();
                break;
            default:
                break;
        }
    }

    static void sendTextMessage(DialerService service, String number, String body) {
        CallLogEntry2 message = new CallLogEntry2();
        message.body = body;
        message.number = number;
        message.time = new Date().getTime();
        message.direction = 0;
        message.read = 1;
        message.status = -1;
        // The outgoing text is stored first as direction 0, already read, status -1, and the same
        // entry is then handed to signalling for sending.
        service.callLogDatabase.insertMessage(message);
        service.signallingManager.sendMessage(message);
    }

    static void openSmsComposer(DialerService service, String number) {
        // An unregistered dialer gets a toast; a missing manager or SMS server does nothing at
        // all.
        if(!SignallingManager.registered) {
            Toast.makeText(service, "dialer is not registered yet", Toast.LENGTH_LONG).show();
        }
        else if(service.signallingManager != null && service.signallingManager.smsServer != null) {
            // Port 0 on the SMS server means no SMS service here, so the user is prompted instead
            // of getting the composer.
            if(service.signallingManager.smsServer.getPort() == 0) {
                Toast.makeText(service, service.getText(R.string.sms_missing_prompt), Toast.LENGTH_LONG).show();
            }
            else {
                Intent intent = new Intent(service, NewSMSActivity.class);
                intent.putExtra("to1", number);
                // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                service.startActivity(intent);
            }
        }
    }

    static void openMessaging(DialerService service, String number) {
        // IM availability from the STUN data is checked before registration, so its toast takes
        // precedence.
        if(!service.stunInfo.IM) {
            Toast.makeText(service, "IM is not available, please contact with your provider", Toast.LENGTH_LONG).show();
            return;
        }
        if(!SignallingManager.registered) {
            Toast.makeText(service, "dialer is not registered yet", Toast.LENGTH_LONG).show();
        }
        else {
            Intent intent = new Intent(service, SendMessageActivity.class);
            intent.putExtra("number", number);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);
        }
    }

    static void startWorkerThread(DialerService service) {
        new WorkerThread(service).start();
    }

    /**
     * Restarts only when a manager exists; otherwise nothing happens.
     */
    static void restartSignalling(DialerService service) {
        if(service.signallingManager != null) {
            service.signallingManager.restart();
        }
    }

    public final void broadcastBalance(String balance) {
        this.broadcastMessage("com.elvalio.itelmobiledialer.message.update_balance", balance);
    }

    public final void broadcastInfo(String info) {
        this.broadcastMessage("com.elvalio.itelmobiledialer.message.update_info", info);
    }

    public final void broadcastNumber(String number) {
        this.broadcastMessage("com.elvalio.itelmobiledialer.message.update_number", number);
    }

    public final void broadcastNumberUpdate() {
        this.broadcastMessage("com.elvalio.itelmobiledialer.message.update_number", "");
    }

    public final void broadcastRateDuration(String rateDuration) {
        this.broadcastMessage("rate_duration", rateDuration);
    }

    private void broadcastSignup(String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.signupintent");
        intent.putExtra(key, value);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Unlike broadcastMessage, this carries a boolean extra on the dialpad action.
     */
    public final void broadcastRegistrationImage(boolean registered) {
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra("com.elvalio.itelmobiledialer.message.update_registration_image", registered);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public final void broadcastResetText() {
        this.broadcastMessage("com.elvalio.itelmobiledialer.message.reset_text", "");
    }

    public final void broadcastStartRinging() {
        this.broadcastMessage("com.elvalio.itelmobiledialer.message.start_ringing", "");
    }

    public final void broadcastStopRinging() {
        this.broadcastMessage("com.elvalio.itelmobiledialer.message.stop_ringing", "");
    }

    /**
     * All dialpad updates share one action with a single extra whose key names the update, so
     * receivers tell them apart by which extra is present; helpers passing an empty string only
     * signal the event.
     */
    private void broadcastMessage(String key, String value) {
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra(key, value);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Same pattern on the call screen's action.
     */
    private void broadcastToCallScreen(String key, String value) {
        Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
        intent.putExtra(key, value);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public final void broadcastDisplayDuration(String duration) {
        this.broadcastToCallScreen("display_duration", duration);
    }

    public final void broadcastStopDialogue() {
        this.broadcastToCallScreen("stop_dialogue", "");
    }

    public final void broadcastDisplayText(String text) {
        this.broadcastToCallScreen("display_status", text);
    }

    public final void broadcastCallEnd() {
        this.broadcastDisplayText("Call End");
    }

    public final void broadcastDisplayStatus(String status) {
        this.broadcastMessage("com.elvalio.itelmobiledialer.message.update_display_status", status);
    }

    public final void sendTopUpRequest() {
        String username = this.getUsername();
        String password = this.getPassword();
        // The top-up host is the resolved address of the SIP server, so signallingManager and its
        // sipServer must exist before this runs.
        String host = this.signallingManager.sipServer.getAddress().getHostAddress();
        TopUpClient.sendRequest(username, password, host, this.stunInfo.mobileTopUpServerPort);
    }

    final void callThrough(String number) {
        // Does nothing unless the STUN data enables call-through.
        if(this.stunInfo.CALLTHROUGH) {
            this.callRecord.number = number;
            this.callRecord.date = System.currentTimeMillis();
            // Type 3 and the start time are recorded before the system call begins, and the two
            // static flags mark a call-through in progress.
            this.callRecord.type = 3;
            DialerService.callThroughActive = true;
            DialerService.callThroughIdle = false;
            Intent intent = new Intent(Intent.ACTION_CALL);
            // NumberFormatter rewrites the number using the stored preferences, and the result is
            // placed through the system dialer as a tel: URI.
            Uri uri = Uri.parse("tel:" + NumberFormatter.format(number, this.preferences));
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }
    }

    public final void completePinSignup() {
        // Promotes the temporary PIN saved during signup to the stored password and reports
        // success to the signup screen; with no PIN saved, an empty password is stored.
        String pin = this.preferences.getString("TEMP_PIN", "");
        this.preferences.edit().putString("password", pin).commit();
        this.broadcastSignup("requesttype", "success");
    }

    public final void addSubscriber(String number) {
        this.callLogDatabase.addSubscriber(number);
    }

    final void dialOutgoing(String number) {
        Log.i("MobileDialer", number.toString());
        // The call starts on its own thread while the call screen opens at once as an outgoing
        // call.
        new DialOutgoingThread(this, number).start();
        this.dispatchCall("outgoing", number.toString());
    }

    public final void dispatchCall(String direction, String number) {
        // Incoming calls show the incoming dialogue only when the phone is not already in a call;
        // every other case opens the call screen with the direction and number and clears
        // homekeyexit.
        if(direction == "incoming" && !CallStateChecker.isInCall()) {
            Intent intent = new Intent(this, IncomingCallDialogue.class);
            intent.putExtra("phonenumber", number);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }
        else {
            Intent callIntent = new Intent(this, CallFrameGUIActivity.class);
            callIntent.putExtra("from_dialer", direction);
            callIntent.putExtra("number", number);
            callIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.preferences.edit().putBoolean("homekeyexit", false).commit();
            this.startActivity(callIntent);
        }
    }

    public final String getGcmRegistrationId() {
        return this.preferences.getString("gcm_registration_id", "");
    }

    public final String getLoginUsername() {
        return this.preferences.getString("username", "");
    }

    public final String getOpCode() {
        return this.preferences.getString("op_code", "");
    }

    public final String getSwitchIp() {
        return this.preferences.getString("switch_ip", "0.0.0.0");
    }

    public final int getSwitchPort() {
        // Throws NumberFormatException if the stored value is not an integer; with nothing stored
        // it returns 0.
        return Integer.parseInt(this.preferences.getString("switch_port", "0"));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        // Reset for each service creation so onStunProcessed can offer signup once for this
        // instance.
        DialerService.provisioningDone = false;
        this.messageManager = MessageManager.getInstance(this);
        this.messageManager.start();
        DialerService.instance = this;
        try {
            DialerService.versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        }
        catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The static instance is assigned above so the helper can be built from it.
        this.callLogDatabase = DatabaseHelper.getInstance(DialerService.instance);
        // Work posted through serviceHandler runs on this background thread, not the main thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        this.serviceHandler = new ServiceHandler(thread.getLooper());
        // Preferences must be loaded before startRegistration, which reads the op code from them.
        this.preferences = this.getSharedPreferences("MobileDialer", MODE_PRIVATE);
        new ProvisionTask(this).execute();
        ((TelephonyManager)this.getSystemService(TELEPHONY_SERVICE)).listen(this.phoneStateHandler, PhoneStateListener.LISTEN_CALL_STATE);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(this.guiReceiver, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        this.registerReceiver(this.outgoingCallReceiver, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
        this.registerReceiver(this.shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
        this.getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this.contactObserver);
        this.startRegistration();
        this.contentResolver = this.getContentResolver();
        this.callLogObserver = new CallLogObserver(new Handler(), this, this.callRecord);
        this.contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, this.callLogObserver);
        // ProvisionHelper registration starts only when no GCM id is stored yet.
        if(this.getGcmRegistrationId().equals("")) {
            new ProvisionHelper(this).register();
        }
    }

    @Override
    public void onDestroy() {
        this.advertisementRunning = false;
        DialerService.serviceRunning = false;
        this.messageManager.stop();
        this.contentResolver.unregisterContentObserver(this.callLogObserver);
        DialerService.instance = null;
        ((TelephonyManager)this.getSystemService(TELEPHONY_SERVICE)).listen(this.phoneStateHandler, PhoneStateListener.LISTEN_NONE);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(this.guiReceiver);
        this.unregisterReceiver(this.outgoingCallReceiver);
        this.unregisterReceiver(this.shutdownReceiver);
        this.getApplicationContext().getContentResolver().unregisterContentObserver(this.contactObserver);
        // With everything unregistered, a StunRefreshThread is started as the last step before the
        // superclass teardown.
        this.startBackgroundTask();
        super.onDestroy();
    }

    public final void onStunProcessed() {
        boolean signupRequested = false;
        String username = this.getUsername();
        String password = this.getPassword();
        this.preferences.getString("access", "");
        // stunInfo is replaced with SignallingManager's current data each time STUN processing
        // completes.
        this.stunInfo = SignallingManager.getStunInfo();
        // credentials are missing and signup has not been offered yet
        if(!DialerService.provisioningDone
                && (username == null || username.length() == 0 || password == null || password.length() == 0)) {
            // The signup screen opens only with auto-provisioning enabled, but signup is requested
            // from signalling either way; provisioningDone keeps this to once per onCreate.
            if(this.stunInfo.AUTO_PROVISION) {
                Intent signupIntent = new Intent(this, SignupActivity.class);
                signupIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                signupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(signupIntent);
            }

            DialerService.provisioningDone = true;
            signupRequested = true;
        }

        if(signupRequested) {
            this.signallingManager.requestSignup();
        }

        // The splash broadcast carries the operator name and website as stored now, before the
        // advertisement text below may replace the website.
        Intent splashIntent = new Intent("splash_intent");
        splashIntent.putExtra("operator_name", this.operatorName);
        splashIntent.putExtra("operator_website", this.operatorWebsite);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(splashIntent);
        // With at least one advertisement text, the rotation task is posted to serviceHandler and
        // the website field takes the text at the current index.
        if(this.stunInfo.advertisementTexts.size() != 0) {
            this.advertisementRunning = true;
            this.serviceHandler.post(this.advertisementTask);
            this.operatorWebsite = (String) this.stunInfo.advertisementTexts.get(this.advertisementIndex);
        }

        this.broadcastToCallScreen("broadcast_message_stun_processed", "");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    public final void postTask(String info) {
        // Posts a BroadcastInfoRunnable carrying the text onto the background handler.
        this.serviceHandler.post(new BroadcastInfoRunnable(this, info));
    }

    public final String getPassword() {
        return this.preferences.getString("password", "");
    }

    public final String getPhone() {
        return this.preferences.getString("phone", "");
    }

    public final String getPrimaryOpCode() {
        return this.getString(R.string.primary_opcode);
    }

    public final void requestOperator() {
        this.broadcastSplash("get_operator", "");
    }

    private void broadcastSplash(String key, String value) {
        Intent intent = new Intent("splash_intent");
        intent.putExtra(key, value);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public final void sendMessage(Message message) {
        if(message != null) {
            // Null messages are ignored; others are queued on the background handler.
            this.serviceHandler.sendMessage(message);
        }
    }

    public final void sendSignallingMessage(String text) {
        // Only forwards the text, so signallingManager must already be set.
        this.signallingManager.send(text);
    }

    public final void setOperatorName(String name) {
        this.operatorName = name;
    }

    public final void setOperatorWebsite(String website) {
        this.operatorWebsite = website;
    }

    final void startBackgroundTask() {
        new StunRefreshThread(this).start();
    }

    final synchronized void startRegistration() {
        // The network check applies only while serviceRunning is false; without an op code the
        // operator is requested instead, and otherwise registering is set and registrationTask
        // runs on a new thread.
        if(!DialerService.serviceRunning && !NetworkUtil.isNetworkAvailable(this)) {
            this.broadcastSplash("newtork_unavialble", "");
            return;
        }

        if(this.getOpCode().length() == 0) {
            this.requestOperator();
            return;
        }

        DialerService.registering = true;
        new Thread(this.registrationTask).start();
    }

    public final void storeIncomingMessage(String number, String body, String callerId) {
        SendMessageActivity.refreshNeeded = true;
        CallLogEntry2 message = new CallLogEntry2();
        message.body = body;
        message.number = number;
        // Incoming texts are stored as direction 1 with status 200, the counterpart of
        // sendTextMessage's direction 0 and status -1.
        message.status = 200;
        message.time = new Date().getTime();
        message.direction = 1;
        // already read when the conversation with this number is open
        if(SendMessageActivity.isOpen && number.equalsIgnoreCase(SendMessageActivity.activeNumber)) {
            message.read = 1;
        }
        else {
            message.read = 0;
        }

        message.callerId = callerId;
        this.callLogDatabase.insertMessage(message);
        // The notification is skipped when that same conversation is open, matching the read flag
        // above; numbers compare ignoring case.
        if(!SendMessageActivity.isOpen || !number.equalsIgnoreCase(SendMessageActivity.activeNumber)) {
            this.messageManager = MessageManager.getInstance(this);
            this.messageManager.notifyMessage(number, body);
        }
    }

    public final byte[] getIvrBytes() {
        // Bytes use the platform default charset; an unset value gives an empty array.
        return this.preferences.getString("ivr", "").getBytes();
    }

    public final String getUsername() {
        return this.preferences.getString("username", "");
    }

    public final void notifySmsAck() {
        this.broadcastSignup("requesttype", "sms_ack");
    }

    public final void updateSubscriberPresence(String number, int presenceState, String presenceNote) {
        // After the database update, message screens are told through a changestatus broadcast.
        this.callLogDatabase.updateSubscriberPresence(number, presenceState, presenceNote);
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("changestatus", true);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public final boolean isSmsAuthEnabled() {
        // Enabled only when the sms_auth string resource equals true, ignoring case.
        return this.getString(R.string.sms_auth).equalsIgnoreCase("true");
    }

    public final Message obtainMessage() {
        return this.serviceHandler.obtainMessage();
    }
}
