/*
 * Runs the dialer's UDP signalling with the switch. start opens three sockets and their receive
 * threads, then sends a type-2 provisioning request. The reply, or the copy cached in
 * STUN_INFO.txt, fills in the server addresses, the feature flags and the shared headerInfo, and
 * then starts SIP registration. Every outgoing SIP text or type-length-value packet goes through
 * sendTo, which puts the header in front of it. The receive threads hand replies to the static
 * handle* entry points. Call state lives in callState and the call fields, guarded by this
 * object's lock, and finishCall logs each call and releases its media.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.CallLogEntry;
import com.elvalio.itelmobiledialer.database.CallLogEntry2;
import com.elvalio.itelmobiledialer.database.ConnectionInfo;
import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.media.MediaDataReceiver;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallStateChecker;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Talks to the operator's switch: provisioning (type-length-value packets), SIP registration, calls,
 * messages and presence, balance, contact queries, signup and SMS. Packets after provisioning carry
 * the header that provisioning gives.
 */
public final class SignallingManager {
	/**
	 * Set true only by a 200 answer to a "reg-" REGISTER. Cleared by shutdown or by an answer of
	 * 300 or above. It is static so screens can read it without holding this instance.
	 */
	public static volatile boolean registered = false;
	public static volatile boolean signallingEnabled = true;
	public static volatile boolean smsEnabled = false;
	public static volatile String balance = null;
	// what provisioning named, for a main screen that opens after the service's broadcast
	public static volatile String operatorName = null;
	public static volatile String operatorWebsite = null;
	// the switch's refusal of the stored operator code, null while that code is being tried
	public static volatile String operatorRefusal = null;
	/**
	 * Shared by every instance and by the static helpers withHeader and removeHeader.
	 * applyStunResponse fills it and prepareStun clears it.
	 */
	static HeaderInfo headerInfo = new HeaderInfo();
	private static StunInfo stunInfo = new StunInfo();

	final DialerService dialer;
	final DatabaseHelper store;
	/**
	 * The receive threads loop while running is true. When the operator code is refused, active is
	 * cleared, so later provisioning replies are dropped until start sets it again.
	 */
	volatile boolean running = false;
	volatile boolean active = false;
	volatile boolean dataRunning = false;
	volatile boolean registrationEnabled = false;
	DatagramSocket sipSocket;
	DatagramSocket balanceSocket;
	DatagramSocket dataSocket;
	public DatagramSocket mediaSocket;
	public InetSocketAddress sipServer;
	public InetSocketAddress smsServer;
	private InetSocketAddress balanceServer;
	private InetSocketAddress dataServer;
	/**
	 * Provisioning targets, rebuilt from the settings by start and startStunMode2. stunServerIndex
	 * picks the entry to use next.
	 */
	InetSocketAddress[] stunServers;
	int stunServerCount;
	int stunServerIndex = 0;
	ByteArray userId;
	ByteArray password;
	ByteArray opCode;
	ByteArray smsAuthCode;
	ConnectionInfo connectionInfo;
	public volatile boolean ringbackActive = false;

	private SipRegistrationThread registrationThread;
	private PacketRetransmitThread retransmitThread;
	private ContactSyncThread contactSyncThread;
	private MediaDataReceiver mediaReceiver;
	private Timer timer;
	/**
	 * Supplies CSeq values and message keys; each REGISTER, PUBLISH, MESSAGE and placed call takes
	 * the next value. Because a MESSAGE answer's CSeq is its key, the retransmit thread can find
	 * the queued message by that number.
	 */
	private int nextKey = 1;

	// the current call: 0 idle, 1 incoming ringing, 2 outgoing in progress, 3 connected
	private volatile int callState = 0;
	private String callId;
	private String callNumber;
	private boolean callIncoming;
	private boolean incomingOnCallScreen;
	private String inviteHeaders;
	private long callStart;
	private long connectTime;

	public SignallingManager(DialerService dialer) {
		this.dialer = dialer;
		this.store = DatabaseHelper.getInstance(dialer);
	}

	public static HeaderInfo getConfig() {
		return headerInfo;
	}

	public static StunInfo getStunInfo() {
		return stunInfo;
	}

	public final Context getContext() {
		return dialer;
	}

	public final int getCallState() {
		return callState;
	}

	private SharedPreferences preferences() {
		return dialer.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
	}

