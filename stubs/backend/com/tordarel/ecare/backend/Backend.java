/*
 * Serves HTTP on a loopback port from a JSON data tree that it holds and changes in memory.
 * exchange reads the whole body and, under the instance lock that the public test helpers also
 * take, picks a branch by path: survey runs, image files, generated pages, the gateway form
 * answered with a 302, the payment result pages, and otherwise call. call finds the handler that
 * routes registered under the last path segment, checks the bearer session where one is needed and
 * runs the handler. Handlers share the numbers, users and bens objects and the session, code and
 * SMS maps. A Refusal becomes its code in ReturnInfo, a JSON error in a handler gives 400, and an
 * exception reaching exchange gives 500.
 */
package com.tordarel.ecare.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the operator's e-care backend (the JSON endpoints under /mcarev3/api/..., the
 * payment result landing pages), for the card payment gateway page (a billing service: it answers
 * unpaid unless a test sets {@link #gatewayPays}) and for the survey host's two calls.
 * It runs in-process on a free loopback port; the app reaches it through the system property
 * ecare.server. Its state is loaded from one data file (stubs/backend/data.json) and changes in
 * memory as the app calls it. Every endpoint is routed by the last path segment of the URL.
 * The images the data names ({server}/img/NAME.png) are plain placeholder PNGs kept in img/ beside
 * the data file; a web page the app opens ({server}/page/NAME) is a plain HTML page naming it.
 */
public final class Backend {

    /** The gateway stand-in answers unpaid (redirect to the fail URL) unless a test sets this. */
    public static volatile boolean gatewayPays;

    private static final String[] PROFILES = {"PP", "BB", "BA", "BM", "RA", "RM", "VB", "VA", "VM"};
    private static final String[] CHANNELS = {"CALL", "E_MAIL", "POST", "SMS", "APP", "SOCIAL"};
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter EVENT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter TRADE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter CURSOR = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    private static final int PAGE = 20;

    private interface Handler {
        JSONObject handle(JSONObject q, Session s) throws Exception;
    }

    private static final class Session {
        String user, msisdn, role;
        long until;
    }

    /** An error answer: the return code and the string-table key put in Description. */
    private static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        Refusal(int code, String key) {
            super(key);
            this.code = code;
        }
    }

    private final JSONObject d;
    private final JSONObject users, numbers;
    private final java.nio.file.Path images;
    private final HttpServer server;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, Boolean> needsSession = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> sms = new HashMap<>();
    private String newestSms;
    private final Map<String, JSONObject> surveys = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static Backend start() throws IOException {
        return start(System.getProperty("ecare.backend.data", "stubs/backend/data.json"));
    }

    public static Backend start(String dataFile) throws IOException {
        try {
            return new Backend(new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)),
                    Paths.get(dataFile).toAbsolutePath().resolveSibling("img"));
        } catch (JSONException e) {
            throw new IOException(dataFile + ": " + e.getMessage(), e);
        }
    }

    private Backend(JSONObject data, java.nio.file.Path images) throws IOException, JSONException {
        d = data;
        this.images = images;
        users = d.getJSONObject("users");
        numbers = d.getJSONObject("numbers");
        for (Iterator<String> i = numbers.keys(); i.hasNext(); ) {
            String m = i.next();
            numbers.getJSONObject(m).put("msisdn", m);
        }
        routes();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::exchange);
        server.start();
    }

    /** Base address, e.g. http://127.0.0.1:PORT, for the system property ecare.server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last SMS the backend sent to a number (verification codes, new passwords), or null. */
    public synchronized String lastSms(String msisdn) {
        return sms.get(norm(msisdn));
    }

    /** The text of the newest SMS the backend sent, or null. */
    public synchronized String newestSms() {
        return newestSms;
    }

    /** A value the backend holds for a number (e.g. its fcmToken), or "". */
    public synchronized String numberValue(String msisdn, String key) {
        return numbers.optJSONObject(norm(msisdn)).optString(key);
    }

    /** Sets a value the backend holds for a number, e.g. a test restoring what it changed (a JSON text for lists). */
    public synchronized void putNumberValue(String msisdn, String key, String json) throws JSONException {
        numbers.getJSONObject(norm(msisdn)).put(key, new JSONTokener(json).nextValue());
    }

    /** Ends every session, so the next call with an old token gets 205 (session expired). */
    public synchronized void expireSessions() {
        for (Session s : sessions.values()) s.until = 0;
    }

    // ---------------------------------------------------------------- the endpoints

    private void on(String name, boolean session, Handler h) {
        handlers.put(name, h);
        needsSession.put(name, session);
    }

    private void routes() {
        final boolean open = false, auth = true;

        // Bootstrap: texts and menu
        on("getResourceByLanguageVersion", open, (q, s) -> ok("version", d.getString("resourceVersion")));
        on("getResourceByLanguage", open, (q, s) -> ok("stringTable", strings(q.optString("language"))));
        on("getMenuVersion", open, (q, s) -> ok("version", d.getString("menuVersion")));
        on("getMenu", auth, (q, s) -> ok("menuItem", menu()));

        // Identity, login, registration
        on("logIn", open, (q, s) -> logIn(q, "username"));
        on("logInWithLoginAlias", open, (q, s) -> logIn(q, "loginalias"));
        on("autoLogIn", open, (q, s) -> {
            // The mobile network tells which SIM is calling, whatever msisdn the app sends.
            JSONObject n = numbers.optJSONObject(d.optString("networkMsisdn"));
            if (n == null) throw new Refusal(400, "unsuccessful_autologin3_text");
            return session(null, n, n.getString("role"));
        });
        on("getSubscriberInfo", open, (q, s) -> {
            JSONObject n = num(q);
            return ok("SubscriberInfo", o("subscriberId", n.getString("id"), "subscriberType", n.getString("type"),
                    "customerSegment", n.getString("segment"), "isFixed", fixed(n)));
        });
        on("accountBanBenMsisdn", auth, (q, s) -> ok("ban", banTree(num(q).getString("ban"))));
        on("getVerificationCode", open, (q, s) -> {
            JSONObject n = num(q);
            if (fixed(n)) throw new Refusal(400, "service_not_available_for_fix_number");
            sendCode(n.getString("msisdn"), n.getString("msisdn"));
            return ok();
        });
        on("verifyCode", open, (q, s) -> verify(q));
        on("getContactPhoneVerificationCode", open, (q, s) -> {
            JSONObject n = num(q);
            String phone = norm(n.optString("contactPhone"));
            if (!phone.startsWith("3897")) throw new Refusal(409, "contact_center_fix_registration");
            sendCode(n.getString("msisdn"), phone);
            return ok("contactPhone", phone);
        });
        on("verifyContactPhoneCode", open, (q, s) -> verify(q));
        on("getUsernames", auth, (q, s) -> {
            String m = num(q).getString("msisdn");
            JSONArray names = new JSONArray();
            for (Iterator<String> i = users.keys(); i.hasNext(); ) {
                String u = i.next();
                if (users.getJSONObject(u).getString("msisdn").equals(m)) names.put(u);
            }
            return ok("Usernames", names);
        });
        on("verifyContractPwd", auth, (q, s) -> {
            String pwd = num(q).optString("contractPwd");
            return ok("IsCorrect", !pwd.isEmpty() && pwd.equals(q.optString("contractPwd")));
        });
        on("isUniqueUsername", auth, (q, s) -> ok("IsUnique", !users.has(q.optString("username"))));
        on("registerUser", auth, (q, s) -> {
            String name = q.optString("username");
            JSONObject n = num(q);
            if (name.isEmpty() || users.has(name)) throw new Refusal(400, "username_already_exists");
            if (!passwordRule(q.optString("password"))) throw new Refusal(400, "txt_password_policy_message");
            String role = q.optBoolean("isContractPwdEntered") ? n.optString("masterRole", n.getString("role")) : n.getString("role");
            users.put(name, o("password", q.getString("password"), "msisdn", n.getString("msisdn"), "role", role,
                    "email", q.optString("email"), "firstName", q.optString("firstName"), "lastName", q.optString("LastName")));
            return ok();
        });
        on("forgotPassword", auth, (q, s) -> {
            JSONObject u = users.optJSONObject(q.optString("username"));
            JSONObject n = num(q);
            if (u == null || !u.getString("msisdn").equals(n.getString("msisdn")))
                throw new Refusal(400, "reset_password_request_failed");
            String password = "pw" + (100000 + random.nextInt(900000));
            u.put("password", password);
            text(fixed(n) ? n.optString("contactPhone") : n.getString("msisdn"), "Your new password: " + password);
            return ok();
        });
        on("getProfile", auth, (q, s) -> {
            JSONObject n = num(q);
            String pwd = n.optString("contractPwd");
            if (pwd.isEmpty() || !pwd.equals(q.optString("contractPassword"))) throw new Refusal(400, "invalid_contract_code");
            s.role = n.optString("masterRole", n.getString("role"));
            if (s.user != null && users.has(s.user)) users.getJSONObject(s.user).put("role", s.role);
            return ok("role", s.role);
        });
        on("changePassword", auth, (q, s) -> {
            JSONObject u = ownUser(q, s);
            if (!u.getString("password").equals(q.optString("oldPassword"))) throw new Refusal(400, "invalid_old_password");
            if (!passwordRule(q.optString("password"))) throw new Refusal(400, "txt_password_policy_message");
            u.put("password", q.getString("password"));
            return ok();
        });
        on("deleteUser", auth, (q, s) -> {
            ownUser(q, s);
            users.remove(s.user);
            sessions.values().removeIf(x -> s.user.equals(x.user));
            return ok();
        });

        // Home screen
        on("accountStatusForMsisdn", auth, (q, s) -> ok("AccountStatus", accountStatus(num(q))));
        on("getProfileInfo", auth, (q, s) -> ok("ProfileInfo", o("accountDetails", profile(num(q)))));
        on("getAcuWeatherForecast", auth, (q, s) -> {
            int hour = LocalTime.now().getHour();
            return ok("header_msg", hour < 5 || hour >= 18 ? "header_greeting_night" : hour < 12 ? "header_greeting_morning" : "header_greeting_day",
                    "weather_icon", d.optString("weather", "/"));
        });
        on("getConsents", auth, (q, s) -> ok("GetConsents", consents(num(q))));
        on("updateConsents", auth, (q, s) -> {
            JSONObject c = num(q).getJSONObject("consents");
            JSONArray groups = q.optJSONArray("ConsentGroup");
            for (int g = 0; groups != null && g < groups.length(); g++) {
                JSONArray list = groups.getJSONObject(g).optJSONArray("Consents");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject consent = list.getJSONObject(i);
                    String code = consent.getString("consentCode");
                    c.put(code, consent.optString("checked", "N/A"));
                    JSONArray attributes = consent.optJSONArray("Attributes");
                    if ("DM".equals(code) && attributes != null) {
                        JSONArray on = new JSONArray();
                        for (int a = 0; a < attributes.length(); a++) on.put(attributes.getJSONObject(a).getString("attributeValue"));
                        c.put("channels", on);
                    }
                }
            }
            return ok();
        });
        on("checkVaultTariff", auth, (q, s) -> ok("CheckVaultTariff", o("showmilestones", num(q).has("vault"))));
        on("getOffers", auth, (q, s) -> ok("Offers", list(num(q), "offers")));
        on("markOfferSeen", auth, (q, s) -> {
            if (!removeOffer(num(q), q.optString("offerId"))) throw new Refusal(400, "error_mark_offer_seen");
            return ok();
        });
        on("getPopupInfo", auth, (q, s) -> popupInfo(num(q)));
        on("getOrderStatus", auth, (q, s) -> {
            JSONObject n = numbers.optJSONObject(norm(q.optString("msisdn")));
            JSONObject order = n == null ? null : n.optJSONObject("order");
            return ok("GetOrderStatus", order == null ? new JSONObject() : order);
        });

        // Services and packages
        on("getOptions", auth, (q, s) -> ok("Options", options(num(q), q.optString("tag"))));
        on("setOptionStatus", auth, (q, s) -> setOptionStatus(num(q), q));
        on("checkSwapPromoElg", auth, (q, s) -> {
            String last = num(q).optString("lastSwap");
            LocalDate next = last.isEmpty() ? null : LocalDate.parse(last).plusDays(30);
            boolean eligible = next == null || !next.isAfter(LocalDate.now());
            return ok("CheckSwapPromo", o("swapPromoEligible", eligible,
                    "nextSwapDate", eligible ? null : next.atStartOfDay().format(EVENT)));
        });
        on("logTermsOfUse", auth, (q, s) -> {
            list(num(q), "termsAccepted").put(q.optString("promoId"));
            return ok();
        });

        // Bills and payments
        on("getLastBills", auth, (q, s) -> ok("BillInfo", bills(q)));
        on("getSummaryBill", auth, (q, s) -> ok("SummaryBill", summary(q.optString("benID"), bill(q.optString("benID"), q.optString("billID")))));
        on("getItemizedBill", auth, (q, s) -> itemized(q, false));
        on("getUnbilledItemizedBill", auth, (q, s) -> itemized(q, true));
        on("getBillPDF", auth, (q, s) -> {
            String ben = q.optString("ben");
            JSONObject b = bill(ben, q.optString("billSeqNr"));
            return ok("getBillPDF", o("getBillPDFBytes", Base64.getEncoder().encodeToString(pdf(
                    "Bill " + b.getString("month") + "/" + b.getString("year") + "  ben " + ben + "  amount "
                            + String.format(Locale.ROOT, "%.2f", billAmount(ben, b)) + " MKD"))));
        });
        on("validateEbill", auth, (q, s) -> ok("ValidateEbill", o("responseCode", ebillCheck(num(q), q))));
        on("activateEbill", auth, (q, s) -> {
            JSONObject n = num(q);
            String code = ebillCheck(n, q);
            if (code.equals("1")) ben(n.getString("ben")).put("ebill", q.getString("email"));
            return ok("ActivateEbill", o("responseCode", code));
        });
        on("checkPromisedPayment", auth, (q, s) -> {
            JSONObject n = num(q), ben = ben(n.getString("ben"));
            int code = openAmount(n.getString("ben")) <= 0 ? 1 : ben.has("promiseUntil") ? 2 : 3;
            String date = code == 2 ? ben.getString("promiseUntil") : LocalDate.now().plusDays(7).format(DMY);
            return ok("code", code, "date", date, "ban", n.getString("ban"), "eligible", code == 3,
                    "status", code == 3 ? "eligible" : "not eligible");
        });
        on("createPromisedPayment", auth, (q, s) -> {
            JSONObject n = num(q), ben = ben(n.getString("ben"));
            if (ben.has("promiseUntil") || openAmount(n.getString("ben")) <= 0) return ok("date", "", "status", "rejected");
            ben.put("promiseUntil", LocalDate.now().plusDays(7).format(DMY));
            return ok("date", ben.getString("promiseUntil"), "status", "ok");
        });

        // Prepaid and credit
        on("getLastRechargeEntries", auth, (q, s) -> {
            JSONArray all = list(num(q), "recharges"), items = new JSONArray();
            for (int i = 0; i < all.length() && i < q.optInt("entryCount", 6); i++) {
                JSONArray r = all.getJSONArray(i);
                items.put(o("rechageAmount", r.getInt(1), "rechargeType", r.getString(2), "DateOfRecharge", date(LocalDate.parse(r.getString(0)))));
            }
            return ok("Recharges", o("RechargeItem", items));
        });
        on("requestSosCredit", auth, (q, s) -> {
            JSONObject n = num(q);
            if (!prepaid(n) || n.optBoolean("sosTaken")) throw new Refusal(400, "sos_credit_request_failed");
            n.put("sosTaken", true);
            recharge(n, d.getInt("sosCredit"), "SOS");
            return ok();
        });
        on("voucherRecharge", auth, (q, s) -> {
            JSONObject n = num(q);
            if (!prepaid(n)) throw new Refusal(400, "invalid_msisdn");
            Object value = d.getJSONObject("vouchers").remove(q.optString("rechargeCode"));
            if (value == null) throw new Refusal(400, "invalid_voucher_code");
            recharge(n, ((Number) value).intValue(), "Voucher");
            return ok();
        });
        on("sosRecharge", auth, (q, s) -> {
            JSONObject n = num(q);
            JSONArray to = q.optJSONArray("sosNumbers");
            if (to == null || to.length() == 0) throw new Refusal(400, "required_at_least_1_msisdn");
            for (int i = 0; i < to.length(); i++)
                if (!norm(to.getJSONObject(i).optString("sosNumber")).startsWith("3897")) throw new Refusal(400, "invalid_msisdn");
            for (int i = 0; i < to.length(); i++)
                text(to.getJSONObject(i).getString("sosNumber"), n.getString("msisdn") + ": " + q.optString("message"));
            return ok();
        });
        on("transferCreditPostpaidToPrepaid", auth, (q, s) -> {
            JSONObject n = num(q);
            JSONObject to = numbers.optJSONObject(norm(q.optString("recipientMsisdn")));
            double amount = q.optDouble("amount", 0);
            if (prepaid(n) || to == null || !prepaid(to)) throw new Refusal(400, "invalid_msisdn");
            if (!(amount > 0) || amount > d.getDouble("transferMax")) throw new Refusal(400, "invalid_amount");
            recharge(to, (int) amount, "Transfer");
            list(n, "charges").put(o("oneTimeChargesType", "Credit transfer", "oneTimeChargesAmount", amount,
                    "oneTimeChargesVAT", 0.0, "oneTimeChargesEffectiveDate", LocalDate.now().format(DMY)));
            return ok();
        });

        // Tariff change
        on("allowTC", auth, (q, s) -> ok("AllowTC", allowTC(num(q))));
        on("eligible", auth, (q, s) -> {
            JSONArray promos = tariff(q.optString("tariffId")).optJSONArray("promotions"), list = new JSONArray();
            for (int i = 0; promos != null && i < promos.length(); i++) list.put(o("productName", promos.getString(i)));
            return ok("Eligible", o("addPromotionsList", list));
        });
        on("checkEmbgForMsisdn", auth, (q, s) -> ok("GetTokenForCemSelfcare", o("validEmbgForMsisdn", embgMatches(num(q), q.optString("lastEmbgNumbers")))));
        on("eligibleSubmit", auth, (q, s) -> {
            JSONObject n = num(q);
            tariff(q.optString("tariffId"));
            String message;
            if (overdue(n)) message = "Cannot activate, overdue balance is not 0";
            else if (recentTariffChange(n)) message = "The product is in process od activation, or is already activated, please refresh";
            else {
                n.put("tariff", q.getString("tariffId")).put("tariffChanged", LocalDate.now().toString());
                message = "Success";
            }
            return ok("EligibleSubmit", o("statusMessage", message));
        });

        // Profile, consents, push
        on("updateCustomerData", auth, (q, s) -> {
            JSONObject n = num(q);
            if (q.has("contactPhone")) n.put("contactPhone", norm(q.getString("contactPhone")));
            if (q.has("contactEmail")) n.put("contactEmail", q.getString("contactEmail"));
            return ok();
        });
        on("addFCMDeviceToken", auth, (q, s) -> {
            num(q).put("fcmToken", q.optString("token"));
            return ok();
        });
        on("removeFCMDeviceTokens", auth, (q, s) -> {
            num(q).remove("fcmToken");
            return ok();
        });
        on("setFCMRead", auth, (q, s) -> {
            list(num(q), "fcmRead").put(q.optString("fcmId"));
            return ok();
        });

        // Products
        on("getVaultStatus", auth, (q, s) -> ok("VaultStatus", o("vaultRemaining", vault(num(q)).getString("remaining"))));
        on("tradeHistory", auth, (q, s) -> {
            JSONObject n = num(q);
            JSONArray history = vault(n).getJSONArray("history"), list = new JSONArray();
            for (int i = 0; i < history.length(); i++) {
                JSONArray h = history.getJSONArray(i);
                list.put(o("dateentered", h.getString(0), "deductedgb", h.getString(1), "msisdn", n.getString("msisdn"),
                        "productid", h.getString(2), "ban", n.getString("ban"), "productdescription", h.getString(3)));
            }
            return ok("TradeHistory", list);
        });
        on("accountRecovery", auth, (q, s) -> {
            JSONObject n = numbers.optJSONObject(norm(q.optString("msisdn").isEmpty() ? s.msisdn : q.getString("msisdn")));
            if (n == null || !hasActive(n, "netflix")) throw new Refusal(400, "netflix_unsuccesful");
            text(fixed(n) ? n.optString("contactPhone") : n.getString("msisdn"), "Netflix account recovery link: " + url() + "/netflix");
            return ok();
        });
        on("esgGetOptions", auth, (q, s) -> {
            JSONObject esg = num(q).optJSONObject("esg");
            if (esg == null) throw new Refusal(400, "service_unavailable_northbound");
            return ok("EsgGetOptions", esg);
        });

        // Support, stores, technician
        on("insertTT", open, (q, s) -> {
            if (q.optString("desc").trim().isEmpty() || !q.optString("email").contains("@")) throw new Refusal(400, "send_support_email_failed");
            list(d, "tickets").put(q);
            return ok();
        });
        on("sendMail", open, (q, s) -> {
            list(d, "mails").put(q);
            return ok();
        });
        on("insertFreeCall", auth, (q, s) -> {
            JSONObject n = num(q);
            boolean first = !n.has("callBack");
            n.put("callBack", LocalDateTime.now().format(EVENT));
            return ok("InsertFreeCall", o("isSuccessful", first));
        });
        on("getTokenForCemSelfcare", auth, (q, s) -> {
            if (!fixed(num(q))) throw new Refusal(400, "service_unavailable_northbound");
            return ok("GetTokenForCemSelfcare", o("status", "ok", "token", UUID.randomUUID().toString()));
        });
        on("getStores", open, (q, s) -> {
            JSONArray stores = new JSONArray(d.getJSONArray("stores").toString().replace("{server}", url()));
            for (int i = 0; i < stores.length(); i++) stores.getJSONObject(i).put("isOpen", isOpen(stores.getJSONObject(i)));
            return ok("Stores", stores);
        });
        on("getFCMInbox", auth, (q, s) -> {
            JSONObject n = num(q);
            JSONArray sent = n.optJSONArray("inbox"), read = list(n, "fcmRead"), inbox = new JSONArray();
            for (int i = 0; sent != null && i < sent.length(); i++) {
                JSONObject m = new JSONObject(sent.getJSONObject(i).toString());
                m.put("validTo", LocalDate.parse(m.getString("validTo")).format(DateTimeFormatter.ofPattern("dd-MMM-yy", Locale.ENGLISH)));
                boolean seen = false;
                for (int r = 0; r < read.length(); r++) seen |= read.getString(r).equals(m.getString("fcmId"));
                m.put("read", seen);
                inbox.put(m);
            }
            return ok("InboxList", inbox);
        });

        // Knowledge base: articles whose name or content holds the query; feedback counts per article
        on("searchKnowledgeBase", auth, (q, s) -> {
            JSONArray all = d.getJSONArray("articles"), found = new JSONArray();
            String query = q.optString("query").trim().toLowerCase(Locale.ROOT);
            for (int i = 0; i < all.length() && !query.isEmpty(); i++) {
                JSONObject a = all.getJSONObject(i);
                if ((a.getString("name") + " " + a.getString("content")).toLowerCase(Locale.ROOT).contains(query)) found.put(o("id", a.getString("id"), "name", a.getString("name")));
            }
            return ok("Articles", found);
        });
        on("getArticleByContent", auth, (q, s) -> {
            JSONObject a = article(q);
            return ok("title", a.getString("name"), "content", a.getString("content"));
        });
        on("postArticleFeedback", auth, (q, s) -> {
            JSONObject a = article(q);
            a.put("helpful", a.optInt("helpful") + ("1".equals(q.optString("feedback")) ? 1 : 0));
            return ok();
        });
    }

    // ---------------------------------------------------------------- identity

    private JSONObject logIn(JSONObject q, String key) throws Exception {
        JSONObject l = q.optJSONObject("LogInObject");
        if (l == null) throw new Refusal(400, "login_request_failed");
        String name = l.optString(key);
        if (key.equals("loginalias")) {
            String alias = name;
            name = "";
            for (Iterator<String> i = users.keys(); i.hasNext(); ) {
                String u = i.next();
                if (users.getJSONObject(u).optString("email").equalsIgnoreCase(alias)) name = u;
            }
        }
        JSONObject u = users.optJSONObject(name);
        if (u == null || !u.getString("password").equals(l.optString("password"))) throw new Refusal(400, "invalid_credentials");
        return session(name, numbers.getJSONObject(u.getString("msisdn")), u.getString("role"));
    }

    private JSONObject session(String user, JSONObject n, String role) throws JSONException {
        Session s = new Session();
        s.user = user;
        s.msisdn = n.getString("msisdn");
        s.role = role;
        s.until = System.currentTimeMillis() + d.getLong("sessionMinutes") * 60_000L;
        String token = UUID.randomUUID().toString();
        sessions.put(token, s);
        return ok("userToken", token, "msisdn", s.msisdn, "banID", n.getString("ban"), "benID", n.getString("ben"), "role", role);
    }

    /** The app's rule: at least 8 characters with a letter, a digit and one of !@#$%^&*._- */
    private static boolean passwordRule(String p) {
        return p.length() >= 8 && p.matches("(?s)(?=.*\\p{L})(?=.*\\d)(?=.*[!@#$%^&*._-]).*");
    }

    private void sendCode(String key, String to) {
        String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        codes.put(key, code);
        text(to, code); // the app puts the SMS text into the code field as it is
    }

    private JSONObject verify(JSONObject q) throws Exception {
        JSONObject n = num(q);
        String code = codes.get(n.getString("msisdn"));
        if (code == null || !code.equals(q.optString("smsCode").trim())) throw new Refusal(406, "verify_code_request_failed");
        codes.remove(n.getString("msisdn"));
        return session(null, n, n.getString("role"));
    }

    private JSONObject ownUser(JSONObject q, Session s) throws Refusal {
        JSONObject u = users.optJSONObject(q.optString("username"));
        if (u == null || !q.optString("username").equals(s.user)) throw new Refusal(400, "service_unavailable_northbound");
        return u;
    }

    private void text(String to, String message) {
        sms.put(norm(to), message);
        newestSms = message;
        System.out.println("[backend] SMS to " + norm(to) + ": " + message);
    }

    // ---------------------------------------------------------------- texts and menu

    private JSONObject strings(String language) throws Exception {
        JSONObject all = d.getJSONObject("strings");
        if (!language.matches("mk|en|sq")) throw new Refusal(400, "language_change_failed");
        JSONObject table = new JSONObject(all.getJSONObject("en").toString().replace("{server}", url()));
        JSONObject own = all.getJSONObject(language);
        for (Iterator<String> i = own.keys(); i.hasNext(); ) {
            String k = i.next();
            table.put(k, own.getString(k).replace("{server}", url()));
        }
        return table;
    }

    /** Builds the tree from the flat "menu" map: order -> "tag|screen|profiles" ("*", "-PP", "PP", ""). */
    private JSONArray menu() throws JSONException {
        JSONObject flat = d.getJSONObject("menu");
        List<String> ids = new ArrayList<>();
        for (Iterator<String> i = flat.keys(); i.hasNext(); ) ids.add(i.next());
        ids.sort(Backend::compareOrder);
        Map<String, JSONArray> children = new HashMap<>();
        JSONArray root = new JSONArray();
        children.put("", root);
        for (String id : ids) {
            String[] f = flat.getString(id).split("\\|", -1);
            JSONObject access = new JSONObject();
            for (String p : PROFILES) {
                boolean visible = f[2].equals("*") || (f[2].startsWith("-") ? !f[2].contains(p) : f[2].contains(p));
                access.put(p, visible ? "1" : "0");
            }
            JSONArray kids = new JSONArray();
            children.put(id, kids);
            int dot = id.lastIndexOf('.');
            children.get(dot < 0 ? "" : id.substring(0, dot)).put(o("order", id, "tag", f[0], "screen", f[1],
                    "isHidden", "0", "profileAccess", access, "menuItem", kids));
        }
        return root;
    }

    private static int compareOrder(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c = Integer.compare(Integer.parseInt(x[i]), Integer.parseInt(y[i]));
            if (c != 0) return c;
        }
        return Integer.compare(x.length, y.length);
    }

    // ---------------------------------------------------------------- numbers, home screen

    private JSONObject article(JSONObject q) throws Exception {
        JSONArray all = d.getJSONArray("articles");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("id").equals(q.optString("articleId"))) return all.getJSONObject(i);
        throw new Refusal(400, "knowledge_base_query_failed");
    }

    private JSONObject num(JSONObject q) throws Refusal {
        JSONObject n = numbers.optJSONObject(norm(q.optString("msisdn")));
        if (n == null) throw new Refusal(400, "invalid_msisdn");
        return n;
    }

    /** 389XXXXXXXX from +389…, 00389…, 389… or 0… */
    private static String norm(String m) {
        String digits = m == null ? "" : m.replaceAll("\\D", "");
        if (digits.startsWith("00")) digits = digits.substring(2);
        else if (digits.startsWith("0")) digits = "389" + digits.substring(1);
        return digits;
    }

    private static boolean prepaid(JSONObject n) {
        return "PREPAID".equals(n.optString("type"));
    }

    private static boolean fixed(JSONObject n) {
        return n.optBoolean("fixed");
    }

    private static JSONArray list(JSONObject n, String name) throws JSONException {
        if (!n.has(name)) n.put(name, new JSONArray());
        return n.getJSONArray(name);
    }

    private JSONObject tariff(String id) throws Refusal {
        JSONObject t = d.optJSONObject("tariffs") == null ? null : d.optJSONObject("tariffs").optJSONObject(id);
        if (t == null) throw new Refusal(400, "service_unavailable_northbound");
        return t;
    }

    private JSONObject banTree(String ban) throws JSONException {
        Map<String, JSONArray> bens = new LinkedHashMap<>();
        for (Iterator<String> i = numbers.keys(); i.hasNext(); ) {
            JSONObject n = numbers.getJSONObject(i.next());
            if (!n.getString("ban").equals(ban)) continue;
            bens.computeIfAbsent(n.getString("ben"), k -> new JSONArray()).put(o("msisdn", n.getString("msisdn"), "isFixed", fixed(n)));
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, JSONArray> e : bens.entrySet()) list.put(o("benId", e.getKey(), "msisdns", e.getValue()));
        return o("banId", ban, "bens", list);
    }

    private JSONObject accountStatus(JSONObject n) throws Exception {
        JSONObject t = tariff(n.getString("tariff"));
        JSONObject a = o("basicTariffName", t.getString("name"), "basicTariffId", n.getString("tariff"), "Bundles", bundles(n, t));
        if (prepaid(n)) {
            a.put("actualCreditStatus", n.getDouble("balance"));
            JSONArray special = new JSONArray(), mine = list(n, "specialTariffs");
            for (int i = 0; i < mine.length(); i++) {
                JSONObject st = new JSONObject(mine.getJSONObject(i).toString());
                Object till = st.remove("validTill"); // optional, as in api.md
                special.put(till == null ? st : st.put("validTillDate", date(LocalDate.parse((String) till)).put("hour", "23")));
            }
            a.put("SpecialTariffs", special);
        } else {
            JSONArray events = unbilledEvents(n);
            double unbilled = sum(events, 6);
            JSONArray charges = list(n, "charges");
            for (int i = 0; i < charges.length(); i++) unbilled += charges.getJSONObject(i).getDouble("oneTimeChargesAmount");
            a.put("actualCreditStatus", unbilled).put("Free", usage(events, true, false)).put("Paid", usage(events, false, false))
                    .put("OneTimeCharges", charges);
        }
        JSONObject v = n.optJSONObject("vault");
        if (v != null) {
            a.put("VaultBundle", o("active", true, "show", true, "name", "Net Sef", "unit", "GB", "maxQuota", v.getString("maxQuota"),
                    "remaining", v.getString("remaining"), "available", v.getString("remaining"), "bcUsed", v.getString("bcUsed")));
        }
        return a;
    }

    /** The tariff's bundle plus one per active option that carries a quota. */
    private JSONArray bundles(JSONObject n, JSONObject t) throws JSONException {
        JSONArray list = new JSONArray();
        JSONObject usage = n.optJSONObject("usage") == null ? new JSONObject() : n.getJSONObject("usage");
        if (t.has("max")) list.put(o("title", t.getString("name"), "max", t.getString("max"), "unit", t.getString("unit"),
                "usage", usage.optString(n.getString("tariff"), "0")));
        JSONObject active = n.getJSONObject("options");
        for (Iterator<String> i = active.keys(); i.hasNext(); ) {
            String id = i.next();
            JSONObject opt = d.getJSONObject("options").optJSONObject(id);
            if (opt == null || !opt.has("max")) continue;
            LocalDate till = LocalDate.parse(active.getString(id)).plusDays(opt.getInt("days"));
            list.put(o("title", opt.getString("name"), "max", opt.getString("max"), "unit", opt.getString("unit"),
                    "usage", usage.optString(id, "0"), "validTillDate", date(till).put("hour", "23")));
        }
        return list;
    }

    private JSONArray profile(JSONObject n) throws Exception {
        JSONArray items = new JSONArray();
        JSONObject p = n.getJSONObject("profile");
        for (Iterator<String> i = p.keys(); i.hasNext(); ) {
            String k = i.next();
            items.put(o("itemName", k, "itemValue", p.getString(k)));
        }
        Map<String, String> live = new LinkedHashMap<>();
        live.put("txt_my_profile_tariff_name", tariff(n.getString("tariff")).getString("name"));
        live.put("txt_my_profile_status", n.getString("status"));
        live.put("txt_my_profile_contract", LocalDate.parse(n.getString("validTill")).format(DMY));
        if (!fixed(n)) live.put("txt_my_profile_puk", n.optString("puk"));
        live.put("txt_my_profile_ebill", prepaid(n) ? "" : ben(n.getString("ben")).optString("ebill"));
        live.put("txt_my_profile_contact_phone", n.optString("contactPhone"));
        live.put("txt_my_profile_contact_email", n.optString("contactEmail"));
        for (Map.Entry<String, String> e : live.entrySet()) items.put(o("itemName", e.getKey(), "itemValue", e.getValue()));
        return items;
    }

    private JSONObject consents(JSONObject n) throws JSONException {
        JSONObject c = n.getJSONObject("consents");
        String on = list(c, "channels").toString();
        JSONArray values = new JSONArray();
        for (String ch : CHANNELS) values.put(o("value", ch, "checked", on.contains("\"" + ch + "\"") ? "YES" : "NO"));
        JSONArray list = new JSONArray()
                .put(o("consentCode", "DM", "consentDescription", "Direct marketing", "userQuestion", "May we send you offers?",
                        "checked", c.optString("DM", "N/A"), "AttributeList", new JSONArray().put(o("attributeCode", "CHANNEL",
                                "attributeDescription", "Channel", "minimumRequired", "0", "maximumAllowed", "6", "ListValueList", values))))
                .put(o("consentCode", "PROFILING", "consentDescription", "Profiling", "userQuestion", "May we tailor offers to you?",
                        "checked", c.optString("PROFILING", "N/A")));
        return o("ConsentGroupList", new JSONArray().put(o("groupCode", "G1", "ConsentList", list)));
    }

    /** An overdue unpaid bill gives the overdue pop-up; otherwise the gifts the number may take and lacks (popup_promo), or else each such promotion. */
    private JSONObject popupInfo(JSONObject n) throws Exception {
        JSONArray bills = prepaid(n) ? new JSONArray() : ben(n.getString("ben")).getJSONArray("bills");
        for (int i = 0; i < bills.length(); i++) {
            if (!bills.getJSONObject(i).optBoolean("paid") && dueDate(bills.getJSONObject(i)).isBefore(LocalDate.now())) {
                return ok("PopupInfo", o("promo", "", "promoSegment", "", "typeOfPopup", "", "overdueamount", true));
            }
        }
        JSONArray popups = new JSONArray(), gifts = new JSONArray();
        JSONArray promos = options(n, "promo").optJSONArray("Promotions");
        for (int i = 0; promos != null && i < promos.length(); i++) {
            JSONObject p = promos.getJSONObject(i);
            boolean gift = d.getJSONObject("options").getJSONObject(p.getString("id")).optBoolean("gift");
            if (!p.getBoolean("status")) (gift ? gifts : popups).put(o("promo", p.getString("id"), "bpoName", p.getString("name"), "promoSegment", "popup",
                    "typeOfPopup", gift ? "popup_promo" : "popup", "overdueamount", false, "description", p.getString("description")));
        }
        return ok("PopupInfo", gifts.length() > 0 ? gifts : popups);
    }

    private static boolean removeOffer(JSONObject n, String id) throws JSONException {
        JSONArray offers = list(n, "offers");
        for (int i = 0; i < offers.length(); i++) {
            if (offers.getJSONObject(i).optString("id").equals(id)) {
                offers.remove(i);
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- options

    private static boolean fits(JSONObject n, JSONObject opt) {
        switch (opt.optString("for")) {
            case "prepaid": return prepaid(n);
            case "postpaid": return !prepaid(n) && !fixed(n);
            case "mobile": return !fixed(n);
            case "fixed": return fixed(n);
            case "business": return "BUSINESS".equals(n.optString("segment"));
            default: return true;
        }
    }

    private static boolean tagged(JSONObject opt, String tag) {
        return (" " + opt.optString("tags") + " ").contains(" " + tag + " ");
    }

    private boolean hasActive(JSONObject n, String tag) throws JSONException {
        for (Iterator<String> i = n.getJSONObject("options").keys(); i.hasNext(); ) {
            JSONObject opt = d.getJSONObject("options").optJSONObject(i.next());
            if (opt != null && tagged(opt, tag)) return true;
        }
        return false;
    }

    private JSONObject options(JSONObject n, String tag) throws JSONException {
        JSONObject all = d.getJSONObject("options"), active = n.getJSONObject("options"), result = new JSONObject();
        for (Iterator<String> i = all.keys(); i.hasNext(); ) {
            String id = i.next();
            JSONObject opt = all.getJSONObject(id);
            boolean on = active.has(id);
            boolean include;
            switch (tag) {
                case "active": include = on; break;
                case "swap_active": include = on && tagged(opt, "swap"); break;
                case "swap_eligible": include = !on && tagged(opt, "swap"); break;
                case "netflix_active": include = on && tagged(opt, "netflix"); break;
                case "netflix": include = !on && tagged(opt, "netflix"); break;
                // only the milestones the remaining vault covers now (the app's vaultdeduct is its copy of that remainder)
                case "vault": include = tagged(opt, tag) && n.has("vault") && opt.optDouble("milestone") <= n.getJSONObject("vault").optDouble("remaining"); break;
                default: include = tagged(opt, tag);
            }
            // the vault's category answers with an empty list when the remainder covers none of its milestones
            if (tag.equals("vault") && tagged(opt, tag) && n.has("vault") && fits(n, opt) && !result.has(opt.getString("cat"))) result.put(opt.getString("cat"), new JSONArray());
            if (!include || !fits(n, opt)) continue;
            String validity = String.valueOf(opt.getInt("days")), remaining = "";
            if (on) {
                LocalDate from = LocalDate.parse(active.getString(id)), to = from.plusDays(opt.getInt("days"));
                if (tag.equals("active")) validity = "<validity_from> " + from.format(DMY) + " <validity_to> " + to.format(DMY);
                remaining = Math.max(0, to.toEpochDay() - LocalDate.now().toEpochDay()) + " days";
            }
            double price = Double.parseDouble(opt.getString("price"));
            String category = tag.equals("active") ? "Active" : opt.getString("cat");
            if (!result.has(category)) result.put(category, new JSONArray());
            result.getJSONArray(category).put(o("id", id, "name", opt.getString("name"), "description", opt.getString("desc"),
                    "IsEditable", true, "price", opt.getString("price"), "validityType", "days", "validity", validity,
                    "status", on, "type", opt.getString("type"), "termsOfUseKey", opt.opt("terms"), "remainingUnits", remaining,
                    "sufficientAmountPP", !prepaid(n) || n.getDouble("balance") >= price, "vaultMilestone", opt.opt("milestone")));
        }
        return result;
    }

    private JSONObject setOptionStatus(JSONObject n, JSONObject q) throws Exception {
        String id = q.optString("optionID");
        JSONObject opt = d.getJSONObject("options").optJSONObject(id), active = n.getJSONObject("options");
        if (opt == null || !fits(n, opt)) throw new Refusal(400, "service_activation_request_failed");
        if (!q.optBoolean("status")) {
            if (active.remove(id) == null) throw new Refusal(400, "service_activation_request_failed");
            return answer(200, "option_deactivated");
        }
        // A milestone is exchanged again while the remainder covers it (the app checks only that before an exchange).
        if (active.has(id) && !opt.has("milestone")) throw new Refusal(409, "conflict_product_already_activated");
        StringBuilder conflicts = new StringBuilder();
        JSONArray with = opt.optJSONArray("conflicts");
        for (int i = 0; with != null && i < with.length(); i++) {
            if (active.has(with.getString(i))) {
                conflicts.append(conflicts.length() > 0 ? ";" : "").append(d.getJSONObject("options").getJSONObject(with.getString(i)).getString("name"));
            }
        }
        if (conflicts.length() > 0) throw new Refusal(410, conflicts.toString());
        // An option of a group (a Netflix plan) replaces the active one of the same group.
        List<String> replaced = new ArrayList<>();
        for (Iterator<String> i = active.keys(); i.hasNext(); ) {
            String other = i.next();
            JSONObject same = d.getJSONObject("options").optJSONObject(other);
            if (same != null && !opt.optString("group").isEmpty() && opt.optString("group").equals(same.optString("group"))) replaced.add(other);
        }
        for (String other : replaced) active.remove(other);
        double price = Double.parseDouble(opt.getString("price"));
        if (opt.has("milestone")) {
            JSONObject v = vault(n);
            double left = v.getDouble("remaining") - opt.getDouble("milestone");
            if (left < 0) throw new Refusal(400, "missing_data");
            v.put("remaining", String.valueOf((int) left));
            v.getJSONArray("history").put(new JSONArray().put(LocalDateTime.now().format(TRADE))
                    .put(opt.getString("milestone")).put(id).put(opt.getString("name")));
        } else if (price > 0 && q.optBoolean("charge", true)) {
            if (prepaid(n)) {
                if (n.getDouble("balance") < price) throw new Refusal(400, "insufficient_credit");
                n.put("balance", n.getDouble("balance") - price);
            } else {
                list(n, "charges").put(o("oneTimeChargesType", opt.getString("name"), "oneTimeChargesAmount", price,
                        "oneTimeChargesVAT", price * 0.18, "oneTimeChargesEffectiveDate", LocalDate.now().format(DMY)));
            }
        }
        active.put(id, LocalDate.now().toString());
        if (q.has("offerId")) removeOffer(n, q.getString("offerId"));
        if (q.has("isSwapPromo")) n.put("lastSwap", LocalDate.now().toString());
        return answer(200, prepaid(n) ? "text_addon_activation_prepaid_success" : "text_addon_activation_postpaid_success");
    }

    private static JSONObject vault(JSONObject n) throws Refusal {
        JSONObject v = n.optJSONObject("vault");
        if (v == null) throw new Refusal(400, "missing_data");
        return v;
    }

    // ---------------------------------------------------------------- bills

    private JSONObject ben(String id) throws Refusal {
        JSONObject b = d.optJSONObject("bens").optJSONObject(id);
        if (b == null) throw new Refusal(400, "failed_to_load_data");
        return b;
    }

    private JSONObject bill(String benId, String billId) throws Exception {
        JSONArray bills = ben(benId).getJSONArray("bills");
        for (int i = 0; i < bills.length(); i++) {
            if (bills.getJSONObject(i).getString("id").equals(billId)) return bills.getJSONObject(i);
        }
        throw new Refusal(400, "failed_to_load_data");
    }

    /** Events of the ben's numbers (or of one number) as [time, category, dialed, provider, quantity, unit, amount], newest first. */
    private JSONArray events(String benId, String onlyMsisdn) throws JSONException {
        List<JSONArray> all = new ArrayList<>();
        for (Iterator<String> i = numbers.keys(); i.hasNext(); ) {
            JSONObject n = numbers.getJSONObject(i.next());
            if (!n.getString("ben").equals(benId) || (onlyMsisdn != null && !onlyMsisdn.equals(n.getString("msisdn")))) continue;
            JSONArray e = list(n, "events");
            for (int k = 0; k < e.length(); k++) all.add(e.getJSONArray(k));
        }
        all.sort((a, b) -> b.optString(0).compareTo(a.optString(0)));
        return new JSONArray(all);
    }

    private static JSONArray inMonth(JSONArray events, String year, String month) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            if (events.optJSONArray(i).optString(0).startsWith(year + "-" + month)) out.put(events.optJSONArray(i));
        }
        return out;
    }

    /** Events after the month of the ben's last bill. */
    private JSONArray unbilledEvents(JSONObject n) throws Exception {
        JSONArray bills = ben(n.getString("ben")).getJSONArray("bills"), all = events(n.getString("ben"), n.getString("msisdn")), out = new JSONArray();
        String last = bills.length() == 0 ? "" : bills.getJSONObject(0).getString("year") + "-" + bills.getJSONObject(0).getString("month") + "-99";
        for (int i = 0; i < all.length(); i++) if (all.getJSONArray(i).getString(0).compareTo(last) > 0) out.put(all.getJSONArray(i));
        return out;
    }

    private static double sum(JSONArray events, int column) {
        double total = 0;
        for (int i = 0; i < events.length(); i++) total += events.optJSONArray(i).optDouble(column, 0);
        return total;
    }

    /** Free (amount 0) or paid traffic grouped by category. */
    private static JSONArray usage(JSONArray events, boolean free, boolean intEvents) throws JSONException {
        Map<String, double[]> groups = new LinkedHashMap<>();
        Map<String, String> units = new HashMap<>();
        for (int i = 0; i < events.length(); i++) {
            JSONArray e = events.getJSONArray(i);
            if ((e.getDouble(6) == 0) != free) continue;
            double[] g = groups.computeIfAbsent(e.getString(1), k -> new double[3]);
            g[0]++;
            g[1] += e.getDouble(4);
            g[2] += e.getDouble(6);
            units.put(e.getString(1), e.getString(5));
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, double[]> g : groups.entrySet()) {
            double[] v = g.getValue();
            out.put(o("label", g.getKey(), "events", intEvents ? (Object) (int) v[0] : String.valueOf((int) v[0]),
                    "totalUnits", String.valueOf((long) v[1]), "unit", units.get(g.getKey()), "amount", v[2]));
        }
        return out;
    }

    private double billAmount(String benId, JSONObject b) throws JSONException {
        return b.getDouble("fee") - b.optDouble("discount", 0) + b.optDouble("oneTime", 0)
                + sum(inMonth(events(benId, null), b.getString("year"), b.getString("month")), 6);
    }

    private double openAmount(String benId) throws Exception {
        double open = 0;
        JSONArray bills = ben(benId).getJSONArray("bills");
        for (int i = 0; i < bills.length(); i++) {
            if (!bills.getJSONObject(i).optBoolean("paid")) open += billAmount(benId, bills.getJSONObject(i));
        }
        return open;
    }

    private boolean overdue(JSONObject n) throws Exception {
        if (prepaid(n)) return false;
        JSONArray bills = ben(n.getString("ben")).getJSONArray("bills");
        for (int i = 0; i < bills.length(); i++) {
            JSONObject b = bills.getJSONObject(i);
            if (!b.optBoolean("paid") && dueDate(b).isBefore(LocalDate.now())) return true;
        }
        return false;
    }

    private static LocalDate dueDate(JSONObject b) throws JSONException {
        return LocalDate.of(b.getInt("year"), b.getInt("month"), 20).plusMonths(1);
    }

    private JSONObject bills(JSONObject q) throws Exception {
        String benId = q.optString("benId");
        if (benId.isEmpty()) benId = num(q).getString("ben");
        boolean onlyOpen = "open".equals(q.optString("billType"));
        JSONArray bills = ben(benId).getJSONArray("bills"), out = new JSONArray();
        for (int i = 0; i < bills.length() && out.length() < q.optInt("billCount", 100); i++) {
            JSONObject b = bills.getJSONObject(i);
            boolean paid = b.optBoolean("paid");
            if (onlyOpen && paid) continue;
            double amount = billAmount(benId, b);
            out.put(o("billID", b.getString("id"), "benID", benId, "invoiceId", "INV" + b.getString("id"), "billAmount", amount,
                    "billOpenAmount", paid ? 0.0 : amount, "status", paid ? "closed" : "open", "isPossibleToPay", !paid,
                    "cycleRunMonth", b.getString("month"), "cycleRunYear", b.getString("year"),
                    "fromPeriod", date(LocalDate.of(b.getInt("year"), b.getInt("month"), 1)), "dueDateToPay", date(dueDate(b))));
        }
        return o("openAmount", String.format(Locale.ROOT, "%.2f", openAmount(benId)), "paperlessState", ben(benId).has("ebill"), "Bill", out);
    }

    private JSONObject summary(String benId, JSONObject b) throws JSONException {
        JSONArray events = inMonth(events(benId, null), b.getString("year"), b.getString("month"));
        double fee = b.getDouble("fee"), discount = b.optDouble("discount", 0), oneTime = b.optDouble("oneTime", 0);
        return o("summaryTotal", billAmount(benId, b), "discountTotal", discount, "trafficTotal", sum(events, 6),
                "oneTimeChargesTotal", oneTime, "monthlyFeeTotal", fee,
                "discounts", new JSONArray().put(o("discountType", "Loyalty discount", "discountAmount", discount)),
                "oneTimeCharges", new JSONArray().put(o("oneTimeChargesType", "One-time charges", "oneTimeChargesAmount", oneTime, "oneTimeChargesVAT", oneTime * 0.18)),
                "MonthlyFee", new JSONArray().put(o("monthlyFeeChargesType", "Monthly fee", "monthlyFeeChargesVAT", fee * 0.18, "monthlyFeeChargesAmount", fee)),
                "Free", usage(events, true, true), "Paid", usage(events, false, true));
    }

    /** A page of itemised events; the cursor (cycleToDate) is the time of the page's last item, "%" at the end. */
    private JSONObject itemized(JSONObject q, boolean unbilled) throws Exception {
        String benId = q.optString("benID");
        JSONObject n = numbers.optJSONObject(norm(q.optString("msisdn")));
        JSONArray events;
        if (unbilled) {
            if (n == null) throw new Refusal(400, "invalid_msisdn");
            events = unbilledEvents(n);
        } else {
            JSONObject b = bill(benId, q.optString("billID"));
            String only = n != null && n.getString("ben").equals(benId) ? n.getString("msisdn") : null;
            events = inMonth(events(benId, only), b.getString("year"), b.getString("month"));
        }
        String before = null;
        if (!"%".equals(q.optString("cycleRunDay", "%"))) {
            String time = q.optString("cycleRunTime");
            before = String.format(Locale.ROOT, "%s-%s-%s %s", q.optString("cycleRunYear"), q.optString("cycleRunMonth"), q.optString("cycleRunDay"),
                    time.length() == 5 ? time + ":00" : time);
        }
        JSONArray page = new JSONArray();
        boolean more = false;
        for (int i = 0; i < events.length(); i++) {
            JSONArray e = events.getJSONArray(i);
            if (before != null && e.getString(0).compareTo(before) >= 0) continue;
            if (page.length() == PAGE) {
                more = true;
                break;
            }
            page.put(e);
        }
        JSONArray items = new JSONArray();
        for (int i = 0; i < page.length(); i++) {
            JSONArray e = page.getJSONArray(i);
            LocalDateTime t = LocalDateTime.parse(e.getString(0), EVENT);
            boolean seconds = e.getString(5).equals("sec");
            long qty = e.getLong(4);
            items.put(o("dateOfEvent", date(t.toLocalDate()), "timeOfEvent", time(t.getHour(), t.getMinute(), t.getSecond()),
                    "durationOfEvent", seconds ? time((int) (qty / 3600), (int) (qty / 60 % 60), (int) (qty % 60)) : null,
                    "unit", e.getString(5), "category", e.getString(1), "dialedApn", e.getString(2), "provider", e.getString(3),
                    "volume", seconds ? "" : String.valueOf(qty), "amount", String.format(Locale.ROOT, "%.2f", e.getDouble(6))));
        }
        String cursor = more ? LocalDateTime.parse(page.getJSONArray(page.length() - 1).getString(0), EVENT).format(CURSOR) : "%";
        return ok("ItemizedBill", items, "cycleToDate", cursor);
    }

    private String ebillCheck(JSONObject n, JSONObject q) throws JSONException {
        if (!embgMatches(n, q.optString("embg"))) return "103";
        if (!q.optString("email").matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}")) return "104";
        return "1";
    }

    private static boolean embgMatches(JSONObject n, String last4) {
        return last4.length() == 4 && n.optString("embg").endsWith(last4);
    }

    /** A one-page PDF holding one line of text. */
    private static byte[] pdf(String line) {
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                null,
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        String text = "BT /F1 14 Tf 50 780 Td (" + line.replaceAll("[()\\\\]", "") + ") Tj ET";
        objects[3] = "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream";
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- prepaid, tariffs, stores

    private void recharge(JSONObject n, int amount, String type) throws JSONException {
        n.put("balance", n.getDouble("balance") + amount);
        JSONArray all = list(n, "recharges"), updated = new JSONArray().put(new JSONArray().put(LocalDate.now().toString()).put(amount).put(type));
        for (int i = 0; i < all.length(); i++) updated.put(all.get(i));
        n.put("recharges", updated);
    }

    private static boolean recentTariffChange(JSONObject n) {
        String changed = n.optString("tariffChanged");
        return !changed.isEmpty() && LocalDate.parse(changed).plusDays(30).isAfter(LocalDate.now());
    }

    private JSONObject allowTC(JSONObject n) throws Exception {
        JSONObject mine = tariff(n.getString("tariff")), all = d.getJSONObject("tariffs");
        JSONArray higher = new JSONArray();
        for (Iterator<String> i = all.keys(); i.hasNext(); ) {
            String id = i.next();
            JSONObject t = all.getJSONObject(id);
            if (t.getString("for").equals(mine.getString("for")) && t.getDouble("fee") > mine.getDouble("fee")) {
                higher.put(o("tariffId", id, "productId", t.getString("productId"), "tariffName", t.getString("name")));
            }
        }
        String refusal = recentTariffChange(n) ? "Tariff change was performed in last 30 days"
                : higher.length() == 0 ? "Not available tariffs for this MSISDN" : null;
        return o("allowTariffChange", refusal == null, "statusMessage", refusal, "tariffList", higher, "customerId", n.getString("id"),
                "ban", n.getString("ban"), "productGroup", mine.getString("for"), "customerType", n.getString("segment"));
    }

    /** Open now by the store's periods "HH:mm-HH:mm" (anything else counts as closed). */
    private static boolean isOpen(JSONObject store) {
        DayOfWeek day = LocalDate.now().getDayOfWeek();
        String period = store.optString(day == DayOfWeek.SATURDAY ? "saturdayWorkingPeriod"
                : day == DayOfWeek.SUNDAY ? "sundayWorkingPeriod" : "workingWeekWorkPeriod");
        if (!period.matches("\\d\\d:\\d\\d ?- ?\\d\\d:\\d\\d")) return false;
        String now = LocalTime.now().toString().substring(0, 5);
        String[] p = period.split(" ?- ?");
        return now.compareTo(p[0]) >= 0 && now.compareTo(p[1]) < 0;
    }

    // ---------------------------------------------------------------- survey host, payment pages

    /** GET /digi/N/ starts survey N; POST /digi/HASH/ records an answer and sends the next question. */
    private JSONObject survey(String path, String body) throws JSONException {
        String id = path.replaceAll("^/digi/|/$", "");
        JSONObject run = surveys.get(id);
        if (run == null) {
            JSONArray questions = d.getJSONObject("surveys").optJSONArray(id);
            if (questions == null) return o("error", "Survey not found");
            String hash = UUID.randomUUID().toString().replace("-", "");
            run = o("questions", questions, "next", 0, "answers", new JSONArray());
            surveys.put(hash, run);
            return o("hash", hash, "state", "open", "finish", false, "settings", d.getJSONObject("surveySettings"), "questions", question(run));
        }
        JSONArray answers = body.isEmpty() ? null : new JSONObject(body).optJSONArray("answers");
        for (int i = 0; answers != null && i < answers.length(); i++) run.getJSONArray("answers").put(answers.get(i));
        JSONArray next = question(run);
        return o("state", next.length() == 0 ? "finished" : "open", "finish", next.length() == 0, "questions", next);
    }

    private static JSONArray question(JSONObject run) throws JSONException {
        int i = run.getInt("next");
        JSONArray questions = run.getJSONArray("questions"), out = new JSONArray();
        if (i < questions.length()) {
            JSONObject q = questions.getJSONObject(i);
            out.put(o("id", i + 1, "type", q.getString("type"), "language", o("text", q.getString("text")),
                    "options", o("render_type", q.optString("render"), "required", "1", "number", q.optString("number", "0"), "start_from_0", "1")));
            run.put("next", i + 1);
        }
        return out;
    }

    /** The card gateway stand-in: unpaid unless gatewayPays; a paid bill closes, a paid top-up raises the balance. */
    private String gateway(String form) throws JSONException {
        Map<String, String> f = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) f.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        if (!gatewayPays) return f.getOrDefault("PaymentFailURL", url() + "/mcarev3/api/api/ecare/onCsyFailUrl");
        String amount = f.getOrDefault("AmountToPay", "00"), target = f.getOrDefault("Details3", "");
        JSONObject n = numbers.optJSONObject(norm(target));
        if ("1".equals(f.get("ServiceID")) && n != null) {
            recharge(n, Integer.parseInt(amount.substring(0, amount.length() - 2)), "Card");
        } else {
            JSONObject bens = d.getJSONObject("bens");
            for (Iterator<String> i = bens.keys(); i.hasNext(); ) {
                JSONArray bills = bens.getJSONObject(i.next()).getJSONArray("bills");
                for (int k = 0; k < bills.length(); k++) {
                    if (("INV" + bills.getJSONObject(k).getString("id")).equals(target)) bills.getJSONObject(k).put("paid", true);
                }
            }
        }
        return f.getOrDefault("PaymentOKURL", url() + "/mcarev3/api/api/ecare/onCsyOkUrl");
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String type = "application/json; charset=utf-8", answer;
        byte[] file = null;
        int status = 200;
        synchronized (this) {
            try {
                if (path.startsWith("/digi/")) {
                    answer = survey(path, body).toString();
                } else if (path.startsWith("/img/") && name.matches("[\\w-]+\\.png") && Files.isRegularFile(images.resolve(name))) {
                    type = "image/png";
                    file = Files.readAllBytes(images.resolve(name));
                    answer = "";
                } else if (path.startsWith("/page/")) {
                    type = "text/html; charset=utf-8";
                    String page = name.replaceAll("[^\\w.-]", "");
                    answer = "<html><head><title>" + page + "</title></head><body><h1>" + page.replace('_', ' ') + "</h1><p>This is the page "
                            + page + ".</p></body></html>";
                } else if (path.endsWith("/default.aspx")) {
                    x.getResponseHeaders().set("Location", gateway(body));
                    status = 302;
                    answer = "";
                } else if (name.equals("onCsyOkUrl") || name.equals("onCsyFailUrl")) {
                    type = "text/html; charset=utf-8";
                    answer = "<html><body>" + (name.equals("onCsyOkUrl") ? "Payment accepted." : "Payment not made.") + "</body></html>";
                } else {
                    answer = call(name, body, x.getRequestHeaders().getFirst("Authorization")).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
                answer = answer(500, "service_unavailable_northbound").toString();
            }
        }
        byte[] bytes = file != null ? file : answer.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) x.getResponseBody().write(bytes);
        x.close();
    }

    /** Checks the bearer token where a session is needed (none: 401, unknown or expired: 205), then runs the handler. */
    private JSONObject call(String name, String body, String authorization) throws Exception {
        Handler h = handlers.get(name);
        if (h == null) return answer(404, "service_unavailable_northbound");
        Session s = null;
        if (needsSession.get(name)) {
            if (authorization == null || !authorization.startsWith("Bearer ")) return answer(401, "invalid_usertoken");
            s = sessions.get(authorization.substring(7).trim());
            if (s == null || s.until < System.currentTimeMillis()) return answer(205, "session_expired");
        }
        try {
            return h.handle(body.isEmpty() ? new JSONObject() : new JSONObject(body), s);
        } catch (Refusal r) {
            return answer(r.code, r.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
            return answer(400, "failed_to_load_data");
        }
    }

    // ---------------------------------------------------------------- JSON helpers

    /** An object from name/value pairs; a null value leaves the name out. */
    private static JSONObject o(Object... pairs) {
        JSONObject j = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) j.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return j;
    }

    private static JSONObject answer(int code, String description, Object... payload) {
        Object[] all = Arrays.copyOf(payload, payload.length + 2);
        all[payload.length] = "ReturnInfo";
        all[payload.length + 1] = o("ReturnCode", code, "Reason", code == 200 ? "OK" : "Error", "Description", description);
        return o(all);
    }

    private static JSONObject ok(Object... payload) {
        return answer(200, "success", payload);
    }

    private static JSONObject date(LocalDate day) throws JSONException {
        return o("day", String.format(Locale.ROOT, "%02d", day.getDayOfMonth()), "month", String.format(Locale.ROOT, "%02d", day.getMonthValue()), "year", String.valueOf(day.getYear()));
    }

    private static JSONObject time(int h, int m, int s) throws JSONException {
        return o("hour", String.format(Locale.ROOT, "%02d", h), "minute", String.format(Locale.ROOT, "%02d", m), "second", String.format(Locale.ROOT, "%02d", s));
    }
}
