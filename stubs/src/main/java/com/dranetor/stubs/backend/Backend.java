package com.dranetor.stubs.backend;

import com.dranetor.stubs.backend.State.User;
import com.dranetor.stubs.backend.WalletServer.HttpError;
import com.dranetor.stubs.backend.WalletServer.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/** The routes of the backend stand-in: the calls of the app's Retrofit services and the place search. */
final class Backend {
    private static final String V2 = "/v2/";
    private static final BigDecimal FEE = new BigDecimal("0.015");
    private static final int EUR = 10;
    /** The gift currency purchase rewards are paid in (the app shows them as GoC). */
    private static final int GIFT = 6;

    private final WalletServer s;
    private final State st;
    private final Random random = new Random();
    /** Deposit addresses: address -> [user email, currency]. */
    private final Map<String, String[]> wallets = new LinkedHashMap<>();

    Backend(WalletServer server, State state) {
        this.s = server;
        this.st = state;
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static HttpError invalid(String field, String message) {
        return new HttpError(400, "validationError", field + ": " + message);
    }

    private static String need(Req r, String name) throws HttpError {
        String v = r.param(name);
        if (v == null || v.isEmpty()) throw invalid(name, "This field is required.");
        return v;
    }

    private static int intParam(Req r, String name, int def) {
        String v = r.param(name);
        return v == null || v.isEmpty() ? def : Integer.parseInt(v);
    }

    private static JsonObject page(List<? extends JsonElement> all, int offset, int limit) {
        JsonObject o = new JsonObject();
        JsonArray results = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) results.add(all.get(i));
        o.addProperty("count", all.size());
        o.addProperty("count_all", all.size());
        o.addProperty("next", offset + limit < all.size() ? "?offset=" + (offset + limit) + "&limit=" + limit : null);
        o.addProperty("previous", offset > 0 ? "?offset=" + Math.max(0, offset - limit) + "&limit=" + limit : null);
        o.add("results", results);
        return o;
    }