	/**
	 * Opens the sockets, starts the receive threads and sends provisioning requests; registration
	 * follows the provisioning reply.
	 */
	public final synchronized void start() {
		// Credentials and opCode are set before the provisioning request is built, because
		// prepareStunRequest writes both into it.
		loadCredentials();
		opCode = new ByteArray(dialer.getOpCode());
		// Clearing the refusal marks the stored operator code as being tried again.
		operatorRefusal = null;
		stunServers = new InetSocketAddress[] { new InetSocketAddress(dialer.getSwitchIp(), dialer.getSwitchPort()) };
		stunServerCount = stunServers.length;
		registered = false;
		// If a socket fails to open, running stays false and no thread starts. A later shutdown
		// then returns at once.
		try {
			sipSocket = openSocket();
			balanceSocket = openSocket();
			dataSocket = openSocket();
		} catch (IOException e) {
			Log.e("MobileDialer", "SignallingManager.start", e);
			return;
		}
		running = true;
		active = true;
		dataRunning = true;
		// A daemon timer that runs the call-duration ticks and the delayed call-end broadcasts;
		// shutdown cancels it.
		timer = new Timer("SignallingTimer", true);
		new SipRecvThread(this).start();
		new BalanceRecvThread(this).start();
		new DataRecvThread(this).start();
		retransmitThread = new PacketRetransmitThread(this);
		retransmitThread.start();
		// The request is built once here and handed to StunSendThread.
		ByteArray request = new ByteArray(400);
		prepareStunRequest(request);
		new StunSendThread(this, request).start();
	}

	public final void restart() {
		// start reloads the credentials and the operator code, so changed settings take effect on
		// restart.
		shutdown();
		start();
	}

	/**
	 * Unregisters and stops every thread and socket this manager started.
	 */
	public final synchronized void shutdown() {
		// The running check makes repeated shutdown calls do nothing.
		if (!running) {
			return;
		}
		// The call is ended first so its BYE or decline goes out while sipSocket is still open.
		if (callState != 0) {
			endCall();
		}
		if (registrationThread != null) {
			registrationThread.shutdown();
			registrationThread = null;
		}
		// The unregister (Expires 0) is sent before the sockets close. Its answer carries an
		// "unreg-" Call-ID, so handleSipMessage does not count it as a registration.
		if (registered) {
			sendRegister(0);
		}
		registered = false;
		registrationEnabled = false;
		running = false;
		active = false;
		dataRunning = false;
		if (retransmitThread != null) {
			retransmitThread.shutdown();
		}
		if (contactSyncThread != null) {
			contactSyncThread.shutdown();
			contactSyncThread = null;
		}
		if (timer != null) {
			timer.cancel();
		}
		// Once running is false, the receive threads see it within their one-second receive
		// timeout.
		sipSocket.close();
		balanceSocket.close();
		dataSocket.close();
		dialer.broadcastRegistrationImage(false);
	}

	private static DatagramSocket openSocket() throws IOException {
		DatagramSocket socket = new DatagramSocket();
		// receive threads wake up once a second to see whether they should stop
		socket.setSoTimeout(1000);
		return socket;
	}

	private void loadCredentials() {
		userId = new ByteArray(dialer.getUsername());
		password = new ByteArray(dialer.getPassword());
		smsAuthCode = new ByteArray(preferences().getString("access", ""));
	}

	// ---- type-length-value packets ----

	public static ByteArray newPacket(int type) {
		// The header is the byte 1, the type, then a two-byte big-endian length that stays 0 until
		// putField writes it. For example, newPacket(3) starts 01 03 00 00.
		ByteArray packet = new ByteArray(400);
		packet.appendByte(1).appendByte(type).appendByte(0).appendByte(0);
		return packet;
	}

	/**
	 * Each field is the byte 1, the tag, a two-byte big-endian value length, then the value. After
	 * appending, the packet's length bytes are rewritten as the total minus the four header bytes.
	 * Example: a 5-byte value on an empty packet adds 9 bytes, so bytes 2 and 3 become 00 09.
	 */
	static void putField(ByteArray packet, int tag, ByteArray value) {
		packet.appendByte(1).appendByte(tag);
		packet.appendByte((value.length >> 8) & 255).appendByte(value.length & 255);
		packet.append(value);
		packet.arr[packet.offset + 2] = (byte) (((packet.length - 4) >> 8) & 255);
		packet.arr[packet.offset + 3] = (byte) ((packet.length - 4) & 255);
	}

	public static void putField(ByteArray packet, int tag, String value) {
		putField(packet, tag, new ByteArray(value));
	}

