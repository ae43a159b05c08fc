package com.dranetor.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** In-memory state of the backend stand-in, seeded from backend/seed.json. */
public final class State {

    /** An account. Balances are keyed by currency id. */
    public static final class User {
        public int id;
        public String email;
        public String password;
        public boolean confirmed;
        public String confirmToken;
        public String resetToken;
        public String firstName;
        public String lastName;
        public String kyc = "registered";
        public boolean verificationInProgress;
        public boolean declined;
        public boolean newsletter;
        public boolean gdpr;
        public String phone = "";
        public boolean phoneVerified;
        public String phoneCode;
        public int codesSent;
        public String referralCode;
        public String referredBy;
        public JsonArray source = new JsonArray();
        public JsonObject profile = new JsonObject();
        public final List<String> uploads = new ArrayList<>();
        public final Map<Integer, BigDecimal> balances = new LinkedHashMap<>();
        public final List<JsonObject> transactions = new ArrayList<>();
        public final List<JsonObject> cardTokens = new ArrayList<>();
        public final Map<Integer, Boolean> channels = new LinkedHashMap<>();
        public String fcmToken;

        public BigDecimal balance(int currency) {
            return balances.getOrDefault(currency, BigDecimal.ZERO);
        }
    }

    public final JsonObject seed;
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, User> tokens = new LinkedHashMap<>();
    public final Map<String, JsonObject> payments = new LinkedHashMap<>();
    public final Map<String, JsonObject> offers = new LinkedHashMap<>();
    /** Card reservations by ReferenceID: amount, currency, state (3dSecureRequired, authorized, done, failed). */
    public final Map<String, JsonObject> reservations = new LinkedHashMap<>();
    public final Map<String, JsonObject> withdrawals = new LinkedHashMap<>();
    public final Map<Integer, JsonObject> loyalty = new LinkedHashMap<>();
    /** The receipt photo uploaded for a reward in loyalty, by payment id. */
    public final Map<Integer, byte[]> receipts = new LinkedHashMap<>();
    private int nextId = 1000;

    private State(JsonObject seed) {
        this.seed = seed;
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = addUser(o.get("email").getAsString(), o.get("password").getAsString());
            u.confirmed = o.get("confirmed").getAsBoolean();
            u.firstName = o.get("first_name").getAsString();
            u.lastName = o.get("last_name").getAsString();
            u.kyc = o.get("kyc").getAsString();
            u.referralCode = o.get("referral_code").getAsString();
            u.source = o.getAsJsonArray("source");
            for (Map.Entry<String, JsonElement> b : o.getAsJsonObject("balances").entrySet()) {
                u.balances.put(Integer.parseInt(b.getKey()), new BigDecimal(b.getValue().getAsString()));
            }
        }
        for (JsonElement e : seed.getAsJsonArray("payments")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            p.addProperty("status", "Pending");
            payments.put(p.get("id").getAsString(), p);
        }
    }

    public static State seed() {
        try (InputStreamReader r = new InputStreamReader(
                State.class.getResourceAsStream("/backend/seed.json"), StandardCharsets.UTF_8)) {
            return new State(JsonParser.parseReader(r).getAsJsonObject());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized int nextId() {
        return nextId++;
    }

    public User addUser(String email, String password) {
        User u = new User();
        u.id = nextId();
        u.email = email;
        u.password = password;
        u.referralCode = "R" + u.id;
        for (JsonElement c : seed.getAsJsonArray("notification_channels")) {
            JsonObject o = c.getAsJsonObject();
            u.channels.put(o.get("channel").getAsInt(), o.get("enabled").getAsBoolean());
        }
        users.put(email.toLowerCase(), u);
        return u;
    }

    public User user(String email) {
        return email == null ? null : users.get(email.toLowerCase());
    }

    public User byToken(String token) {
        return tokens.get(token);
    }

    public String newToken(User u) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, u);
        return t;
    }

    public JsonObject currency(int id) {
        for (JsonElement e : seed.getAsJsonArray("currencies")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** Euro value of one unit. */
    public BigDecimal rate(int currency) {
        JsonObject c = currency(currency);
        return c == null ? BigDecimal.ONE : c.get("rate").getAsBigDecimal();
    }

    public int decimals(int currency) {
        JsonObject c = currency(currency);
        return c == null ? 8 : c.get("decimal_places").getAsInt();
    }

    public String fmt(BigDecimal v, int currency) {
        return v.setScale(decimals(currency), RoundingMode.HALF_UP).toPlainString();
    }

    public double euro(BigDecimal amount, int currency) {
        return amount.multiply(rate(currency)).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** Changes a balance and records a transaction; side 0 is outgoing, 1 incoming. */
    public JsonObject move(User u, int currency, BigDecimal amount, int type, int side, JsonObject extra) {
        BigDecimal signed = side == 0 ? amount.negate() : amount;
        u.balances.put(currency, u.balance(currency).add(signed));
        JsonObject t = new JsonObject();
        int id = nextId();
        t.addProperty("id", id);
        t.addProperty("datetime", java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString());
        t.addProperty("external_id", "tx-" + id);
        t.addProperty("transaction_type", type);
        t.addProperty("account", u.id);
        t.addProperty("side", side);
        t.addProperty("currency", currency);
        t.add("extra", extra == null ? new JsonObject() : extra);
        t.addProperty("amount", fmt(amount, currency));
        t.addProperty("connection", (String) null);
        u.transactions.add(0, t);
        return t;
    }
}
