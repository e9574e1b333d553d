// Stand-in for the app's server (the endpoints that HttpRequestService, HTTPServices/HTTPServicesApi
// and HttpRegistrationServiceImpl call), which can't be had here. A small HTTP server on
// 127.0.0.1 (the JDK's com.sun.net.httpserver) with only those endpoints; it keeps accounts,
// PINs, profiles, services, virtual networks and rates in memory and computes each answer from the
// request. It holds two free sticker packs of the sticker market (solid-colour stickers it draws
// itself) and serves their files at the signed URLs it gives out. ShadowZangiWrapper starts it and
// points ZangiWrapper.getUrlByType at it. The file storage behind transfer paths is an HTTPS server
// on 127.0.0.1 (a self-signed certificate made by the JDK's keytool, pinned through
// fileCertificatePin) that keeps the files PUT to signed URLs.
package com.zalrebex.zangi.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class ServerStandIn {
    /** The network prefix the server gives every account (the PREFIX setting). */
    public static final String PREFIX = "zz";

    private static ServerStandIn instance;

    private final ObjectMapper json = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** PINs sent by SMS or e-mail, keyed by the number, e-mail or nickname they were sent for. */
    private final Map<String, String> pins = new ConcurrentHashMap<>();
    private final Map<String, String> resetTokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> services = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> networks = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> rates = new ConcurrentHashMap<>();
    /** Promo codes and the credit each gives, once per account. */
    private final Map<String, Double> promoCodes = new ConcurrentHashMap<>();
    /** Login codes shown by web and desktop clients: code to the number logged in with it ("" while waiting). */
    private final Map<String, String> qrCodes = new ConcurrentHashMap<>();
    private final Map<Integer, StickerPack> stickerPacks = new LinkedHashMap<>();
    /** Files stored at the file storage, keyed by bucket/path. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Web pages put up by addPage, keyed by their path. */
    private final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    private HttpsServer fileServer;
    private String filePin;
    private long nextNumber = 37400000000L;
    private long nextNetworkId = 1;

    static final class Account {
        String number;
        String email = "";
        String nickname = "";
        String password;
        String token;
        String firstName = "";
        String lastName = "";
        String img = "";
        String sponsor = "";
        String regionCode = "";
        String pushToken;
        boolean firstLogin = true;
        JsonNode socioProfile;
        final Set<String> services = new LinkedHashSet<>();
        final Set<Long> networks = new LinkedHashSet<>();
        final Set<String> blocked = new LinkedHashSet<>();
        Map<String, String> cryptKeys;
        int newMembers = 10;
        int basedOnPreference = 10;
        double credit;
        /** Credit added to the account, oldest first: amount, currency, method, paymentDate. */
        final List<Map<String, Object>> payments = new ArrayList<>();
        /** Roaming numbers by country ISO, one a country. */
        final Map<String, Map<String, Object>> roaming = new LinkedHashMap<>();
        /** Days left of the premium subscription, 0 when there is none. */
        int subscriptionDays;
        /** Free call time given to the account, in seconds. */
        double freeSeconds;
        /** The profile's photos and videos, in the order added: name, caption, location, type (1 a video), createdAt, media. */
        final List<Map<String, Object>> media = new ArrayList<>();
    }

    /** A pack of the sticker market: its stickers are squares of these colours. */
    static final class StickerPack {
        final int id;
        final String name;
        final String tab;
        final int[] colours;

        StickerPack(int id, String name, String tab, int... colours) {
            this.id = id;
            this.name = name;
            this.tab = tab;
            this.colours = colours;
        }
    }

    private ServerStandIn() throws IOException {
        stickerPacks.put(2001, new StickerPack(2001, "Shapes", "Featured", 0xE53935, 0x43A047, 0x1E88E5));
        stickerPacks.put(2002, new StickerPack(2002, "Sunny", "New", 0xFDD835, 0xFB8C00));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ServerStandIn");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread takes the daemon flag of the thread that starts it, so the
        // server never keeps the JVM running.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the server once, on a free port, and returns it. */
    public static synchronized ServerStandIn start() {
        if (instance == null) {
            try {
                instance = new ServerStandIn();
            } catch (IOException e) {
                throw new IllegalStateException("server stand-in did not start", e);
            }
        }
        return instance;
    }

    /** The base URL of the server started in this run, or null. */
    public static synchronized String runningUrl() {
        return instance == null ? null : instance.baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ---- the stand-in's own calls ----

    /** The last PIN the server sent by SMS or e-mail to this number, e-mail or nickname, or null. */
    public static String sentPin(String to) {
        if (instance == null || to == null) return null;
        String pin = instance.pins.get(to);
        return pin != null ? pin : instance.pins.get(strip(to));
    }

    public static boolean isRegistered(String number) {
        return instance != null && instance.accounts.containsKey(strip(number));
    }

    /** Whether the user (number, nickname or e-mail) signs in with this token or password. */
    public static boolean canSignIn(String user, String secret) {
        if (instance == null || user == null || secret == null) return false;
        synchronized (instance) {
            Account a = instance.byNumber(user);
            if (a == null) a = instance.byNickname(user);
            if (a == null) a = instance.byEmail(user);
            return a != null && (secret.equals(a.token) || secret.equals(a.password));
        }
    }

    /** The names of the photos and videos in the profile's media list of this account (by number). */
    public static synchronized List<String> profileMedia(String number) {
        List<String> names = new ArrayList<>();
        ServerStandIn s = start();
        synchronized (s) {
            for (Map<String, Object> m : s.byNumber(number).media) names.add((String) m.get("name"));
        }
        return names;
    }

    /** The caption the profile's media list of this account (by number) keeps for this name, or null. */
    public static synchronized String profileMediaCaption(String number, String name) {
        ServerStandIn s = start();
        synchronized (s) {
            for (Map<String, Object> m : s.byNumber(number).media) if (name.equals(m.get("name"))) return (String) m.get("caption");
        }
        return null;
    }

    /** The account's credit, 0 when the number has no account. */
    public static double credit(String number) {
        if (instance == null || number == null) return 0;
        synchronized (instance) {
            Account a = instance.byNumber(number);
            return a == null ? 0 : a.credit;
        }
    }

    /** Adds a service that the invitation token names. */
    public static void addService(String token, String serviceId, String label) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("serviceId", serviceId);
        s.put("label", label);
        start().services.put(token, s);
    }

    /** Adds a virtual network that the invitation token names. */
    public static synchronized void addNetwork(String token, String label, String callName) {
        ServerStandIn s = start();
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("networkId", s.nextNetworkId++);
        n.put("label", label);
        n.put("callName", callName);
        s.networks.put(token, n);
    }

    /** Adds the call rate of one country. */
    public static void addRate(String countryCode, String phoneCode, String description, double mobile, double landline) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("countryCode", countryCode.toUpperCase(Locale.ROOT));
        r.put("phoneCode", phoneCode);
        r.put("description", description);
        r.put("mobile", mobile);
        r.put("landline", landline);
        start().rates.put(countryCode.toUpperCase(Locale.ROOT), r);
    }

    /** Credits an account (by number), as the operator would, with an entry in its payment history. */
    public static synchronized void addCredit(String number, double credit, String method) {
        ServerStandIn s = start();
        synchronized (s) {
            addCredit(s.byNumber(number), credit, method);
        }
    }

    /** Records a premium subscription bought at the store for an account (by number). */
    public static synchronized void addSubscription(String number, int days) {
        ServerStandIn s = start();
        synchronized (s) {
            s.byNumber(number).subscriptionDays = days;
        }
    }

    /** Gives an account (by number) free call time, in seconds, as the operator's promotions would. */
    public static synchronized void addFreeTime(String number, double seconds) {
        ServerStandIn s = start();
        synchronized (s) {
            s.byNumber(number).freeSeconds += seconds;
        }
    }

    /** A member (by nickname) sets their socios profile, as the profile screens send it. */
    public static synchronized void setProfile(String nickname, String profileJson) throws IOException {
        ServerStandIn s = start();
        synchronized (s) {
            s.setSocioProfile(s.byNickname(nickname), s.json.readTree(profileJson));
        }
    }

    /** Adds a promo code that gives each account that enters it this much credit, once. */
    public static void addPromoCode(String code, double credit) {
        start().promoCodes.put(code, credit);
    }

    /**
     * Puts up a web page at /pages/<name> with this title and description (its description meta
     * tag), as any site a message may link to; returns its URL.
     */
    public static String addPage(String name, String title, String description) {
        return addPage(name, title, description, null);
    }

    /** The same page with this picture, which it names by a path relative to the page (/pages/<name>.png). */
    public static String addPage(String name, String title, String description, byte[] picture) {
        String html = "<html><head><title>" + title + "</title><meta name=\"description\" content=\""
                + description + "\"></head><body><h1>" + title + "</h1><p>" + description + "</p>"
                + (picture == null ? "" : "<img src=\"" + name + ".png\">") + "</body></html>";
        if (picture != null) {
            start().pages.put("/pages/" + name + ".png", picture);
        }
        start().pages.put("/pages/" + name, html.getBytes(StandardCharsets.UTF_8));
        return runningUrl() + "/pages/" + name;
    }

    /** A web or desktop client asks for a login code to show as a QR code; the code is returned. */
    public static String issueQrCode() {
        ServerStandIn s = start();
        String code = s.newToken();
        s.qrCodes.put(code, "");
        return code;
    }

    /** The number the web client showing this code is logged in as, or null while none is. */
    public static String qrLoggedIn(String code) {
        String number = code == null || instance == null ? null : instance.qrCodes.get(code);
        return number == null || number.isEmpty() ? null : number;
    }

    /**
     * The base URL of the API over HTTPS (the file storage's server and certificate), for the
     * endpoints the app reaches through RequestService, which opens HTTPS connections only.
     */
    public synchronized String secureUrl() {
        if (fileServer == null) startFileServer();
        return "https://127.0.0.1:" + fileServer.getAddress().getPort();
    }

    /** A stored file's bytes (bucket, then its path), or null. */
    public static byte[] storedFile(String bucket, String path) {
        return instance == null ? null : instance.files.get(bucket + "/" + path);
    }

    /** Keeps a file at bucket/path of the file storage, as a PUT to its signed URL does. */
    void storeFile(String bucket, String path, byte[] file) {
        files.put(bucket + "/" + path, file);
    }

    /**
     * A URL of the file storage that allows one HTTP method ("get", "put", "delete") on the file
     * at bucket/path, as the server signs it for the engine's transfer paths.
     */
    public synchronized String signedFileUrl(String bucket, String method, String path) {
        if (fileServer == null) startFileServer();
        return "https://127.0.0.1:" + fileServer.getAddress().getPort() + "/files/"
                + method.toLowerCase(Locale.ROOT) + "/" + bucket + "/" + path;
    }

    /** The SHA-1 fingerprint of the file storage's certificate in the form SslUtils pins. */
    public synchronized String fileCertificatePin() {
        if (fileServer == null) startFileServer();
        return filePin;
    }

    private void startFileServer() {
        try {
            java.io.File store = java.io.File.createTempFile("standin", ".p12");
            store.delete();
            char[] pass = "standin".toCharArray();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "files", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1",
                    "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin")
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
            try (InputStream in = new java.io.FileInputStream(store)) {
                keys.load(in, pass);
            }
            store.delete();
            byte[] sha1 = java.security.MessageDigest.getInstance("SHA-1").digest(keys.getCertificate("files").getEncoded());
            StringBuilder pin = new StringBuilder();
            for (byte b : sha1) pin.append(pin.length() > 0 ? ":" : "").append(String.format("%02X", b));
            filePin = pin.toString();
            javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            fileServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            fileServer.setHttpsConfigurator(new HttpsConfigurator(tls));
            fileServer.createContext("/files/", this::handleFile);
            fileServer.createContext("/api/", this::handle);
            fileServer.setExecutor(server.getExecutor());
            Thread starter = new Thread(fileServer::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (Exception e) {
            throw new IllegalStateException("file storage did not start", e);
        }
    }

    /** /files/<method>/<bucket>/<path>: the signed method alone is allowed on the file. */
    private void handleFile(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().substring("/files/".length()).split("/", 2);
        String method = ex.getRequestMethod().toLowerCase(Locale.ROOT);
        byte[] out = new byte[0];
        int code = 200;
        if (parts.length < 2 || !parts[0].equals(method)) {
            code = 403;
        } else if (method.equals("put")) {
            files.put(parts[1], ex.getRequestBody().readAllBytes());
        } else if (method.equals("delete")) {
            // a path without an extension deletes the file of that name whatever its extension
            files.keySet().removeIf(k -> k.equals(parts[1]) || k.startsWith(parts[1] + "."));
        } else {
            out = files.get(parts[1]);
            if (out == null) {
                out = new byte[0];
                code = 404;
            }
        }
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().startsWith("/pages/")) {
            byte[] page = pages.get(ex.getRequestURI().getPath());
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : page.length);
            try (OutputStream os = ex.getResponseBody()) {
                if (page != null) os.write(page);
            }
            return;
        }
        if (ex.getRequestURI().getPath().startsWith("/files/")) {
            byte[] file = stickerFile(ex.getRequestURI().getPath().split("/"));
            ex.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            try (OutputStream os = ex.getResponseBody()) {
                if (file != null) os.write(file);
            }
            return;
        }
        Object answer;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            String body = readBody(ex.getRequestBody());
            JsonNode jsonBody = null;
            String trimmed = body.trim();
            if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                jsonBody = json.readTree(trimmed);
            } else {
                parseForm(body, p);
            }
            synchronized (this) {
                answer = route(ex, path, p, jsonBody, body);
            }
        } catch (Exception e) {
            answer = fail(String.valueOf(e));
        }
        byte[] out = json.writeValueAsBytes(answer);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(HttpExchange ex, String path, Map<String, String> p, JsonNode jsonBody, String raw) {
        String method = ex.getRequestMethod();
        // Retrofit's paths (HTTPServicesApi) name the same operations as the ApiMethod paths.
        if (path.startsWith("/v3/auth/signInVN/")) return signInByPin(p);
        if (path.startsWith("/v3/auth/check/")) return sendPin(p.get("email"), "email");
        if (path.startsWith("/v3/auth/signInByEmailVN/")) return signInByEmailPin(p);
        if (path.startsWith("/v3/auth/validateByEmail/")) return sendPin(p.get("email"), "email");
        if (path.startsWith("/v3/auth/signInByPassword/")) return signInByPassword(byNumber(p.get("username")), p);
        if (path.startsWith("/v3/auth/signInByEmailPass/")) return signInByPassword(byEmail(p.get("email")), p);
        if (path.startsWith("/v3/GetPaymentHistory/")) return ok(new ArrayList<>());
        if (path.startsWith("/v3/getCallHistory/")) return ok(new ArrayList<>());
        if (path.startsWith("/v3/getServiceByToken/")) return serviceByToken(p.get("token"));
        if (path.startsWith("/v3/joinService/")) return joinService(me(ex), p.get("serviceId"));
        if (path.startsWith("/v3/getUserServices/")) return joinedServices(me(ex));
        if (path.startsWith("/v3/leaveService/")) return leaveService(me(ex), p.get("serviceId"));
        if (path.equals("/v2/location2")) return location(me(ex));
        if (path.startsWith("/call-rates/")) return callRates(path.substring("/call-rates/".length()).split("/"));
        if (path.startsWith("/v4/networks")) {
            String rest = path.length() > "/v4/networks/".length() ? path.substring("/v4/networks/".length()) : "";
            Object r;
            if ("DELETE".equals(method)) r = leaveNetwork(me(ex), rest);
            else if ("POST".equals(method)) r = joinNetwork(me(ex), p.get("token"));
            else r = networkByToken(rest);
            return asRequestResponse(r);
        }
        if (!path.startsWith("/api/")) return fail("no such endpoint " + path);
        String op = path.substring("/api/".length());
        Account me = me(ex);
        switch (op) {
            case "GET_VERIFY": return sendPin(strip(p.get("username")), "sms");
            case "SIGN_IN_VN": return signInByPin(p);
            case "SET_VERIFY_CALL": return setVerify(p);
            case "VALIDET_BY_EMAIL": return sendPin(p.get("email"), "email");
            case "SIGN_IN_BY_EMAIL": return signInByEmailPin(p);
            case "SIGN_IN_BY_PASSWORD": return signInByPassword(byNumber(p.get("username")), p);
            case "SIGN_IN_BY_EMAIL_PASSWORD": return signInByPassword(byEmail(p.get("email")), p);
            case "SC_SIGN_IN_BY_NICKNAME": return signUpByNickname(p);
            case "SC_SIGN_IN_BY_NICKNAME_PASS": {
                Account a = byNickname(p.get("nickname"));
                if (a == null || a.password == null || !a.password.equals(p.get("password"))) return fail("USER_DOES_NOT_EXIST");
                return ok(signIn(a));
            }
            case "REGISTER_USER":
            case "REGISTER3": return register(p);
            case "FORGOT_PASSWORD": return forgotPassword(p.get("nickname"));
            case "FORGOT_PASSWORD_SET_PIN": return forgotPasswordPin(p.get("nickname"), p.get("verifyCode"));
            case "FORGOT_PASSWORD_UPDATE_PASSWORD": return forgotPasswordUpdate(p);
            case "CHECK_NUMBER":
            case "IS_USER_REGISTERED": {
                String n = p.containsKey("number") ? p.get("number") : p.get("username");
                return "CHECK_NUMBER".equals(op) ? ok(String.valueOf(byNumber(n) != null)) : ok(byNumber(n) != null);
            }
            case "CHECK_IS_PASSWORD_EXIST": {
                Account a = p.containsKey("email") ? byEmail(p.get("email")) : byNumber(p.get("number"));
                return ok(String.valueOf(a != null && a.password != null));
            }
            case "GET_USER_REGISTRATION_STATUS": return registrationStatus(p);
            case "CHECK_NUMBERS": return checkNumbers(p.get("contacts"));
            case "CHECK_USER": return checkUser(p.get("emailList"), p.get("numberList"));
            case "GET_SERVICES_BY_TOKEN": return serviceByToken(p.get("token"));
            case "SC_GET_SOCIOS_PROFILE": return socioProfile(byNumber(p.get("number")));
            case "SC_SEARCH_USER": return search(me, jsonBody, raw);
            case "PROFILE_GET": {
                Account a = byNumber(p.get("username"));
                return a == null ? fail("USER_NOT_FOUND") : ok(profileOf(a));
            }
            case "LOCATION": return location(me);
            case "GET_STICKERS_COUNTRY": return ok(new ArrayList<>());
            case "PACKAGE_BY_COUNTRY_VIRUS": return stickerMarket(p.get("tab"));
            case "GET_PACKAGE": {
                StickerPack pack = stickerPacks.get(Integer.parseInt(p.get("stickerPackageId")));
                return pack == null ? fail("PACKAGE_NOT_FOUND") : ok(stickerItem(pack));
            }
            case "GET_SIGNED_URL": return ok(baseUrl() + "/files/" + p.get("bucket") + "/" + p.get("path"));
            case "PRICES": return prices(p.get("currency"), p.get("countryCode"));
            case "ADDITIONAL_PRICES": {
                Map<String, Object> r = rates.get(upper(p.get("countryCode")));
                return r == null ? fail("RATE_NOT_FOUND") : ok(rateItem(r));
            }
            // A billing stand-in answers unpaid: nothing is bought, charged or credited here.
            case "ANDROID_PURCHASES":
            case "ANDROID_PAYMENTS":
            case "SUBSCRIPTION":
            case "STRIPE_KEY":
            case "STRIPE_PAYMENT":
            case "ADD_CREDIT":
            case "ADD_CREDIT_TRANSFER":
                return fail("PAYMENT_NOT_AVAILABLE");
            default: break;
        }
        if (me == null) return fail("User is not logged in");
        switch (op) {
            case "SET_PASSWORD": {
                me.password = p.get("password");
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("username", me.number);
                return ok(r);
            }
            case "PROFILE_EDIT":
                me.firstName = nz(p.get("fName"));
                me.lastName = nz(p.get("lName"));
                me.img = nz(p.get("img"));
                return ok(true);
            case "SC_SET_SOCIOS_PROFILE": return setSocioProfile(me, jsonBody);
            case "SC_ADD_PROFILE_MEDIA": {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("name", p.get("name"));
                m.put("caption", nz(p.get("caption")));
                m.put("location", nz(p.get("location")));
                m.put("type", "video".equals(p.get("type")) ? 1 : 0);
                m.put("createdAt", System.currentTimeMillis());
                m.put("media", Boolean.parseBoolean(p.get("media")));
                // one entry per name: a repeat (the media sent again) updates that entry's caption
                Map<String, Object> listed = null;
                for (Map<String, Object> e : me.media) if (e.get("name").equals(m.get("name"))) listed = e;
                if (listed == null) me.media.add(m); else listed.put("caption", m.get("caption"));
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("isAdded", true);
                return ok(r);
            }
            case "SC_REMOVE_PROFILE_MEDIA":
                me.media.removeIf(m -> m.get("name").equals(p.get("name")));
                return ok(true);
            case "SC_GET_HOME_PAGE_ITEMS": {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("newUsers", members(me, 0, me.newMembers));
                r.put("basedOnInterestsUsers", members(me, 0, me.basedOnPreference));
                r.put("focusUpdateList", new ArrayList<>());
                r.put("avatarUpdateList", new ArrayList<>());
                return ok(r);
            }
            case "GET_HOME_PAGE_NEW_MEMBERS":
            case "GET_HOME_PAGE_BASED_ON_PREFERENCE":
                return ok(members(me, toInt(p.get("offset"), 0), toInt(p.get("limit"), 10)));
            case "GET_HOME_PAGE_UPDATES": {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("focusUpdateList", new ArrayList<>());
                r.put("avatarUpdateList", new ArrayList<>());
                return ok(r);
            }
            case "SC_SETUP_HOME_PAGE":
                me.newMembers = toInt(p.get("newMembers"), me.newMembers);
                me.basedOnPreference = toInt(p.get("basedOnPreference"), me.basedOnPreference);
                return ok("");
            case "SC_GET_FRIEND_LIST": return friends(me);
            case "UPDATE_CONTACTS": return updateContacts(jsonBody);
            case "SET_USER_SETTINGS": return ok("1".equals(p.get("join")));
            case "SC_GET_SPONSOR": {
                Account s = byReference(p.get("sponsor"));
                return s == null ? fail("SPONSOR_NOT_FOUND") : ok(sponsorOf(s));
            }
            case "SC_SET_USER_REFERENCE": {
                String sponsor = p.get("sponsor");
                if (sponsor != null && byReference(sponsor) == null) return fail("SPONSOR_NOT_FOUND");
                me.sponsor = nz(sponsor);
                return ok(signIn(me));
            }
            case "SC_UPDATE_EMAIL_ATTRIBUTE": {
                String email = p.get("email");
                if (email == null || email.isEmpty()) return fail("INTERNAL_ERROR");
                sendPin(email, "email");
                return okWithMessage(null, "EMAIL_EXCEPTED");
            }
            case "SC_VALIDATE_EMAIL_ATTRIBUTE": {
                String email = p.get("email");
                if (!takePin(email, p.get("verifyCode"))) return fail("INVALID_PIN");
                me.email = email;
                return okWithMessage(signIn(me), "EMAIL_VERIFIED");
            }
            case "JOIN_SERVICES": return joinService(me, p.get("serviceId"));
            case "LEAVE_SERVICES": return leaveService(me, p.get("serviceId"));
            case "GET_JOINED_SERVICES": return joinedServices(me);
            case "GET_JOINED_NETWORK": return networkByToken(p.get("token"));
            case "JOIN_NETWORK": return joinNetwork(me, p.get("token"));
            case "LEAVE_NETWORK": return leaveNetwork(me, p.get("networkId"));
            case "CHARGING_CARD": return redeemPromoCode(me, p.get("card"));
            case "GET_PAYMENT_HISTORY": return ok(me.payments);
            // the free call time in seconds, as a decimal number in text
            case "GET_USER_MINING": return ok(String.valueOf(me.freeSeconds));
            // the time left, then a space and its unit; none without a subscription
            case "GET_SUBSCRIPTIONS_INFO": return ok(me.subscriptionDays > 0 ? me.subscriptionDays + " days" : "");
            case "GET_CALL_HISTORY":
                return ok(new ArrayList<>());
            case "EDIT_ROAMING_NUMBER_ISO": return editRoaming(me, p.get("roamingNumber"));
            case "GET_ROAMING_LIST_ISO": return ok(new ArrayList<>(me.roaming.values()));
            case "SET_ROAMING_ACTIVE_ISO": {
                // an empty country turns roaming off
                String country = upper(p.get("country"));
                if (!country.isEmpty() && !me.roaming.containsKey(country)) return fail("ROAMING_NOT_FOUND");
                for (Map.Entry<String, Map<String, Object>> r : me.roaming.entrySet()) r.getValue().put("active", r.getKey().equals(country));
                return ok("OK");
            }
            case "DELETE_ROAMING_NUMBER_ISO":
                return me.roaming.remove(upper(p.get("country"))) != null ? ok("OK") : fail("ROAMING_NOT_FOUND");
            case "GET_USER_BALANCE": {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("balance", me.credit);
                r.put("currencyCode", "USD");
                return ok(r);
            }
            // true: the account may buy more; no purchase is ever recorded here, so none reaches a limit
            case "CHECK_PURCHASES_LIMIT": return ok(true);
            case "GET_MY_STICKERS": return ok(new ArrayList<>());
            case "REGISTER_PUSH_NOTIFICATION":
                me.pushToken = p.containsKey("pushToken") ? p.get("pushToken") : p.get("deviceID");
                return ok("");
            case "UNREGISTER_PUSH_NOTIFICATION":
                me.pushToken = null;
                return ok("");
            case "BLOCK_CONTACTS": {
                List<String> list = readList(p.get("contacts"));
                if ("remove".equalsIgnoreCase(p.get("action"))) me.blocked.removeAll(list);
                else me.blocked.addAll(list);
                return ok(1);
            }
            case "ADD_CRYPT_KEY":
                me.cryptKeys = new LinkedHashMap<>(p);
                return ok(true);
            case "GET_CRYPT_KEY": {
                Account a = byNumber(p.get("number"));
                return a == null || a.cryptKeys == null ? fail("KEY_NOT_FOUND") : ok(a.cryptKeys);
            }
            case "GET_DEEP_LINK": return ok(baseUrl() + "/invite/" + me.number);
            case "SC_GET_USER_PANEL_URL": return ok(baseUrl() + "/panel/" + me.number);
            case "QR_CODE": return qrLogin(p.get("qrcode"), p.get("username"), p.get("password"));
            case "DELETE_USER":
                accounts.remove(me.number);
                return ok("");
            default:
                return fail("NOT_SUPPORTED");
        }
    }

    // ---- sign-up and sign-in ----

    private Object sendPin(String to, String channel) {
        if (to == null || to.isEmpty()) return fail("VALIDATION_ERROR");
        String pin = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        pins.put(to, pin);
        return ok(channel);
    }

    private boolean takePin(String to, String pin) {
        if (to == null || pin == null || !pin.equals(pins.get(to))) return false;
        pins.remove(to);
        return true;
    }

    private Object signInByPin(Map<String, String> p) {
        String number = strip(p.get("username"));
        if (!takePin(number, p.get("verifyCode"))) return fail("INVALID_VERIFY_CODE");
        Account a = accounts.get(number);
        if (a == null) a = create(number);
        a.regionCode = nz(p.get("regionCode"));
        return ok(signIn(a));
    }

    private Object setVerify(Map<String, String> p) {
        String number = strip(p.get("username"));
        if (!takePin(number, p.get("verifycode"))) return fail("INVALID_VERIFY_CODE");
        Account a = accounts.get(number);
        if (a == null) a = create(number);
        if (p.containsKey("password")) a.password = p.get("password");
        return ok(a.token);
    }

    private Object signInByEmailPin(Map<String, String> p) {
        String email = p.get("email");
        if (!takePin(email, p.get("verifyCode"))) return fail("INVALID_VERIFY_CODE");
        Account a = byEmail(email);
        if (a == null) {
            a = create(String.valueOf(nextNumber++));
            a.email = email;
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("username", a.number);
        r.put("deviceToken", a.token);
        return ok(r);
    }

    private Object signInByPassword(Account a, Map<String, String> p) {
        if (a == null || a.password == null || !a.password.equals(p.get("password"))) return fail("WRONG_CREDENTIALS");
        return ok(signIn(a));
    }

    private Object signUpByNickname(Map<String, String> p) {
        String nickname = p.get("nickname");
        String password = p.get("password");
        if (nickname == null || nickname.isEmpty() || password == null || password.isEmpty()) return fail("VALIDATION_ERROR");
        if (!password.equals(p.get("repeatPassword"))) return fail("PASSWORDS_DO_NOT_MATCH");
        if (byNickname(nickname) != null) return fail("NICKNAME_EXISTS");
        Account a = create(String.valueOf(nextNumber++));
        a.nickname = nickname;
        a.password = password;
        a.regionCode = nz(p.get("regionCode"));
        return ok(signIn(a));
    }

    private Object register(Map<String, String> p) {
        String number = strip(p.get("username"));
        if (number == null || number.isEmpty()) return fail("VALIDATION_ERROR");
        Account a = accounts.get(number);
        if (a == null) {
            a = create(number);
            a.password = p.get("password");
        } else if (!nz(p.get("password")).equals(a.password) && !nz(p.get("password")).equals(a.token)) {
            return fail("WRONG_CREDENTIALS");
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("username", a.number);
        return ok(r);
    }

    private Object forgotPassword(String nickname) {
        Account a = byNickname(nickname);
        if (a == null) return fail("USER_DOES_NOT_EXIST");
        sendPin(nickname, "email");
        Map<String, Object> r = signIn(a);
        r.put("accessToken", "");
        return ok(r);
    }

    private Object forgotPasswordPin(String nickname, String pin) {
        if (byNickname(nickname) == null) return fail("USER_DOES_NOT_EXIST");
        if (!takePin(nickname, pin)) return fail("INVALID_PIN");
        String token = newToken();
        resetTokens.put(token, nickname);
        return ok(token);
    }

    private Object forgotPasswordUpdate(Map<String, String> p) {
        String nickname = resetTokens.get(nz(p.get("token")));
        if (nickname == null || !nickname.equals(p.get("nickname"))) return fail("INVALID_TOKEN");
        String password = p.get("password");
        if (password == null || password.isEmpty() || !password.equals(p.get("repeatPassword"))) return fail("PASSWORDS_DO_NOT_MATCH");
        resetTokens.remove(p.get("token"));
        Account a = byNickname(nickname);
        a.password = password;
        return ok(signIn(a));
    }

    private Account create(String number) {
        Account a = new Account();
        a.number = number;
        a.token = newToken();
        accounts.put(number, a);
        return a;
    }

    private Map<String, Object> signIn(Account a) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("accessToken", a.token);
        r.put("prefix", PREFIX);
        r.put("number", a.number);
        r.put("inviteUrl", baseUrl() + "/invite/" + a.number);
        r.put("email", a.email);
        r.put("sponsor", a.sponsor);
        List<Object> nets = new ArrayList<>();
        for (Map<String, Object> n : networks.values()) {
            if (a.networks.contains(((Number) n.get("networkId")).longValue())) nets.add(networkOf(a, n));
        }
        r.put("virtualNetworkList", nets);
        return r;
    }

    private Object registrationStatus(Map<String, String> p) {
        Account a = p.containsKey("email") ? byEmail(p.get("email"))
                : p.containsKey("nickname") ? byNickname(p.get("nickname")) : byNumber(p.get("number"));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("userExist", a != null);
        if (a != null) {
            r.put("number", a.number);
            r.put("email", a.email);
            r.put("nickname", a.nickname);
            r.put("username", a.number);
            r.put("passwordExist", a.password != null);
            r.put("firstLogin", a.firstLogin);
        }
        return ok(r);
    }

    /** The app logs the web client showing this code in as the user whose credentials it sends. */
    private synchronized Object qrLogin(String code, String user, String secret) {
        if (code == null || !"".equals(qrCodes.get(code))) return fail("INVALID_QR_CODE");
        if (!canSignIn(user, secret)) return fail("INVALID_CREDENTIALS");
        qrCodes.put(code, byNumber(user) != null ? byNumber(user).number : user);
        return ok("");
    }

    // ---- profiles, search and home page ----

    private Object setSocioProfile(Account me, JsonNode profile) {
        if (profile == null) return fail("VALIDATION_ERROR");
        // the app sends {"profile": {...}, "socialLinks": ...}
        if (profile.has("profile")) profile = profile.get("profile");
        me.socioProfile = profile;
        me.firstLogin = false;
        JsonNode name = profile.path("user").path("name");
        if (name.hasNonNull("firstname")) me.firstName = name.get("firstname").asText();
        if (name.hasNonNull("lastname")) me.lastName = name.get("lastname").asText();
        if (profile.hasNonNull("nickname")) me.nickname = profile.get("nickname").asText();
        return ok(new ArrayList<>());
    }

    private Object socioProfile(Account a) {
        if (a == null) return fail("USER_NOT_FOUND");
        Map<String, Object> profile = new LinkedHashMap<>();
        if (a.socioProfile != null) profile.putAll(json.convertValue(a.socioProfile, Map.class));
        profile.put("number", a.number);
        profile.put("nickname", a.nickname);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("profile", profile);
        r.put("mediaList", new ArrayList<>(a.media));
        r.put("socialLinks", new ArrayList<>());
        r.put("avatarHash", a.img);
        r.put("email", a.email);
        return ok(r);
    }

    private Map<String, Object> profileOf(Account a) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("img", a.img);
        r.put("firstName", a.firstName);
        r.put("lastName", a.lastName);
        return r;
    }

    private Map<String, Object> memberOf(Account a) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("number", a.number);
        r.put("nickname", a.nickname);
        r.put("email", a.email);
        r.put("avatar", a.img);
        r.put("firstname", a.firstName);
        r.put("lastname", a.lastName);
        r.put("focus", "");
        r.put("expertise", "");
        r.put("country", a.regionCode);
        return r;
    }

    /**
     * Stored profiles whose number, nickname, e-mail or name holds the search key and, for an
     * advanced search, whose socios profile matches its profileBean.
     */
    private Object search(Account me, JsonNode request, String raw) {
        String key = request != null && request.has("searchKey") ? request.path("searchKey").asText("")
                : request != null && request.isTextual() ? request.asText() : raw.trim();
        key = key.toLowerCase(Locale.ROOT);
        JsonNode filter = request != null ? request.path("profileBean") : null;
        List<Object> found = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (a == me) continue;
            String text = (a.number + " " + a.nickname + " " + a.email + " " + a.firstName + " " + a.lastName).toLowerCase(Locale.ROOT);
            if (text.contains(key) && (filter == null || !filter.isObject() || matches(a.socioProfile, filter))) found.add(memberOf(a));
        }
        return ok(found);
    }

    /**
     * Whether the profile holds, for every field of the filter's user and business parts that
     * names ids (gender, hobbies, status, offer, lookingfor, industry, joblevel, income) or codes
     * (country, language), at least one of them.
     */
    private boolean matches(JsonNode profile, JsonNode filter) {
        JsonNode held = profile != null ? profile : json.createObjectNode();
        for (String part : new String[] {"user", "business"}) {
            for (Iterator<Map.Entry<String, JsonNode>> it = filter.path(part).fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> field = it.next();
                String list = field.getValue().has("codes") ? "codes" : "ids";
                JsonNode wanted = field.getValue().path(list);
                if (!wanted.isArray() || wanted.size() == 0) continue;
                boolean any = false;
                for (JsonNode h : held.path(part).path(field.getKey()).path(list)) {
                    for (JsonNode w : wanted) any |= w.asText().equals(h.asText());
                }
                if (!any) return false;
            }
        }
        return true;
    }

    /** Other members, newest first. */
    private List<Object> members(Account me, int offset, int limit) {
        List<Account> all = new ArrayList<>(accounts.values());
        List<Object> r = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i) != me && !me.blocked.contains(all.get(i).number)) r.add(memberOf(all.get(i)));
        }
        int from = Math.min(Math.max(offset, 0), r.size());
        return new ArrayList<>(r.subList(from, Math.min(r.size(), from + Math.max(limit, 0))));
    }

    /** Members who named this account as their sponsor. */
    private Object friends(Account me) {
        List<Object> r = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (!me.number.equals(a.sponsor) && !(a.sponsor.length() > 0 && a.sponsor.equals(me.nickname))) continue;
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("referred", true);
            f.put("number", a.number);
            f.put("nickname", a.nickname);
            f.put("avatarHash", a.img);
            f.put("email", a.email);
            f.put("firstname", a.firstName);
            f.put("lastname", a.lastName);
            f.put("status", 1);
            r.add(f);
        }
        return ok(r);
    }

    /** The posted contacts, each number marked internal ("zangi") when it is an account's. */
    private Object updateContacts(JsonNode contacts) {
        if (contacts == null || !contacts.isArray()) return fail("INVALID_CONTACTS");
        for (JsonNode c : contacts) {
            for (JsonNode n : c.path("numbers")) ((ObjectNode) n).put("zangi", byNumber(n.path("fullNumber").asText(null)) != null);
        }
        return ok(contacts);
    }

    private Map<String, Object> sponsorOf(Account a) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("username", a.number);
        r.put("nickname", a.nickname);
        r.put("email", a.email);
        r.put("referenceCode", a.number);
        return r;
    }

    private Object checkNumbers(String contacts) {
        List<String> r = new ArrayList<>();
        for (String n : readList(contacts)) {
            if (byNumber(n) != null) r.add(n);
        }
        return ok(r);
    }

    private Object checkUser(String emails, String numbers) {
        List<Object> r = new ArrayList<>();
        for (String e : readList(emails)) r.add(resultBody(byEmail(e), e, null));
        for (String n : readList(numbers)) r.add(resultBody(byNumber(n), null, n));
        return ok(r);
    }

    private Map<String, Object> resultBody(Account a, String email, String number) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("email", a != null ? a.email : email);
        r.put("username", a != null ? a.number : number);
        r.put("registered", a != null);
        return r;
    }

    private Object location(Account me) {
        Map<String, Object> r = new LinkedHashMap<>();
        String country = me != null && !me.regionCode.isEmpty() ? me.regionCode : Locale.getDefault().getCountry();
        r.put("countryCode", country.isEmpty() ? "US" : country.toUpperCase(Locale.ROOT));
        return ok(r);
    }

    // ---- services and virtual networks ----

    private Object serviceByToken(String token) {
        Map<String, Object> s = token == null ? null : services.get(token);
        return s == null ? okWithMessage(null, "CUSTOMER_NOT_FOUND") : ok(s);
    }

    private Map<String, Object> serviceById(String id) {
        for (Map<String, Object> s : services.values()) {
            if (s.get("serviceId").equals(id)) return s;
        }
        return null;
    }

    private Object joinService(Account me, String serviceId) {
        if (me == null) return fail("User is not logged in");
        Map<String, Object> s = serviceById(serviceId);
        if (s == null) return okWithMessage(null, "CUSTOMER_NOT_FOUND");
        me.services.add(serviceId);
        return ok(s);
    }

    private Object leaveService(Account me, String serviceId) {
        if (me == null) return fail("User is not logged in");
        return me.services.remove(serviceId) ? ok(true) : fail("CUSTOMER_NOT_FOUND");
    }

    private Object joinedServices(Account me) {
        if (me == null) return fail("User is not logged in");
        List<Object> r = new ArrayList<>();
        for (String id : me.services) {
            Map<String, Object> s = serviceById(id);
            if (s != null) r.add(s);
        }
        return ok(r);
    }

    private Map<String, Object> networkOf(Account me, Map<String, Object> n) {
        Map<String, Object> r = new LinkedHashMap<>(n);
        r.put("nickname", me == null ? "" : me.nickname);
        return r;
    }

    private Object networkByToken(String token) {
        Map<String, Object> n = token == null ? null : networks.get(token);
        return n == null ? fail("NETWORK_NOT_FOUND") : ok(networkOf(null, n));
    }

    private Object joinNetwork(Account me, String token) {
        if (me == null) return fail("User is not logged in");
        Map<String, Object> n = token == null ? null : networks.get(token);
        if (n == null) return fail("NETWORK_NOT_FOUND");
        me.networks.add(((Number) n.get("networkId")).longValue());
        return ok(networkOf(me, n));
    }

    private Object leaveNetwork(Account me, String networkId) {
        if (me == null) return fail("User is not logged in");
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("leave", me.networks.remove((long) toInt(networkId, -1)));
        return ok(r);
    }

    // ---- credit ----

    /** A known promo code, not yet entered by this account, adds its credit and a payment entry. */
    private Object redeemPromoCode(Account me, String code) {
        Double credit = code == null ? null : promoCodes.get(code);
        String method = "Promo code " + code;
        if (credit == null) return fail("INVALID_CODE");
        for (Map<String, Object> payment : me.payments) {
            if (method.equals(payment.get("method"))) return fail("CODE_ALREADY_USED");
        }
        addCredit(me, credit, method);
        return ok(true);
    }

    private static void addCredit(Account a, double credit, String method) {
        a.credit += credit;
        Map<String, Object> payment = new LinkedHashMap<>();
        payment.put("amount", String.format(Locale.ROOT, "%.2f", credit));
        payment.put("currency", "USD");
        payment.put("method", method);
        payment.put("paymentDate", System.currentTimeMillis());
        a.payments.add(payment);
    }

    // ---- roaming ----

    /** Adds or replaces the account's roaming number for the request's country. */
    private Object editRoaming(Account me, String roamingJson) {
        JsonNode n;
        try {
            n = json.readTree(roamingJson == null ? "" : roamingJson);
        } catch (IOException e) {
            return fail("VALIDATION_ERROR");
        }
        String country = upper(n == null ? null : n.path("countryName").asText(null));
        String number = n == null ? "" : n.path("roamingNumber").asText("").replaceAll("[^0-9]", "");
        if (country.isEmpty() || number.isEmpty()) return fail("VALIDATION_ERROR");
        Map<String, Object> old = me.roaming.get(country);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", (long) (country + number).hashCode());
        r.put("zangiId", me.number);
        r.put("roamingNumber", number);
        r.put("countryId", 0);
        r.put("active", old != null && Boolean.TRUE.equals(old.get("active")));
        r.put("countryName", country);
        me.roaming.put(country, r);
        return ok("OK");
    }

    // ---- rates ----

    private Object callRates(String[] parts) {
        String currency = parts.length > 0 ? parts[0] : "USD";
        if (parts.length > 1) {
            Map<String, Object> r = rates.get(upper(parts[1]));
            if (r == null) return asRequestResponse(fail("RATE_NOT_FOUND"));
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("description", r.get("description"));
            c.put("countryCode", r.get("countryCode"));
            c.put("rate", r.get("mobile"));
            c.put("code", currency);
            c.put("price", new ArrayList<>());
            return asRequestResponse(ok(c));
        }
        Map<String, Object> all = new LinkedHashMap<>();
        all.put("code", currency);
        all.put("rate", "1");
        all.put("top", new ArrayList<>());
        List<Object> countries = new ArrayList<>();
        for (Map<String, Object> r : rates.values()) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("description", r.get("description"));
            c.put("phoneCode", r.get("phoneCode"));
            c.put("countryCode", r.get("countryCode"));
            c.put("mobile", r.get("mobile"));
            c.put("lendline", r.get("landline"));
            countries.add(c);
        }
        all.put("countries", countries);
        return asRequestResponse(ok(all));
    }

    private Map<String, Object> rateItem(Map<String, Object> r) {
        Map<String, Object> i = new LinkedHashMap<>();
        i.put("code", r.get("countryCode"));
        i.put("phoneCode", r.get("phoneCode"));
        i.put("description", r.get("description"));
        i.put("landline", String.valueOf(r.get("landline")));
        i.put("mobile", r.get("mobile"));
        i.put("prices", new ArrayList<>());
        return i;
    }

    private Object prices(String currency, String countryCode) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("currenciesCode", currency);
        r.put("currenciesRate", "1");
        List<Object> top = new ArrayList<>();
        List<Object> countries = new ArrayList<>();
        for (Map<String, Object> rate : rates.values()) {
            top.add(rateItem(rate));
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("countryName", rate.get("description"));
            c.put("countryCode", rate.get("countryCode"));
            c.put("phoneCode", rate.get("phoneCode"));
            c.put("landline", String.valueOf(rate.get("landline")));
            c.put("mobile", rate.get("mobile"));
            countries.add(c);
        }
        Map<String, Object> local = rates.get(upper(countryCode));
        r.put("topRateList", top);
        r.put("localRate", local == null ? null : rateItem(local));
        r.put("countryList", countries);
        return ok(r);
    }

    // ---- helpers ----

    /** The caller: by x-access-number and x-access-token, or by Basic authorization. */
    private Account me(HttpExchange ex) {
        String number = ex.getRequestHeaders().getFirst("x-access-number");
        String token = ex.getRequestHeaders().getFirst("x-access-token");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (number == null && auth != null && auth.startsWith("Basic ")) {
            String s = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = s.indexOf(':');
            if (colon > 0) {
                number = s.substring(0, colon);
                token = s.substring(colon + 1);
            }
        }
        if (number == null || token == null) return null;
        Account a = byNumber(number);
        if (a == null) a = byNickname(number);
        if (a == null) a = byEmail(number);
        return a != null && (token.equals(a.token) || token.equals(a.password)) ? a : null;
    }

    private Account byNumber(String number) {
        return number == null ? null : accounts.get(strip(number));
    }

    private Account byEmail(String email) {
        if (email == null || email.isEmpty()) return null;
        for (Account a : accounts.values()) if (email.equalsIgnoreCase(a.email)) return a;
        return null;
    }

    private Account byNickname(String nickname) {
        if (nickname == null || nickname.isEmpty()) return null;
        for (Account a : accounts.values()) if (nickname.equalsIgnoreCase(a.nickname)) return a;
        return null;
    }

    private Account byReference(String ref) {
        Account a = byNumber(ref);
        return a != null ? a : byNickname(ref);
    }

    /** A number without "+", spaces or the network prefix. */
    static String strip(String number) {
        if (number == null) return null;
        String n = number.replace("+", "").replace(" ", "");
        return n.startsWith(PREFIX) ? n.substring(PREFIX.length()) : n;
    }

    private List<String> readList(String value) {
        List<String> r = new ArrayList<>();
        if (value == null || value.isEmpty()) return r;
        try {
            for (JsonNode n : json.readTree(value)) r.add(n.asText());
        } catch (IOException e) {
            r.add(value);
        }
        return r;
    }

    private String newToken() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    // ---- the sticker market ----

    /** The market's packs of one tab (all without a tab) and its tabs. */
    private Map<String, Object> stickerMarket(String tab) {
        List<Object> stickers = new ArrayList<>();
        Set<String> tabs = new LinkedHashSet<>();
        for (StickerPack pack : stickerPacks.values()) {
            tabs.add(pack.tab);
            if (tab == null || tab.equals(pack.tab)) stickers.add(stickerItem(pack));
        }
        List<Object> tabInfo = new ArrayList<>();
        for (String t : tabs) {
            Map<String, Object> i = new LinkedHashMap<>();
            i.put("name", t);
            i.put("value", t);
            i.put("url", "");
            tabInfo.add(i);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("banners", new ArrayList<>());
        r.put("stickers", stickers);
        r.put("tabInfo", tabInfo);
        return ok(r);
    }

    private static Map<String, Object> stickerItem(StickerPack pack) {
        Map<String, Object> i = new LinkedHashMap<>();
        i.put("stickerPackageId", pack.id);
        i.put("name", pack.name);
        i.put("desc", pack.colours.length + " stickers");
        i.put("count", pack.colours.length);
        i.put("position", pack.id);
        i.put("free", true);
        i.put("purchased", false);
        i.put("featured", true);
        i.put("price", "");
        i.put("stickerCategory", pack.tab);
        return i;
    }

    /**
     * A pack's file at /files/{bucket}/android/{pack id}/{density}/{name}: icon.png, avatar.png,
     * preview.jpg, or {pack id}.zip holding one PNG a sticker and the pack's layout
     * (boxes/1.txt); null when there is no such file.
     */
    private byte[] stickerFile(String[] path) throws IOException {
        StickerPack pack = path.length == 7 && path[4].matches("\\d+") ? stickerPacks.get(Integer.parseInt(path[4])) : null;
        if (pack == null) return null;
        String name = path[6];
        if (name.equals("icon.png") || name.equals("avatar.png")) return picture(pack.colours[0], "png");
        if (name.equals("preview.jpg")) return picture(pack.colours[0], "jpg");
        if (!name.equals(pack.id + ".zip")) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
            // the pack's layout: one box, its stickers side by side
            List<Object> box = new ArrayList<>();
            for (int i = 0; i < pack.colours.length; i++) {
                Map<String, Object> cell = new LinkedHashMap<>();
                cell.put("name", pack.id + "_" + (i + 1));
                cell.put("startX", i);
                cell.put("startY", 0);
                cell.put("xCount", 1);
                cell.put("yCount", 1);
                box.add(cell);
            }
            zip.putNextEntry(new java.util.zip.ZipEntry("boxes/1.txt"));
            zip.write(json.writeValueAsBytes(java.util.Collections.singletonMap("1.txt", box)));
            zip.closeEntry();
            for (int i = 0; i < pack.colours.length; i++) {
                zip.putNextEntry(new java.util.zip.ZipEntry(pack.id + "_" + (i + 1) + ".png"));
                zip.write(picture(pack.colours[i], "png"));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static byte[] picture(int colour, String format) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) image.setRGB(x, y, colour);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private static Map<String, Object> ok(Object body) {
        return okWithMessage(body, null);
    }

    private static Map<String, Object> okWithMessage(Object body, String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", "SUCCESS");
        r.put("message", message);
        r.put("body", body);
        return r;
    }

    private static Map<String, Object> fail(String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", "FAILED");
        r.put("message", message);
        r.put("body", null);
        return r;
    }

    /** HTTPServicesApi's newer endpoints answer as RequestResponse: error, errorMessage, result. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> asRequestResponse(Object serviceResult) {
        Map<String, Object> s = (Map<String, Object>) serviceResult;
        Map<String, Object> r = new LinkedHashMap<>();
        boolean error = !"SUCCESS".equals(s.get("status"));
        r.put("error", error);
        r.put("errorMessage", s.get("message"));
        r.put("result", s.get("body"));
        return r;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String upper(String s) {
        return s == null ? "" : s.toUpperCase(Locale.ROOT);
    }

    private static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IOException e) {
                into.put(k, v);
            }
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