	/**
	 * Reads the fields of a packet into tag -> list of values (raw bytes). Bytes past the declared
	 * length are padding. Returns null for a packet that is not framed this way.
	 */
	public static HashMap readFields(byte[] arr, int offset, int length) {
		// Key 0 holds the type byte. Every other key holds a list of byte arrays in arrival order,
		// so a repeated tag such as 19 keeps all its values. The loop stops at the first byte that
		// is not 1, or when fewer than four bytes are left. A field that runs past the end makes
		// the whole result null.
		if (length < 4 || arr[offset] != 1) {
			return null;
		}
		// The declared length is clamped to the received one. Example: 30 bytes received with a
		// declared length of 20 gives end = offset + 24, so the last 6 bytes are ignored.
		int end = offset + Math.min(length, 4 + (((arr[offset + 2] & 255) << 8) | (arr[offset + 3] & 255)));
		HashMap fields = new HashMap();
		fields.put(0, new byte[] { arr[offset + 1] });
		int pos = offset + 4;
		while (pos + 4 <= end && arr[pos] == 1) {
			int tag = arr[pos + 1] & 255;
			int len = ((arr[pos + 2] & 255) << 8) | (arr[pos + 3] & 255);
			if (pos + 4 + len > end) {
				return null;
			}
			byte[] value = new byte[len];
			System.arraycopy(arr, pos + 4, value, 0, len);
			if (!fields.containsKey(tag)) {
				fields.put(tag, new ArrayList());
			}
			((ArrayList) fields.get(tag)).add(value);
			pos += 4 + len;
		}
		return fields;
	}

	static int packetType(HashMap fields) {
		return ((byte[]) fields.get(0))[0];
	}

	/**
	 * Returns only the first value, decoded with the platform charset, or "" when the tag is
	 * missing. Integer.parseInt on such a "" throws NumberFormatException.
	 */
	public static String field(HashMap fields, int tag) {
		ArrayList values = (ArrayList) fields.get(tag);
		return values == null ? "" : new String((byte[]) values.get(0));
	}

	// ---- the header ----

	/**
	 * Drops the leading header bytes when the packet starts with them, moving the payload to the
	 * packet's offset, so callers that read arr from there see the payload alone.
	 */
	public static void removeHeader(ByteArray packet) {
		// An empty header leaves the packet unchanged, and so does a packet that doesn't start
		// with the header bytes. Example: with a 3-byte header, a 10-byte packet becomes 7 bytes.
		byte[] header = headerInfo.getHeader();
		if (packet.length < header.length) {
			return;
		}
		for (int i = 0; i < header.length; i++) {
			if (packet.arr[packet.offset + i] != header[i]) {
				return;
			}
		}
		packet.length -= header.length;
		System.arraycopy(packet.arr, packet.offset + header.length, packet.arr, packet.offset, packet.length);
	}

	/**
	 * Sends the payload, behind the header, to the address the socket is connected to.
	 */
	static void sendPacket(SignallingManager manager, DatagramSocket socket, ByteArray payload) {
		// getRemoteSocketAddress is null for an unconnected socket, and sendTo then sends nothing.
		manager.sendTo(socket, socket.getRemoteSocketAddress(), payload);
	}

	public static ByteArray withHeader(ByteArray payload) {
		// Builds a new buffer, so the payload itself is not changed; TopUpClient uses this too.
		byte[] header = headerInfo.getHeader();
		ByteArray packet = new ByteArray(header.length + payload.length);
		packet.append(header, 0, header.length);
		return packet.append(payload);
	}

	private void sendTo(DatagramSocket socket, SocketAddress address, ByteArray payload) {
		// The server addresses stay null until provisioning sets them, so earlier sends are
		// skipped. A send that fails is only logged and is not retried here.
		if (address == null) {
			return;
		}
		ByteArray packet = withHeader(payload);
		try {
			socket.send(new DatagramPacket(packet.arr, packet.offset, packet.length, address));
		} catch (IOException e) {
			Log.e("MobileDialer", "send to " + address + " failed: " + e.getMessage());
		}
	}

	// ---- provisioning ----

	static void prepareStun(SignallingManager manager) {
		// Invalidating the switch address makes isSwitchIpInvalid true, which applyStunResponse
		// requires, so the next reply gets applied.
		headerInfo.invalidate();
	}

	/**
	 * Writes a fresh provisioning request into the buffer, followed by random padding.
	 */
	final void prepareStunRequest(ByteArray buffer) {
		ByteArray request = newPacket(2);
		putField(request, 6, opCode);
		putField(request, 4, userId);
		buffer.copy(request);
		// Adds 0 to 49 random bytes; a negative remainder adds none. readFields on this side
		// ignores such bytes past the declared length.
		for (int i = 0, padding = NetworkUtil.randomInt() % 50; i < padding; i++) {
			buffer.appendByte(NetworkUtil.randomInt());
		}
	}

