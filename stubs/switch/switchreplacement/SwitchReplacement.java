// A replacement for the operator's switch (provisioning, SIP registrar and relay, balance, contact, SMS, top-up, signup) for tests and the start command, on loopback.
package switchreplacement;

import java.io.*;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.*;

/**
 * The switch side of the wire protocol the app's SignallingManager speaks: TLV packets for provisioning,
 * balance, contact, signup, SMS and top-up, SIP text for registration, presence, messages and calls, and
 * G.729-framed media. Everything is UDP on 127.0.0.1 and every reply goes to the source of a packet received.
 */
public final class SwitchReplacement {
    private static final Pattern NUMBER = Pattern.compile("^\\+?[0-9]{3,15}$");
    private static final Pattern MEDIA_PORT = Pattern.compile("m=audio\\s+(\\d+)");
    private static final int MAX_SENDS = 5;

    private enum Kind { FAR_END, RELAY, INCOMING }

    /** One call by Call-ID. The caller sent the INVITE; for INCOMING the switch calls the callee. */
    private static final class Call {
        final String id, caller, callee;
        final Kind kind;
        final Sip invite;
        volatile InetSocketAddress callerSip, calleeSip, callerMedia, calleeMedia;
        byte[] lastToCaller;
        boolean answered;
        ScheduledFuture<?> answer, media;

        Call(String id, Kind kind, String caller, String callee, Sip invite) {
            this.id = id;
            this.kind = kind;
            this.caller = caller;
            this.callee = callee;
            this.invite = invite;
        }
    }

    /** A MESSAGE the switch sends, every second until answered (at most MAX_SENDS times). */
    private final class Outgoing {
        final byte[] packet;
        final InetSocketAddress to;
        final Consumer<Sip> onAnswer;
        int sent;
        Sip answer;
        ScheduledFuture<?> task;

        Outgoing(byte[] packet, InetSocketAddress to, Consumer<Sip> onAnswer) {
            this.packet = packet;
            this.to = to;
            this.onAnswer = onAnswer;
        }

        synchronized void start() {
            task = timer.scheduleAtFixedRate(this::tick, 0, 1000, TimeUnit.MILLISECONDS);
        }

        synchronized void tick() {
            if (answer != null || sent >= MAX_SENDS) {
                task.cancel(false);
            } else {
                sent++;
                send(sipSocket, packet, to);
            }
        }

        synchronized void answered(Sip response) {
            if (answer == null) {
                answer = response;
                if (task != null) {
                    task.cancel(false);
                }
                onAnswer.accept(response);
            }
        }
    }

    private final Settings settings;
    private final DatagramSocket provSocket, sipSocket, balanceSocket, dataSocket, smsSocket, topUpSocket, mediaSocket;
    private final List<Thread> threads = new ArrayList<>();
    private final ScheduledThreadPoolExecutor timer;
    private final Random random = new SecureRandom();
    private volatile boolean running = true, smsSilent, echo;
    private volatile String lastIncoming;
    private final AtomicInteger unique = new AtomicInteger(), topUpIds = new AtomicInteger(), mediaSent = new AtomicInteger();
    private final Map<String, InetSocketAddress> registered = new ConcurrentHashMap<>();
    private final Map<String, String> statuses = new ConcurrentHashMap<>(), pins = new ConcurrentHashMap<>();
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final Map<String, Outgoing> outgoing = new ConcurrentHashMap<>();
    private final Set<String> messageIds = ConcurrentHashMap.newKeySet();
    private final List<String> dtmf = Collections.synchronizedList(new ArrayList<>()),
            sms = Collections.synchronizedList(new ArrayList<>()),
            messages = Collections.synchronizedList(new ArrayList<>()),
            log = Collections.synchronizedList(new ArrayList<>());

    private SwitchReplacement(Settings settings, int port) throws IOException {
        this.settings = settings;
        provSocket = bind(port);
        sipSocket = bind(0);
        balanceSocket = bind(0);
        dataSocket = bind(0);
        smsSocket = bind(0);
        topUpSocket = bind(0);
        mediaSocket = bind(0);
        timer = new ScheduledThreadPoolExecutor(2, r -> {
            Thread t = new Thread(r, "switch-timer");
            t.setDaemon(true);
            return t;
        });
        timer.setRemoveOnCancelPolicy(true);
    }