    private static Map<String, String> ok() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("status", "ok");
        return m;
    }

    void register() {
        auth();
        money();
        exchange();
        global();
        profile();
        stores();
        loyalty();
        payments();
        misc();
    }

    // ---------------------------------------------------------------- auth

    private void auth() {
        s.open("POST", V2 + "auth/login/", r -> {
            User u = st.user(r.param("username"));
            if (u == null || !u.password.equals(r.param("password"))) {
                throw new HttpError(400, "invalidCredentials", "password: Unable to log in with provided credentials.");
            }
            if (!u.confirmed) throw new HttpError(400, "emailNotConfirmed", "E-mail is not confirmed.");
            String token = st.newToken(u);
            JsonObject o = new JsonObject();
            o.addProperty("token", token);
            JsonArray parts = new JsonArray();
            parts.add(token.substring(0, 8));
            o.add("parts", parts);
            return o;
        });
        s.on("GET", V2 + "auth/session/", r -> {
            JsonObject o = new JsonObject();
            o.add("source", r.user.source);
            return o;
        });
        s.open("POST", V2 + "auth/register/", r -> {
            String email = need(r, "email");
            String password = need(r, "password");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw invalid("email", "Enter a valid email address.");
            if (st.user(email) != null) throw new HttpError(400, "userEmailTaken", "email: A user with that email already exists.");
            if (!password.equals(r.param("password_confirm"))) throw invalid("password", "Passwords do not match.");
            if (password.length() < 8) throw new HttpError(400, "passwordLengthError", "password: Too short.");
            User u = st.addUser(email, password);
            u.newsletter = "true".equals(r.param("newsletter"));
            u.referredBy = r.param("referral_code");
            u.confirmToken = UUID.randomUUID().toString();
            return null;
        });
        s.open("POST", V2 + "auth/confirm/", r -> {
            String token = need(r, "token");
            for (User u : st.users.values()) {
                if (token.equals(u.confirmToken)) {
                    u.confirmed = true;
                    u.confirmToken = null;
                    return null;
                }
            }
            throw new HttpError(400, "invalidTokenProvided", "Invalid token.");
        });
        s.open("POST", V2 + "auth/password/reset/", r -> {
            User u = st.user(need(r, "email"));
            if (u == null) throw new HttpError(400, "userNotFoundByEmail", "No user with this e-mail.");
            u.resetToken = UUID.randomUUID().toString();
            return null;
        });
        s.open("POST", V2 + "auth/password/reset/confirm/", r -> {
            String token = need(r, "token");
            String password = need(r, "password");
            if (!password.equals(r.param("password_confirm"))) throw invalid("password", "Passwords do not match.");
            for (User u : st.users.values()) {
                if (token.equals(u.resetToken)) {
                    u.password = password;
                    u.resetToken = null;
                    return null;
                }
            }
            throw new HttpError(400, "invalidTokenProvided", "Invalid token.");
        });
        s.on("POST", V2 + "auth/password/change/", r -> {
            if (!r.user.password.equals(r.param("current_password"))) {
                throw new HttpError(400, "invalidPassword", "current_password: Invalid password.");
            }
            String password = need(r, "new_password");
            if (!password.equals(r.param("new_password_confirm"))) throw invalid("new_password", "Passwords do not match.");
            r.user.password = password;
            return null;
        });
        s.on("POST", V2 + "auth/logout/", r -> {
            st.tokens.values().removeIf(u -> u == r.user);
            return null;
        });
        s.on("POST", V2 + "auth/phone/send/", r -> sendCode(r, need(r, "phone")));
        s.on("POST", V2 + "auth/phone/resend/", r -> sendCode(r, need(r, "phone")));
        s.on("POST", V2 + "auth/phone/validate/", r -> {
            if (r.user.phoneCode == null || !r.user.phoneCode.equals(r.param("code"))) {
                throw new HttpError(400, "invalidTokenProvided", "code: Wrong verification code.");
            }
            r.user.phoneVerified = true;
            r.user.phoneCode = null;
            return null;
        });
    }

    /** A new 4-digit code per send; more than three sends are throttled. */
    private Object sendCode(Req r, String phone) throws HttpError {
        if (++r.user.codesSent > 3) throw new HttpError(429, "throttled", "Request was throttled.");
        r.user.phone = phone;
        r.user.phoneCode = String.format("%04d", random.nextInt(10000));
        return null;
    }

    // ---------------------------------------------------------------- balances, wallets, deposits

    private JsonArray balances(User u) {
        JsonArray a = new JsonArray();
        for (Map.Entry<Integer, BigDecimal> b : u.balances.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("currency", b.getKey());
            o.addProperty("amount", st.fmt(b.getValue(), b.getKey()));
            o.addProperty("euro_amount", st.euro(b.getValue(), b.getKey()));
            a.add(o);
        }
        return a;
    }

    private String addressOf(User u, int currency) {
        for (Map.Entry<String, String[]> w : wallets.entrySet()) {
            if (w.getValue()[0].equals(u.email) && w.getValue()[1].equals(String.valueOf(currency))) return w.getKey();
        }
        String address = "w" + UUID.nameUUIDFromBytes((u.email + currency).getBytes()).toString().replace("-", "");
        wallets.put(address, new String[]{u.email, String.valueOf(currency)});
        return address;
    }

    private void money() {
        s.on("GET", V2 + "balance/", r -> balances(r.user));
        s.on("POST", V2 + "wallet/", r -> {
            int currency = Integer.parseInt(need(r, "currency"));
            JsonObject o = new JsonObject();
            o.addProperty("address", addressOf(r.user, currency));
            o.addProperty("active", true);
            JsonObject c = st.currency(currency);
            o.addProperty("network", c != null && c.has("network") ? c.get("network").getAsString() : "");
            return o;
        });
        s.on("GET", V2 + "wallet/details/([^/]+)", r -> {
            String[] w = wallets.get(r.match.group(1));
            JsonObject o = new JsonObject();
            o.addProperty("type", w == null ? "EXTERNAL" : "INTERNAL");
            o.addProperty("crypto_currency", w == null ? null : Integer.valueOf(w[1]));
            return o;
        });
        s.on("GET", V2 + "creditcard/type", r -> st.seed.get("card_types"));
        s.on("GET", V2 + "user/account/deposit", r -> {
            JsonArray a = new JsonArray();
            for (JsonElement e : st.seed.getAsJsonArray("sepa_accounts")) {
                JsonObject o = e.getAsJsonObject().deepCopy();
                o.addProperty("reference_number", "SI00 " + r.user.id);
                a.add(o);
            }
            return a;
        });
        s.on("GET", V2 + "deposit/fee", r -> st.seed.get("deposit_fee"));
        s.on("GET", V2 + "creditcard/tokenize", r -> r.user.cardTokens);
        s.on("POST", V2 + "creditcard/tokenize", r -> {
            String number = need(r, "CardNumber");
            JsonObject t = new JsonObject();
            t.addProperty("id", need(r, "ReferenceID"));
            t.addProperty("card_type", number.startsWith("5") ? "mastercard" : "visa");
            t.addProperty("card_number", mask(number));
            t.addProperty("first_name", r.param("CardHolderFirstName"));
            t.addProperty("last_name", r.param("CardHolderLastName"));
            t.addProperty("card_exp_date", need(r, "CardExpDate"));
            r.user.cardTokens.add(t);
            return null;
        });
        s.on("DELETE", V2 + "creditcard/tokenize", r -> {
            String id = need(r, "id");
            r.user.cardTokens.removeIf(t -> t.get("id").getAsString().equals(id));
            return null;
        });
        s.on("POST", V2 + "creditcard/deposit", r -> card(r, need(r, "Amount"), null));
        s.on("GET", V2 + "creditcard/deposit", r -> {
            JsonObject res = st.reservations.get(need(r, "reference_id"));
            JsonObject o = new JsonObject();
            o.addProperty("status", res == null ? "unknown" : res.get("state").getAsString());
            return o;
        });
        // The card issuer's 3-D Secure pages: the auth page links to success; loading success authorizes.
        s.open("GET", "/3ds/([^/]+)", r -> "<html><body><a href=\"/3ds/" + r.match.group(1) + "/success\">Confirm</a></body></html>");
        s.open("GET", "/3ds/([^/]+)/(success|fail)", r -> {
            JsonObject res = st.reservations.get(r.match.group(1));
            if (res != null && res.get("state").getAsString().equals("3dSecureRequired")) {
                res.addProperty("state", r.match.group(2).equals("success") ? "authorized" : "failed");
            }
            return "<html><body>" + r.match.group(2) + "</body></html>";
        });
    }

    /** A card number as the card's issuer shows it: its first six and last four digits. */
    private static String mask(String number) {
        return number.replaceAll("(?<=.{6}).(?=.{4})", "*");
    }

    /**
     * A card charge by ReferenceID. The first call reserves it and answers with the 3-D Secure urls; a later
     * call with the same ReferenceID captures it once authorized (crediting EUR, or the offer's currency).
     */
    private Object card(Req r, String amount, JsonObject offer) throws HttpError {
        String ref = need(r, "ReferenceID");
        JsonObject res = st.reservations.get(ref);
        if (res == null) {
            String number = r.param("CardNumber");
            for (JsonObject t : r.user.cardTokens) if (t.get("id").getAsString().equals(r.param("TokenizeReferenceID"))) number = t.get("card_number").getAsString();
            if (number == null) throw invalid("CardNumber", "Card is required.");
            res = new JsonObject();
            res.addProperty("card", mask(number));
            res.addProperty("state", "3dSecureRequired");
            res.addProperty("amount", amount);
            res.addProperty("user", r.user.email);
            if (offer != null) res.addProperty("offer", offer.get("offer_id").getAsString());
            st.reservations.put(ref, res);
            String base = "http://127.0.0.1:" + s.port() + "/3ds/" + ref;
            JsonObject urls = new JsonObject();
            urls.addProperty("3DS_auth", base);
            urls.addProperty("3DS_success", base + "/success");
            urls.addProperty("3DS_fail", base + "/fail");
            JsonObject o = new JsonObject();
            o.addProperty("status", "3dSecureRequired");
            o.add("urls", urls);
            return o;
        }
        switch (res.get("state").getAsString()) {
            case "3dSecureRequired":
                throw new HttpError(400, "depositTransactionWaiting3Capture", "Waiting for 3-D Secure.");
            case "failed":
                throw new HttpError(400, "depositTransactionFinishedFailed", "Card payment failed.");
            case "done":
                throw new HttpError(400, "depositTransactionFinishedSuccess", "Already captured.");
            default:
                res.addProperty("state", "done");
                JsonObject extra = new JsonObject();
                extra.addProperty("credit_card_type", res.get("card").getAsString().startsWith("5") ? "Mastercard" : "Visa");
                extra.addProperty("masked_credit_card_number", res.get("card").getAsString());
                if (res.has("offer")) {
                    executeOffer(r.user, st.offers.get(res.get("offer").getAsString()), extra);
                } else {
                    BigDecimal a = new BigDecimal(res.get("amount").getAsString());
                    extra.addProperty("amount_euro", a.toPlainString());
                    st.move(r.user, EUR, a, 1, 1, extra);
                }
                JsonObject o = new JsonObject();
                o.addProperty("status", "depositSuccess");
                o.add("urls", new JsonObject());
                return o;
        }
    }

    // ---------------------------------------------------------------- exchange

    private JsonObject offer(Req r) throws HttpError {
        int from = Integer.parseInt(need(r, "currency_from"));
        int to = Integer.parseInt(need(r, "currency_to"));
        String amountFrom = r.param("amount_from");
        String amountTo = r.param("amount_to");
        if ((amountFrom == null || amountFrom.isEmpty()) && (amountTo == null || amountTo.isEmpty())) {
            throw invalid("amount_from", "An amount is required.");
        }
        BigDecimal price = st.rate(from).divide(st.rate(to), 12, RoundingMode.HALF_UP);
        BigDecimal charging;
        BigDecimal received;
        BigDecimal fee;
        if (amountFrom != null && !amountFrom.isEmpty()) {
            charging = new BigDecimal(amountFrom);
            fee = charging.multiply(FEE);
            received = charging.subtract(fee).multiply(price);
        } else {
            received = new BigDecimal(amountTo);
            charging = received.divide(price, 12, RoundingMode.HALF_UP).divide(BigDecimal.ONE.subtract(FEE), 12, RoundingMode.HALF_UP);
            fee = charging.multiply(FEE);
        }
        JsonObject o = new JsonObject();
        String id = UUID.randomUUID().toString();
        o.addProperty("offer_id", id);
        o.addProperty("amount_from", st.fmt(charging, from));
        o.addProperty("currency_from", from);
        o.addProperty("currency_to", to);
        o.addProperty("exchange_amount", st.fmt(charging.subtract(fee), from));
        o.addProperty("charging_amount", st.fmt(charging, from));
        // Selling for EUR, the app shows the fee in euros (PreviewSellFragment, SellInputFragment).
        boolean sell = to == EUR && from != EUR;
        o.addProperty("fee_amount", sell ? st.fmt(fee.multiply(price), to) : st.fmt(fee, from));
        o.addProperty("fee_currency", sell ? to : from);
        o.addProperty("instant_charging_amount", st.fmt(charging, from));
        o.addProperty("instant_fee_amount", st.fmt(fee, from));
        o.addProperty("instant_fee_currency", from);
        o.addProperty("instant_received_amount", st.fmt(received, to));
        o.addProperty("amount_to", st.fmt(received, to));
        o.addProperty("received_amount", st.fmt(received, to));
        o.addProperty("user", r.user.email);
        st.offers.put(id, o);
        return o;
    }

    /** Moves the offer's amounts; paid by card (its extra given), the charged euros come from the card, not the balance. */
    private JsonObject executeOffer(User u, JsonObject o, JsonObject card) throws HttpError {
        boolean byCard = card != null;
        int from = o.get("currency_from").getAsInt();
        int to = o.get("currency_to").getAsInt();
        BigDecimal charging = o.get("charging_amount").getAsBigDecimal();
        if (!byCard && u.balance(from).compareTo(charging) < 0) {
            throw new HttpError(400, "productInsufficientAmount", "Insufficient balance.");
        }
        JsonObject extra = byCard ? card : new JsonObject();
        extra.addProperty("type", "exchange");
        String id = o.get("offer_id").getAsString();
        if (!byCard) st.move(u, from, charging, 7, 0, extra).addProperty("connection", id);
        st.move(u, to, o.get("received_amount").getAsBigDecimal(), 7, 1, extra).addProperty("connection", id);
        o.addProperty("status", "done");
        return o;
    }

    private JsonObject ownOffer(Req r, String id) throws HttpError {
        JsonObject o = st.offers.get(id);
        if (o == null || !o.get("user").getAsString().equals(r.user.email)) throw new HttpError(404, "missingOrder", "Unknown offer.");
        return o;
    }

    private void exchange() {
        s.on("GET", V2 + "exchange/preview", this::offer);
        s.on("POST", V2 + "exchange/preview", this::offer);
        s.on("GET", V2 + "exchange/details/([^/]+)", r -> ownOffer(r, r.match.group(1)));
        s.on("POST", V2 + "exchange/confirm", r -> executeOffer(r.user, ownOffer(r, need(r, "offer_id")), null));
        s.on("POST", V2 + "exchange/confirm/instant", r -> {
            JsonObject o = ownOffer(r, need(r, "offer_id"));
            return card(r, o.get("charging_amount").getAsString(), o);
        });
        s.on("GET", V2 + "exchange/amounts", r -> st.seed.get("instant_amounts"));
        // Each currency's change in percent from its previous rate to the current one.
        s.on("GET", V2 + "exchange/currency/trend", r -> {
            JsonObject o = new JsonObject();
            for (JsonElement c : st.seed.getAsJsonArray("currencies")) {
                JsonObject cur = c.getAsJsonObject();
                double was = st.seed.getAsJsonObject("previous_rates").get(cur.get("id").getAsString()).getAsDouble();
                o.addProperty(cur.get("display_name").getAsString().toUpperCase() + "/EUR", (cur.get("rate").getAsDouble() / was - 1) * 100);
            }
            return o;
        });
        s.on("GET", V2 + "exchange/currency/supported", r -> {
            JsonArray a = new JsonArray();
            for (JsonElement c : st.seed.getAsJsonArray("currencies")) {
                JsonObject o = new JsonObject();
                o.addProperty("currency", c.getAsJsonObject().get("id").getAsInt());
                JsonArray t = new JsonArray();
                t.add(EUR);
                o.add("tradable_currencies", t);
                a.add(o);
            }
            return a;
        });
        s.on("POST", V2 + "converter", r -> {
            int from = Integer.parseInt(need(r, "currency_from"));
            int to = Integer.parseInt(need(r, "currency_to"));
            BigDecimal amount = new BigDecimal(need(r, "amount"));
            BigDecimal v = amount.multiply(st.rate(from)).divide(st.rate(to), 12, RoundingMode.HALF_UP);
            JsonObject o = new JsonObject();
            o.addProperty("price", st.fmt(v, to));
            o.addProperty("price_with_fee", st.fmt(v.multiply(BigDecimal.ONE.add(FEE)), to));
            return o;
        });
        s.on("GET", V2 + "transfer/preview", r -> {
            int currency = Integer.parseInt(need(r, "currency"));
            BigDecimal amount = new BigDecimal(need(r, "amount"));
            // convert_from (EUR) means the amount is given in that currency: quote its crypto equivalent.
            BigDecimal euroIn = r.param("convert_from") == null ? null : amount;
            if (euroIn != null) amount = euroIn.multiply(st.rate(Integer.parseInt(r.param("convert_from")))).divide(st.rate(currency), 8, RoundingMode.HALF_UP);
            String[] w = wallets.get(need(r, "address"));
            BigDecimal fee = w == null ? amount.multiply(FEE) : BigDecimal.ZERO;
            JsonObject o = new JsonObject();
            o.addProperty("currency_from", currency);
            o.addProperty("withdraw_received_amount", st.fmt(amount.subtract(fee), currency));
            o.addProperty("withdraw_fee_amount", st.fmt(fee, currency));
            o.addProperty("withdraw_fee_currency", currency);
            o.addProperty("wallet_address_type", w == null ? "EXTERNAL" : "INTERNAL");
            JsonObject conv = new JsonObject();
            conv.addProperty("amount_from", euroIn != null ? st.fmt(euroIn, EUR) : String.valueOf(st.euro(amount, currency)));
            conv.addProperty("amount_to", st.fmt(amount, currency));
            conv.addProperty("currency_from", EUR);
            conv.addProperty("currency_to", currency);
            o.add("conversion_data", conv);
            o.addProperty("withdraw_equivalent_amount", String.valueOf(st.euro(amount, currency)));
            o.addProperty("withdraw_equivalent_currency", EUR);
            o.addProperty("withdraw_equivalent_fee_amount", String.valueOf(st.euro(fee, currency)));
            return o;
        });
    }

    // ---------------------------------------------------------------- global data, ticker, transactions

    private void global() {
        s.open("GET", "/v3/currencies/", r -> st.seed.get("currencies"));
        s.open("GET", "/v3/countries/", r -> st.seed.get("countries"));
        s.open("GET", "/v3/country/([^/]+)", r -> {
            for (JsonElement c : st.seed.getAsJsonArray("countries")) {
                if (c.getAsJsonObject().get("a2_iso_code").getAsString().equalsIgnoreCase(r.match.group(1))) return c;
            }
            throw new HttpError(404, "notFound", "Unknown country.");
        });
        s.on("GET", V2 + "ticker/(closing|last)", r -> {
            JsonObject entry = new JsonObject();
            entry.addProperty("created", now());
            JsonObject content = new JsonObject();
            for (JsonElement c : st.seed.getAsJsonArray("currencies")) {
                JsonObject data = new JsonObject();
                data.addProperty("master", c.getAsJsonObject().get("rate").getAsString());
                data.add("traders", new JsonObject());
                content.add(c.getAsJsonObject().get("display_name").getAsString(), data);
            }
            entry.add("content", content);
            if (r.match.group(1).equals("last")) return entry;
            JsonArray a = new JsonArray();
            a.add(entry);
            return a;
        });
        s.on("GET", V2 + "transaction", r -> {
            if (r.param("limit") == null) {
                JsonArray a = new JsonArray();
                for (JsonObject t : r.user.transactions) {
                    JsonObject extra = t.getAsJsonObject("extra");
                    boolean byId = r.param("id") != null && t.get("id").getAsString().equals(r.param("id"));
                    boolean byPayment = r.param("payment_id") != null && extra.has("paymentId")
                            && extra.get("paymentId").getAsString().equals(r.param("payment_id"));
                    if (byId || byPayment || (r.param("id") == null && r.param("payment_id") == null)) a.add(t);
                }
                return a;
            }
            List<String> filters = new ArrayList<>(r.params("transaction_filters"));
            filters.addAll(r.params("transaction_filters[]"));
            // Action filters (purchase, deposit, exchange_buy, exchange_sell, transfer, withdrawal) and currency ids.
            List<String> actions = new ArrayList<>();
            List<String> currencies = new ArrayList<>();
            for (String f : filters) (f.matches("\\d+") ? currencies : actions).add(f);
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject t : r.user.transactions) {
                int type = t.get("transaction_type").getAsInt();
                String action = type == 0 ? "purchase" : type == 1 ? "deposit" : type == 2 ? "withdrawal" : type == 5 ? "transfer"
                        : type == 7 ? (soldForEuro(t) ? "exchange_sell" : "exchange_buy") : "other";
                if ((actions.isEmpty() || actions.contains(action))
                        && (currencies.isEmpty() || currencies.contains(t.get("currency").getAsString()))) list.add(t);
            }
            return page(list, intParam(r, "offset", 0), intParam(r, "limit", 20));
        });
        s.on("GET", V2 + "transaction/types", r -> {
            JsonObject o = new JsonObject();
            String[] names = {"purchase", "deposit", "withdraw", "", "", "transfer", "refund", "exchange"};
            for (int i = 0; i < names.length; i++) if (!names[i].isEmpty()) o.addProperty(String.valueOf(i), names[i]);
            return o;
        });
    }

    /** Both legs of an exchange belong to its offer: a sale when the offer pays out euros, else a purchase. */
    private boolean soldForEuro(JsonObject t) {
        JsonElement c = t.get("connection");
        JsonObject o = c == null || c.isJsonNull() ? null : st.offers.get(c.getAsString());
        return o != null ? o.get("currency_to").getAsInt() == EUR : t.get("side").getAsInt() == 0;
    }

    // ---------------------------------------------------------------- profile and KYC

    private JsonObject kycStatus(User u) {
        JsonObject rules = new JsonObject();
        boolean registered = u.kyc.equals("registered");
        rules.addProperty("deposit_blocked", registered);
        rules.addProperty("monthly_limit", u.kyc.equals("tier2") ? "15000" : null);
        rules.addProperty("full_limit", u.kyc.equals("tier1") ? "100" : null);
        if (u.kyc.equals("tier1")) {
            JsonObject declined = new JsonObject();
            declined.addProperty("action", "upgrade");
            declined.addProperty("should_update_profile", false);
            declined.addProperty("should_update_document", false);
            rules.add("declined_rules", declined);
        }
        JsonObject status = new JsonObject();
        status.addProperty("priority", registered ? 0 : u.kyc.equals("tier1") ? 1 : 2);
        status.addProperty("name", u.kyc);
        status.add("rules", rules);
        BigDecimal spent = BigDecimal.ZERO;
        for (JsonObject t : u.transactions) {
            if (t.get("transaction_type").getAsInt() == 0) spent = spent.add(BigDecimal.valueOf(st.euro(t.get("amount").getAsBigDecimal(), t.get("currency").getAsInt())));
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("email", u.email);
        o.add("status", status);
        o.addProperty("current_status", spent.toPlainString());
        o.addProperty("limit_is_reached", u.kyc.equals("tier1") && spent.compareTo(new BigDecimal("100")) >= 0);
        o.addProperty("verification_in_progress", u.verificationInProgress);
        o.addProperty("near_the_limit", u.kyc.equals("tier1") && spent.compareTo(new BigDecimal("80")) >= 0);
        o.addProperty("declined", u.declined);
        return o;
    }

    /** Document, profile and photo all uploaded: a registered account becomes tier 1. */
    private void uploaded(User u, String what) {
        if (!u.uploads.contains(what)) u.uploads.add(what);
        if (u.uploads.size() == 3 && u.kyc.equals("registered")) u.kyc = "tier1";
    }

    private void profile() {
        s.on("GET", V2 + "profile/", r -> {
            User u = r.user;
            JsonObject p = u.profile.deepCopy();
            p.addProperty("first_name", u.firstName);
            p.addProperty("last_name", u.lastName);
            p.addProperty("phone_number", u.phone);
            p.addProperty("phone_number_verified", u.phoneVerified);
            if (!p.has("birth_place")) {
                JsonObject a = new JsonObject();
                a.addProperty("city", "");
                a.addProperty("country", "");
                p.add("birth_place", a);
            }
            if (!p.has("document")) p.add("document", new JsonArray());
            JsonObject tier = new JsonObject();
            tier.addProperty("name", u.kyc);
            tier.add("rules", kycStatus(u).getAsJsonObject("status").get("rules"));
            JsonObject o = new JsonObject();
            o.addProperty("id", u.id);
            o.addProperty("email", u.email);
            o.add("profile", p);
            o.add("tier", tier);
            o.addProperty("newsletter", u.newsletter);
            o.addProperty("gdpr", u.gdpr);
            return o;
        });
        s.on("PATCH", V2 + "profile/", r -> {
            if (r.json != null) for (Map.Entry<String, JsonElement> e : r.json.entrySet()) r.user.profile.add(e.getKey(), e.getValue());
            if (r.json != null && r.json.has("first_name")) r.user.firstName = r.param("first_name");
            if (r.json != null && r.json.has("last_name")) r.user.lastName = r.param("last_name");
            return r.user.profile;
        });
        s.on("PATCH", V2 + "profile", r -> {
            if (r.json == null || !r.json.has("country")) throw invalid("country", "This field is required.");
            for (Map.Entry<String, JsonElement> e : r.json.entrySet()) r.user.profile.add(e.getKey(), e.getValue());
            uploaded(r.user, "profile");
            return null;
        });
        s.on("POST", V2 + "profile/document/", r -> {
            need(r, "type");
            if (!String.valueOf(r.param("front_image")).startsWith("file:")) throw new HttpError(400, "frontImageMissing", "front: image missing.");
            uploaded(r.user, "document");
            return null;
        });
        s.on("POST", V2 + "profile/photo", r -> {
            if (!String.valueOf(r.param("photo")).startsWith("file:")) throw invalid("photo", "Image missing.");
            uploaded(r.user, "photo");
            return null;
        });
        s.on("GET", V2 + "kyc/status/", r -> kycStatus(r.user));
        s.on("POST", V2 + "user/services", r -> {
            if (r.param("gdpr") != null) r.user.gdpr = Boolean.parseBoolean(r.param("gdpr"));
            if (r.param("newsletter") != null) r.user.newsletter = Boolean.parseBoolean(r.param("newsletter"));
            return null;
        });
        s.on("GET", V2 + "user/settings", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("language", "EN");
            o.addProperty("visible", true);
            o.addProperty("card_processing_enabled", true);
            o.addProperty("eli_active_cutoff", 0);
            return o;
        });
        s.on("GET", "/api/v3/reward-config", r -> st.seed.get("reward_config"));
    }

    // ---------------------------------------------------------------- stores

    private JsonObject source(JsonObject src, JsonObject franchise) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "address", "full_name", "email", "phone", "postal_code", "city", "country", "source_type",
                "website", "source_opened", "source_timezone", "accepts_goc", "lat", "lng"}) {
            o.add(k, src.get(k));
        }
        o.addProperty("is_new", false);
        o.addProperty("deleted", false);
        o.addProperty("is_favourite", false);
        o.addProperty("place_id", (String) null);
        o.addProperty("distance", 0.0);
        o.add("images", new JsonArray());
        JsonArray week = new JsonArray();
        for (int d = 0; d < 7; d++) {
            JsonArray day = new JsonArray();
            JsonObject h = new JsonObject();
            h.add("from", src.getAsJsonArray("hours").get(0));
            h.add("to", src.getAsJsonArray("hours").get(1));
            day.add(h);
            week.add(day);
        }
        o.add("new_working_hours", week);
        JsonArray tags = new JsonArray();
        for (JsonElement t : src.getAsJsonArray("tags")) tags.add(category(t.getAsString()));
        o.add("tags", tags);
        o.add("franchise_tags", category(franchise.get("tag").getAsString()));
        o.add("franchise_logo", franchise.get("logo"));
        return o;
    }

    private JsonObject category(String name) {
        for (JsonElement c : st.seed.getAsJsonArray("categories")) {
            if (c.getAsJsonObject().get("name").getAsString().equals(name)) return c.getAsJsonObject();
        }
        return null;
    }

    private boolean matches(Req r, JsonObject franchise, JsonObject src) {
        String q = r.param("q");
        if (q != null && !q.isEmpty() && !franchise.get("name").getAsString().toLowerCase().contains(q.toLowerCase())) return false;
        List<String> tags = new ArrayList<>(r.params("tags[]"));
        tags.addAll(r.params("tags"));
        if (!tags.isEmpty() && !tags.contains(franchise.get("tag").getAsString())) return false;
        List<String> countries = new ArrayList<>(r.params("country[]"));
        countries.addAll(r.params("country"));
        countries.remove("");
        if (!countries.isEmpty() && !countries.contains(src.get("country").getAsString())) return false;
        return !"true".equalsIgnoreCase(r.param("is_open")) || src.get("source_opened").getAsBoolean();
    }

    private void stores() {
        s.on("GET", V2 + "stores", r -> {
            List<JsonObject> out = new ArrayList<>();
            boolean spots = r.param("lat") != null;
            for (JsonElement e : st.seed.getAsJsonArray("stores")) {
                JsonObject f = e.getAsJsonObject();
                JsonArray sources = new JsonArray();
                for (JsonElement se : f.getAsJsonArray("sources")) {
                    if (!matches(r, f, se.getAsJsonObject())) continue;
                    JsonObject src = source(se.getAsJsonObject(), f);
                    if (spots) {
                        JsonObject brand = new JsonObject();
                        brand.add("id", f.get("id"));
                        brand.add("name", f.get("name"));
                        src.add("brand", brand);
                        out.add(src);
                    } else {
                        sources.add(src);
                    }
                }
                if (!spots && sources.size() > 0) {
                    JsonObject fr = new JsonObject();
                    fr.add("id", f.get("id"));
                    fr.add("name", f.get("name"));
                    fr.add("logo", f.get("logo"));
                    fr.add("tag", category(f.get("tag").getAsString()));
                    fr.add("sources", sources);
                    out.add(fr);
                }
            }
            return page(out, intParam(r, "offset", 0), intParam(r, "limit", 10));
        });
        s.on("GET", V2 + "source/([^/]+)", r -> {
            for (JsonElement e : st.seed.getAsJsonArray("stores")) {
                for (JsonElement se : e.getAsJsonObject().getAsJsonArray("sources")) {
                    if (se.getAsJsonObject().get("id").getAsString().equals(r.match.group(1))) return source(se.getAsJsonObject(), e.getAsJsonObject());
                }
            }
            throw new HttpError(404, "sourceNotFoundById", "Unknown store.");
        });
        s.on("GET", V2 + "tags", r -> st.seed.get("categories"));
        s.on("GET", V2 + "autocomplete/franchise", r -> {
            List<String> names = new ArrayList<>();
            String q = r.param("q") == null ? "" : r.param("q").toLowerCase();
            for (JsonElement e : st.seed.getAsJsonArray("stores")) {
                String n = e.getAsJsonObject().get("name").getAsString();
                if (n.toLowerCase().contains(q)) names.add(n);
            }
            return names;
        });
        s.on("GET", V2 + "merchants", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonElement e : st.seed.getAsJsonArray("stores")) {
                JsonObject f = e.getAsJsonObject();
                JsonObject o = new JsonObject();
                o.add("id", f.get("id"));
                o.add("full_name", f.get("name"));
                o.addProperty("is_new", false);
                JsonArray cats = new JsonArray();
                cats.add(category(f.get("tag").getAsString()));
                o.add("categories", cats);
                JsonArray sources = new JsonArray();
                for (JsonElement se : f.getAsJsonArray("sources")) sources.add(source(se.getAsJsonObject(), f));
                o.add("sources", sources);
                out.add(o);
            }
            return page(out, intParam(r, "offset", 0), intParam(r, "limit", 10));
        });
        s.on("POST", V2 + "merchant/favourites/([^/]+)", r -> null);
        s.on("DELETE", V2 + "merchant/favourites/([^/]+)", r -> null);
        // Google Places Autocomplete stand-in: predictions from the seeded stores' addresses and countries.
        s.open("GET", "/maps/api/place/autocomplete/json", r -> {
            String input = r.param("input") == null ? "" : r.param("input").toLowerCase();
            JsonArray predictions = new JsonArray();
            for (JsonElement e : st.seed.getAsJsonArray("stores")) {
                // This produces one prediction per matching store source, so a city with several
                // stores comes back several times, and the count has no limit. Google returns at
                // most five predictions and no repeats.
                for (JsonElement se : e.getAsJsonObject().getAsJsonArray("sources")) {
                    JsonObject src = se.getAsJsonObject();
                    boolean cities = "(cities)".equals(r.param("types"));
                    String main = cities ? src.get("city").getAsString() : src.get("address").getAsString();
                    if (!main.toLowerCase().contains(input)) continue;
                    // As Google: secondary text is the country name, after the city for addresses.
                    String country = src.get("country").getAsString();
                    for (JsonElement c : st.seed.getAsJsonArray("countries")) {
                        if (c.getAsJsonObject().get("a2_iso_code").getAsString().equals(country)) country = c.getAsJsonObject().get("name").getAsString();
                    }
                    String secondary = cities ? country : src.get("city").getAsString() + ", " + country;
                    JsonObject sf = new JsonObject();
                    sf.addProperty("main_text", main);
                    sf.addProperty("secondary_text", secondary);
                    // Predictions here carry only description, structured_formatting and types.
                    // Google's also carry place_id, terms and matched_substrings.
                    JsonObject p = new JsonObject();
                    p.addProperty("description", main + ", " + secondary);
                    p.add("structured_formatting", sf);
                    JsonArray types = new JsonArray();
                    // types echoes the requested filter, or the text "null" when none is sent.
                    // Google instead lists the place's own types, such as locality and political
                    // for a city.
                    types.add(String.valueOf(r.param("types")));
                    p.add("types", types);
                    predictions.add(p);
                }
            }
            JsonObject o = new JsonObject();
            o.add("predictions", predictions);
            o.addProperty("status", predictions.size() == 0 ? "ZERO_RESULTS" : "OK");
            return o;
        });
    }

    // ---------------------------------------------------------------- loyalty and referrals

    private JsonObject loyaltyOf(User u, int paymentId) {
        JsonObject l = st.loyalty.get(paymentId);
        if (l == null || !l.get("user").getAsString().equals(u.email)) return null;
        return l;
    }

    private JsonObject loyaltyView(JsonObject l) {
        JsonObject o = l.deepCopy();
        o.remove("user");
        return o;
    }

    /** Claims one part of a reward, crediting its amount in the gift currency as a loyalty transaction. */
    private void claim(User u, JsonObject l, String part) throws HttpError {
        JsonObject claimed = l.getAsJsonObject("claimed");
        JsonObject remaining = l.getAsJsonObject("remaining");
        String key = part + "_amount";
        String left = key + "_real";
        if (!remaining.get(left).isJsonNull() && remaining.get(left).getAsString().equals("0")) {
            throw new HttpError(400, part.equals("photo") ? "billPhotoAlreadyExists" : part.equals("answer")
                    ? "paymentAnswerAlreadyExists" : "paymentRatingAlreadyExists", "Already claimed.");
        }
        claimed.add(key, remaining.get(left));
        JsonObject extra = new JsonObject();
        extra.addProperty("type", "loyalty");
        st.move(u, GIFT, remaining.get(left).getAsBigDecimal(), 8, 1, extra);
        remaining.addProperty(left, "0");
        if (part.equals("photo")) claimed.addProperty("photo_uploaded", true);
    }

    private void loyalty() {
        s.on("GET", V2 + "loyalty/status", r -> {
            if (r.param("payment_id") != null) {
                JsonObject l = loyaltyOf(r.user, Integer.parseInt(r.param("payment_id")));
                if (l == null) throw new HttpError(404, "paymentNotFound", "No reward for this payment.");
                return loyaltyView(l);
            }
            String filter = r.param("filter");
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject l : st.loyalty.values()) {
                if (!l.get("user").getAsString().equals(r.user.email)) continue;
                boolean open = false;
                for (Map.Entry<String, JsonElement> e : l.getAsJsonObject("remaining").entrySet()) {
                    open |= !e.getValue().isJsonNull() && !e.getValue().getAsString().equals("0");
                }
                if (filter == null || filter.equals("claimed") && !open || filter.equals("remaining") && open) list.add(0, loyaltyView(l));
            }
            return page(list, intParam(r, "offset", 0), intParam(r, "limit", 20));
        });
        s.on("GET", V2 + "loyalty/status/total", r -> {
            JsonObject o = new JsonObject();
            o.add("loyalty", rewardTotals(r.user, 8));
            o.add("referral", rewardTotals(r.user, 9));
            return o;
        });
        s.on("GET", V2 + "loyalty/details", r -> {
            int purchases = 0;
            for (JsonObject l : st.loyalty.values()) if (l.get("user").getAsString().equals(r.user.email)) purchases++;
            BigDecimal spent = BigDecimal.ZERO;
            for (JsonObject t : r.user.transactions) {
                if (t.get("transaction_type").getAsInt() == 0 && t.get("side").getAsInt() == 0) spent = spent.add(BigDecimal.valueOf(st.euro(t.get("amount").getAsBigDecimal(), t.get("currency").getAsInt())));
            }
            BigDecimal claimed = BigDecimal.ZERO;
            for (JsonElement e : rewardTotals(r.user, 8)) claimed = claimed.add(e.getAsJsonObject().get("amount").getAsBigDecimal());
            JsonObject o = new JsonObject();
            o.addProperty("total_number_of_purchases", purchases);
            o.addProperty("total_number_claimed_ELIS", st.fmt(claimed, GIFT));
            o.addProperty("current_number_of_ELIS", st.fmt(r.user.balance(GIFT), GIFT));
            o.addProperty("total_amount_of_purchases", st.fmt(spent, EUR));
            return o;
        });
        s.on("GET", V2 + "user/referral", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("referral_link", "https://walletapp.example/r/" + r.user.referralCode);
            return o;
        });
        s.on("GET", V2 + "user/referral/status", r -> {
            JsonArray a = new JsonArray();
            for (User u : st.users.values()) {
                if (!r.user.referralCode.equals(u.referredBy)) continue;
                // What the referrer earned from this friend: the referral rewards recorded for them.
                BigDecimal earned = BigDecimal.ZERO;
                JsonObject last = null;
                for (JsonObject t : r.user.transactions) {
                    JsonObject extra = t.getAsJsonObject("extra");
                    if (extra.has("referred") && extra.get("referred").getAsInt() == u.id) {
                        earned = earned.add(t.get("amount").getAsBigDecimal());
                        last = t;
                    }
                }
                JsonObject o = new JsonObject();
                o.addProperty("id", u.id);
                o.addProperty("first_name", u.firstName);
                o.addProperty("last_name", u.lastName);
                o.addProperty("email", u.email);
                int currency = last != null ? last.get("currency").getAsInt()
                        : st.seed.getAsJsonObject("reward_config").getAsJsonObject("referral").get("currency_id").getAsInt();
                o.addProperty("claimed", st.fmt(earned, currency));
                o.addProperty("currencyId", currency);
                o.addProperty("activated", !u.kyc.equals("registered"));
                o.addProperty("purchaseDate", last != null ? last.get("datetime").getAsString() : now());
                a.add(o);
            }
            return a;
        });
        s.on("POST", V2 + "loyalty/photo", r -> {
            JsonObject l = loyaltyOf(r.user, Integer.parseInt(need(r, "payment_id")));
            if (l == null) throw new HttpError(404, "paymentNotFound", "Unknown payment.");
            if (!String.valueOf(r.param("bill_photo")).startsWith("file:")) throw new HttpError(400, "missingBillPhoto", "photo: missing.");
            claim(r.user, l, "photo");
            st.receipts.put(l.get("payment_id").getAsInt(), r.files.get("bill_photo"));
            l.getAsJsonObject("claimed").addProperty("photo_url", "http://127.0.0.1:" + s.port() + "/v2/payment/image/" + l.get("payment_id").getAsString());
            return null;
        });
        s.on("GET", V2 + "loyalty/question", r -> {
            JsonObject q = st.seed.getAsJsonObject("loyalty_question").deepCopy();
            q.addProperty("id", Integer.parseInt(need(r, "payment_id")));
            return q;
        });
        s.on("POST", V2 + "payment/socialrating", r -> {
            JsonObject l = loyaltyOf(r.user, Integer.parseInt(need(r, "payment_id")));
            if (l == null) throw new HttpError(404, "paymentNotFound", "Unknown payment.");
            need(r, "rating");
            claim(r.user, l, "socialrating");
            return null;
        });
        s.on("POST", V2 + "payment/answer", r -> {
            JsonObject l = loyaltyOf(r.user, Integer.parseInt(need(r, "payment_id")));
            if (l == null) throw new HttpError(404, "paymentNotFound", "Unknown payment.");
            need(r, "value");
            claim(r.user, l, "answer");
            return ok();
        });
        s.on("GET", V2 + "payment/image/([0-9]+)", r -> {
            int id = Integer.parseInt(r.match.group(1));
            if (loyaltyOf(r.user, id) == null || !st.receipts.containsKey(id)) throw new HttpError(404, "notFound", "No receipt.");
            return st.receipts.get(id);
        });
    }

    private JsonArray rewardTotals(User u, int type) {
        // One entry per currency earned in (BCH with 0 when nothing was earned yet).
        Map<Integer, BigDecimal> totals = new java.util.TreeMap<>();
        for (JsonObject t : u.transactions) {
            JsonObject extra = t.getAsJsonObject("extra");
            if (extra.has("type") && extra.get("type").getAsString().equals(type == 8 ? "loyalty" : "referral")) {
                totals.merge(t.get("currency").getAsInt(), t.get("amount").getAsBigDecimal(), BigDecimal::add);
            }
        }
        if (totals.isEmpty()) totals.put(3, BigDecimal.ZERO);
        JsonArray a = new JsonArray();
        for (Map.Entry<Integer, BigDecimal> e : totals.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("currency", e.getKey());
            o.addProperty("amount", e.getValue().doubleValue());
            o.addProperty("eur_amount", st.euro(e.getValue(), e.getKey()));
            a.add(o);
        }
        return a;
    }

    // ---------------------------------------------------------------- payments, transfers, withdrawals

    private JsonObject paymentView(JsonObject p, boolean withOptions) {
        JsonObject o = new JsonObject();
        o.add("id", p.get("id"));
        o.add("amount", p.get("amount"));
        o.add("status", p.get("status"));
        User merchant = st.user(p.get("merchant").getAsString());
        JsonObject user = new JsonObject();
        user.add("source", merchant.source);
        o.add("user", user);
        o.addProperty("currency", EUR);
        JsonArray options = new JsonArray();
        if (withOptions) {
            BigDecimal eur = p.get("amount").getAsBigDecimal();
            for (JsonElement c : st.seed.getAsJsonArray("currencies")) {
                JsonObject cur = c.getAsJsonObject();
                if (!cur.get("can_transfer").getAsBoolean()) continue;
                int id = cur.get("id").getAsInt();
                JsonObject opt = new JsonObject();
                opt.add("currency_name", cur.get("display_name"));
                opt.addProperty("currency", id);
                opt.addProperty("amount", st.fmt(eur.divide(st.rate(id), 12, RoundingMode.HALF_UP), id));
                options.add(opt);
            }
        }
        o.add("payment_options", options);
        JsonObject eq = new JsonObject();
        eq.add("amount", p.get("amount"));
        eq.addProperty("currency_id", EUR);
        JsonObject extra = new JsonObject();
        extra.add("equivalent_value", eq);
        o.add("extra", extra);
        return o;
    }

    private JsonObject payment(String id) throws HttpError {
        JsonObject p = st.payments.get(id);
        if (p == null) throw new HttpError(404, "paymentNotFound", "Unknown payment.");
        return p;
    }

    private void payments() {
        s.on("PATCH", V2 + "payment/", r -> paymentView(payment(need(r, "payment_id")), "true".equals(r.param("payment_option_enable"))));
        s.on("GET", V2 + "payment/active/last/", r -> {
            String merchant = need(r, "merchant_id");
            JsonObject last = null;
            for (JsonObject p : st.payments.values()) {
                if (p.get("source_id").getAsString().equals(merchant) && p.get("status").getAsString().equals("Pending")) last = p;
            }
            if (last == null) throw new HttpError(404, "paymentNotFound", "No active payment.");
            JsonObject o = new JsonObject();
            o.add("payment_id", last.get("id"));
            return o;
        });
        s.on("POST", V2 + "payment/crypto/", r -> {
            JsonObject p = payment(need(r, "payment_id"));
            if (!p.get("status").getAsString().equals("Pending")) throw new HttpError(400, "paymentProcessed", "Payment is not open.");
            int currency = Integer.parseInt(need(r, "currency"));
            BigDecimal amount = new BigDecimal(need(r, "amount"));
            if (r.user.balance(currency).compareTo(amount) < 0) throw new HttpError(400, "productInsufficientAmount", "Insufficient balance.");
            int paymentId = Integer.parseInt(p.get("id").getAsString().replaceAll("\\D", ""));
            JsonObject extra = new JsonObject();
            extra.addProperty("paymentId", paymentId);
            extra.add("store", p.get("store"));
            extra.add("amount_euro", p.get("amount"));
            st.move(r.user, currency, amount, 0, 0, extra);
            st.move(st.user(p.get("merchant").getAsString()), currency, amount, 0, 1, extra);
            p.addProperty("status", "Paid");
            addLoyalty(r.user, p, paymentId);
            return ok();
        });
        s.on("PATCH", V2 + "withdraw/", r -> {
            int currency = Integer.parseInt(need(r, "currency"));
            BigDecimal amount = new BigDecimal(need(r, "amount"));
            String address = need(r, "address");
            if (amount.signum() <= 0) throw new HttpError(400, "withdrawLimitExceededMin", "amount: Too small.");
            if (r.user.balance(currency).compareTo(amount) < 0) throw new HttpError(400, "transferLimitExceeded", "Insufficient balance.");
            String[] w = wallets.get(address);
            if (w != null) {
                if (w[0].equals(r.user.email)) throw new HttpError(400, "internalAddressInvalid", "address: own wallet.");
                JsonObject extra = new JsonObject();
                extra.addProperty("address_to", address);
                extra.addProperty("amount_euro", st.fmt(amount.multiply(st.rate(currency)), EUR));
                st.move(r.user, currency, amount, 5, 0, extra);
                st.move(st.user(w[0]), Integer.parseInt(w[1]), amount, 5, 1, extra);
                return ok();
            }
            if (!address.matches("[A-Za-z0-9]{20,}")) throw new HttpError(400, "externalAddressInvalid", "address: invalid.");
            String session = r.header("X-GCR-WithdrawSessionID");
            if (session == null || session.isEmpty()) throw new HttpError(400, "invalidSession", "Withdraw session missing.");
            JsonObject wd = new JsonObject();
            wd.addProperty("user", r.user.email);
            wd.addProperty("currency", currency);
            wd.addProperty("amount", amount.toPlainString());
            wd.addProperty("address", address);
            wd.addProperty("session", session);
            String code = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            st.withdrawals.put(code, wd);
            Map<String, String> m = ok();
            m.put("status", "confirmationSent");
            return m;
        });
        s.on("PATCH", "/api/v2/withdraw/([^/]+)", r -> {
            JsonObject wd = st.withdrawals.remove(r.match.group(1));
            if (wd == null || !wd.get("user").getAsString().equals(r.user.email)) throw new HttpError(400, "invalidTokenProvided", "Invalid or used code.");
            int currency = wd.get("currency").getAsInt();
            BigDecimal amount = wd.get("amount").getAsBigDecimal();
            if (r.user.balance(currency).compareTo(amount) < 0) throw new HttpError(400, "withdrawFailed", "Insufficient balance.");
            JsonObject extra = new JsonObject();
            extra.add("address_to", wd.get("address"));
            extra.addProperty("withdraw_fee_amount", st.fmt(amount.multiply(FEE), currency));
            st.move(r.user, currency, amount, 2, 0, extra);
            return null;
        });
    }

    /** A paid purchase earns a reward to claim in three parts (receipt photo, answer, rating). */
    private void addLoyalty(User u, JsonObject p, int paymentId) {
        BigDecimal reward = p.get("amount").getAsBigDecimal().multiply(new BigDecimal("0.01"));
        String third = reward.divide(new BigDecimal(3), 2, RoundingMode.HALF_UP).toPlainString();
        JsonObject l = new JsonObject();
        l.addProperty("user", u.email);
        JsonObject claimed = new JsonObject();
        claimed.addProperty("photo_amount", "0");
        claimed.addProperty("photo_uploaded", false);
        claimed.addProperty("photo_url", (String) null);
        claimed.addProperty("answer_amount", "0");
        claimed.addProperty("socialrating_amount", "0");
        JsonObject remaining = new JsonObject();
        remaining.addProperty("photo_amount_real", third);
        remaining.addProperty("answer_amount_real", third);
        remaining.addProperty("socialrating_amount_real", third);
        l.add("claimed", claimed);
        l.add("remaining", remaining);
        l.addProperty("created", now());
        l.add("store_name", p.get("store"));
        l.add("store_tags", new JsonArray());
        l.addProperty("store_type", "offline");
        l.addProperty("payment_id", paymentId);
        l.addProperty("initial_cashback_claim", "0");
        JsonObject cfg = new JsonObject();
        cfg.addProperty("initial_cashback_percentage", 0.0);
        cfg.addProperty("action_percentage", 1.0);
        l.add("reward_config", cfg);
        st.loyalty.put(paymentId, l);
    }

    // ---------------------------------------------------------------- messaging

    private void misc() {
        s.on("GET", V2 + "messaging/notification/preference", r -> {
            JsonArray a = new JsonArray();
            for (Map.Entry<Integer, Boolean> c : r.user.channels.entrySet()) a.add(channel(c.getKey(), c.getValue()));
            return a;
        });
        s.on("PUT", V2 + "messaging/notification/preference/([0-9]+)", r -> {
            int id = Integer.parseInt(r.match.group(1));
            if (!r.user.channels.containsKey(id)) throw new HttpError(404, "notFound", "Unknown channel.");
            r.user.channels.put(id, Boolean.parseBoolean(need(r, "enabled")));
            return channel(id, r.user.channels.get(id));
        });
        s.on("POST", V2 + "messaging/notification/token", r -> {
            r.user.fcmToken = need(r, "token");
            return null;
        });
        s.on("POST", V2 + "logout", r -> {
            r.user.fcmToken = null;
            return null;
        });
    }

    private static JsonObject channel(int id, boolean enabled) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("channel", id);
        o.addProperty("enabled", enabled);
        return o;
    }
}