	/**
	 * Takes the last provisioning reply kept in STUN_INFO.txt, when the switch did not answer.
	 */
	final void loadStunFile() {
		// Passes fromSwitch false, so the cached file is not written again. A missing file raises
		// FileNotFoundException, an IOException, and is only logged.
		try {
			FileInputStream in = dialer.openFileInput("STUN_INFO.txt");
			byte[] data = new byte[3200];
			int length = in.read(data);
			in.close();
			if (length > 0) {
				applyStunResponse(data, length, false);
			}
		} catch (IOException e) {
			Log.d("MobileDialer", "no STUN_INFO.txt");
		}
	}

	/**
	 * Mode 2 asks the switch address from the settings again, once a second, until it answers.
	 */
	final void startStunMode2() {
		// Resetting the index makes the next attempt start at the first entry.
		stunServers = new InetSocketAddress[] { new InetSocketAddress(dialer.getSwitchIp(), dialer.getSwitchPort()) };
		stunServerCount = stunServers.length;
		stunServerIndex = 0;
	}

	static void handleStunResponse(SignallingManager manager, byte[] data, int length) {
		manager.applyStunResponse(data, length, true);
	}

	private synchronized void applyStunResponse(byte[] data, int length, boolean fromSwitch) {
		HashMap fields = readFields(data, 0, length);
		// A reply is accepted only if it is type 2, the header is still invalid and provisioning
		// is active. Once a reply has been applied, duplicates are ignored until prepareStun runs.
		if (fields == null || packetType(fields) != 2 || !headerInfo.isSwitchIpInvalid() || !active) {
			return;
		}
		String result = field(fields, 1);
		if (!result.equals("OK")) {
			// a refused operator code: stop asking and let the user enter another one
			active = false;
			// Deleting the cache stops loadStunFile from replaying an earlier accepted reply for
			// the refused code.
			dialer.deleteFile("STUN_INFO.txt");
			operatorRefusal = "Operator code refused: " + result;
			dialer.postTask(operatorRefusal);
			dialer.requestOperator();
			return;
		}
		String host = field(fields, 10);
		// Every service shares the host from tag 10, and tags 11 to 14 give the ports. A missing
		// or non-numeric port throws out of this method before headerInfo.set, so the next reply
		// is still accepted.
		sipServer = new InetSocketAddress(host, Integer.parseInt(field(fields, 11)));
		balanceServer = new InetSocketAddress(host, Integer.parseInt(field(fields, 12)));
		dataServer = new InetSocketAddress(host, Integer.parseInt(field(fields, 13)));
		smsServer = new InetSocketAddress(host, Integer.parseInt(field(fields, 14)));
		StunInfo info = new StunInfo();
		info.mobileTopUpServerPort = Integer.parseInt(field(fields, 15));
		// The list is wrapped in commas so only whole items match. Example: "IM,SMS" becomes
		// ",IM,SMS,", which contains ",IM,", while "IMX" would not.
		String flags = "," + field(fields, 18) + ",";
		info.IM = flags.contains(",IM,");
		info.CALLTHROUGH = flags.contains(",CALLTHROUGH,");
		info.AUTO_PROVISION = flags.contains(",AUTO_PROVISION,");
		smsEnabled = flags.contains(",SMS,");
		ArrayList adverts = (ArrayList) fields.get(19);
		for (int i = 0; adverts != null && i < adverts.size(); i++) {
			info.advertisementTexts.add(new String((byte[]) adverts.get(i)));
		}
		// The whole StunInfo is replaced at once, so getStunInfo returns either the old object or
		// the new one, never a half-filled one.
		stunInfo = info;
		operatorName = field(fields, 20);
		operatorWebsite = field(fields, 21);
		dialer.setOperatorName(operatorName);
		dialer.setOperatorWebsite(operatorWebsite);
		ArrayList header = (ArrayList) fields.get(16);
		// The header is set last, which keeps isSwitchIpInvalid true until everything else is in
		// place. Prefixing "0" turns a missing tag 17 into 0, while "12" becomes "012", which
		// parses as 12.
		headerInfo.set(host, header == null ? new byte[0] : (byte[]) header.get(0), Integer.parseInt("0" + field(fields, 17)));
		// Only replies from the switch are cached, as the raw bytes, so loadStunFile can replay
		// them unchanged.
		if (fromSwitch) {
			try {
				FileOutputStream out = dialer.openFileOutput("STUN_INFO.txt", Context.MODE_PRIVATE);
				out.write(data, 0, length);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		startRegistration();
		dialer.onStunProcessed();
	}

	private void startRegistration() {
		// Without a username and password provisioning still completes, but no registration
		// starts. An existing thread is woken with a retry delay of 1, so it registers again soon.
		loadCredentials();
		if (userId.length == 0 || password.length == 0) {
			return;
		}
		if (registrationThread == null) {
			registrationThread = new SipRegistrationThread(this);
			registrationThread.start();
		} else {
			registrationThread.wakeUp();
			registrationThread.setRetryDelay(1);
		}
	}

	// ---- SIP ----

	public final void send(String text) {
		// Before provisioning, sipServer is null and sendTo drops the text.
		sendTo(sipSocket, sipServer, new ByteArray(text));
	}

	/**
	 * Content-Length counts bytes through ByteArray, not characters. Example: the body "m=audio
	 * 40000" gives 13.
	 */
	private String request(String method, String target, String id, String cseq, String extraHeaders, String body) {
		String user = userId.toString();
		return method + " sip:" + target + " SIP/2.0\r\n" + "From: <sip:" + user + ">\r\n" + "To: <sip:" + target + ">\r\n"
				+ "Call-ID: " + id + "\r\n" + "CSeq: " + cseq + " " + method + "\r\n" + extraHeaders
				+ "Content-Length: " + new ByteArray(body).length + "\r\n\r\n" + body;
	}

	private static String response(String status, String requestHeaders, String body) {
		return "SIP/2.0 " + status + "\r\n" + requestHeaders + "Content-Length: " + new ByteArray(body).length + "\r\n\r\n" + body;
	}

	final void sendRegister(int interval) {
		if (userId.length == 0 || sipServer == null) {
			return;
		}
		String user = userId.toString();
		// The password goes in the Authorization header. An interval of 0 gives the Call-ID
		// "unreg-<user>", and any other interval gives "reg-<user>".
		send(request("REGISTER", user, (interval == 0 ? "unreg-" : "reg-") + user, String.valueOf(nextKey++), "Authorization: " + password + "\r\nExpires: " + interval + "\r\n", ""));
	}

	public final void sendStatus(String status, String note) {
		if (sipServer == null || userId.length == 0) {
			return;
		}
		// The body is the lowercased status, a newline, then the note. Example: ("Away", "out")
		// gives "away\nout".
		send(request("PUBLISH", userId.toString(), "pub-" + userId, String.valueOf(nextKey++), "", status.toLowerCase(Locale.US) + "\n" + note));
	}

	public final void sendMessage(CallLogEntry2 message) {
		// The key is both the CSeq and the end of the Call-ID. The retransmit thread holds the
		// message under this key until an answer arrives.
		int key = nextKey++;
		message.id = message.time;
		message.type = 0;
		message.payload = new ByteArray(request("MESSAGE", message.number, "msg-" + message.time + "-" + key, String.valueOf(key), "", message.body));
		retransmitThread.addRequest(key, message);
	}

	final void resend(int type, ByteArray payload) {
		send(payload.toString());
	}

	final void updateDeliveryStatus(long id, short status) {
		store.updateDeliveryStatus(id, status);
	}

	/**
	 * Only header lines are scanned: the blank line before the body stops the search. The name is
	 * matched case-insensitively and the first match wins. Example: "call-id: abc" gives "abc" for
	 * "Call-ID", and a missing header gives "".
	 */
	static String header(String message, String name) {
		for (String line : message.split("\r\n")) {
			if (line.length() == 0) {
				break;
			}
			if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
				return line.substring(name.length() + 1).trim();
			}
		}
		return "";
	}

	/**
	 * Example: "<sip:1234@host>" gives "1234".
	 */
	static String sipUser(String value) {
		int start = value.indexOf("sip:") + 4;
		int end = value.indexOf('>', start);
		String user = end < 0 ? value.substring(start) : value.substring(start, end);
		return user.contains("@") ? user.substring(0, user.indexOf('@')) : user;
	}

	static String body(String message) {
		int start = message.indexOf("\r\n\r\n");
		return start < 0 ? "" : message.substring(start + 4);
	}

	static void handleSip(SignallingManager manager, ByteArray packet) {
		manager.handleSipMessage(packet.toString());
	}

	/**
	 * This method is synchronized with the call methods, so state changes from the network and
	 * from the screens never interleave. Responses are routed by the method named in their CSeq.
	 */
	private synchronized void handleSipMessage(String message) {
		String firstLine = message.substring(0, Math.max(0, message.indexOf("\r\n")));
		String id = header(message, "Call-ID");
		String[] cseq = header(message, "CSeq").split(" ");
		if (firstLine.startsWith("SIP/2.0 ")) {
			// Example: "SIP/2.0 180 Ringing" gives code 180 and the reason "Ringing".
			int code = Integer.parseInt(firstLine.substring(8, 11));
			String reason = firstLine.substring(11).trim();
			String method = cseq.length > 1 ? cseq[1] : "";
			if (method.equals("REGISTER")) {
				// the answer to an unregister (sent on shutdown) is no registration
				if (id.startsWith("reg-")) {
					handleRegisterResponse(code);
				}
			} else if (method.equals("MESSAGE")) {
				int key = Integer.parseInt(cseq[0]);
				// A 100 goes to markComplete. A final answer goes to sendAndRemove, with 2xx
				// mapped to delivery status 200 and 300 or above mapped to 404. Example: 202 gives
				// 200 and 480 gives 404.
				if (code == 100) {
					retransmitThread.markComplete(key);
				} else if (code >= 200) {
					retransmitThread.sendAndRemove(key, (short) (code < 300 ? 200 : 404));
				}
			} else if (method.equals("INVITE") && id.equals(callId) && callState == 2) {
				handleInviteResponse(code, reason, message);
			}
			return;
		}
		String method = firstLine.split(" ")[0];
		String from = sipUser(header(message, "From"));
		// The reply repeats From, To, Call-ID and CSeq so the switch can match it to its request.
		String headers = "From: " + header(message, "From") + "\r\nTo: " + header(message, "To") + "\r\nCall-ID: " + id + "\r\nCSeq: " + header(message, "CSeq") + "\r\n";
		if (method.equals("INVITE")) {
			if (callState != 0) {
				send(response("486 Busy Here", headers, ""));
				return;
			}
			callId = id;
			callNumber = from;
			callIncoming = true;
			inviteHeaders = headers;
			callStart = System.currentTimeMillis();
			callState = 1;
			// Media is opened before the 180 goes out, so a socket is ready once the call
			// connects.
			openMedia();
			send(response("180 Ringing", headers, ""));
			// during a GSM call the call screen itself offers accept and decline
			incomingOnCallScreen = CallStateChecker.isInCall();
			dialer.dispatchCall("incoming", from);
		} else if (method.equals("BYE")) {
			// A BYE is always answered 200, even when it names an unknown call.
			send(response("200 OK", headers, ""));
			if (id.equals(callId) && callState != 0) {
				finishCall();
			}
		} else if (method.equals("MESSAGE")) {
			send(response("200 OK", headers, ""));
			dialer.storeIncomingMessage(from, body(message), id);
		} else if (method.equals("NOTIFY")) {
			send(response("200 OK", headers, ""));
			// The first line is a numeric state and the rest is a note. Example: "2\nBusy" gives
			// state 2 and the note "Busy". A non-numeric first line throws after the 200 has been
			// sent.
			String[] presence = body(message).split("\n", 2);
			int state = Integer.parseInt(presence[0].trim());
			dialer.updateSubscriberPresence(from, state, presence.length > 1 ? presence[1] : "");
			// The presence change is broadcast only to the chat screen that is open for this
			// number.
			if (from.equals(SendMessageActivity.activeNumber)) {
				Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
				intent.putExtra("status_changed", state);
				LocalBroadcastManager.getInstance(dialer).sendBroadcast(intent);
			}
		} else {
			send(response("200 OK", headers, ""));
		}
	}

	/**
	 * Only the first success fetches the balance and starts contact sync; later refresh answers
	 * just re-broadcast the status. 1xx answers change nothing.
	 */
	private void handleRegisterResponse(int code) {
		if (code == 200) {
			boolean wasRegistered = registered;
			registered = true;
			registrationEnabled = true;
			dialer.broadcastRegistrationImage(true);
			dialer.broadcastDisplayStatus("Registered");
			if (!wasRegistered) {
				requestBalance();
				if (DialerService.pendingDialNumbers != null) {
					startContactSync();
				}
			}
		} else if (code >= 300) {
			registered = false;
			registrationEnabled = false;
			dialer.broadcastRegistrationImage(false);
			dialer.broadcastDisplayStatus("Not registered: wrong username or password");
			if (registrationThread != null) {
				// Pausing stops the thread from retrying with rejected credentials.
				registrationThread.pause();
			}
		}
	}

	// ---- calls ----

	public final synchronized void placeCall(String number) {
		// Ignored while a call exists or before provisioning. Each call uses fixed CSeq numbers:
		// INVITE 1, BYE 2, INFO 3.
		if (callState != 0 || sipServer == null) {
			return;
		}
		callId = "call-" + System.currentTimeMillis() + "-" + nextKey++;
		callNumber = number;
		callIncoming = false;
		callStart = System.currentTimeMillis();
		callState = 2;
		openMedia();
		send(request("INVITE", number, callId, "1", "", "m=audio " + mediaSocket.getLocalPort()));
	}

	private void handleInviteResponse(int code, String reason, String message) {
		// 1xx answers other than 180 are ignored. A 2xx connects the call. Any code of 300 or
		// above shows its reason and ends the call; for example, "486 Busy Here" shows "Busy
		// Here".
		if (code < 200) {
			if (code == 180) {
				broadcastRate(message);
				ringbackActive = true;
				mediaReceiver.resumeReceiving();
				dialer.broadcastDisplayText("Ringing...");
			}
		} else if (code < 300) {
			broadcastRate(message);
			connected();
		} else {
			dialer.broadcastDisplayText(reason);
			dialer.broadcastDisplayStatus(reason);
			finishCall();
		}
	}

	private void broadcastRate(String message) {
		// Rate and Duration are joined with ";", for example "0.05;120". Without a Rate header
		// nothing is broadcast.
		String rate = header(message, "Rate");
		if (rate.length() > 0) {
			dialer.broadcastRateDuration(rate + ";" + header(message, "Duration"));
		}
	}

	private void connected() {
		// The tick starts after one second and repeats every second. The task cancels itself once
		// callState leaves 3.
		callState = 3;
		ringbackActive = false;
		connectTime = System.currentTimeMillis();
		mediaReceiver.resumeReceiving();
		dialer.broadcastDisplayText("Connected");
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (callState != 3) {
					cancel();
					return;
				}
				// Example: 3725 seconds shows as 01:02:05.
				long seconds = (System.currentTimeMillis() - connectTime) / 1000;
				dialer.broadcastDisplayDuration(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
			}
		}, 1000, 1000);
	}

	public final synchronized void acceptCall() {
		// Only a ringing incoming call can be accepted. The 200 reuses the headers saved from the
		// INVITE.
		if (callState != 1) {
			return;
		}
		send(response("200 OK", inviteHeaders, "m=audio " + mediaSocket.getLocalPort()));
		connected();
		// the incoming-call dialogue stops ringing when the call is answered elsewhere
		dialer.broadcastStopDialogue();
		if (!incomingOnCallScreen) {
			dialer.dispatchCall("connected", callNumber);
		}
	}

	/**
	 * Ends the call from this side: declines a ringing incoming call, otherwise sends BYE.
	 */
	public final synchronized void endCall() {
		// Doing nothing when idle makes a second end, for example the one from shutdown, harmless.
		if (callState == 0) {
			return;
		}
		if (callState == 1) {
			send(response("603 Decline", inviteHeaders, ""));
		} else {
			send(request("BYE", callNumber, callId, "2", "", ""));
		}
		finishCall();
	}

	private void finishCall() {
		// The connection state is read before callState is reset, because the log type, the
		// duration and the close delay all depend on it.
		boolean wasConnected = callState == 3;
		callState = 0;
		ringbackActive = false;
		if (mediaReceiver != null) {
			// the call screen's stop_speaker/stop_bluetooth come after this, so they are turned off here
			mediaReceiver.disableSpeakerphone();
			mediaReceiver.disableBluetoothSco();
			mediaReceiver.stopThread();
			mediaReceiver = null;
		}
		if (mediaSocket != null) {
			mediaSocket.close();
		}
		CallLogEntry entry = new CallLogEntry();
		entry.number = callNumber;
		// Log types: an answered incoming call is 1, an unanswered incoming call is 3, and every
		// outgoing call is 2. Example: an incoming call connected for 65 s logs type 1 with
		// duration 65.
		entry.type = callIncoming ? (wasConnected ? 1 : 3) : 2;
		entry.date = callStart;
		entry.duration = wasConnected ? (System.currentTimeMillis() - connectTime) / 1000 : 0;
		store.insertCallLog(entry);
		dialer.broadcastResetText();
		// The balance is asked for again after every call.
		requestBalance();
		// the screen shows the reason for a moment before it closes
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// a call placed meanwhile keeps its screen
				if (callState == 0) {
					dialer.broadcastCallEnd();
					dialer.broadcastStopDialogue();
				}
			}
		}, wasConnected ? 0 : 1500);
	}

	private void openMedia() {
		// Each call gets its own media socket with a 500 ms timeout; finishCall closes it.
		try {
			mediaSocket = new DatagramSocket();
			mediaSocket.setSoTimeout(500);
		} catch (IOException e) {
			Log.e("MobileDialer", "media socket", e);
		}
		mediaReceiver = new MediaDataReceiver(this);
	}

	public final synchronized void sendDtmf(String digit) {
		// Only sent on a connected call. Example: digit "5" gives the body "Signal=5".
		if (callState == 3) {
			send(request("INFO", callNumber, callId, "3", "", "Signal=" + digit));
		}
	}

	private AudioManager audioManager() {
		return (AudioManager) dialer.getSystemService(Context.AUDIO_SERVICE);
	}

	public final void setMute(boolean on) {
		// This is the system-wide microphone mute.
		audioManager().setMicrophoneMute(on);
	}

	public final void setSpeaker(boolean on) {
		// Speaker and Bluetooth changes are ignored while no call has media.
		if (mediaReceiver == null) {
			return;
		}
		if (on) {
			mediaReceiver.enableSpeakerphone();
		} else {
			mediaReceiver.disableSpeakerphone();
		}
	}

	public final void setBluetooth(boolean on) {
		if (mediaReceiver == null) {
			return;
		}
		if (on) {
			mediaReceiver.enableBluetoothSco();
		} else {
			mediaReceiver.disableBluetoothSco();
		}
	}

	public final void setSoundOff(boolean off) {
		audioManager().adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, off ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
	}

	// ---- balance, contacts, signup, SMS ----

	public final void requestBalance() {
		// Packet type 3 carries the user in tag 4 and the password in tag 5; answers come back on
		// balanceSocket.
		if (balanceServer == null || userId.length == 0) {
			return;
		}
		ByteArray packet = newPacket(3);
		putField(packet, 4, userId);
		putField(packet, 5, password);
		sendTo(balanceSocket, balanceServer, packet);
	}

	final void handleBalance(ByteArray packet) {
		// Broadcasts the current static balance; the packet is not read here.
		dialer.broadcastBalance(balance);
	}

	public final synchronized void startContactSync() {
		// The earlier sync thread is stopped before the new one starts. Type-4 answers then clear
		// keys on the new thread.
		if (!running) {
			return;
		}
		if (contactSyncThread != null) {
			contactSyncThread.shutdown();
		}
		contactSyncThread = new ContactSyncThread(this);
		contactSyncThread.start();
	}

	/**
	 * Tag 8 carries the key, which the answer echoes so handleDataPacket can remove it from the
	 * pending requests. Tag 9 carries the type, 0 or 1 as ContactRequest describes.
	 */
	final void sendContactRequest(String number, int type, int key) {
		ByteArray packet = newPacket(4);
		putField(packet, 4, userId);
		putField(packet, 5, password);
		putField(packet, 2, number);
		putField(packet, 9, String.valueOf(type));
		putField(packet, 8, String.valueOf(key));
		sendTo(dataSocket, dataServer, packet);
	}

	/**
	 * The answer arrives as type 6, "SMS_SENT" when accepted.
	 */
	public final void requestSignup() {
		String phone = dialer.getPhone();
		if (phone.length() == 0 || dataServer == null) {
			return;
		}
		ByteArray packet = newPacket(6);
		putField(packet, 2, phone);
		putField(packet, 6, opCode);
		sendTo(dataSocket, dataServer, packet);
	}

	/**
	 * The answer arrives as type 7, carrying the new username in tag 4.
	 */
	public final void verifyPin(String pin) {
		ByteArray packet = newPacket(7);
		putField(packet, 2, dialer.getPhone());
		putField(packet, 7, pin);
		sendTo(dataSocket, dataServer, packet);
	}

	static void handleData(SignallingManager manager, byte[] arr, int length) {
		manager.handleDataPacket(arr, length);
	}

	/**
	 * Routes by type: 4 contact answers, 6 signup, 7 PIN; other types are ignored.
	 */
	private void handleDataPacket(byte[] arr, int length) {
		HashMap fields = readFields(arr, 0, length);
		if (fields == null) {
			return;
		}
		String result = field(fields, 1);
		switch (packetType(fields)) {
			case 4:
				if (contactSyncThread != null) {
					contactSyncThread.removePending(Integer.parseInt(field(fields, 8)));
				}
				// the answer to a number that left the phone book adds nothing
				if (result.equals("1") && DialerService.pendingDialNumbers.contains(field(fields, 2))) {
					store.addSubscriber(field(fields, 2));
				}
				break;
			case 6:
				if (result.equals("SMS_SENT")) {
					dialer.notifySmsAck();
				} else {
					dialer.postTask("The number was refused: " + result);
				}
				break;
			case 7:
				if (result.equals("OK")) {
					// commit writes the username synchronously before startRegistration reloads
					// the credentials.
					preferences().edit().putString("username", field(fields, 4)).commit();
					dialer.completePinSignup();
					startRegistration();
				} else {
					dialer.postTask("The PIN is not right");
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Each SMS gets its own sending thread.
	 */
	public final void sendSms(String number, String text) {
		new SmsSendThread(this, number, text).start();
	}

	/**
	 * Only "OK" in tag 1 counts as sent; any other value or an unframed reply is reported as
	 * refused. The number is taken from connectionInfo.
	 */
	static void handleSmsAck(SignallingManager manager, ByteArray packet) {
		HashMap fields = readFields(packet.arr, packet.offset, packet.length);
		boolean sent = fields != null && field(fields, 1).equals("OK");
		manager.dialer.postTask(sent ? "SMS sent to " + manager.connectionInfo.number : "SMS to " + manager.connectionInfo.number + " was refused");
	}
}