    private static DatagramSocket bind(int port) throws IOException {
        return new DatagramSocket(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port));
    }

    /** Loads the settings (system property switch.settings, else stubs/switch/switch.properties) and starts serving. */
    public static SwitchReplacement start(int port) throws IOException {
        Settings settings = Settings.load(Paths.get(System.getProperty("switch.settings", "stubs/switch/switch.properties")));
        SwitchReplacement s = new SwitchReplacement(settings, port);
        s.loop("switch-provisioning", s.provSocket, s::onProvisioning);
        s.loop("switch-sip", s.sipSocket, s::onSip);
        s.loop("switch-balance", s.balanceSocket, s::onBalance);
        s.loop("switch-data", s.dataSocket, s::onData);
        s.loop("switch-sms", s.smsSocket, s::onSms);
        s.loop("switch-topup", s.topUpSocket, s::onTopUp);
        s.loop("switch-media", s.mediaSocket, s::onMedia);
        return s;
    }

    public int port() {
        return provSocket.getLocalPort();
    }

    /** Closes every socket and ends the receive loops, retransmissions and media. */
    public void stop() {
        running = false;
        timer.shutdownNow();
        for (DatagramSocket d : List.of(provSocket, sipSocket, balanceSocket, dataSocket, smsSocket, topUpSocket, mediaSocket)) {
            d.close();
        }
        for (Thread t : threads) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        calls.clear();
    }

    // ---- receive loops and sending -------------------------------------------------------------

    private interface Handler {
        void handle(DatagramPacket p, byte[] payload) throws Exception;
    }

    /** A daemon thread receiving on the socket until stop(); header-prefixed ports get the header stripped. */
    private void loop(String name, DatagramSocket socket, Handler handler) {
        boolean prefixed = socket != provSocket && socket != mediaSocket;
        Thread t = new Thread(() -> {
            byte[] buf = new byte[65535];
            while (running) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(p);
                } catch (IOException e) {
                    break;
                }
                try {
                    byte[] data = Arrays.copyOf(p.getData(), p.getLength());
                    handler.handle(p, prefixed ? stripHeader(data) : data);
                } catch (Exception e) {
                    log(name + ": bad packet from " + p.getSocketAddress() + ": " + e);
                }
            }
        }, name);
        t.setDaemon(true);
        threads.add(t);
        t.start();
    }

    private byte[] stripHeader(byte[] data) {
        byte[] h = settings.header;
        boolean has = h.length > 0 && data.length >= h.length && Arrays.equals(Arrays.copyOf(data, h.length), h);
        return has ? Arrays.copyOfRange(data, h.length, data.length) : data;
    }

    private byte[] withHeader(byte[] payload) {
        byte[] out = Arrays.copyOf(settings.header, settings.header.length + payload.length);
        System.arraycopy(payload, 0, out, settings.header.length, payload.length);
        return out;
    }

    /** Sends to a loopback address only (every address here is the source of a received packet). */
    private void send(DatagramSocket socket, byte[] data, SocketAddress to) {
        // Packets go only to loopback addresses; a reply to any other address is dropped without a
        // log line.
        if (!running || !(to instanceof InetSocketAddress) || !((InetSocketAddress) to).getAddress().isLoopbackAddress()) {
            return;
        }
        try {
            socket.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
            if (running) {
                log("send to " + to + " failed: " + e);
            }
        }
    }

    private void reply(DatagramSocket socket, DatagramPacket request, byte[] payload) {
        send(socket, withHeader(payload), request.getSocketAddress());
    }

    private void log(String line) {
        log.add(line);
        if (echo) {
            System.out.println("switch: " + line);
        }
    }

    private Settings.Account auth(String user, String password) {
        Settings.Account a = settings.accounts.get(user);
        return a != null && a.password.equals(password) ? a : null;
    }

    private static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    // ---- provisioning, balance, data, SMS and top-up ports ------------------------------------

    private void onProvisioning(DatagramPacket p, byte[] data) {
        Tlv req = Tlv.parse(data);
        if (req == null || req.type != 2) {
            return;
        }
        String code = req.text(6);
        Settings.Operator op = settings.operators.get(code);
        Tlv.Builder b = new Tlv.Builder(2);
        if (op == null) {
            b.add(1, "unknown operator code");
            log("provisioning: refused operator code '" + code + "'");
        } else {
            b.add(1, "OK").add(10, "127.0.0.1").add(11, "" + sipSocket.getLocalPort())
                    .add(12, "" + balanceSocket.getLocalPort()).add(13, "" + dataSocket.getLocalPort())
                    .add(14, op.flags.contains("SMS") ? "" + smsSocket.getLocalPort() : "0")
                    .add(15, "" + topUpSocket.getLocalPort()).add(16, settings.header)
                    .add(17, "" + settings.rtpHeaderLength).add(18, String.join(",", op.flags));
            op.adverts.forEach(advert -> b.add(19, advert));
            b.add(20, op.name).add(21, op.website);
            log("provisioning: operator " + code + " for user '" + req.text(4) + "'");
        }
        send(provSocket, b.build(), p.getSocketAddress());
    }

    private void onBalance(DatagramPacket p, byte[] data) {
        Tlv req = Tlv.parse(data);
        Settings.Account a = req == null || req.type != 3 ? null : auth(req.text(4), req.text(5));
        if (a == null) {
            log("balance: refused");
            return;
        }
        // No call or message in this switch ever charges an account, so this balance changes only
        // through top-ups.
        String text = "Balance: " + money(a.balance());
        log("balance of " + req.text(4) + ": " + text);
        reply(balanceSocket, p, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Contact query (4), signup (6) and PIN check (7). */
    private void onData(DatagramPacket p, byte[] data) {
        Tlv req = Tlv.parse(data);
        if (req == null) {
            return;
        }
        String phone = req.text(2);
        if (req.type == 4) {
            if (auth(req.text(4), req.text(5)) == null) {
                log("contact query: refused credentials of " + req.text(4));
                return;
            }
            // A number counts as a subscriber only if it has an account in these settings once its
            // non-digits are dropped. For example, "+1002" matches the account "1002".
            boolean subscriber = settings.accounts.containsKey(phone.replaceAll("[^0-9]", ""));
            log("contact query " + phone + " (type " + req.text(9) + "): " + (subscriber ? "subscriber" : "not"));
            reply(dataSocket, p, new Tlv.Builder(4).add(8, req.text(8)).add(2, phone).add(1, subscriber ? "1" : "0").build());
        } else if (req.type == 6) {
            String code = req.text(6);
            String result = "SMS_SENT";
            if (!NUMBER.matcher(phone).matches()) {
                result = "INVALID_NUMBER";
            } else if (!code.isEmpty() && !settings.operators.containsKey(code)) {
                result = "unknown operator code";
            } else {
                // The reply says SMS_SENT, but no SMS goes out: the PIN is only printed and kept
                // in pins, and the pin command of main prints it too.
                String pin = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
                pins.put(phone, pin);
                System.out.println("PIN for " + phone + ": " + pin);
            }
            log("signup " + phone + ": " + result);
            reply(dataSocket, p, new Tlv.Builder(6).add(1, result).build());
        } else if (req.type == 7) {
            String pin = req.text(7);
            Tlv.Builder b = new Tlv.Builder(7);
            boolean right = !pin.isEmpty() && pins.remove(phone, pin);
            if (right) {
                // The new account uses the PIN as its password and starts with no balance and no
                // top-up amount, so its top-ups add zero.
                settings.accounts.put(phone, new Settings.Account(pin, BigDecimal.ZERO, BigDecimal.ZERO));
                b.add(1, "OK").add(4, phone);
            } else {
                b.add(1, "WRONG_PIN");
            }
            log("PIN check " + phone + ": " + (right ? "OK, account created" : "wrong PIN"));
            reply(dataSocket, p, b.build());
        }
    }

    private void onSms(DatagramPacket p, byte[] data) {
        Tlv req = Tlv.parse(data);
        if (req == null || req.type != 1) {
            return;
        }
        Settings.Operator op = settings.operators.get(req.text(6)); // tag 6 may hold the password instead
        boolean ok = auth(req.text(4), req.text(5)) != null && (op == null || op.flags.contains("SMS"));
        log("SMS from " + req.text(4) + " to " + req.text(2) + ": " + (ok ? "OK" : "DENIED") + (smsSilent ? " (silent)" : ""));
        if (!smsSilent) {
            if (ok) {
                // An accepted SMS is delivered nowhere; it is only recorded for smsReceived.
                sms.add(req.text(2) + ":" + req.text(3));
            }
            reply(smsSocket, p, new Tlv.Builder(1).add(1, ok ? "OK" : "DENIED").build());
        }
    }

    /** Top-up: credits the account's top-up amount and acknowledges it as done (status 2). */
    private void onTopUp(DatagramPacket p, byte[] data) {
        Tlv req = Tlv.parse(data);
        if (req == null || req.type != 5) {
            return;
        }
        Settings.Account a = auth(req.text(4), req.text(5));
        Tlv.Builder b = new Tlv.Builder(5);
        if (a == null) {
            b.add(1, "DENIED");
            log("top-up for " + req.text(4) + ": DENIED");
        } else {
            int id = topUpIds.incrementAndGet();
            // Each top-up for a valid account succeeds at once with the account's fixed topUp
            // amount and status 2 (done). There is no pending state and no amount from the
            // request.
            BigDecimal balance = a.credit(a.topUp);
            b.add(1, "OK").add(23, "" + id).add(24, money(a.topUp)).add(25, "2");
            log("top-up " + id + " for " + req.text(4) + ": " + money(a.topUp) + ", balance now " + money(balance));
        }
        reply(topUpSocket, p, b.build());
    }

    // ---- media -------------------------------------------------------------------------------

    /** Relays media between the two media addresses of a relayed call. */
    private void onMedia(DatagramPacket p, byte[] data) {
        SocketAddress src = p.getSocketAddress();
        for (Call c : calls.values()) {
            InetSocketAddress a = c.callerMedia, b = c.calleeMedia;
            if (c.kind == Kind.RELAY && a != null && b != null && (src.equals(a) || src.equals(b))) {
                send(mediaSocket, data, src.equals(a) ? b : a);
                mediaSent.incrementAndGet();
                return;
            }
        }
    }

    /** The far end's voice: 2 pseudo-random 10-byte G.729 frames every 20 ms, sequence numbers increasing. */
    private ScheduledFuture<?> startMedia(InetSocketAddress to) {
        // The far end's voice is random bytes, not encoded speech. They are seeded from the
        // destination's hash, so the same address gets the same byte stream.
        Random r = new Random(to.hashCode());
        int[] seq = {0};
        byte[] header = settings.header;
        return timer.scheduleAtFixedRate(() -> {
            int s = seq[0]++ & 0xffff;
            byte[] pkt;
            if (header.length > 0) { // header bytes padded/cut to rtpHeaderLength, frames, seq low byte first
                int h = settings.rtpHeaderLength;
                pkt = new byte[h + 22];
                System.arraycopy(header, 0, pkt, 0, Math.min(h, header.length));
                System.arraycopy(frames(r), 0, pkt, h, 20);
                pkt[h + 20] = (byte) s;
                pkt[h + 21] = (byte) (s >> 8);
            } else { // plain RTP: version 2, payload type 18 (G.729), seq and timestamp big-endian
                int ts = s * 160;
                pkt = new byte[32];
                byte[] rtp = {(byte) 0x80, 18, (byte) (s >> 8), (byte) s, (byte) (ts >> 24), (byte) (ts >> 16), (byte) (ts >> 8), (byte) ts, 0, 0, 0, 1};
                System.arraycopy(rtp, 0, pkt, 0, 12);
                System.arraycopy(frames(r), 0, pkt, 12, 20);
            }
            send(mediaSocket, pkt, to);
            mediaSent.incrementAndGet();
        }, 0, 20, TimeUnit.MILLISECONDS);
    }

    private static byte[] frames(Random r) {
        byte[] f = new byte[20];
        r.nextBytes(f);
        return f;
    }

    private void endCall(Call c) {
        calls.remove(c.id);
        synchronized (c) {
            for (ScheduledFuture<?> f : new ScheduledFuture<?>[] {c.answer, c.media}) {
                if (f != null) {
                    f.cancel(false);
                }
            }
        }
    }

    // ---- SIP ---------------------------------------------------------------------------------

    /** One SIP message: first line, headers (lower-case names, first one wins) and body. */
    private static final class Sip {
        String first;
        final Map<String, String> headers = new HashMap<>();
        String body = "";

        static Sip parse(String text) {
            Sip m = new Sip();
            int split = text.indexOf("\r\n\r\n"), skip = 4;
            if (split < 0) {
                split = text.indexOf("\n\n");
                skip = 2;
            }
            String[] lines = (split < 0 ? text : text.substring(0, split)).split("\r?\n");
            String rest = split < 0 ? "" : text.substring(split + skip);
            m.first = lines[0].trim();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    m.headers.putIfAbsent(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
                }
            }
            int n = rest.length();
            try {
                n = Math.max(0, Math.min(n, Integer.parseInt(m.h("content-length"))));
            } catch (NumberFormatException e) {
                // no Content-Length: the rest is the body
            }
            m.body = rest.substring(0, n);
            return m;
        }

        String h(String name) {
            return headers.getOrDefault(name, "");
        }

        boolean isResponse() {
            return first.startsWith("SIP/2.0");
        }

        int status() {
            return Integer.parseInt(first.split(" ")[1]);
        }

        String method() {
            return first.split(" ")[0];
        }

        /** The user of the request URI, e.g. "1002" from "INVITE sip:1002 SIP/2.0". */
        String uriUser() {
            return user(first.split(" ")[1]);
        }

        String cseqMethod() {
            String[] parts = h("cseq").split("\\s+");
            return parts[parts.length - 1].toUpperCase(Locale.ROOT);
        }

        /** "X" from "<sip:X>", "sip:X@host;tag=1" and the like. */
        static String user(String value) {
            String v = value.trim();
            v = v.substring(v.indexOf('<') + 1);
            v = v.startsWith("sip:") ? v.substring(4) : v;
            return v.split("[>@; ]", 2)[0];
        }
    }

    private byte[] sipPacket(String first, String from, String to, String callId, String cseq, String body, String... extra) {
        StringBuilder sb = new StringBuilder(first).append("\r\nFrom: ").append(from).append("\r\nTo: ").append(to)
                .append("\r\nCall-ID: ").append(callId).append("\r\nCSeq: ").append(cseq).append("\r\n");
        for (String e : extra) {
            sb.append(e).append("\r\n");
        }
        sb.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n").append(body);
        return withHeader(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A response copying From, To, Call-ID and CSeq of the request. */
    private byte[] response(String statusLine, Sip req, String body, String... extra) {
        return sipPacket(statusLine, req.h("from"), req.h("to"), req.h("call-id"), req.h("cseq"), body, extra);
    }

    private void respond(SocketAddress to, String statusLine, Sip req) {
        send(sipSocket, response(statusLine, req, ""), to);
    }

    private byte[] request(String method, String from, String to, String callId, String cseq, String body) {
        return sipPacket(method + " sip:" + to + " SIP/2.0", "<sip:" + from + ">", "<sip:" + to + ">", callId, cseq, body);
    }

    private String mediaBody() {
        return "m=audio " + mediaSocket.getLocalPort();
    }

    private static InetSocketAddress mediaAddress(InetSocketAddress src, String body) {
        Matcher m = MEDIA_PORT.matcher(body);
        return m.find() ? new InetSocketAddress(src.getAddress(), Integer.parseInt(m.group(1))) : null;
    }

    private void onSip(DatagramPacket p, byte[] payload) {
        Sip m = Sip.parse(new String(payload, StandardCharsets.UTF_8));
        InetSocketAddress src = (InetSocketAddress) p.getSocketAddress();
        // A packet whose first line is neither a SIP request line nor a status line is dropped
        // with no answer.
        if (!m.first.matches("[A-Z]+ \\S+ SIP/2\\.0|SIP/2\\.0 \\d{3}.*")) {
            return;
        }
        if (m.isResponse()) {
            onSipResponse(m, src);
            return;
        }
        switch (m.method()) {
            case "REGISTER": onRegister(m, src); break;
            case "PUBLISH": onPublish(m, src); break;
            case "MESSAGE": onMessage(m, src); break;
            case "INVITE": onInvite(m, src); break;
            case "BYE": case "CANCEL": onBye(m, src); break;
            case "ACK": break;
            case "INFO":
                if (m.body.trim().startsWith("Signal=")) {
                    dtmf.add(m.body.trim().substring(7).trim());
                    log("DTMF " + m.body.trim().substring(7).trim() + " on " + m.h("call-id"));
                }
                respond(src, "SIP/2.0 200 OK", m);
                break;
            default: respond(src, "SIP/2.0 501 Not Implemented", m);
        }
    }

    /** Checks the password; stores the address before the 200 OK goes out, so it holds once the app sees it. */
    private void onRegister(Sip m, InetSocketAddress src) {
        String user = Sip.user(m.h("from"));
        // The Authorization header is compared as the plain account password, and a mismatch gets
        // 403 Forbidden straight away, with no challenge sent first.
        if (auth(user, m.h("authorization")) == null) {
            respond(src, "SIP/2.0 403 Forbidden", m);
            log("REGISTER " + user + ": 403 Forbidden");
            return;
        }
        if ("0".equals(m.h("expires"))) {
            boolean was = registered.remove(user) != null;
            respond(src, "SIP/2.0 200 OK", m);
            if (was) {
                log("REGISTER " + user + ": unregistered");
                notifyOthers(user, 0, "");
            }
            return;
        }
        InetSocketAddress old = registered.put(user, src);
        respond(src, "SIP/2.0 200 OK", m);
        if (!src.equals(old)) {
            log("REGISTER " + user + " at " + src);
            for (String other : registered.keySet()) {
                if (!other.equals(user)) {
                    String status = statuses.get(other);
                    String[] wn = status == null ? new String[] {"available", ""} : status.split("/", 2);
                    sendNotify(other, user, src, state(wn[0]), wn[1]);
                }
            }
            notifyOthers(user, 1, "");
        }
    }

    private static int state(String word) {
        switch (word.toLowerCase(Locale.ROOT)) {
            case "available": return 1;
            case "busy": return 2;
            case "away": return 3;
            default: return 0;
        }
    }

    private void onPublish(Sip m, InetSocketAddress src) {
        String user = m.h("from").isEmpty() ? m.uriUser() : Sip.user(m.h("from"));
        String[] parts = m.body.split("\r?\n", 2);
        String word = parts[0].trim(), note = parts.length > 1 ? parts[1].trim() : "";
        statuses.put(user, word + "/" + note);
        respond(src, "SIP/2.0 200 OK", m);
        log("PUBLISH " + user + ": " + word + "/" + note);
        notifyOthers(user, state(word), note);
    }

    private void notifyOthers(String from, int state, String note) {
        registered.forEach((user, addr) -> {
            if (!user.equals(from)) {
                sendNotify(from, user, addr, state, note);
            }
        });
    }

    private void sendNotify(String from, String to, InetSocketAddress addr, int state, String note) {
        int n = unique.incrementAndGet();
        send(sipSocket, request("NOTIFY", from, to, "notify-" + n, n + " NOTIFY", state + "\n" + note), addr);
    }

    private void onMessage(Sip m, InetSocketAddress src) {
        respond(src, "SIP/2.0 100 Trying", m);
        String to = m.uriUser(), from = Sip.user(m.h("from")), callId = m.h("call-id");
        if (!NUMBER.matcher(to).matches() || settings.refuse.contains(to)) {
            respond(src, "SIP/2.0 404 Not Found", m);
            log("MESSAGE " + from + " to " + to + ": 404 Not Found");
            return;
        }
        if (messageIds.add(callId)) {
            messages.add(from + ">" + to + ":" + m.body);
            log("MESSAGE " + from + " to " + to + ": " + m.body);
        }
        InetSocketAddress dest = registered.get(to);
        // A MESSAGE to a valid number that is not registered here is answered 200 OK and then kept
        // only in the messages list; nothing delivers it later.
        if (dest == null) { // the far end takes it
            respond(src, "SIP/2.0 200 OK", m);
            return;
        }
        // Relayed once per Call-ID; the recipient's answer goes back to the sender (again on a retransmission).
        Outgoing relay = new Outgoing(request("MESSAGE", from, to, callId, m.h("cseq"), m.body), dest,
                answer -> respond(src, answer.status() == 200 ? "SIP/2.0 200 OK" : answer.first, m));
        Outgoing existing = outgoing.putIfAbsent(callId, relay);
        if (existing == null) {
            relay.start();
        } else {
            synchronized (existing) {
                if (existing.answer != null) {
                    existing.onAnswer.accept(existing.answer);
                }
            }
        }
    }

    private void onInvite(Sip m, InetSocketAddress src) {
        String callId = m.h("call-id"), to = m.uriUser(), from = Sip.user(m.h("from"));
        respond(src, "SIP/2.0 100 Trying", m);
        Call known = calls.get(callId);
        if (known != null) { // a retransmission: repeat the last answer
            synchronized (known) {
                if (known.lastToCaller != null && src.equals(known.callerSip)) {
                    send(sipSocket, known.lastToCaller, src);
                }
            }
            return;
        }
        if (!NUMBER.matcher(to).matches()) {
            respond(src, "SIP/2.0 404 Not Found", m);
            log("INVITE " + from + " to " + to + ": 404 Not Found");
            return;
        }
        // A number in farend.refuse always gets 486 Busy Here. So does a registered number that is
        // already in a call, so a busy state needs no real far end.
        if (settings.refuse.contains(to) || (registered.containsKey(to) && inCall(to))) {
            respond(src, "SIP/2.0 486 Busy Here", m);
            log("INVITE " + from + " to " + to + ": 486 Busy Here");
            return;
        }
        InetSocketAddress dest = registered.get(to);
        boolean relay = dest != null && !to.equals(from);
        Call c = new Call(callId, relay ? Kind.RELAY : Kind.FAR_END, from, to, m);
        c.callerSip = src;
        c.callerMedia = mediaAddress(src, m.body);
        calls.put(callId, c);
        if (relay) {
            c.calleeSip = dest;
            log("INVITE " + from + " to " + to + ": relayed");
            send(sipSocket, request("INVITE", from, to, callId, "1 INVITE", mediaBody()), dest);
            return;
        }
        // A call to a number that is not registered here never reaches a real phone. The caller
        // hears ringing, and after farend.answer.ms milliseconds the far end answers by itself.
        // Duration is the balance divided by the rate, rounded down: a balance of 1.00 at 0.02
        // gives 50 minutes.
        Settings.Account a = settings.accounts.get(from);
        BigDecimal balance = a == null ? BigDecimal.ZERO : a.balance();
        long minutes = settings.rate.signum() > 0 ? balance.divide(settings.rate, 0, RoundingMode.DOWN).longValue() : 0;
        String[] extra = {"Rate: " + settings.rateText, "Duration: " + minutes};
        synchronized (c) {
            c.lastToCaller = response("SIP/2.0 180 Ringing", m, "", extra);
            send(sipSocket, c.lastToCaller, src);
            log("INVITE " + from + " to " + to + ": far end ringing, " + minutes + " minutes");
            // The scheduled answer checks that this call is still the one stored under its
            // Call-ID, so a BYE or CANCEL that came first stops the answer and its media.
            c.answer = timer.schedule(() -> {
                synchronized (c) {
                    if (calls.get(c.id) == c) {
                        c.answered = true;
                        c.lastToCaller = response("SIP/2.0 200 OK", m, mediaBody(), extra);
                        send(sipSocket, c.lastToCaller, c.callerSip);
                        log("far end " + to + " answered " + from);
                        c.media = c.callerMedia == null ? null : startMedia(c.callerMedia);
                    }
                }
            }, settings.answerMs, TimeUnit.MILLISECONDS);
        }
    }

    private boolean inCall(String user) {
        return calls.values().stream().anyMatch(c -> user.equals(c.callee) || (c.kind != Kind.INCOMING && user.equals(c.caller)));
    }

    private void onSipResponse(Sip m, InetSocketAddress src) {
        String callId = m.h("call-id");
        int status = m.status();
        if ("MESSAGE".equals(m.cseqMethod())) {
            Outgoing o = outgoing.get(callId);
            if (o != null && status >= 200) {
                log("MESSAGE " + callId + " answered " + status);
                o.answered(m);
            }
            return;
        }
        Call c = calls.get(callId);
        if (!"INVITE".equals(m.cseqMethod()) || c == null || !src.equals(c.calleeSip) || status < 180) {
            return; // answers to NOTIFY and BYE need nothing
        }
        log((c.kind == Kind.INCOMING ? "incoming call " : "relayed call ") + callId + ": " + c.callee + " answered " + status);
        synchronized (c) {
            boolean first200 = status == 200 && !c.answered;
            if (first200) {
                c.answered = true;
                c.calleeMedia = mediaAddress(src, m.body);
            }
            if (c.kind == Kind.INCOMING) {
                if (status < 200) {
                    lastIncoming = "ringing";
                } else if (first200) {
                    lastIncoming = "accepted";
                    c.media = c.calleeMedia == null ? null : startMedia(c.calleeMedia);
                } else if (status >= 300) {
                    lastIncoming = "declined";
                    endCall(c);
                }
                return;
            }
            if (status < 200 || status >= 300) {
                c.lastToCaller = response(m.first, c.invite, "");
                if (status >= 300) {
                    endCall(c);
                }
            } else if (first200) {
                c.lastToCaller = response("SIP/2.0 200 OK", c.invite, mediaBody());
            }
            send(sipSocket, c.lastToCaller, c.callerSip);
        }
    }

    /** BYE (or CANCEL) from either party: stops media, answers 200 OK, relays BYE to the other party of a relayed call. */
    private void onBye(Sip m, InetSocketAddress src) {
        Call c = calls.get(m.h("call-id"));
        if (c != null) {
            endCall(c);
        }
        respond(src, "SIP/2.0 200 OK", m);
        if (c != null) {
            boolean fromCallee = src.equals(c.calleeSip);
            log(m.method() + " on " + c.id + " from " + (fromCallee ? c.callee : c.caller));
            if (c.kind == Kind.RELAY) {
                send(sipSocket, request("BYE", fromCallee ? c.callee : c.caller, fromCallee ? c.caller : c.callee, c.id,
                        "2 BYE", ""), fromCallee ? c.callerSip : c.calleeSip);
            }
        }
    }

    // ---- test hooks --------------------------------------------------------------------------

    public boolean isRegistered(String user) { return registered.containsKey(user); }

    /** The last PUBLISH of the user as "STATUSWORD/NOTE", or null. */
    public String lastStatus(String user) { return statuses.get(user); }

    /** "ringing", "accepted" or "declined" for the last callSubscriber, or null. */
    public String lastIncomingResult() { return lastIncoming; }

    public String pinFor(String phone) { return pins.get(phone); }

    public List<String> dtmfDigits() { return copy(dtmf); }

    /** Entries "NUMBER:TEXT". */
    public List<String> smsReceived() { return copy(sms); }

    /** Entries "FROM>TO:TEXT", one per distinct Call-ID. */
    public List<String> messagesReceived() { return copy(messages); }

    public List<String> log() { return copy(log); }

    /** Silent: the SMS port answers nothing. */
    public void setSmsSilent(boolean silent) { smsSilent = silent; }

    /** Media packets sent: the far end's frames and the relayed ones. */
    public int mediaPacketsSent() { return mediaSent.get(); }

    private static List<String> copy(List<String> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    /** Calls a registered user from {@code caller}: INVITE with the switch's media port. */
    public void callSubscriber(String user, String caller) {
        InetSocketAddress dest = registered.get(user);
        if (dest == null) {
            log("call to " + user + ": not registered");
            return;
        }
        // An incoming call has no caller's SIP or media address, and its INVITE is sent once with
        // no retransmission; only the callee's answers are tracked.
        Call c = new Call("in-" + unique.incrementAndGet(), Kind.INCOMING, caller, user, null);
        c.calleeSip = dest;
        lastIncoming = null;
        calls.put(c.id, c);
        log("calling " + user + " from " + caller + " (" + c.id + ")");
        send(sipSocket, request("INVITE", caller, user, c.id, "1 INVITE", mediaBody()), dest);
    }

    /** Ends the user's current call: BYE to the user (and to the other party of a relayed call). */
    public void hangup(String user) {
        for (Call c : calls.values()) {
            boolean isCaller = c.kind != Kind.INCOMING && user.equals(c.caller);
            if (isCaller || (c.kind != Kind.FAR_END && user.equals(c.callee))) {
                endCall(c);
                String other = isCaller ? c.callee : c.caller;
                send(sipSocket, request("BYE", other, user, c.id, "2 BYE", ""), isCaller ? c.callerSip : c.calleeSip);
                if (c.kind == Kind.RELAY) {
                    send(sipSocket, request("BYE", user, other, c.id, "2 BYE", ""), isCaller ? c.calleeSip : c.callerSip);
                }
                log("hung up " + user + " on " + c.id);
                return;
            }
        }
        log("hangup " + user + ": no call");
    }

    /** MESSAGE to a registered user, every second until 200 OK (at most 5 times). */
    public void sendMessage(String from, String toUser, String text) {
        InetSocketAddress dest = registered.get(toUser);
        if (dest == null) {
            log("message to " + toUser + ": not registered");
            return;
        }
        int n = unique.incrementAndGet();
        // A message sent from the switch ignores the recipient's answer apart from stopping the
        // resends. After five sends without an answer it is given up silently.
        Outgoing o = new Outgoing(request("MESSAGE", from, toUser, "msg-sw-" + n, n + " MESSAGE", text), dest,
                answer -> { });
        outgoing.put("msg-sw-" + n, o);
        log("message " + from + " to " + toUser + ": " + text);
        o.start();
    }

    /** NOTIFY from {@code from} to every registered user but {@code from}. */
    public void notifyPresence(String from, int state, String note) {
        log("presence of " + from + ": " + state + " " + note);
        notifyOthers(from, state, note);
    }

    // ---- start command -----------------------------------------------------------------------

    public static void main(String[] args) throws Exception {
        SwitchReplacement s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.echo = true;
        System.out.println("switch listening on 127.0.0.1:" + s.port());
        System.out.println("commands: call USER CALLER | hangup USER | msg FROM USER TEXT | presence FROM STATE NOTE | pin PHONE | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 4);
            try {
                switch (w[0]) {
                    case "call": s.callSubscriber(w[1], w[2]); break;
                    case "hangup": s.hangup(w[1]); break;
                    case "msg": s.sendMessage(w[1], w[2], w.length > 3 ? w[3] : ""); break;
                    case "presence": s.notifyPresence(w[1], Integer.parseInt(w[2]), w.length > 3 ? w[3] : ""); break;
                    case "pin": System.out.println("PIN for " + w[1] + ": " + s.pinFor(w[1])); break;
                    case "quit":
                        s.stop();
                        System.out.println("switch stopped");
                        return;
                    case "": break;
                    default: System.out.println("unknown command: " + line);
                }
            } catch (RuntimeException e) {
                System.out.println("bad command: " + line + " (" + e + ")");
            }
        }
        // Once standard input closes, the switch keeps serving until the process is killed,
        // because stop is never called.
        Thread.sleep(Long.MAX_VALUE); // standard input closed (started in the background): serve until killed
    }
}
