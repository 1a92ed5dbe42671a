// Stand-in for the app's backend server, which cannot be had here. It serves the REST API under
// http://127.0.0.1:18080/api/, placeholder images under /images/ and the live streams on
// ws://127.0.0.1:18081/, from an in-memory store seeded from stubs/backend/seed.json (regions,
// venues, legal texts). Users, SMS codes, sessions, orders, shares, friends, contacts, cards,
// devices and requests are created by the requests. SMS messages are logged and kept, pushes are
// recorded (delivering them is the host's part).
package com.lanbetro.prive.backend;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {
    public static final int HTTP_PORT = 18080;
    public static final int WEBSOCKET_PORT = 18081;
    public static final String SEED = "stubs/backend/seed.json";

    static final String HOST = "127.0.0.1";
    static final long TOKEN_LIFETIME = 30L * 24 * 60 * 60;
    static final long RESERVATION_SECONDS = 5 * 60;

    // Order statuses and types, as the app reads them.
    static final int RESERVED = 1, UNREDEEMED = 2, REDEEMED = 3, CANCELLED = 4, EXPIRED = 6,
            TOTALLY_SHARED = 8, WAITING_FOR_SIGN_UP = 9, NOT_SIGNED_UP = 10;
    static final int COMMON = 1, SHARED_FOR_FREE = 2;
    // Venue statuses and roles.
    static final int ACTIVE = 4;
    static final int OWNER = 1, DOORMAN = 3, RESIDENT = 4;

    /** A push the server would send: to whom, to which devices, and its data. */
    public static class Push {
        public final String mobile;
        public final List<String> registrationIds;
        public final Map<String, String> data;

        Push(String mobile, List<String> registrationIds, Map<String, String> data) {
            this.mobile = mobile;
            this.registrationIds = Collections.unmodifiableList(new ArrayList<>(registrationIds));
            this.data = Collections.unmodifiableMap(data);
        }

        @Override
        public String toString() {
            return "push to +" + mobile + " " + data;
        }
    }

    static class User {
        int id;
        String mobile;
        String firstName;
        String lastName;
        String email;
        String timezone;
        String photoPath;
        long tosAcceptedAt;
        final Map<Integer, Integer> roles = new HashMap<>();
        final Set<Integer> requestedRegions = new LinkedHashSet<>();
        final Set<Integer> requestedVenues = new LinkedHashSet<>();
        final Map<String, String> friends = new LinkedHashMap<>();
        final List<String> devices = new ArrayList<>();
        String contacts;

        String fullName() {
            return (firstName + " " + lastName).trim();
        }
    }

    static class Session {
        final int userId;
        final long expiresAt;

        Session(int userId, long expiresAt) {
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    static class Region {
        int id;
        String name;
        int status;
        String lat;
        String lng;
        String imagePath;
    }

    static class Venue {
        int id;
        int regionId;
        int status;
        String name, country, state, city, address, postcode, lat, lng, phone, summary;
        JSONArray tonightHours;
        double defaultPrice;
        double price;
        int quantity;
        JSONObject resident;
        JSONArray images;

        boolean openTonight() {
            return tonightHours.length() == 2;
        }

        String mainImage() {
            String path = "";
            int lowest = Integer.MAX_VALUE;
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.optJSONObject(i);
                if (image != null && image.optInt("ordering") < lowest) {
                    lowest = image.optInt("ordering");
                    path = image.optString("path");
                }
            }
            return path;
        }
    }

    static class Order {
        int id;
        int userId;
        String mobile;
        int venueId;
        int status;
        int type;
        int role = -1;
        String publicId;
        String shiftDate;
        long createdAt;
        int quantity;
        double price;
        int freeQuantity;
        int sharedQuantity;
        int returnedQuantity;
        int held;
        String sharedBy = "";
        String firstName = "", lastName = "", mobileAsSent = "";
        final List<Order> shares = new ArrayList<>();
        int cardId;
        long paidAt;
        long redeemedAt;

        int remaining() {
            return (quantity > 0 ? quantity : freeQuantity) - sharedQuantity - returnedQuantity;
        }
    }

    static class Card {
        int id;
        int userId;
        String brand;
        String last4;
        String expiration;
        boolean main;
    }

    static class Legal {
        String html;
        long updatedAt;
    }

    /** Which instance in this JVM issued each session token (see api()). */
    private static final Map<String, Integer> TOKEN_ISSUERS = new ConcurrentHashMap<>();
    private static final AtomicInteger INSTANCES = new AtomicInteger();
    private final int instance = INSTANCES.incrementAndGet();

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> signupTokens = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Integer, Region> regions = new LinkedHashMap<>();
    private final Map<Integer, Venue> venues = new LinkedHashMap<>();
    private final Map<Integer, Order> orders = new LinkedHashMap<>();
    private final Map<Integer, Card> cards = new LinkedHashMap<>();
    private final Set<String> usedCardTokens = new LinkedHashSet<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final List<Push> pushes = new ArrayList<>();
    private final Map<String, Push> notifications = new HashMap<>();
    private final List<String> pings = new ArrayList<>();
    private final Legal terms = new Legal();
    private final Legal privacy = new Legal();
    private long latestAcceptance;
    private int nextUserId = 1, nextOrderId = 501, nextCardId = 1, nextNotificationId = 1, nextPhotoId = 1;

    private HttpServer http;
    private ExecutorService httpThreads;
    private Streams streams;
    private ScheduledExecutorService timers;

    // ------------------------------------------------------------------ lifecycle

    /** Starts the server on 127.0.0.1:18080 (HTTP) and :18081 (WebSocket), seeded from SEED. */
    public static Backend start() throws Exception {
        return start(HTTP_PORT, WEBSOCKET_PORT);
    }

    public static Backend start(int httpPort, int webSocketPort) throws Exception {
        Backend backend = new Backend(new File(System.getProperty("user.dir"), SEED));
        backend.listen(httpPort, webSocketPort);
        return backend;
    }

    Backend(File seed) throws IOException, JSONException {
        load(new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)));
    }

    private void listen(int httpPort, int webSocketPort) throws Exception {
        timers = Executors.newSingleThreadScheduledExecutor(runnable -> daemon(runnable, "backend-timer"));
        streams = new Streams(HOST, webSocketPort, this);
        streams.open();
        http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        httpThreads = Executors.newCachedThreadPool(runnable -> daemon(runnable, "backend-http"));
        http.setExecutor(httpThreads);
        http.createContext("/", this::handle);
        http.start();
        System.out.println("backend: listening on http://" + HOST + ":" + httpPort + "/api/ and ws://" + HOST + ":" + webSocketPort + "/");
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    public void stop() {
        http.stop(0);
        httpThreads.shutdownNow();
        timers.shutdownNow();
        try {
            streams.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void load(JSONObject seed) throws JSONException {
        JSONObject legal = seed.getJSONObject("legal");
        terms.html = legal.getJSONObject("customer_tos").getString("html");
        terms.updatedAt = legal.getJSONObject("customer_tos").getLong("updated_at_timestamp");
        privacy.html = legal.getJSONObject("privacy_policy").getString("html");
        privacy.updatedAt = legal.getJSONObject("privacy_policy").getLong("updated_at_timestamp");

        JSONArray regionList = seed.getJSONArray("regions");
        for (int i = 0; i < regionList.length(); i++) {
            JSONObject item = regionList.getJSONObject(i);
            Region region = new Region();
            region.id = item.getInt("id");
            region.name = item.getString("name");
            region.status = item.getInt("status");
            region.lat = item.getString("lat");
            region.lng = item.getString("lng");
            region.imagePath = item.getString("image_path");
            regions.put(region.id, region);
        }

        JSONArray venueList = seed.getJSONArray("venues");
        for (int i = 0; i < venueList.length(); i++) {
            JSONObject item = venueList.getJSONObject(i);
            Venue venue = new Venue();
            venue.id = item.getInt("id");
            venue.regionId = item.getInt("region");
            venue.name = item.getString("name");
            venue.status = item.getInt("status");
            venue.country = item.getString("country");
            venue.state = item.getString("state");
            venue.city = item.getString("city");
            venue.address = item.getString("address");
            venue.postcode = item.getString("postcode");
            venue.lat = item.getString("lat");
            venue.lng = item.getString("lng");
            venue.phone = item.getString("phone");
            venue.summary = item.getString("summary");
            venue.tonightHours = item.getJSONArray("tonight_hours");
            venue.defaultPrice = item.getDouble("default_entrance_price");
            venue.price = item.getDouble("price");
            venue.quantity = item.getInt("quantity");
            venue.resident = item.getJSONObject("resident");
            venue.images = item.getJSONArray("images");
            venues.put(venue.id, venue);
        }
    }

    // ------------------------------------------------------------------ for the start and tests

    /** The last SMS code sent to the phone (any format; its digits count), or null. */
    public synchronized String lastCodeFor(String phone) {
        return codes.get(digits(phone));
    }

    /**
     * Creates a user who accepted the current terms and returns an access token of a fresh
     * session (valid TOKEN_LIFETIME seconds).
     */
    public synchronized String createUser(String phone, String firstName, String lastName, String email) {
        String mobile = digits(phone);
        if (userByMobile(mobile) != null) {
            throw new IllegalStateException("a user with +" + mobile + " exists");
        }
        User user = newUser(mobile, firstName, lastName, email, TimeZone.getDefault().getID());
        return newSession(user);
    }

    /** Ends every session of the user: their token then gets 401. */
    public synchronized void revokeSessions(String phone) {
        User user = existingUser(phone);
        sessions.values().removeIf(session -> session.userId == user.id);
    }

    /** Publishes new terms of service, dated later than every acceptance so far. */
    public synchronized void publishTerms(String html) {
        terms.html = html;
        terms.updatedAt = Math.max(now(), Math.max(terms.updatedAt, latestAcceptance) + 1);
    }

    /** Gives the user a role at the venue (1 owner, 2 manager, 3 doorman, 4 resident, 5 friend and family). */
    public synchronized void grantRole(String phone, int venueId, int role) {
        existingUser(phone).roles.put(venue(venueId).id, role);
    }

    /** Sets the entrances still available tonight at the venue, as the venue's staff would. */
    public synchronized void setQuantity(int venueId, int quantity) {
        Venue venue = venue(venueId);
        changeQuantity(venue, quantity - venue.quantity);
    }

    /** The venue stays closed tonight, as its staff would set it: no opening hours. */
    public synchronized void closeTonight(int venueId) {
        Venue venue = venue(venueId);
        venue.tonightHours = new JSONArray();
        streams.send("region-" + venue.regionId, put(new JSONObject(), "id", venue.id));
    }

    /** Adds a payment card to the user; the first card becomes the main one. Returns its id. */
    public synchronized int addCard(String phone, String brand, String last4, String expiration) {
        return newCard(existingUser(phone), brand, last4, expiration).id;
    }

    /**
     * The user buys entrances at the venue tonight as the app's checkout does: reserve at the
     * venue's price, then purchase with their main card (a card is added if they have none).
     * Returns the paid order's id.
     */
    public synchronized int buy(String phone, int venueId, int quantity) {
        User user = existingUser(phone);
        Card card = null;
        for (Card each : cards.values()) {
            if (each.userId == user.id && (card == null || each.main)) {
                card = each;
            }
        }
        if (card == null) {
            card = newCard(user, "Visa", "4242", "12/30");
        }
        Http.Request reserve = new Http.Request("POST", "", new Headers());
        reserve.params.put("quantity", String.valueOf(quantity));
        reserve.params.put("price", String.valueOf(venue(venueId).price));
        try {
            int id = new JSONObject(new String(reserve(user, venue(venueId), reserve).body, StandardCharsets.UTF_8)).getInt("id");
            Http.Request purchase = new Http.Request("POST", "", new Headers());
            purchase.params.put("order_id", String.valueOf(id));
            purchase.params.put("payment_card_id", String.valueOf(card.id));
            purchase(user, purchase);
            return id;
        } catch (Http.Failure | JSONException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Marks the order's entrances as redeemed at the door and sends the owner the redeemed
     * entrances and their remaining unredeemed orders over the WebSocket.
     */
    public synchronized void redeem(int orderId) {
        Order order = orders.get(orderId);
        if (order == null || order.status != UNREDEEMED) {
            throw new IllegalStateException("order " + orderId + " has no unredeemed entrances");
        }
        Venue venue = venues.get(order.venueId);
        order.status = REDEEMED;
        order.redeemedAt = now();
        JSONObject payload = new JSONObject();
        put(payload, "quantity", order.remaining());
        put(payload, "venue", put(put(put(new JSONObject(), "id", venue.id), "name", venue.name), "city", venue.city));
        streams.send("user_redeemed_entrances-" + order.userId, payload);
        sendUnredeemed(users.get(order.userId));
    }

    /** Sends the user a plain ("classic") push. */
    public synchronized void pushClassic(String phone, String title, String text) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("type", "classic");
        data.put("title", title);
        data.put("text", text);
        push(existingUser(phone), data);
    }

    /** Every push the server would have sent so far, oldest first. */
    public synchronized List<Push> pushes() {
        return new ArrayList<>(pushes);
    }

    /** The notification ids the app confirmed (my/notifications/{id}/ping/), oldest first. */
    public synchronized List<String> pings() {
        return new ArrayList<>(pings);
    }

    /** The push registration ids the user's devices uploaded. */
    public synchronized List<String> devicesOf(String phone) {
        return new ArrayList<>(existingUser(phone).devices);
    }

    /** The contacts the user's app uploaded last, as sent, or null. */
    public synchronized String contactsOf(String phone) {
        return existingUser(phone).contacts;
    }

    /** The user's orders as my/orders/ answers them. */
    public synchronized JSONArray ordersOf(String phone) {
        return ordersJson(existingUser(phone), false);
    }

    /** The user's payment cards as my/payment_cards/ answers them. */
    public synchronized JSONArray cardsOf(String phone) {
        User user = existingUser(phone);
        JSONArray list = new JSONArray();
        for (Card card : cards.values()) {
            if (card.userId == user.id) {
                list.put(cardJson(card));
            }
        }
        return list;
    }

    /** True when a WebSocket client joined the channel (e.g. "user_redeemed_entrances-1"). */
    public boolean hasSubscriber(String channel) {
        return streams.hasSubscriber(channel);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Http.Reply reply;
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            Http.Request request = Http.read(exchange);
            if (path.startsWith("/api/")) {
                reply = api(request, path.substring(5).endsWith("/") ? path.substring(5) : path.substring(5) + "/");
            } else if (path.startsWith("/images/")) {
                reply = image(path.substring(8));
            } else {
                throw new Http.Failure(404, "Not found");
            }
        } catch (Http.Failure failure) {
            reply = Http.Reply.json(failure.status, failure.body);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Http.Reply.json(500, put(new JSONObject(), "detail", "Server error"));
        }
        System.out.println("backend: " + method + " " + path + " -> " + reply.status);
        Http.write(exchange, reply);
    }

    private static final Pattern REGION_VENUES = Pattern.compile("regions/(\\d+)/venues/");
    private static final Pattern REGION_REQUEST = Pattern.compile("regions/(\\d+)/user_request/");
    private static final Pattern VENUE = Pattern.compile("venues/(\\d+)/");
    private static final Pattern VENUE_REQUEST = Pattern.compile("venues/(\\d+)/user_request/");
    private static final Pattern RESERVE = Pattern.compile("venues/(\\d+)/orders/(reserve|reserve_for_resident|reserve_for_staff)/");
    private static final Pattern CARD = Pattern.compile("my/payment_cards/(\\d+)/");
    private static final Pattern PING = Pattern.compile("my/notifications/([^/]+)/ping/");

    private synchronized Http.Reply api(Http.Request r, String path) throws Http.Failure {
        String route = r.method + " " + path;
        switch (route) {
            case "POST auth/login/":
                return login(r);
            case "POST auth/signup/":
                return signup(r);
            case "GET legal/customer_terms_of_service/":
                return Http.Reply.json(200, legalJson(terms));
            case "GET legal/privacy_policy/":
                return Http.Reply.json(200, legalJson(privacy));
            default:
                break;
        }

        String token = r.bearer();
        User user = userForToken(token);
        if (user == null) {
            // A session of an earlier instance comes from app threads that outlived their test:
            // refused without 401, which would end the session of the app now running.
            Integer issuer = token == null ? null : TOKEN_ISSUERS.get(token);
            if (issuer != null && issuer != instance) {
                throw new Http.Failure(503, "Server restarted");
            }
            throw new Http.Failure(401, "Invalid or expired access token");
        }

        switch (route) {
            case "POST auth/refresh_access_token/": {
                sessions.remove(token);
                return Http.Reply.json(201, credentials(newSession(user)));
            }
            case "POST auth/logout/":
                sessions.remove(token);
                return Http.Reply.json(200, new JSONObject());
            case "GET my/data/":
                return Http.Reply.json(200, profileJson(user));
            case "PATCH my/data/edit/":
                return editProfile(user, r);
            case "POST my/image/upload/":
                return uploadPhoto(user, r);
            case "DELETE my/image/delete/":
                user.photoPath = null;
                sendProfile(user);
                return Http.Reply.json(200, profileJson(user));
            case "POST legal/accept_customer_terms_of_service/":
                user.tosAcceptedAt = Math.max(now(), terms.updatedAt);
                latestAcceptance = Math.max(latestAcceptance, user.tosAcceptedAt);
                sendProfile(user);
                return Http.Reply.json(200, profileJson(user));
            case "GET my/legal_docs/":
                return Http.Reply.json(200, legalDocs(user));
            case "GET my/requests/":
                return Http.Reply.json(200, requestsJson(user));
            case "GET my/venues/": {
                JSONArray list = new JSONArray();
                for (Venue venue : venues.values()) {
                    list.put(venueJson(venue, user));
                }
                return Http.Reply.json(200, list);
            }
            case "GET regions/": {
                JSONArray list = new JSONArray();
                for (Region region : regions.values()) {
                    list.put(regionJson(region));
                }
                return Http.Reply.json(200, list);
            }
            case "GET my/orders/":
                return Http.Reply.json(200, ordersJson(user, false));
            case "GET my/orders/unredeemed/":
                return Http.Reply.json(200, ordersJson(user, true));
            case "DELETE my/orders/reserved/":
                cancelReservations(user, CANCELLED);
                return Http.Reply.empty(204);
            case "POST my/orders/purchase/":
                return purchase(user, r);
            case "POST my/orders/share_for_free/":
                return share(user, r);
            case "GET my/payment_cards/": {
                JSONArray list = new JSONArray();
                for (Card card : cards.values()) {
                    if (card.userId == user.id) {
                        list.put(cardJson(card));
                    }
                }
                return Http.Reply.json(200, list);
            }
            case "POST my/payment_cards/":
                return createCard(user, r);
            case "GET my/friends/pending_and_confirmed/":
                return Http.Reply.json(200, friendsJson(user));
            case "POST my/friends/invite/":
                return invite(user, r);
            case "POST my/contacts/":
                user.contacts = required(r, "contacts");
                return Http.Reply.empty(204);
            case "POST my/devices/android/": {
                String registrationId = required(r, "registration_id");
                for (User other : users.values()) {
                    other.devices.remove(registrationId);
                }
                user.devices.add(registrationId);
                return Http.Reply.empty(204);
            }
            default:
                break;
        }

        Matcher m;
        if ((m = REGION_VENUES.matcher(path)).matches() && r.method.equals("GET")) {
            Region region = regionOrFail(Integer.parseInt(m.group(1)));
            JSONArray list = new JSONArray();
            for (Venue venue : venues.values()) {
                if (venue.regionId == region.id) {
                    list.put(venueJson(venue, user));
                }
            }
            return Http.Reply.json(200, list);
        }
        if ((m = REGION_REQUEST.matcher(path)).matches() && r.method.equals("POST")) {
            Region region = regionOrFail(Integer.parseInt(m.group(1)));
            user.requestedRegions.add(region.id);
            return Http.Reply.json(201, requestsJson(user));
        }
        if ((m = VENUE.matcher(path)).matches() && r.method.equals("GET")) {
            return Http.Reply.json(200, venueJson(venueOrFail(Integer.parseInt(m.group(1))), user));
        }
        if ((m = VENUE_REQUEST.matcher(path)).matches() && r.method.equals("POST")) {
            Venue venue = venueOrFail(Integer.parseInt(m.group(1)));
            user.requestedVenues.add(venue.id);
            return Http.Reply.json(201, profileJson(user));
        }
        if ((m = RESERVE.matcher(path)).matches() && r.method.equals("POST")) {
            Venue venue = venueOrFail(Integer.parseInt(m.group(1)));
            switch (m.group(2)) {
                case "reserve":
                    return reserve(user, venue, r);
                case "reserve_for_resident":
                    return reserveForResident(user, venue, r);
                default:
                    return reserveForStaff(user, venue, r);
            }
        }
        if ((m = CARD.matcher(path)).matches() && (r.method.equals("PATCH") || r.method.equals("DELETE"))) {
            Card card = cards.get(Integer.parseInt(m.group(1)));
            if (card == null || card.userId != user.id) {
                throw new Http.Failure(404, "No such payment card");
            }
            if (r.method.equals("DELETE")) {
                cards.remove(card.id);
                if (card.main) {
                    for (Card other : cards.values()) {
                        if (other.userId == user.id) {
                            other.main = true;
                            break;
                        }
                    }
                }
                return Http.Reply.empty(204);
            }
            if ("true".equals(r.param("is_main"))) {
                for (Card other : cards.values()) {
                    if (other.userId == user.id) {
                        other.main = other == card;
                    }
                }
            }
            return Http.Reply.json(200, cardJson(card));
        }
        if ((m = PING.matcher(path)).matches() && r.method.equals("POST")) {
            Push push = notifications.get(m.group(1));
            if (push == null || !push.mobile.equals(user.mobile)) {
                throw new Http.Failure(404, "No such notification");
            }
            pings.add(m.group(1));
            return Http.Reply.json(200, new JSONObject());
        }
        throw new Http.Failure(404, "Not found");
    }

    // ------------------------------------------------------------------ auth

    private Http.Reply login(Http.Request r) throws Http.Failure {
        String mobile = validMobile(r.param("mobile"));
        if (mobile == null) {
            throw new Http.Failure(400, "Enter a valid mobile number");
        }
        String code = r.param("token");
        if (code == null) {
            code = String.valueOf(10000 + random.nextInt(90000));
            codes.put(mobile, code);
            System.out.println("backend: SMS to +" + mobile + ": " + code);
            return Http.Reply.json(200, put(new JSONObject(), "formatted_number", formatted(mobile)));
        }
        if (!code.equals(codes.get(mobile))) {
            throw new Http.Failure(400, "The code is not valid");
        }
        codes.remove(mobile);
        User user = userByMobile(mobile);
        if (user == null) {
            String signupToken = newToken();
            signupTokens.put(signupToken, mobile);
            return Http.Reply.json(200, put(new JSONObject(), "signup_token", signupToken));
        }
        if (r.param("timezone") != null) {
            user.timezone = r.param("timezone");
        }
        return Http.Reply.json(200, credentials(newSession(user)));
    }

    private Http.Reply signup(Http.Request r) throws Http.Failure {
        String signupToken = r.headers.getFirst("SIGNUP-TOKEN");
        String mobile = signupToken == null ? null : signupTokens.get(signupToken);
        if (mobile == null) {
            throw new Http.Failure(400, "The sign-up session has expired, please log in again");
        }
        if (!mobile.equals(digits(r.param("mobile")))) {
            throw new Http.Failure(400, "The mobile number does not match the verified one");
        }
        if (!"true".equals(r.param("accept_terms_of_service"))) {
            throw new Http.Failure(400, "You must accept the Terms of Service");
        }
        String firstName = required(r, "first_name");
        String lastName = required(r, "last_name");
        String email = required(r, "email");
        if (!email.contains("@")) {
            throw new Http.Failure(400, "Enter a valid e-mail address");
        }
        if (userByMobile(mobile) != null) {
            throw new Http.Failure(400, "This mobile number already has an account");
        }
        signupTokens.remove(signupToken);
        String timezone = r.param("timezone") != null ? r.param("timezone") : "UTC";
        User user = newUser(mobile, firstName, lastName, email, timezone);
        return Http.Reply.json(201, credentials(newSession(user)));
    }

    private User newUser(String mobile, String firstName, String lastName, String email, String timezone) {
        User user = new User();
        user.id = nextUserId++;
        user.mobile = mobile;
        user.firstName = firstName;
        user.lastName = lastName;
        user.email = email;
        user.timezone = timezone;
        user.tosAcceptedAt = Math.max(now(), terms.updatedAt);
        latestAcceptance = Math.max(latestAcceptance, user.tosAcceptedAt);
        users.put(user.id, user);
        // Entrances passed to this number before it had an account become the user's.
        for (Order order : orders.values()) {
            if (order.userId == 0 && order.status == WAITING_FOR_SIGN_UP && mobile.equals(order.mobile)) {
                order.userId = user.id;
                order.status = order.shiftDate.equals(today()) ? UNREDEEMED : NOT_SIGNED_UP;
            }
        }
        return user;
    }

    private String newSession(User user) {
        String token = newToken();
        sessions.put(token, new Session(user.id, now() + TOKEN_LIFETIME));
        TOKEN_ISSUERS.put(token, instance);
        return token;
    }

    private JSONObject credentials(String token) {
        return put(put(new JSONObject(), "access_token", token), "expires_in", TOKEN_LIFETIME);
    }

    private User userForToken(String token) {
        Session session = token == null ? null : sessions.get(token);
        if (session == null || session.expiresAt <= now()) {
            return null;
        }
        return users.get(session.userId);
    }

    synchronized boolean maySubscribe(String token, String channel) {
        Matcher m = Pattern.compile("(user|user_unredeemed|user_redeemed_entrances)-(\\d+)").matcher(channel);
        if (m.matches()) {
            User user = userForToken(token);
            return user != null && user.id == Integer.parseInt(m.group(2));
        }
        m = Pattern.compile("region-(\\d+)").matcher(channel);
        return m.matches() && regions.containsKey(Integer.parseInt(m.group(1)));
    }

    // ------------------------------------------------------------------ profile

    private Http.Reply editProfile(User user, Http.Request r) throws Http.Failure {
        String email = r.param("email");
        if (email != null && !email.contains("@")) {
            throw new Http.Failure(400, "Enter a valid e-mail address");
        }
        if (r.param("first_name") != null) {
            user.firstName = r.param("first_name");
        }
        if (r.param("last_name") != null) {
            user.lastName = r.param("last_name");
        }
        if (email != null) {
            user.email = email;
        }
        if (r.param("timezone") != null) {
            user.timezone = r.param("timezone");
        }
        sendProfile(user);
        return Http.Reply.json(200, profileJson(user));
    }

    private Http.Reply uploadPhoto(User user, Http.Request r) throws Http.Failure {
        byte[] photo = r.files.get("photo");
        if (photo == null || photo.length == 0) {
            throw new Http.Failure(400, "No photo was sent");
        }
        boolean png = photo.length > 3 && photo[0] == (byte) 0x89 && photo[1] == 'P';
        user.photoPath = "users/" + user.id + "/photo-" + (nextPhotoId++) + (png ? ".png" : ".jpg");
        photos.put(user.photoPath, photo);
        sendProfile(user);
        return Http.Reply.json(200, profileJson(user));
    }

    private void sendProfile(User user) {
        streams.send("user-" + user.id, profileJson(user));
    }

    // ------------------------------------------------------------------ orders

    private Http.Reply reserve(User user, Venue venue, Http.Request r) throws Http.Failure {
        checkBookable(venue);
        int quantity = intParam(r, "quantity");
        double price = doubleParam(r, "price");
        if (quantity < 1 || quantity > 10) {
            throw new Http.Failure(400, "Choose between 1 and 10 entrances");
        }
        if (Math.abs(price - venue.price) > 0.001) {
            throw new Http.Failure(400, "The entrance price has changed, please check it again");
        }
        cancelReservations(user, CANCELLED);
        checkAvailable(venue, quantity);
        Order order = reservation(user, venue, quantity, price, quantity);
        return Http.Reply.json(201, orderJson(order));
    }

    private Http.Reply reserveForResident(User user, Venue venue, Http.Request r) throws Http.Failure {
        checkBookable(venue);
        Integer role = user.roles.get(venue.id);
        if (role == null || role != RESIDENT) {
            throw new Http.Failure(400, "Only residents of " + venue.name + " can reserve as residents");
        }
        String free = r.param("free_guests_quantity");
        String additional = r.param("additional_guests_quantity");
        if ((free == null) == (additional == null)) {
            throw new Http.Failure(400, "Choose either free or additional guests");
        }
        if (free != null) {
            int quantity = intParam(r, "free_guests_quantity");
            int allowed = venue.resident.optInt("max_guests_for_free") + 1;
            if (freeEntrancesUsed(user, venue) > 0) {
                throw new Http.Failure(400, "Your free entrances for tonight are already used");
            }
            if (quantity < 1 || quantity > allowed) {
                throw new Http.Failure(400, "You can reserve up to " + allowed + " free entrances");
            }
            Order order = newOrder(user, venue, COMMON, UNREDEEMED);
            order.freeQuantity = quantity;
            order.role = role;
            sendUnredeemed(user);
            return Http.Reply.json(201, orderJson(order));
        }
        int quantity = intParam(r, "additional_guests_quantity");
        double price = doubleParam(r, "additional_guests_price");
        double expected = venue.resident.optDouble("price", 0) > 0 ? venue.resident.optDouble("price") : venue.price;
        if (quantity < 1 || quantity > 10) {
            throw new Http.Failure(400, "Choose between 1 and 10 entrances");
        }
        if (Math.abs(price - expected) > 0.001) {
            throw new Http.Failure(400, "The entrance price has changed, please check it again");
        }
        cancelReservations(user, CANCELLED);
        int held = quantity;
        if (venue.resident.optBoolean("can_buy_always")) {
            held = Math.min(quantity, venue.quantity);
        } else {
            checkAvailable(venue, quantity);
        }
        Order order = reservation(user, venue, quantity, price, held);
        order.role = role;
        return Http.Reply.json(201, orderJson(order));
    }

    private Http.Reply reserveForStaff(User user, Venue venue, Http.Request r) throws Http.Failure {
        checkBookable(venue);
        Integer role = user.roles.get(venue.id);
        if (role == null || role > DOORMAN) {
            throw new Http.Failure(400, "Only the staff of " + venue.name + " can reserve as staff");
        }
        int quantity = intParam(r, "quantity");
        int allowed = role == OWNER ? 50 : 10;
        if (quantity < 1 || quantity > allowed) {
            throw new Http.Failure(400, "Choose between 1 and " + allowed + " entrances");
        }
        Order order = newOrder(user, venue, COMMON, UNREDEEMED);
        order.freeQuantity = quantity;
        order.role = role;
        sendUnredeemed(user);
        return Http.Reply.json(201, orderJson(order));
    }

    private void checkBookable(Venue venue) throws Http.Failure {
        if (venue.status != ACTIVE || !venue.openTonight()) {
            throw new Http.Failure(400, venue.name + " takes no reservations tonight");
        }
    }

    private void checkAvailable(Venue venue, int quantity) throws Http.Failure {
        if (venue.quantity == 0) {
            throw new Http.Failure(400, venue.name + " is sold out tonight");
        }
        if (quantity > venue.quantity) {
            throw new Http.Failure(400, "Only " + venue.quantity + " entrances are left tonight");
        }
    }

    private int freeEntrancesUsed(User user, Venue venue) {
        int used = 0;
        for (Order order : orders.values()) {
            if (order.userId == user.id && order.venueId == venue.id && order.type == COMMON
                    && order.role == RESIDENT && order.freeQuantity > 0 && order.shiftDate.equals(today())
                    && (order.status == UNREDEEMED || order.status == REDEEMED || order.status == TOTALLY_SHARED)) {
                used += order.freeQuantity;
            }
        }
        return used;
    }

    /** A reserved (status 1) order holding entrances; it expires after RESERVATION_SECONDS. */
    private Order reservation(User user, Venue venue, int quantity, double price, int held) {
        Order order = newOrder(user, venue, COMMON, RESERVED);
        order.publicId = null;
        order.quantity = quantity;
        order.price = price;
        order.held = held;
        changeQuantity(venue, -held);
        final int id = order.id;
        timers.schedule(() -> expire(id), RESERVATION_SECONDS, TimeUnit.SECONDS);
        return order;
    }

    private synchronized void expire(int orderId) {
        Order order = orders.get(orderId);
        if (order != null && order.status == RESERVED) {
            order.status = EXPIRED;
            releaseHeld(order);
        }
    }

    private void cancelReservations(User user, int status) {
        for (Order order : orders.values()) {
            if (order.userId == user.id && order.status == RESERVED) {
                order.status = status;
                releaseHeld(order);
            }
        }
    }

    private void releaseHeld(Order order) {
        int held = order.held;
        order.held = 0;
        if (held > 0) {
            changeQuantity(venues.get(order.venueId), held);
        }
    }

    private Order newOrder(User user, Venue venue, int type, int status) {
        Order order = new Order();
        order.id = nextOrderId++;
        order.userId = user == null ? 0 : user.id;
        order.mobile = user == null ? null : user.mobile;
        order.venueId = venue.id;
        order.type = type;
        order.status = status;
        order.shiftDate = today();
        order.createdAt = now();
        order.publicId = newPublicId();
        orders.put(order.id, order);
        return order;
    }

    private Http.Reply purchase(User user, Http.Request r) throws Http.Failure {
        Order order = orders.get(intParam(r, "order_id"));
        Card card = cards.get(intParam(r, "payment_card_id"));
        if (order == null || order.userId != user.id) {
            throw new Http.Failure(400, "No such reservation");
        }
        if (order.status == EXPIRED) {
            throw new Http.Failure(400, "Your reservation has expired");
        }
        if (order.status != RESERVED) {
            throw new Http.Failure(400, "This reservation can no longer be paid");
        }
        if (card == null || card.userId != user.id) {
            throw new Http.Failure(400, "No such payment card");
        }
        order.status = UNREDEEMED;
        order.publicId = newPublicId();
        order.cardId = card.id;
        order.paidAt = now();
        order.held = 0;
        sendUnredeemed(user);
        return Http.Reply.json(201, orderJson(order));
    }

    private Http.Reply share(User user, Http.Request r) throws Http.Failure {
        Venue venue = venueOrFail(intParam(r, "venue_id"));
        JSONArray data = jsonArray(r, "data");
        JSONArray wrong = new JSONArray();
        int total = 0;
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            String sent = item == null ? "" : item.optString("mobile");
            String mobile = validMobile(sent);
            if (mobile == null || mobile.equals(user.mobile) || item.optInt("entrances_quantity") < 1) {
                wrong.put(put(new JSONObject(), "mobile", sent));
            } else {
                total += item.optInt("entrances_quantity");
            }
        }
        if (data.length() == 0) {
            throw new Http.Failure(400, "Choose whom to pass entrances to").with("data", wrong);
        }
        if (wrong.length() > 0) {
            throw new Http.Failure(400, "Please re-check highlighted numbers").with("data", wrong);
        }
        List<Order> roots = new ArrayList<>();
        int available = 0;
        for (Order order : orders.values()) {
            if (order.userId == user.id && order.venueId == venue.id && order.status == UNREDEEMED
                    && order.shiftDate.equals(today()) && order.remaining() > 0) {
                roots.add(order);
                available += order.remaining();
            }
        }
        if (total > available) {
            throw new Http.Failure(400, available == 0 ? "You have no entrances to pass tonight"
                    : "You have only " + available + " entrances to pass tonight").with("data", new JSONArray());
        }

        JSONArray created = new JSONArray();
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            String mobile = validMobile(item.optString("mobile"));
            User recipient = userByMobile(mobile);
            int quantity = item.optInt("entrances_quantity");
            Order first = null;
            for (Order root : roots) {
                int take = Math.min(quantity, root.remaining());
                if (take <= 0) {
                    continue;
                }
                root.sharedQuantity += take;
                if (root.remaining() == 0) {
                    root.status = TOTALLY_SHARED;
                }
                Order child = newOrder(recipient, venue, SHARED_FOR_FREE, recipient != null ? UNREDEEMED : WAITING_FOR_SIGN_UP);
                child.mobile = mobile;
                child.freeQuantity = take;
                child.sharedBy = user.fullName();
                child.firstName = item.optString("first_name");
                child.lastName = item.optString("last_name");
                child.mobileAsSent = item.optString("mobile");
                root.shares.add(child);
                created.put(orderJson(child));
                if (first == null) {
                    first = child;
                }
                quantity -= take;
            }
            if (recipient != null) {
                int count = item.optInt("entrances_quantity");
                Map<String, String> push = new LinkedHashMap<>();
                push.put("type", "received_free_shared_order");
                push.put("quantity", String.valueOf(count));
                push.put("quantityDescription", count == 1 ? "ENTRANCE" : "ENTRANCES");
                push.put("text", user.fullName() + " passed you " + count + (count == 1 ? " entrance" : " entrances") + " to " + venue.name + " tonight");
                push.put("order_id", String.valueOf(first.id));
                push(recipient, push);
                sendUnredeemed(recipient);
            }
        }
        sendUnredeemed(user);
        return Http.Reply.json(200, put(new JSONObject(), "shared_orders", created));
    }

    private void sendUnredeemed(User user) {
        streams.send("user_unredeemed-" + user.id, ordersJson(user, true));
    }

    // ------------------------------------------------------------------ venues

    /** Changes tonight's available entrances, tells the region, and the requesters when they come back. */
    private void changeQuantity(Venue venue, int delta) {
        int before = venue.quantity;
        venue.quantity = Math.max(0, before + delta);
        if (venue.quantity == before) {
            return;
        }
        streams.send("region-" + venue.regionId, put(new JSONObject(), "id", venue.id));
        if (before == 0 && venue.quantity > 0 && venue.status == ACTIVE) {
            for (User user : users.values()) {
                if (user.requestedVenues.remove(venue.id)) {
                    Map<String, String> data = new LinkedHashMap<>();
                    data.put("type", "venue_entrances_became_available");
                    data.put("venue_id", String.valueOf(venue.id));
                    data.put("venue_name", venue.name);
                    data.put("text", "Entrances to " + venue.name + " are available again tonight");
                    push(user, data);
                }
            }
        }
    }

    // ------------------------------------------------------------------ cards, friends, pushes

    private static final Pattern CARD_TOKEN = Pattern.compile("tok_(visa|amex|mastercard|diners|jcb|discover)_(\\d{4})_(\\d{2})(\\d{2})(_\\w*)?");

    /**
     * The card is read from the payment service's token id, tok_<brand>_<last4>_<MMYY>_<unique>;
     * a token is used once.
     */
    private Http.Reply createCard(User user, Http.Request r) throws Http.Failure {
        String token = required(r, "stripe_token_id");
        Matcher m = CARD_TOKEN.matcher(token);
        if (!m.matches()) {
            throw new Http.Failure(400, "The payment service does not know this card");
        }
        if (!usedCardTokens.add(token)) {
            throw new Http.Failure(400, "This card token was already used");
        }
        String brand;
        switch (m.group(1)) {
            case "visa": brand = "Visa"; break;
            case "amex": brand = "American Express"; break;
            case "mastercard": brand = "MasterCard"; break;
            case "diners": brand = "Diners Club"; break;
            case "jcb": brand = "JCB"; break;
            default: brand = "Discover"; break;
        }
        return Http.Reply.json(201, cardJson(newCard(user, brand, m.group(2), m.group(3) + "/" + m.group(4))));
    }

    private Card newCard(User user, String brand, String last4, String expiration) {
        Card card = new Card();
        card.id = nextCardId++;
        card.userId = user.id;
        card.brand = brand;
        card.last4 = last4;
        card.expiration = expiration;
        card.main = true;
        for (Card other : cards.values()) {
            if (other.userId == user.id) {
                card.main = false;
            }
        }
        cards.put(card.id, card);
        return card;
    }

    private Http.Reply invite(User user, Http.Request r) throws Http.Failure {
        JSONArray data = jsonArray(r, "data");
        JSONArray wrong = new JSONArray();
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            String sent = item == null ? "" : item.optString("mobile");
            String mobile = validMobile(sent);
            if (mobile == null || mobile.equals(user.mobile)) {
                wrong.put(put(new JSONObject(), "mobile", sent));
            }
        }
        if (wrong.length() > 0) {
            throw new Http.Failure(400, "Please re-check highlighted numbers").with("data", wrong);
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            String name = (item.optString("first_name") + " " + item.optString("last_name")).trim();
            user.friends.put(validMobile(item.optString("mobile")), name);
        }
        return Http.Reply.json(200, friendsJson(user));
    }

    private void push(User user, Map<String, String> data) {
        String id = String.valueOf(nextNotificationId++);
        data.put("notification_id", id);
        Push push = new Push(user.mobile, user.devices, data);
        pushes.add(push);
        notifications.put(id, push);
        System.out.println("backend: " + push);
    }

    // ------------------------------------------------------------------ images

    private static final int[] COLOURS = {0xC0392B, 0x2980B9, 0x27AE60, 0x8E44AD, 0xD35400, 0x16A085, 0x2C3E50, 0xB7950B};

    private synchronized Http.Reply image(String path) throws Http.Failure {
        byte[] photo = photos.get(path);
        if (photo != null) {
            boolean png = photo.length > 3 && photo[0] == (byte) 0x89 && photo[1] == 'P';
            return new Http.Reply(200, photo, png ? "image/png" : "image/jpeg");
        }
        Set<String> known = new LinkedHashSet<>();
        for (Region region : regions.values()) {
            known.add(region.imagePath);
        }
        for (Venue venue : venues.values()) {
            for (int i = 0; i < venue.images.length(); i++) {
                known.add(venue.images.optJSONObject(i).optString("path"));
            }
        }
        if (!known.contains(path)) {
            throw new Http.Failure(404, "Not found");
        }
        return new Http.Reply(200, Http.png(COLOURS[Math.floorMod(path.hashCode(), COLOURS.length)], 96), "image/png");
    }

    // ------------------------------------------------------------------ JSON as the app reads it

    private JSONObject profileJson(User user) {
        JSONObject json = new JSONObject();
        put(json, "id", user.id);
        put(json, "email", user.email);
        put(json, "first_name", user.firstName);
        put(json, "last_name", user.lastName);
        put(json, "mobile", user.mobile);
        if (user.photoPath != null) {
            put(json, "photo_path", user.photoPath);
        }
        put(json, "facebook_user_id", JSONObject.NULL);
        put(json, "timezone", user.timezone);
        put(json, "auto_detect_timezone", true);
        put(json, "customer_tos_accepted_at_timestamp", user.tosAcceptedAt);
        return json;
    }

    private static JSONObject legalJson(Legal legal) {
        return put(put(new JSONObject(), "html", legal.html), "updated_at_timestamp", legal.updatedAt);
    }

    private static JSONObject regionJson(Region region) {
        JSONObject json = new JSONObject();
        put(json, "id", region.id);
        put(json, "name", region.name);
        put(json, "status", idObject(region.status));
        put(json, "lat", region.lat);
        put(json, "lng", region.lng);
        put(json, "image_path", region.imagePath);
        return json;
    }

    private JSONObject venueJson(Venue venue, User user) {
        JSONObject json = new JSONObject();
        put(json, "id", venue.id);
        put(json, "name", venue.name);
        put(json, "status", idObject(venue.status));
        put(json, "region", idObject(venue.regionId));
        put(json, "country", venue.country);
        put(json, "state", venue.state);
        put(json, "city", venue.city);
        put(json, "address", venue.address);
        put(json, "postcode", venue.postcode);
        put(json, "lat", venue.lat);
        put(json, "lng", venue.lng);
        put(json, "phone", venue.phone);
        put(json, "summary", venue.summary);
        put(json, "tonight_hours", venue.tonightHours);
        put(json, "default_entrance_price", venue.defaultPrice);
        put(json, "current_shift_price", venue.price);
        put(json, "current_shift_quantity", venue.quantity);
        put(json, "current_shift_date", today());
        Integer role = user.roles.get(venue.id);
        if (role != null) {
            put(json, "my_role", idObject(role));
            if (role == RESIDENT) {
                put(json, "my_privileged_options", venue.resident);
            }
        }
        put(json, "images", venue.images);
        return json;
    }

    private JSONObject orderJson(Order order) {
        Venue venue = venues.get(order.venueId);
        JSONObject json = new JSONObject();
        put(json, "id", order.id);
        if (order.publicId != null) {
            put(json, "public_id", order.publicId);
        }
        JSONObject venueJson = new JSONObject();
        put(venueJson, "id", venue.id);
        put(venueJson, "name", venue.name);
        put(venueJson, "postcode", venue.postcode);
        put(venueJson, "city", venue.city);
        put(venueJson, "address", venue.address);
        put(venueJson, "state", venue.state);
        put(venueJson, "image_path", venue.mainImage());
        put(venueJson, "lat", venue.lat);
        put(venueJson, "lng", venue.lng);
        put(json, "venue", venueJson);
        if (order.role > 0) {
            put(json, "customer_had_role", idObject(order.role));
        }
        put(json, "status", idObject(order.status));
        put(json, "type", idObject(order.type));
        put(json, "shift_date", order.shiftDate);
        put(json, "created_at_timestamp", order.createdAt);
        put(json, "entrances_quantity", order.quantity);
        put(json, "entrances_price", order.price);
        put(json, "free_entrances_quantity", order.freeQuantity);
        put(json, "shared_entrances_quantity", order.sharedQuantity);
        put(json, "returned_entrances_quantity", order.returnedQuantity);
        put(json, "shared_by", order.sharedBy);
        JSONArray shares = new JSONArray();
        for (Order child : order.shares) {
            JSONObject share = new JSONObject();
            put(share, "id", child.id);
            put(share, "created_at_timestamp", child.createdAt);
            put(share, "entrances_quantity", child.freeQuantity);
            put(share, "customer", put(put(put(new JSONObject(), "first_name", child.firstName), "last_name", child.lastName), "mobile", child.mobileAsSent));
            shares.put(share);
        }
        put(json, "shared_orders", shares);
        if (order.cardId > 0) {
            JSONObject transaction = new JSONObject();
            put(transaction, "payment_card", idObject(order.cardId));
            put(transaction, "created_at_timestamp", order.paidAt);
            put(transaction, "total_amount", order.quantity * order.price);
            put(json, "purchase_transaction", transaction);
        }
        if (order.redeemedAt > 0) {
            put(json, "redeemed_at_timestamp", order.redeemedAt);
        }
        return json;
    }

    /** The user's orders, newest first; unredeemedOnly keeps status 2 alone. */
    private JSONArray ordersJson(User user, boolean unredeemedOnly) {
        List<Order> list = new ArrayList<>();
        for (Order order : orders.values()) {
            if (order.userId == user.id && (!unredeemedOnly || order.status == UNREDEEMED)) {
                list.add(order);
            }
        }
        Collections.reverse(list);
        JSONArray json = new JSONArray();
        for (Order order : list) {
            json.put(orderJson(order));
        }
        return json;
    }

    private static JSONObject cardJson(Card card) {
        JSONObject json = new JSONObject();
        put(json, "id", card.id);
        put(json, "brand", card.brand);
        put(json, "last_four_digits", card.last4);
        put(json, "expiration", card.expiration);
        put(json, "is_main", card.main);
        return json;
    }

    private JSONArray friendsJson(User user) {
        JSONArray json = new JSONArray();
        for (Map.Entry<String, String> friend : user.friends.entrySet()) {
            JSONObject item = new JSONObject();
            put(item, "mobile", friend.getKey());
            put(item, "name", friend.getValue());
            // Pending until the number has an account, then confirmed.
            put(item, "status", idObject(userByMobile(friend.getKey()) != null ? 2 : 1));
            json.put(item);
        }
        return json;
    }

    private static JSONObject requestsJson(User user) {
        return put(put(new JSONObject(), "regions", new JSONArray(user.requestedRegions)), "venues", new JSONArray(user.requestedVenues));
    }

    /** Everything the app syncs at once, with the dates of the legal documents. */
    private JSONObject legalDocs(User user) {
        JSONArray docs = new JSONArray();
        docs.put(put(put(new JSONObject(), "name", "customer_tos"), "updated_at_timestamp", terms.updatedAt));
        docs.put(put(put(new JSONObject(), "name", "privacy_policy"), "updated_at_timestamp", privacy.updatedAt));
        JSONArray regionList = new JSONArray();
        for (Region region : regions.values()) {
            regionList.put(regionJson(region));
        }
        JSONArray venueList = new JSONArray();
        for (Venue venue : venues.values()) {
            venueList.put(venueJson(venue, user));
        }
        JSONArray tonight = new JSONArray();
        JSONArray all = ordersJson(user, false);
        for (int i = 0; i < all.length(); i++) {
            if (today().equals(all.optJSONObject(i).optString("shift_date"))) {
                tonight.put(all.optJSONObject(i));
            }
        }
        JSONArray cardList = new JSONArray();
        for (Card card : cards.values()) {
            if (card.userId == user.id) {
                cardList.put(cardJson(card));
            }
        }
        JSONObject json = new JSONObject();
        put(json, "legal_docs", docs);
        put(json, "regions", regionList);
        put(json, "data", profileJson(user));
        put(json, "venues", venueList);
        put(json, "requests", requestsJson(user));
        put(json, "tonight_orders", tonight);
        put(json, "payment_cards", cardList);
        return json;
    }

    // ------------------------------------------------------------------ small helpers

    private static JSONObject idObject(int id) {
        return put(new JSONObject(), "id", id);
    }

    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("\\D", "");
    }

    /** The number's digits when it can be a mobile number (7 to 15 digits), else null. */
    private static String validMobile(String phone) {
        String digits = digits(phone);
        return digits.length() >= 7 && digits.length() <= 15 ? digits : null;
    }

    private static String formatted(String mobile) {
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            return util.format(util.parse("+" + mobile, null), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (Exception e) {
            return "+" + mobile;
        }
    }

    private String newToken() {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            token.append(String.format("%02x", random.nextInt(256)));
        }
        return token.toString();
    }

    private String newPublicId() {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            id.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return id.toString();
    }

    private User userByMobile(String mobile) {
        for (User user : users.values()) {
            if (user.mobile.equals(mobile)) {
                return user;
            }
        }
        return null;
    }

    private User existingUser(String phone) {
        User user = userByMobile(digits(phone));
        if (user == null) {
            throw new IllegalArgumentException("no user with +" + digits(phone));
        }
        return user;
    }

    private Venue venue(int id) {
        Venue venue = venues.get(id);
        if (venue == null) {
            throw new IllegalArgumentException("no venue " + id);
        }
        return venue;
    }

    private Venue venueOrFail(int id) throws Http.Failure {
        Venue venue = venues.get(id);
        if (venue == null) {
            throw new Http.Failure(404, "No such venue");
        }
        return venue;
    }

    private Region regionOrFail(int id) throws Http.Failure {
        Region region = regions.get(id);
        if (region == null) {
            throw new Http.Failure(404, "No such region");
        }
        return region;
    }

    private static String required(Http.Request r, String name) throws Http.Failure {
        String value = r.param(name);
        if (value == null || value.trim().isEmpty()) {
            throw new Http.Failure(400, name + " is required");
        }
        return value.trim();
    }

    private static int intParam(Http.Request r, String name) throws Http.Failure {
        try {
            return Integer.parseInt(required(r, name));
        } catch (NumberFormatException e) {
            throw new Http.Failure(400, name + " must be a whole number");
        }
    }

    private static double doubleParam(Http.Request r, String name) throws Http.Failure {
        try {
            return Double.parseDouble(required(r, name));
        } catch (NumberFormatException e) {
            throw new Http.Failure(400, name + " must be a number");
        }
    }

    private static JSONArray jsonArray(Http.Request r, String name) throws Http.Failure {
        try {
            return new JSONArray(required(r, name));
        } catch (JSONException e) {
            throw new Http.Failure(400, name + " must be a JSON array");
        }
    }
}
