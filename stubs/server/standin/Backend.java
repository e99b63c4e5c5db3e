/*
 * Builds its state once from a seed JSON read in the constructor: cities, question categories with
 * their options, users with their photos, favourites and blacklists, conversations with their
 * messages, requests and notifications. Seeded times are offsets from the moment of loading, and
 * the id counters carry on from the seeded rows. Look-up helpers resolve a member from session
 * cookie text and shape members, messages and photos into the string-valued JSON the app reads.
 * Actions check their input and throw Refused with the reason to show, then change the shared
 * collections and push the matching events through Sockets. Photo URLs serve either the uploaded
 * bytes or a small single-colour PNG built here, with the colour picked from the photo id.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State of the backend stand-in (see StandInServer): users, photos, conversations, contact
 * requests, notifications, reports and sessions, kept in memory and seeded from seed.json; plus
 * the actions that both the HTTP routes and the test API run (a reply, a profile view, a contact
 * request...), which emit the socket events the real backend would. Every caller holds the lock
 * of this object. Only the org.json members that Android's org.json also has are used (its
 * JSONException is checked), since the test class path and sandbox carry that one first.
 */
public final class Backend {

    /** Rows a page of every paged list holds (search, mailbox, requests, notifications, messages). */
    public static final int PAGE_SIZE = 10;
    static final String BASE = "https://www.appserver.example";
    static final String NO_PHOTO = BASE + "/media/nophoto.png";
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZone(ZoneOffset.UTC);
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
    static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_-]{3,20}");
    static final int MIN_PASSWORD = 6;

    /** Refusal of an action: the reason goes to the app as "reason" (and "message"). */
    public static final class Refused extends RuntimeException {

        public Refused(String reason) {

            super(reason);
        }
    }

    public static final class City {
        public final String id, name;
        final double lat, lng;

        City(String id, String name, double lat, double lng) {

            this.id = id;
            this.name = name;
            this.lat = lat;
            this.lng = lng;
        }
    }

    public static final class Question {
        public final int id, category;
        public final String title, type;
        public final Map<Integer, String> options = new LinkedHashMap<>();

        Question(int id, int category, String title, String type) {

            this.id = id;
            this.category = category;
            this.title = title;
            this.type = type;
        }
    }

    public static final class User {
        public final int id;
        public String username, email, password, city, description, accountType = "free", accountStatus;
        public int gender, search, searchMinAge, searchMaxAge;
        public LocalDate birthdate;
        public boolean invisible, online, disabled, deleted;
        public boolean emailView = true, emailFlash = true, emailMessage = true, emailNewsletter;
        public long lastSeen, registered;
        /** question id -> chosen option ids */
        public final Map<Integer, List<Integer>> replies = new LinkedHashMap<>();
        public final Set<Integer> favourites = new LinkedHashSet<>(), blacklist = new LinkedHashSet<>();
        /** push tokens from /account/save-token, purchase tokens from /account/subscribe */
        public final List<String> tokens = new ArrayList<>(), purchaseTokens = new ArrayList<>();
        public int activationLinksSent, passwordResetsSent;

        User(int id) {

            this.id = id;
        }

        public boolean visible() {

            return !disabled && !deleted;
        }
    }

    public static final class Photo {
        public final int id, userId;
        public String status;
        public final long date;
        /** the uploaded image; null for a seeded photo (a generated PNG is served) */
        final byte[] image;

        Photo(int id, int userId, String status, long date, byte[] image) {

            this.id = id;
            this.userId = userId;
            this.status = status;
            this.date = date;
            this.image = image;
        }

        public String url(String size) {

            return BASE + "/media/photos/" + id + "/" + size;
        }
    }

    public static final class Conversation {
        public final int id, userA, userB;
        /** per user: messages up to this id were deleted by that user (hidden from them) */
        final Map<Integer, Integer> clearedUpTo = new HashMap<>();

        Conversation(int id, int userA, int userB) {

            this.id = id;
            this.userA = userA;
            this.userB = userB;
        }

        public int other(int userId) {

            return userId == userA ? userB : userA;
        }

        boolean has(int userId) {

            return userId == userA || userId == userB;
        }
    }

    public static final class Message {
        public final int id, conversation, from, to;
        public final String content;
        public final long date;
        public boolean read;

        Message(int id, int conversation, int from, int to, String content, long date, boolean read) {

            this.id = id;
            this.conversation = conversation;
            this.from = from;
            this.to = to;
            this.content = content;
            this.date = date;
            this.read = read;
        }
    }

    public static final class ContactRequest {
        public final int id, from, to;
        public final String message;
        public final long date;

        ContactRequest(int id, int from, int to, String message, long date) {

            this.id = id;
            this.from = from;
            this.to = to;
            this.message = message;
            this.date = date;
        }
    }

    public static final class Notification {
        public final int id, from, to;
        public final String type;
        public final long date;
        public boolean seen;

        Notification(int id, int from, int to, String type, long date, boolean seen) {

            this.id = id;
            this.from = from;
            this.to = to;
            this.type = type;
            this.date = date;
            this.seen = seen;
        }
    }

    public static final class Report {
        public final int from, to;
        public final List<Integer> types;
        public final String content;
        public final long date;

        Report(int from, int to, List<Integer> types, String content, long date) {

            this.from = from;
            this.to = to;
            this.types = types;
            this.content = content;
            this.date = date;
        }
    }

    final Map<String, City> cities = new LinkedHashMap<>();
    final Map<Integer, String> categories = new LinkedHashMap<>();
    final Map<Integer, Question> questions = new LinkedHashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Photo> photos = new LinkedHashMap<>();
    final Map<Integer, Conversation> conversations = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();
    final List<ContactRequest> requests = new ArrayList<>();
    final List<Notification> notifications = new ArrayList<>();
    final List<Report> reports = new ArrayList<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<String, String> remoteConfig = new LinkedHashMap<>();
    final Sockets sockets;
    private final SecureRandom random = new SecureRandom();
    private int nextUser, nextPhoto, nextConversation, nextMessage, nextRequest, nextNotification;

    Backend(InputStream seed, Sockets sockets) throws IOException, JSONException {

        this.sockets = sockets;
        JSONObject s = new JSONObject(new String(seed.readAllBytes(), StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        JSONObject rc = s.getJSONObject("remote_config");
        for (Iterator<String> it = rc.keys(); it.hasNext(); ) {

            String k = it.next();
            remoteConfig.put(k, rc.getString(k));
        }
        JSONArray a = s.getJSONArray("cities");
        for (int i = 0; i < a.length(); i++) {

            JSONObject c = a.getJSONObject(i);
            cities.put(c.getString("id"), new City(c.getString("id"), c.getString("name"), c.getDouble("lat"), c.getDouble("lng")));
        }
        a = s.getJSONArray("categories");
        for (int i = 0; i < a.length(); i++) {

            JSONObject c = a.getJSONObject(i);
            categories.put(c.getInt("id"), c.getString("name"));
            JSONArray qs = c.getJSONArray("questions");
            for (int j = 0; j < qs.length(); j++) {

                JSONObject q = qs.getJSONObject(j);
                Question question = new Question(q.getInt("id"), c.getInt("id"), q.getString("title"), q.getString("type"));
                JSONArray os = q.getJSONArray("options");
                for (int k = 0; k < os.length(); k++) {

                    question.options.put(os.getJSONArray(k).getInt(0), os.getJSONArray(k).getString(1));
                }
                questions.put(question.id, question);
            }
        }
        a = s.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {

            JSONObject o = a.getJSONObject(i);
            User u = new User(o.getInt("id"));
            u.username = o.getString("username");
            u.email = o.getString("email");
            u.password = o.getString("password");
            u.gender = o.getInt("gender");
            u.search = o.getInt("search");
            u.birthdate = LocalDate.parse(o.getString("birthdate"));
            u.city = o.getString("city");
            u.searchMinAge = o.getInt("search_min_age");
            u.searchMaxAge = o.getInt("search_max_age");
            u.description = o.isNull("description") ? null : o.getString("description");
            u.accountType = o.optString("account_type", "free");
            u.accountStatus = o.getString("account_status");
            u.invisible = o.optBoolean("is_invisible", false);
            u.online = o.optBoolean("online", false);
            u.lastSeen = now - o.optLong("last_seen_days", 0) * 86_400_000L - 60_000L;
            u.registered = now - 86_400_000L * (100 - u.id);
            JSONObject es = o.optJSONObject("email_settings");
            if (es != null) {

                u.emailView = es.getBoolean("view");
                u.emailFlash = es.getBoolean("flash");
                u.emailMessage = es.getBoolean("message");
                u.emailNewsletter = es.getBoolean("newsletter");
            }
            JSONObject rs = o.optJSONObject("replies");
            if (rs != null) {

                for (Iterator<String> it = rs.keys(); it.hasNext(); ) {

                    String q = it.next();
                    u.replies.put(Integer.parseInt(q), ints(rs.getJSONArray(q)));
                }
            }
            JSONArray ps = o.optJSONArray("photos");
            for (int j = 0; ps != null && j < ps.length(); j++) {

                JSONObject p = ps.getJSONObject(j);
                photos.put(p.getInt("id"), new Photo(p.getInt("id"), u.id, p.getString("status"), now - p.getLong("ago") * 60_000L, null));
            }
            JSONArray fs = o.optJSONArray("favourites");
            if (fs != null) u.favourites.addAll(ints(fs));
            JSONArray bs = o.optJSONArray("blacklist");
            if (bs != null) u.blacklist.addAll(ints(bs));
            users.put(u.id, u);
        }
        a = s.getJSONArray("conversations");
        int messageId = 1;
        for (int i = 0; i < a.length(); i++) {

            JSONObject o = a.getJSONObject(i);
            JSONArray pair = o.getJSONArray("users");
            Conversation c = new Conversation(o.getInt("id"), pair.getInt(0), pair.getInt(1));
            conversations.put(c.id, c);
            JSONArray ms = o.getJSONArray("messages");
            for (int j = 0; j < ms.length(); j++) {

                JSONObject m = ms.getJSONObject(j);
                int from = m.getInt("from");
                messages.add(new Message(messageId++, c.id, from, c.other(from), m.getString("content"),
                        now - m.getLong("ago") * 60_000L, m.getBoolean("read")));
            }
        }
        a = s.getJSONArray("requests");
        for (int i = 0; i < a.length(); i++) {

            JSONObject o = a.getJSONObject(i);
            requests.add(new ContactRequest(o.getInt("id"), o.getInt("from"), o.getInt("to"), o.getString("message"), now - o.getLong("ago") * 60_000L));
        }
        a = s.getJSONArray("notifications");
        for (int i = 0; i < a.length(); i++) {

            JSONObject o = a.getJSONObject(i);
            notifications.add(new Notification(i + 1, o.getInt("from"), o.getInt("to"), o.getString("type"), now - o.getLong("ago") * 60_000L, o.getBoolean("seen")));
        }
        nextUser = users.keySet().stream().max(Integer::compare).orElse(0) + 1;
        nextPhoto = photos.keySet().stream().max(Integer::compare).orElse(0) + 1;
        nextConversation = conversations.keySet().stream().max(Integer::compare).orElse(0) + 1;
        nextMessage = messageId;
        nextRequest = requests.size() + 1;
        nextNotification = notifications.size() + 1;
    }

    static List<Integer> ints(JSONArray a) throws JSONException {

        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getInt(i));
        return l;
    }

    // ==================== look-ups ====================

    User user(int id) {

        return users.get(id);
    }

    User byUsername(String username) {

        return users.values().stream().filter(u -> u.username.equalsIgnoreCase(username)).findFirst().orElse(null);
    }

    /** "login" is the e-mail address or the username; permanently deleted accounts are gone. */
    User byLogin(String login) {

        return users.values().stream().filter(u -> !u.deleted
                && (u.email.equalsIgnoreCase(login) || u.username.equalsIgnoreCase(login))).findFirst().orElse(null);
    }

    /**
     * The app sends "PHPSESSID=value" (the saved cookie's text, maybe with attributes or quotes, and
     * the socket adds a ";"), and the cookie manager may add its own copy: every candidate is tried.
     */
    User userForCookie(String cookie) {

        if (cookie == null) return null;
        for (String part : cookie.split("[;,]")) {

            String p = part.trim();
            String value = p.regionMatches(true, 0, "PHPSESSID=", 0, 10) ? p.substring(10) : p.contains("=") ? null : p;
            if (value == null || value.isEmpty()) continue;
            Integer id = sessions.get(value.replace("\"", ""));
            User u = id == null ? null : users.get(id);
            if (u != null && u.visible()) return u;
        }
        return null;
    }

    String newSession(User u) {

        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sid = new StringBuilder();
        for (byte x : b) sid.append(String.format("%02x", x));
        sessions.put(sid.toString(), u.id);
        return sid.toString();
    }

    static int age(LocalDate birthdate) {

        return Period.between(birthdate, LocalDate.now(ZoneOffset.UTC)).getYears();
    }

    /** Dates as the app's pickers write them ("25/04/1990", "25/4/1990") or as the server does. */
    static LocalDate parseDate(String s) {

        if (s == null) return null;
        for (String f : new String[]{"yyyy-MM-dd", "d/M/yyyy", "d-M-yyyy", "d.M.yyyy"}) {

            try {

                return LocalDate.parse(s.trim(), DateTimeFormatter.ofPattern(f));
            } catch (DateTimeParseException ignored) {

                // next format
            }
        }
        return null;
    }

    static String date(long millis) {

        return DATE.format(Instant.ofEpochMilli(millis));
    }

    String cityName(String cityId) {

        City c = cities.get(cityId);
        return c == null ? "" : c.name;
    }

    double distanceKm(String cityA, String cityB) {

        City a = cities.get(cityA), b = cities.get(cityB);
        if (a == null || b == null) return Double.MAX_VALUE;
        double dLat = Math.toRadians(b.lat - a.lat), dLng = Math.toRadians(b.lng - a.lng);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** The profile photo: the user's oldest validated photo. */
    Photo mainPhoto(User u) {

        return photos.values().stream().filter(p -> p.userId == u.id && p.status.equals("validated")).findFirst().orElse(null);
    }

    String thumbnail(User u) {

        Photo p = mainPhoto(u);
        return p == null ? NO_PHOTO : p.url("small");
    }

    String largePhoto(User u) {

        Photo p = mainPhoto(u);
        return p == null ? NO_PHOTO : p.url("large");
    }

    String status(User u) {

        return u.online && !u.invisible ? "online" : "offline";
    }

    List<Message> visibleMessages(Conversation c, int userId) {

        int cleared = c.clearedUpTo.getOrDefault(userId, 0);
        return messages.stream().filter(m -> m.conversation == c.id && m.id > cleared).collect(Collectors.toList());
    }

    Conversation conversationBetween(int a, int b) {

        return conversations.values().stream().filter(c -> c.has(a) && c.has(b)).findFirst().orElse(null);
    }

    /** The conversation of two members, opened if they have none. */
    Conversation conversationFor(User a, User b) {

        Conversation c = conversationBetween(a.id, b.id);
        if (c == null) {

            c = new Conversation(nextConversation++, a.id, b.id);
            conversations.put(c.id, c);
        }
        return c;
    }

    int unreadMessages(User u) {

        int n = 0;
        for (Conversation c : conversations.values()) {

            if (c.has(u.id)) n += (int) visibleMessages(c, u.id).stream().filter(m -> m.to == u.id && !m.read).count();
        }
        return n;
    }

    int pendingRequests(User u) {

        return (int) requests.stream().filter(r -> r.to == u.id).count();
    }

    int unseenNotifications(User u) {

        return (int) notifications.stream().filter(n -> n.to == u.id && !n.seen).count();
    }

    static <T> List<T> page(List<T> rows, int page) {

        int from = (Math.max(page, 1) - 1) * PAGE_SIZE;
        return from >= rows.size() ? new ArrayList<>() : rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE));
    }

    // ==================== JSON the app reads ====================

    static JSONObject obj(Object... kv) {

        JSONObject o = new JSONObject();
        try {

            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {

            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** Row of the profile lists (search, onlines, newest, favourites). */
    JSONObject profileRow(User u) {

        return obj("id", String.valueOf(u.id), "username", u.username, "thumbnail", thumbnail(u),
                "user_age", String.valueOf(age(u.birthdate)), "city_name", cityName(u.city),
                "user_account_status", u.accountStatus, "user_account_type", u.accountType, "user_status", status(u));
    }

    /** Categories with the user's replies, as /account/profil and /user/profil give them. */
    JSONArray categoriesOf(User u) {

        JSONArray cats = new JSONArray();
        for (Map.Entry<Integer, String> c : categories.entrySet()) {

            JSONArray qs = new JSONArray();
            for (Question q : questions.values()) {

                if (q.category != c.getKey()) continue;
                String reply = u.replies.getOrDefault(q.id, List.of()).stream()
                        .map(q.options::get).collect(Collectors.joining(", "));
                qs.put(obj("id", q.id, "question", q.title, "reply", reply));
            }
            cats.put(obj("id", c.getKey(), "name", c.getValue(), "questions", qs));
        }
        return cats;
    }

    /**
     * A message as the viewer sees it. Read receipts are a premium feature here, as the app shows
     * status labels only to premium accounts: status is "read"/"unread" on the viewer's own
     * messages when the viewer is premium, else "null".
     */
    JSONObject messageJson(Message m, User viewer) {

        boolean mine = m.from == viewer.id;
        String status = mine && viewer.accountType.equals("premium") ? (m.read ? "read" : "unread") : "null";
        return obj("id", String.valueOf(m.id), "content", m.content, "thumbnail", thumbnail(users.get(m.from)),
                "date", date(m.date), "status", status, "isAuthor", String.valueOf(mine));
    }

    JSONObject photoJson(Photo p, User owner) {

        Photo main = mainPhoto(owner);
        return obj("id", String.valueOf(p.id), "small", p.url("small"), "medium", p.url("medium"), "large", p.url("large"),
                "date", date(p.date), "status", p.status, "type", main == p ? "profile" : "gallery");
    }

    // ==================== actions (HTTP routes and test API) ====================

    /** Stores a message from one participant and tells both sides (the sender's screen shows it from the event). */
    Message reply(User from, Conversation c, String content) {

        if (from.accountStatus.equals("pending")) throw new Refused("pending_account");
        String text = content == null ? "" : content.trim();
        if (text.isEmpty()) throw new Refused("Your message is empty");
        if (text.length() > 5000) throw new Refused("Your message is too long (5000 characters at most)");
        if (c == null || !c.has(from.id)) throw new Refused("This conversation does not exist");
        User to = users.get(c.other(from.id));
        if (!to.visible()) throw new Refused("This member is no longer available");
        if (from.blacklist.contains(to.id)) throw new Refused("You blocked this member");
        if (to.blacklist.contains(from.id)) throw new Refused("This member does not accept your messages");
        Message m = new Message(nextMessage++, c.id, from.id, to.id, text, System.currentTimeMillis(), false);
        messages.add(m);
        JSONObject event = obj("conversation", String.valueOf(c.id), "id", String.valueOf(m.id), "content", m.content,
                "photo", thumbnail(from), "date", date(m.date), "sender", from.username, "senderId", String.valueOf(from.id),
                "receiver", to.username, "receiverId", String.valueOf(to.id));
        sockets.emitTo(to.id, "new message", event);
        sockets.emitTo(from.id, "new message", event);
        // Only the total: an "id" tells the app that conversation was read (see read).
        sockets.emitTo(to.id, "update unread message", obj("value", unreadMessages(to)));
        return m;
    }

    /** The reader opened the conversation: the other side's messages become read. */
    void read(User reader, Conversation c) {

        boolean changed = false;
        for (Message m : visibleMessages(c, reader.id)) {

            if (m.to == reader.id && !m.read) {

                m.read = true;
                changed = true;
            }
        }
        if (changed) {

            sockets.emitTo(c.other(reader.id), "update message status",
                    obj("conversation", String.valueOf(c.id), "reader", reader.username));
            sockets.emitTo(reader.id, "update unread message", obj("value", unreadMessages(reader), "id", c.id));
        }
    }

    /** Records a "view" or "flash" from one member to another and tells the receiver. */
    Notification notify(User from, User to, String type) {

        Notification n = new Notification(nextNotification++, from.id, to.id, type, System.currentTimeMillis(), false);
        notifications.add(n);
        sockets.emitTo(to.id, "receive notification", obj("author", from.username, "username", from.username,
                "type", type, "photo", thumbnail(from), "id", String.valueOf(from.id), "date", date(n.date),
                "user_account_status", from.accountStatus, "user_account_type", from.accountType, "user_status", status(from)));
        sockets.emitTo(to.id, "update unread notification", obj("value", unseenNotifications(to)));
        return n;
    }

    /** A contact request (sent from another member's side only: the app has no screen that sends one). */
    ContactRequest contactRequest(User from, User to, String message) {

        if (from.id == to.id) throw new Refused("You cannot contact yourself");
        if (conversationBetween(from.id, to.id) != null
                || requests.stream().anyMatch(r -> r.from == from.id && r.to == to.id)) throw new Refused("Already in contact");
        ContactRequest r = new ContactRequest(nextRequest++, from.id, to.id, message, System.currentTimeMillis());
        requests.add(r);
        sockets.emitTo(to.id, "new contact", obj("id", String.valueOf(from.id), "sender", from.username,
                "message", message, "date", date(r.date), "photo", thumbnail(from),
                "user_account_type", from.accountType, "user_account_status", from.accountStatus, "user_status", status(from)));
        sockets.emitTo(to.id, "update pending request", obj("value", pendingRequests(to)));
        return r;
    }

    ContactRequest requestFrom(User me, int fromId) {

        return requests.stream().filter(r -> r.to == me.id && r.from == fromId).findFirst().orElse(null);
    }

    /** Accepting opens (or reuses) a conversation that starts with the request's message. */
    Conversation answerRequest(User me, int fromId, boolean accept) {

        ContactRequest r = requestFrom(me, fromId);
        if (r == null) throw new Refused("This request does not exist");
        requests.remove(r);
        Conversation c = null;
        if (accept) {

            c = conversationFor(users.get(fromId), me);
            messages.add(new Message(nextMessage++, c.id, fromId, me.id, r.message, r.date, false));
        }
        sockets.emitTo(me.id, "update pending request", obj("value", pendingRequests(me), "id", fromId));
        return c;
    }

    /** Deleting hides the conversation's messages so far from the deleter only. */
    void deleteConversation(User me, Conversation c) {

        for (Message m : visibleMessages(c, me.id)) {

            if (m.to == me.id) m.read = true;
        }
        c.clearedUpTo.put(me.id, messages.stream().filter(m -> m.conversation == c.id).mapToInt(m -> m.id).max().orElse(0));
        sockets.emitTo(me.id, "delete conversation", obj("value", unreadMessages(me), "id", c.id));
    }

    User register(Map<String, String> p) {

        for (String k : new String[]{"gender", "search", "birthdate", "place_id", "username", "email", "password"}) {

            if (p.get(k) == null || p.get(k).trim().isEmpty()) throw new Refused("Please fill in all the fields");
        }
        String gender = p.get("gender").trim(), search = p.get("search").trim();
        if (!gender.matches("[12]") || !search.matches("[12]")) throw new Refused("Please choose a gender");
        LocalDate birthdate = parseDate(p.get("birthdate"));
        if (birthdate == null) throw new Refused("Invalid birthdate");
        if (age(birthdate) < 18 || age(birthdate) > 100) throw new Refused("You must be at least 18 years old");
        if (!cities.containsKey(p.get("place_id").trim())) throw new Refused("Unknown city");
        String username = p.get("username").trim(), email = p.get("email").trim();
        if (!USERNAME.matcher(username).matches()) throw new Refused("The username must have 3 to 20 letters, digits, - or _");
        if (byUsername(username) != null) throw new Refused("This username is already taken");
        if (!EMAIL.matcher(email).matches()) throw new Refused("Invalid e-mail address");
        if (users.values().stream().anyMatch(x -> x.email.equalsIgnoreCase(email))) throw new Refused("This e-mail address is already used");
        if (p.get("password").length() < MIN_PASSWORD) throw new Refused("The password must have at least " + MIN_PASSWORD + " characters");
        User u = new User(nextUser++);
        u.username = username;
        u.email = email;
        u.password = p.get("password");
        u.gender = Integer.parseInt(gender);
        u.search = Integer.parseInt(search);
        u.birthdate = birthdate;
        u.city = p.get("place_id").trim();
        u.accountStatus = "pending";
        u.searchMinAge = Math.max(18, age(birthdate) - 10);
        u.searchMaxAge = Math.min(100, age(birthdate) + 10);
        u.registered = u.lastSeen = System.currentTimeMillis();
        u.activationLinksSent = 1;
        users.put(u.id, u);
        return u;
    }

    Photo addPhoto(User u, String base64) {

        if (base64 == null || base64.trim().isEmpty()) throw new Refused("Please choose a photo");
        byte[] image;
        try {

            image = java.util.Base64.getMimeDecoder().decode(base64.trim());
        } catch (IllegalArgumentException e) {

            throw new Refused("The photo could not be read");
        }
        boolean jpeg = image.length > 3 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8;
        boolean png = image.length > 8 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
        if (!jpeg && !png) throw new Refused("The file is not a JPEG or PNG image");
        if (image.length > 10_000_000) throw new Refused("The photo is too large (10 MB at most)");
        Photo p = new Photo(nextPhoto++, u.id, "pending", System.currentTimeMillis(), image);
        photos.put(p.id, p);
        return p;
    }

    // ==================== images ====================

    /** The image behind a photo URL: the uploaded bytes, or a small PNG of a colour of its own. */
    static byte[] image(Photo p, String size) {

        if (p != null && p.image != null) return p.image;
        int edge = size.equals("small") ? 48 : size.equals("medium") ? 96 : 192;
        int[] palette = {0xe57373, 0x64b5f6, 0x81c784, 0xffb74d, 0xba68c8, 0x4db6ac, 0xf06292, 0x9575cd};
        int rgb = p == null ? 0xb0b0b0 : palette[p.id % palette.length];
        return png(edge, edge, rgb);
    }

    static byte[] png(int w, int h, int rgb) {

        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {

            raw.write(0);
            for (int x = 0; x < w; x++) {

                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] ihdr = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {

        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        int n = data.length;
        out.writeBytes(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.writeBytes(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    static Comparator<User> byActivity() {

        return Comparator.<User, Boolean>comparing(u -> !u.online).thenComparing(u -> -u.lastSeen).thenComparing(u -> u.id);
    }
}
