// Part of the replacement for the operator's switch: its settings (operators, accounts, rates, far-end behaviour), read from switch.properties.
package switchreplacement;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The switch replacement's settings (see switch.properties for the keys). */
final class Settings {

    /** One operator that provisioning answers for. */
    static final class Operator {
        String name = "";
        String website = "";
        List<String> flags = new ArrayList<>();
        List<String> adverts = new ArrayList<>();
    }

    /** One subscriber account; balance changes are made under the account's lock. */
    static final class Account {
        final String password;
        BigDecimal balance;
        final BigDecimal topUp;

        Account(String password, BigDecimal balance, BigDecimal topUp) {
            this.password = password;
            this.balance = balance;
            this.topUp = topUp;
        }

        synchronized BigDecimal balance() {
            return balance;
        }

        synchronized BigDecimal credit(BigDecimal amount) {
            balance = balance.add(amount);
            return balance;
        }
    }

    byte[] header;
    int rtpHeaderLength;
    String rateText;
    BigDecimal rate;
    Set<String> refuse = new HashSet<>();
    long answerMs;
    final Map<String, Operator> operators = new HashMap<>();
    final Map<String, Account> accounts = new ConcurrentHashMap<>();

    static Settings load(Path file) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        Settings s = new Settings();
        s.header = p.getProperty("header", "").getBytes(StandardCharsets.UTF_8);
        s.rtpHeaderLength = Integer.parseInt(p.getProperty("rtp.header.length", "12").trim());
        s.rateText = p.getProperty("rate", "0.02").trim();
        s.rate = new BigDecimal(s.rateText);
        s.refuse.addAll(list(p.getProperty("farend.refuse", "")));
        s.answerMs = Long.parseLong(p.getProperty("farend.answer.ms", "1000").trim());
        for (String code : list(p.getProperty("operators", ""))) {
            Operator o = new Operator();
            o.name = p.getProperty("operator." + code + ".name", "").trim();
            o.website = p.getProperty("operator." + code + ".website", "").trim();
            o.flags = list(p.getProperty("operator." + code + ".flags", ""));
            o.adverts = list(p.getProperty("operator." + code + ".adverts", ""));
            s.operators.put(code, o);
        }
        for (String user : list(p.getProperty("accounts", ""))) {
            String prefix = "account." + user + ".";
            s.accounts.put(user, new Account(p.getProperty(prefix + "password", ""),
                    new BigDecimal(p.getProperty(prefix + "balance", "0.00").trim()),
                    new BigDecimal(p.getProperty(prefix + "topup", "0.00").trim())));
        }
        return s;
    }

    private static List<String> list(String value) {
        List<String> out = new ArrayList<>();
        for (String part : value.split(",")) {
            if (!part.trim().isEmpty()) {
                out.add(part.trim());
            }
        }
        return out;
    }
}
