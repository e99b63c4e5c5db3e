package standin;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.EngineIoServerOptions;
import io.socket.socketio.server.SocketIoServer;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.net.ssl.SSLContext;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static standin.Backend.obj;

/**
 * Stand-in for the app's backend server, which can't be had. One HTTPS server (Jetty 12) on
 * 127.0.0.1:443 answers for all ten backend host names (the JVM's hosts file points them here and
 * its trust store trusts the keytool-made certificate): every REST path the app calls, with the
 * fields and types its code reads, plus socket.io (Engine.IO v4) on the same port (Sockets).
 * State lives in memory (Backend), seeded from seed.json on every start. Each call does the real
 * work: it validates what is posted, stores it, answers from the stored state, pages lists by
 * "page" (Backend.PAGE_SIZE = 10 rows a page) and filters the search by its parameters; actions
 * emit the socket events the real server would. Sessions: /login and /register set the PHPSESSID
 * cookie, every other call finds its member by the Cookie header; a GET without a valid session
 * answers {"error":"session_expired"} (but GET / answers {"status":"error"}, which MainActivity's
 * session check reads as "not logged in"), a POST {"status":"error","reason":"session_expired"};
 * pages, images and /remote-config need no session.
 * Tests start it through StandInRule and use the test API at the end of this class; main() runs it
 * by hand.
 *
 * Validation rules: every listed field must be non-blank; passwords have at least 6 characters and
 * the new one must equal its confirmation; the current password must match for a password change
 * and for deleting the account; e-mail addresses look like a@b.cc and are unique; usernames have
 * 3-20 letters, digits, - or _ and are unique; birthdates (yyyy-MM-dd, d/M/yyyy, d-M-yyyy or
 * d.M.yyyy) give an age of 18 to 100; search ages are 18-100 with min <= max; cities are the ids of
 * seed.json; a description is non-blank and at most 2000 characters; a photo is a base64 JPEG or
 * PNG; a report needs a reason (report_type[..] >= 1) or a text; pending accounts may not send
 * messages or reports (reason "pending_account").
 */
public final class StandInServer implements AutoCloseable {

    /** One HTTP request as the stand-in received it. */
    public static final class Recorded {
        public final String method, host, path, query;
        /** query and form parameters (first value of each) */
        public final Map<String, String> params;
        public final Map<String, List<String>> headers;
        /** the member whose session the request carried, or null */
        public volatile String user;

        Recorded(HttpServletRequest r) {

            method = r.getMethod();
            host = r.getServerName();
            path = r.getRequestURI();
            query = r.getQueryString();
            Map<String, String> p = new LinkedHashMap<>();
            r.getParameterMap().forEach((k, v) -> p.put(k, v.length > 0 ? v[0] : null));
            params = Collections.unmodifiableMap(p);
            Map<String, List<String>> h = new LinkedHashMap<>();
            for (String name : Collections.list(r.getHeaderNames())) h.put(name.toLowerCase(), Collections.list(r.getHeaders(name)));
            headers = Collections.unmodifiableMap(h);
        }

        public String header(String name) {

            List<String> v = headers.get(name.toLowerCase());
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        @Override
        public String toString() {

            return method + " " + host + path + (query == null ? "" : "?" + query) + " " + params + " user=" + user;
        }
    }

    /** One socket.io event the app sent. */
    public static final class SocketEvent {
        public final String event;
        /** the member of the socket (from its handshake's session), or null */
        public final String user;
        public final Object[] args;

        SocketEvent(String event, String user, Object[] args) {

            this.event = event;
            this.user = user;
            this.args = args;
        }

        @Override
        public String toString() {

            return event + " from " + user + " " + java.util.Arrays.toString(args);
        }
    }

    public static final String KEYSTORE_PROPERTY = "standin.keystore";
    public static final String PASSWORD_PROPERTY = "standin.password";

    private final List<Recorded> recorded = new CopyOnWriteArrayList<>();
    private final Map<String, Pattern> patterns = new HashMap<>();
    private final Sockets sockets = new Sockets();
    private final Backend backend;
    private final Server jetty;
    private final EngineIoServer engineIo;

    private StandInServer(String bindHost, int port, String keystore, String password) throws IOException, JSONException {

        try (InputStream seed = StandInServer.class.getResourceAsStream("seed.json")) {

            if (seed == null) throw new IOException("standin/seed.json is not on the class path");
            backend = new Backend(seed, sockets);
        }
        sockets.setBackend(backend);

        engineIo = new EngineIoServer(EngineIoServerOptions.newFromDefault().setCorsHandlingDisabled(true));
        sockets.attach(new SocketIoServer(engineIo).namespace("/"));

        QueuedThreadPool threads = new QueuedThreadPool(32, 2);
        threads.setName("standin");
        threads.setDaemon(true);
        jetty = new Server(threads);

        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(keystore);
        ssl.setKeyStorePassword(password);
        ssl.setKeyStoreType("PKCS12");
        // Always the JDK's TLS: under Robolectric, Conscrypt's SSLEngine would fail the handshake.
        ssl.setProvider("SunJSSE");
        HttpConfiguration https = new HttpConfiguration();
        https.addCustomizer(new SecureRequestCustomizer(false));
        ServerConnector connector = new ServerConnector(jetty, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(https));
        connector.setHost(bindHost);
        connector.setPort(port);
        // A test restarts the server on the same port right after the last one closed.
        connector.setReuseAddress(true);
        jetty.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler("/");
        // Photos arrive base64-encoded in a form field, far above Jetty's 200 kB default.
        context.setMaxFormContentSize(30_000_000);
        ServletHolder eio = new ServletHolder("engine.io", new HttpServlet() {

            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {

                engineIo.handleRequest(req, resp);
            }
        });
        eio.setAsyncSupported(true);
        context.addServlet(eio, "/socket.io/*");
        context.addServlet(new ServletHolder("rest", new HttpServlet() {

            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {

                serve(req, resp);
            }
        }), "/");

        WebSocketUpgradeHandler ws = WebSocketUpgradeHandler.from(jetty, container ->
                container.addMapping("/socket.io/*", (rq, rs, cb) -> new EngineIoJettyWebSocket(engineIo)));
        ws.setHandler(context);
        jetty.setHandler(ws);
        jetty.setStopTimeout(0);
    }

    /** Starts on standin.host / standin.port (127.0.0.1:443) with the keystore of the system properties. */
    public static StandInServer start() throws Exception {

        return start(System.getProperty("standin.host", "127.0.0.1"), Integer.getInteger("standin.port", 443),
                System.getProperty(KEYSTORE_PROPERTY, "target/standin/keystore.p12"),
                System.getProperty(PASSWORD_PROPERTY, "changeit"));
    }

    public static StandInServer start(String host, int port, String keystore, String password) throws Exception {

        initSunJsseOutsideConscrypt();
        StandInServer s = new StandInServer(host, port, keystore, password);
        try {

            s.jetty.start();
        } catch (Exception e) {

            s.close();
            throw e;
        }
        return s;
    }

    /**
     * Only matters if Conscrypt is the first security provider (Robolectric's conscryptMode ON):
     * SunJSSE's static tables would then fail for good in this JVM, so SunJSSE is first used with
     * Conscrypt briefly taken out.
     */
    static synchronized void initSunJsseOutsideConscrypt() throws Exception {

        Provider first = Security.getProviders()[0];
        boolean conscryptFirst = first.getName().equals("Conscrypt");
        if (conscryptFirst) Security.removeProvider(first.getName());
        try {

            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(null, null, null);
            ctx.createSSLEngine().getSupportedCipherSuites();
        } finally {

            if (conscryptFirst) Security.insertProviderAt(first, 1);
        }
    }

    @Override
    public void close() throws Exception {

        try {

            engineIo.shutdown();
            sockets.close();
        } finally {

            jetty.stop();
            jetty.join();
        }
    }

    // ==================== HTTP ====================

    /** What a route answers. */
    private static final class Exchange {
        final Recorded req;
        int status = 200;
        String contentType = "application/json; charset=utf-8", setCookie;
        byte[] body;

        Exchange(Recorded req) {

            this.req = req;
        }

        void json(Object value) {

            body = String.valueOf(value).getBytes(StandardCharsets.UTF_8);
        }

        String param(String name) {

            return req.params.get(name);
        }

        /** a trimmed parameter, "" when absent */
        String text(String name) {

            String v = req.params.get(name);
            return v == null ? "" : v.trim();
        }

        int page() {

            try {

                return Integer.parseInt(text("page"));
            } catch (NumberFormatException e) {

                return 1;
            }
        }
    }

    private void serve(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        Exchange x = new Exchange(new Recorded(req));
        recorded.add(x.req);
        try {

            synchronized (backend) {

                route(x);
            }
        } catch (Backend.Refused e) {

            x.json(fail(e.getMessage()));
        } catch (RuntimeException | JSONException e) {

            e.printStackTrace();
            x.status = 500;
            x.json(fail("Internal error: " + e));
        }
        if (x.body == null) {

            x.status = 404;
            x.json(fail("No such page: " + x.req.method + " " + x.req.path));
        }
        resp.setStatus(x.status);
        resp.setContentType(x.contentType);
        if (x.setCookie != null) resp.addHeader("Set-Cookie", x.setCookie);
        resp.setContentLength(x.body.length);
        resp.getOutputStream().write(x.body);
    }

    /** An error reply: the callers read "reason" or "message", so both carry the text. */
    static JSONObject fail(String reason) {

        String message = reason.equals("pending_account") ? "Please activate your account first"
                : reason.equals("session_expired") ? "Your session has expired, please login!" : reason;
        return obj("status", "error", "reason", reason, "message", message);
    }

    static JSONObject swal(String title, String message) {

        return obj("status", "success", "swal_title", title, "swal_msg", message);
    }

    /** The groups of path if it matches regex, else null. */
    private String[] match(String path, String regex) {

        Matcher m = patterns.computeIfAbsent(regex, Pattern::compile).matcher(path);
        if (!m.matches()) return null;
        String[] g = new String[m.groupCount() + 1];
        for (int i = 0; i <= m.groupCount(); i++) g[i] = m.group(i);
        return g;
    }

    private void route(Exchange x) throws JSONException {

        Recorded r = x.req;
        String p = r.path.length() > 1 && r.path.endsWith("/") ? r.path.substring(0, r.path.length() - 1) : r.path;
        boolean get = r.method.equals("GET"), post = r.method.equals("POST");
        String[] g;

        // ---------- without a session ----------
        if (get && p.equals("/remote-config")) {

            x.json(new JSONObject(backend.remoteConfig));
            return;
        }
        if (get && (g = match(p, "/page/(terms|cookies|legal)")) != null) {

            x.contentType = "text/html; charset=utf-8";
            // Every legal page gets the same fixed placeholder, with only the page name as title
            // and heading; the real server serves the actual terms, cookie and legal text at these
            // paths.
            x.body = ("<!DOCTYPE html><html><head><title>" + g[1] + "</title></head><body><h1>" + g[1]
                    + "</h1><p>Stand-in page.</p></body></html>").getBytes(StandardCharsets.UTF_8);
            return;
        }
        if (get && ((g = match(p, "/media/photos/(\\d+)/(small|medium|large)")) != null || p.equals("/media/nophoto.png"))) {

            Backend.Photo photo = g == null ? null : backend.photos.get(Integer.parseInt(g[1]));
            if (g != null && photo == null) return;
            x.body = Backend.image(photo, g == null ? "medium" : g[2]);
            x.contentType = (x.body[0] & 0xff) == 0xff ? "image/jpeg" : "image/png";
            return;
        }
        if (post && p.equals("/login")) {

            String login = x.text("login"), password = x.param("password");
            if (login.isEmpty() || password == null || password.isEmpty()) throw new Backend.Refused("Please enter your e-mail and your password");
            Backend.User u = backend.byLogin(login);
            if (u == null || !u.password.equals(password)) throw new Backend.Refused("Wrong e-mail or password");
            // Logging in again reactivates a temporarily deleted account.
            u.disabled = false;
            r.user = u.username;
            x.setCookie = "PHPSESSID=" + backend.newSession(u) + "; path=/";
            x.json(obj("status", "success", "message", "Welcome back " + u.username + "!"));
            return;
        }
        if (post && p.equals("/register")) {

            Backend.User u = backend.register(r.params);
            r.user = u.username;
            x.setCookie = "PHPSESSID=" + backend.newSession(u) + "; path=/";
            x.json(obj("status", "success", "message", "Welcome " + u.username + "! An activation link has been sent to " + u.email + "."));
            return;
        }
        if (post && p.equals("/account/recover")) {

            String email = x.text("email");
            if (!Backend.EMAIL.matcher(email).matches()) throw new Backend.Refused("Please enter a valid e-mail address");
            Backend.User u = backend.users.values().stream().filter(v -> !v.deleted && v.email.equalsIgnoreCase(email)).findFirst().orElse(null);
            if (u == null) throw new Backend.Refused("No account uses this e-mail address");
            u.passwordResetsSent++;
            x.json(obj("status", "success", "message", "An e-mail to choose a new password has been sent to " + u.email + "."));
            return;
        }

        Backend.User me = backend.userForCookie(r.header("Cookie"));
        if (me == null) {

            // MainActivity's check treats any status but "success" as "not logged in".
            if (get && p.equals("/")) x.json(obj("status", "error", "message", "Not logged in"));
            else if (get) x.json(obj("error", "session_expired"));
            else if (p.equals("/photo/add-from-apps")) x.json(obj("status", "error", "error", new JSONArray().put(fail("session_expired").getString("message"))));
            else x.json(fail("session_expired"));
            return;
        }
        r.user = me.username;

        if (get) routeGet(x, p, me);
        else if (post) routePost(x, p, me);
    }

    private void routeGet(Exchange x, String p, Backend.User me) throws JSONException {

        String[] g;
        if (p.equals("/")) {

            x.json(obj("status", "success"));
        } else if (p.equals("/account/auth")) {

            x.json(obj("status", "success", "id", String.valueOf(me.id), "username", me.username,
                    "account_type", me.accountType, "account_status", me.accountStatus, "is_invisible", me.invisible,
                    "photo", backend.thumbnail(me), "birthdate", me.birthdate.toString(), "city", me.city,
                    "city_name", backend.cityName(me.city), "search_min_age", String.valueOf(me.searchMinAge),
                    "search_max_age", String.valueOf(me.searchMaxAge), "search_type", me.search, "gender", me.gender,
                    "pending_request", String.valueOf(backend.pendingRequests(me)),
                    "unread_message", String.valueOf(backend.unreadMessages(me)),
                    "unread_notification", String.valueOf(backend.unseenNotifications(me))));
        } else if (p.equals("/account/activate")) {

            if (!me.accountStatus.equals("pending")) throw new Backend.Refused("Your account is already active");
            me.activationLinksSent++;
            x.json(swal("Link sent", "A new activation link has been sent to " + me.email + "."));
        } else if (p.equals("/account/edit-email-settings/apps")) {

            x.json(obj("email", me.email, "view", me.emailView, "flash", me.emailFlash, "message", me.emailMessage,
                    "newsletter", me.emailNewsletter));
        } else if (p.equals("/search/onlines")) {

            profiles(x, candidates(me, u -> u.online && !u.invisible), Backend.byActivity());
        } else if (p.equals("/search/newest/true")) {

            profiles(x, candidates(me, u -> true), Comparator.<Backend.User>comparingLong(u -> -u.registered));
        } else if (p.equals("/account/favorite")) {

            JSONArray rows = new JSONArray();
            List<Backend.User> favourites = me.favourites.stream().map(backend::user)
                    .filter(u -> u != null && u.visible()).collect(Collectors.toList());
            for (Backend.User u : Backend.page(favourites, x.page())) rows.put(backend.profileRow(u));
            x.json(rows);
        } else if (p.equals("/search/result")) {

            profiles(x, search(x, me), Backend.byActivity());
        } else if (p.equals("/account/profil")) {

            x.json(obj("status", "success", "user_age", String.valueOf(Backend.age(me.birthdate)),
                    "city_name", backend.cityName(me.city), "user_search", me.search == 1 ? "men" : "women",
                    "user_search_min", String.valueOf(me.searchMinAge), "user_search_max", String.valueOf(me.searchMaxAge),
                    "background", backend.largePhoto(me), "description", me.description == null ? JSONObject.NULL : me.description,
                    "categories", backend.categoriesOf(me)));
        } else if ((g = match(p, "/account/edit-replies/(\\d+)/apps")) != null) {

            JSONArray rows = new JSONArray();
            for (Backend.Question q : backend.questions.values()) {

                if (q.category != Integer.parseInt(g[1])) continue;
                JSONArray reply = new JSONArray(), options = new JSONArray();
                for (int id : me.replies.getOrDefault(q.id, List.of())) reply.put(obj("id", id, "value", q.options.get(id)));
                q.options.forEach((id, value) -> options.put(obj("id", id, "value", value)));
                rows.put(obj("id", q.id, "title", q.title, "type", q.type, "reply", reply, "options", options));
            }
            x.json(rows);
        } else if (p.equals("/account/photos")) {

            JSONArray rows = new JSONArray();
            for (Backend.Photo photo : backend.photos.values()) {

                if (photo.userId == me.id) rows.put(backend.photoJson(photo, me));
            }
            x.json(rows);
        } else if ((g = match(p, "/photo/delete/(\\d+)")) != null) {

            Backend.Photo photo = backend.photos.get(Integer.parseInt(g[1]));
            if (photo == null || photo.userId != me.id) throw new Backend.Refused("This photo does not exist");
            backend.photos.remove(photo.id);
            x.json(swal("Photo deleted", "Your photo has been deleted."));
        } else if (p.equals("/mailbox")) {

            mailbox(x, me);
        } else if (p.equals("/mailbox/request")) {

            JSONArray rows = new JSONArray();
            List<Backend.ContactRequest> mine = backend.requests.stream().filter(q -> q.to == me.id)
                    .sorted(Comparator.comparingLong(q -> -q.date)).collect(Collectors.toList());
            for (Backend.ContactRequest q : Backend.page(mine, x.page())) {

                Backend.User u = backend.user(q.from);
                rows.put(obj("id", String.valueOf(u.id), "username", u.username, "message", q.message,
                        "date", Backend.date(q.date), "thumbnail", backend.thumbnail(u), "user_account_type", u.accountType,
                        "user_account_status", u.accountStatus, "user_status", backend.status(u)));
            }
            x.json(rows);
        } else if (p.equals("/account/notifications")) {

            JSONArray rows = new JSONArray();
            List<Backend.Notification> mine = backend.notifications.stream().filter(n -> n.to == me.id)
                    .sorted(Comparator.comparingLong(n -> -n.date)).collect(Collectors.toList());
            for (Backend.Notification n : Backend.page(mine, x.page())) {

                Backend.User u = backend.user(n.from);
                rows.put(obj("id", String.valueOf(u.id), "username", u.username, "type", n.type, "date", Backend.date(n.date),
                        "thumbnail", backend.thumbnail(u), "user_account_status", u.accountStatus,
                        "user_account_type", u.accountType, "user_status", backend.status(u)));
            }
            // Listing the notifications marks them seen.
            if (backend.unseenNotifications(me) > 0) {

                mine.forEach(n -> n.seen = true);
                sockets.emitTo(me.id, "update unread notification", obj("value", 0));
            }
            x.json(rows);
        } else if ((g = match(p, "/mailbox/read/(\\d+)")) != null) {

            Backend.Conversation c = backend.conversations.get(Integer.parseInt(g[1]));
            if (c == null || !c.has(me.id)) throw new Backend.Refused("This conversation does not exist");
            List<Backend.Message> visible = backend.visibleMessages(c, me.id);
            JSONArray rows = new JSONArray();
            for (Backend.Message m : visible.subList(Math.max(0, visible.size() - Backend.PAGE_SIZE), visible.size())) {

                rows.put(backend.messageJson(m, me));
            }
            int other = c.other(me.id);
            x.json(obj("status", "success", "receiver_id", String.valueOf(other), "blacklisted", me.blacklist.contains(other),
                    "messages", rows));
            backend.read(me, c);
        } else if ((g = match(p, "/mailbox/load-messages/(\\d+)/apps/(\\d+)")) != null) {

            int before = Integer.parseInt(g[2]);
            List<Backend.Message> older = messagesOf(me, g[1], m -> m.id < before);
            x.json(messageRows(older.subList(Math.max(0, older.size() - Backend.PAGE_SIZE), older.size()), me));
        } else if ((g = match(p, "/mailbox/load-new-messages/(\\d+)/apps/(\\d+)")) != null) {

            int after = Integer.parseInt(g[2]);
            x.json(messageRows(messagesOf(me, g[1], m -> m.id > after), me));
        } else if ((g = match(p, "/mailbox/delete/(\\d+)")) != null) {

            Backend.Conversation c = backend.conversations.get(Integer.parseInt(g[1]));
            if (c == null || !c.has(me.id)) throw new Backend.Refused("This conversation does not exist");
            backend.deleteConversation(me, c);
            x.json(obj("status", "success"));
        } else if ((g = match(p, "/user/profil/(\\d+)")) != null) {

            Backend.User u = backend.user(Integer.parseInt(g[1]));
            if (u == null || !u.visible()) throw new Backend.Refused("This profile does not exist");
            x.json(obj("status", "success", "id", String.valueOf(u.id), "username", u.username,
                    "user_age", String.valueOf(Backend.age(u.birthdate)), "city_name", backend.cityName(u.city),
                    "photo", backend.largePhoto(u), "description", u.description == null ? JSONObject.NULL : u.description,
                    "user_status", backend.status(u), "user_account_type", u.accountType,
                    "user_account_status", u.accountStatus, "categories", backend.categoriesOf(u)));
            if (u.id != me.id) backend.notify(me, u, "view");
        } else if ((g = match(p, "/mailbox/request/view/(\\d+)")) != null) {

            Backend.ContactRequest q = backend.requestFrom(me, Integer.parseInt(g[1]));
            if (q == null) throw new Backend.Refused("This request does not exist");
            Backend.User u = backend.user(q.from);
            x.json(obj("status", "success", "id", String.valueOf(u.id), "username", u.username, "message", q.message,
                    "date", Backend.date(q.date), "thumbnail", backend.thumbnail(u)));
        }
    }

    private void routePost(Exchange x, String p, Backend.User me) throws JSONException {

        String[] g;
        if (p.equals("/account/save-token")) {

            if (x.text("token").isEmpty()) throw new Backend.Refused("Missing token");
            if (!me.tokens.contains(x.text("token"))) me.tokens.add(x.text("token"));
            x.json(obj("status", "success"));
        } else if (p.equals("/account/edit-email-settings")) {

            String email = x.text("email");
            if (!Backend.EMAIL.matcher(email).matches()) throw new Backend.Refused("Invalid e-mail address");
            if (backend.users.values().stream().anyMatch(u -> u != me && u.email.equalsIgnoreCase(email))) {

                throw new Backend.Refused("This e-mail address is already used");
            }
            me.email = email;
            me.emailView = "on".equals(x.param("view"));
            me.emailFlash = "on".equals(x.param("flash"));
            me.emailMessage = "on".equals(x.param("message"));
            me.emailNewsletter = "on".equals(x.param("newsletter"));
            x.json(swal("Saved", "Your e-mail settings have been saved."));
        } else if (p.equals("/account/edit-password")) {

            String current = x.param("currentPassword"), password = x.param("newPassword"), confirm = x.param("confirmPassword");
            if (current == null || current.isEmpty() || password == null || password.isEmpty() || confirm == null || confirm.isEmpty()) {

                throw new Backend.Refused("Please fill in all the fields");
            }
            if (!current.equals(me.password)) throw new Backend.Refused("Your current password is wrong");
            if (password.length() < Backend.MIN_PASSWORD) throw new Backend.Refused("The new password must have at least " + Backend.MIN_PASSWORD + " characters");
            if (!password.equals(confirm)) throw new Backend.Refused("The new passwords do not match");
            me.password = password;
            x.json(swal("Password changed", "Your password has been changed."));
        } else if (p.equals("/account/delete")) {

            String password = x.param("currentPassword"), type = x.text("deleteType");
            if (password == null || password.isEmpty()) throw new Backend.Refused("Please enter your password");
            if (!password.equals(me.password)) throw new Backend.Refused("Wrong password");
            if (!type.equals("permanently") && !type.equals("temporarily")) throw new Backend.Refused("Please choose how to delete your account");
            if (type.equals("permanently")) me.deleted = true;
            else me.disabled = true;
            me.online = false;
            backend.sessions.values().removeIf(id -> id == me.id);
            x.json(type.equals("permanently") ? swal("Account deleted", "Your account has been deleted.")
                    : swal("Account disabled", "Your account is disabled; log in again to reactivate it."));
        } else if (p.equals("/account/edit-description")) {

            String description = x.text("description");
            if (description.isEmpty()) throw new Backend.Refused("Please write a few words about you");
            if (description.length() > 2000) throw new Backend.Refused("Your description is too long (2000 characters at most)");
            me.description = description;
            x.json(obj("status", "success", "description", description));
        } else if (p.equals("/account/update-profile")) {

            updateProfile(x, me);
        } else if (p.equals("/account/update-replies")) {

            updateReplies(x, me);
        } else if ((g = match(p, "/user/report/(\\d+)")) != null) {

            Backend.User u = backend.user(Integer.parseInt(g[1]));
            if (u == null || u.deleted) throw new Backend.Refused("This member does not exist");
            if (me.accountStatus.equals("pending")) throw new Backend.Refused("pending_account");
            if (u.id == me.id) throw new Backend.Refused("You cannot report yourself");
            List<Integer> types = new ArrayList<>();
            for (Map.Entry<String, String> e : x.req.params.entrySet()) {

                if (!e.getKey().matches("report_type\\[\\d+]")) continue;
                try {

                    types.add(Integer.parseInt(e.getValue().trim()));
                } catch (NumberFormatException ex) {

                    throw new Backend.Refused("Invalid report reason");
                }
                if (types.get(types.size() - 1) < 1) throw new Backend.Refused("Invalid report reason");
            }
            String content = x.text("content");
            if (types.isEmpty() && content.isEmpty()) throw new Backend.Refused("Please tell us what is wrong");
            backend.reports.add(new Backend.Report(me.id, u.id, types, content.isEmpty() ? null : content, System.currentTimeMillis()));
            x.json(swal("Thank you", "Your report has been sent to our moderators."));
        } else if (p.equals("/photo/add-from-apps")) {

            try {

                Backend.Photo photo = backend.addPhoto(me, x.param("image"));
                JSONObject json = backend.photoJson(photo, me);
                json.put("photo_status", photo.status);
                json.put("status", "success");
                x.json(json);
            } catch (Backend.Refused e) {

                x.json(obj("status", "error", "error", new JSONArray().put(e.getMessage())));
            }
        } else if (p.equals("/mailbox/reply/apps")) {

            Backend.Conversation c = null;
            try {

                c = backend.conversations.get(Integer.parseInt(x.text("conversation")));
            } catch (NumberFormatException ignored) {

                // reply() refuses a missing conversation
            }
            backend.reply(me, c, x.param("content"));
            x.json(obj("status", "success"));
        } else if ((g = match(p, "/user/(un)?blacklist/(\\d+)")) != null) {

            Backend.User u = backend.user(Integer.parseInt(g[2]));
            if (u == null || u.deleted) throw new Backend.Refused("This member does not exist");
            if (u.id == me.id) throw new Backend.Refused("You cannot block yourself");
            if (g[1] == null) {

                if (!me.blacklist.add(u.id)) throw new Backend.Refused("You already blocked this member");
                x.json(swal("Blocked", u.username + " can no longer write to you."));
            } else {

                if (!me.blacklist.remove(u.id)) throw new Backend.Refused("This member is not blocked");
                x.json(swal("Unblocked", u.username + " can write to you again."));
            }
        } else if ((g = match(p, "/mailbox/request/(accept|refuse)/(\\d+)")) != null) {

            Backend.Conversation c = backend.answerRequest(me, Integer.parseInt(g[2]), g[1].equals("accept"));
            x.json(c == null ? obj("status", "success") : obj("status", "success", "conversation", String.valueOf(c.id)));
        } else if (p.equals("/account/subscribe")) {

            if (x.text("token").isEmpty()) throw new Backend.Refused("Missing purchase token");
            me.purchaseTokens.add(x.text("token"));
            me.accountType = "premium";
            x.json(obj("status", "success"));
        }
    }

    /** Visible members of the gender the member searches, other than the member. */
    private List<Backend.User> candidates(Backend.User me, Predicate<Backend.User> filter) {

        return backend.users.values().stream().filter(u -> u.visible() && u.id != me.id && u.gender == me.search)
                .filter(filter).collect(Collectors.toList());
    }

    private void profiles(Exchange x, List<Backend.User> users, Comparator<Backend.User> order) {

        users.sort(order);
        JSONArray rows = new JSONArray();
        for (Backend.User u : Backend.page(users, x.page())) rows.put(backend.profileRow(u));
        x.json(rows);
    }

    /**
     * min_age/max_age bound the age; city + distance (km) keep members whose city lies within
     * that distance (no city filter for an unknown city or distance); photo=true wants a validated
     * photo, description=true a description, online=true a connected member; last_connexion=N
     * (days, 0 = any) wants a member online or seen within N days.
     */
    private List<Backend.User> search(Exchange x, Backend.User me) {

        int min = number(x.text("min_age"), 18), max = number(x.text("max_age"), 100);
        int distance = number(x.text("distance"), -1), lastDays = number(x.text("last_connexion"), 0);
        String city = x.text("city");
        boolean cityFilter = backend.cities.containsKey(city) && distance >= 0;
        long since = System.currentTimeMillis() - lastDays * 86_400_000L;
        return candidates(me, u -> {

            int age = Backend.age(u.birthdate);
            return age >= min && age <= max
                    && (!cityFilter || backend.distanceKm(city, u.city) <= distance)
                    && (!"true".equals(x.param("photo")) || backend.mainPhoto(u) != null)
                    && (!"true".equals(x.param("description")) || (u.description != null && !u.description.isEmpty()))
                    && (!"true".equals(x.param("online")) || (u.online && !u.invisible))
                    && (lastDays <= 0 || u.online || u.lastSeen >= since);
        });
    }

    private static int number(String s, int otherwise) {

        try {

            return Integer.parseInt(s);
        } catch (NumberFormatException e) {

            return otherwise;
        }
    }

    private void mailbox(Exchange x, Backend.User me) {

        List<Backend.Conversation> mine = new ArrayList<>();
        Map<Integer, List<Backend.Message>> visible = new HashMap<>();
        for (Backend.Conversation c : backend.conversations.values()) {

            if (!c.has(me.id)) continue;
            List<Backend.Message> ms = backend.visibleMessages(c, me.id);
            if (ms.isEmpty()) continue;
            mine.add(c);
            visible.put(c.id, ms);
        }
        mine.sort(Comparator.comparingLong(c -> -visible.get(c.id).get(visible.get(c.id).size() - 1).date));
        JSONArray rows = new JSONArray();
        for (Backend.Conversation c : Backend.page(mine, x.page())) {

            List<Backend.Message> ms = visible.get(c.id);
            Backend.Message last = ms.get(ms.size() - 1);
            Backend.User u = backend.user(c.other(me.id));
            rows.put(obj("id", String.valueOf(c.id), "username", u.username, "message", last.content,
                    "date", Backend.date(last.date), "thumbnail", backend.thumbnail(u),
                    "unread_messages", String.valueOf(ms.stream().filter(m -> m.to == me.id && !m.read).count()),
                    "account_type", u.accountType, "account_status", u.accountStatus, "user_status", backend.status(u)));
        }
        x.json(rows);
    }

    private List<Backend.Message> messagesOf(Backend.User me, String conversation, Predicate<Backend.Message> filter) {

        Backend.Conversation c = backend.conversations.get(Integer.parseInt(conversation));
        if (c == null || !c.has(me.id)) return new ArrayList<>();
        return backend.visibleMessages(c, me.id).stream().filter(filter).collect(Collectors.toList());
    }

    private JSONArray messageRows(List<Backend.Message> ms, Backend.User me) {

        JSONArray rows = new JSONArray();
        for (Backend.Message m : ms) rows.put(backend.messageJson(m, me));
        return rows;
    }

    private void updateProfile(Exchange x, Backend.User me) {

        String city = x.text("place_id");
        if (city.isEmpty() || x.text("birthday").isEmpty() || x.text("min_age").isEmpty() || x.text("max_age").isEmpty()) {

            throw new Backend.Refused("Please fill in all the fields");
        }
        if (!backend.cities.containsKey(city)) throw new Backend.Refused("Unknown city");
        java.time.LocalDate birthdate = Backend.parseDate(x.text("birthday"));
        if (birthdate == null) throw new Backend.Refused("Invalid birthdate");
        if (Backend.age(birthdate) < 18 || Backend.age(birthdate) > 100) throw new Backend.Refused("You must be at least 18 years old");
        int min = number(x.text("min_age"), -1), max = number(x.text("max_age"), -1);
        if (min < 18 || max > 100 || min > max) throw new Backend.Refused("Invalid age range");
        me.city = city;
        me.birthdate = birthdate;
        me.searchMinAge = min;
        me.searchMaxAge = max;
        String cityName = backend.cityName(city);
        x.json(obj("status", "success", "age", String.valueOf(Backend.age(birthdate)), "city", cityName,
                "min_age", String.valueOf(min), "max_age", String.valueOf(max), "city_name", cityName,
                "birthdate", birthdate.toString()));
    }

    /** replies = [{"qid": optionId}, {"qid": [optionId, ..]}, {}]; an empty object changes nothing. */
    private void updateReplies(Exchange x, Backend.User me) throws JSONException {

        JSONArray replies;
        try {

            replies = new JSONArray(x.text("replies"));
        } catch (JSONException e) {

            throw new Backend.Refused("Invalid replies");
        }
        Map<Integer, List<Integer>> changes = new LinkedHashMap<>();
        for (int i = 0; i < replies.length(); i++) {

            JSONObject o = replies.optJSONObject(i);
            if (o == null) throw new Backend.Refused("Invalid replies");
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {

                String key = it.next();
                Backend.Question q = backend.questions.get(number(key, -1));
                if (q == null) throw new Backend.Refused("Unknown question " + key);
                JSONArray ids = o.optJSONArray(key);
                List<Integer> chosen = new ArrayList<>();
                if (ids == null) chosen.add(number(o.optString(key), -1));
                for (int j = 0; ids != null && j < ids.length(); j++) chosen.add(number(ids.optString(j), -1));
                if (!q.options.keySet().containsAll(chosen)) throw new Backend.Refused("Invalid reply to \"" + q.title + "\"");
                if (!q.type.equals("checkbox") && chosen.size() != 1) throw new Backend.Refused("\"" + q.title + "\" takes one reply");
                changes.put(q.id, chosen);
            }
        }
        me.replies.putAll(changes);
        x.json(obj("status", "success"));
    }

    // ==================== test API ====================

    /** Every HTTP request received since the start, oldest first. */
    public List<Recorded> requests() {

        return new ArrayList<>(recorded);
    }

    public void clearRequests() {

        recorded.clear();
    }

    /** The latest request with this method and path (e.g. "POST", "/login"), or null. */
    public Recorded lastRequest(String method, String path) {

        Recorded found = null;
        for (Recorded r : recorded) {

            if (r.method.equals(method) && r.path.equals(path)) found = r;
        }
        return found;
    }

    /** Waits up to timeoutMs for a request with this method and path; returns the latest, or null. */
    public Recorded awaitRequest(String method, String path, long timeoutMs) throws InterruptedException {

        long end = System.currentTimeMillis() + timeoutMs;
        Recorded r;
        while ((r = lastRequest(method, path)) == null && System.currentTimeMillis() < end) Thread.sleep(20);
        return r;
    }

    /** Socket events the app sent since the start, oldest first. */
    public List<SocketEvent> socketEvents() {

        return new ArrayList<>(sockets.received);
    }

    /** Waits up to timeoutMs for a socket event of this name from the app; returns the latest, or null. */
    public SocketEvent awaitSocketEvent(String event, long timeoutMs) throws InterruptedException {

        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {

            SocketEvent found = null;
            for (SocketEvent e : sockets.received) {

                if (e.event.equals(event)) found = e;
            }
            if (found != null || System.currentTimeMillis() >= end) return found;
            Thread.sleep(20);
        }
    }

    /** The member's state (live object: read it, or change it under synchronized (server.lock())). */
    public Backend.User user(String username) {

        synchronized (backend) {

            return backend.byUsername(username);
        }
    }

    /** The lock that guards the state. */
    public Object lock() {

        return backend;
    }

    public Backend.Conversation conversation(String userA, String userB) {

        synchronized (backend) {

            return backend.conversationBetween(existing(userA).id, existing(userB).id);
        }
    }

    /** All messages of a conversation, oldest first (also those a participant deleted). */
    public List<Backend.Message> messages(int conversationId) {

        synchronized (backend) {

            return backend.messages.stream().filter(m -> m.conversation == conversationId).collect(Collectors.toList());
        }
    }

    public List<Backend.Photo> photos(String username) {

        synchronized (backend) {

            int id = existing(username).id;
            return backend.photos.values().stream().filter(p -> p.userId == id).collect(Collectors.toList());
        }
    }

    /** Pending contact requests to the member. */
    public List<Backend.ContactRequest> contactRequests(String username) {

        synchronized (backend) {

            int id = existing(username).id;
            return backend.requests.stream().filter(r -> r.to == id).collect(Collectors.toList());
        }
    }

    public List<Backend.Notification> notifications(String username) {

        synchronized (backend) {

            int id = existing(username).id;
            return backend.notifications.stream().filter(n -> n.to == id).collect(Collectors.toList());
        }
    }

    public List<Backend.Report> reports() {

        synchronized (backend) {

            return new ArrayList<>(backend.reports);
        }
    }

    /** Push tokens the member's app posted to /account/save-token. */
    public List<String> tokens(String username) {

        synchronized (backend) {

            return new ArrayList<>(existing(username).tokens);
        }
    }

    /** A new session for the member: the cookie text the app saves after a login ("PHPSESSID=..."). */
    public String session(String username) {

        synchronized (backend) {

            return "PHPSESSID=" + backend.newSession(existing(username));
        }
    }

    public void makePremium(String username) {

        synchronized (backend) {

            existing(username).accountType = "premium";
        }
    }

    /** As if the member followed the activation link. */
    public void activate(String username) {

        synchronized (backend) {

            existing(username).accountStatus = "active";
        }
    }

    public void setRemoteConfig(String key, String value) {

        synchronized (backend) {

            backend.remoteConfig.put(key, value);
        }
    }

    /** True once the member's app sent "connect user" on a socket that is still open. */
    public boolean isOnline(String username) {

        synchronized (backend) {

            Backend.User u = existing(username);
            return u.online && sockets.connected(u.id);
        }
    }

    public boolean awaitOnline(String username, long timeoutMs) throws InterruptedException {

        long end = System.currentTimeMillis() + timeoutMs;
        while (!isOnline(username)) {

            if (System.currentTimeMillis() >= end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    /** Sends a socket event (JSONObject, String...) to every socket of the member, as the other side would. */
    public void emitTo(String username, String event, Object payload) {

        synchronized (backend) {

            sockets.emitTo(existing(username).id, event, payload);
        }
    }

    /** Member "from" writes to member "to" (a conversation is opened if they have none), as through /mailbox/reply/apps. */
    public Backend.Message sendMessage(String from, String to, String content) {

        synchronized (backend) {

            Backend.User a = existing(from);
            return backend.reply(a, backend.conversationFor(a, existing(to)), content);
        }
    }

    /** Member "reader" opens the conversation with "other", as through /mailbox/read. */
    public void readConversation(String reader, String other) {

        synchronized (backend) {

            Backend.User a = existing(reader);
            Backend.Conversation c = backend.conversationBetween(a.id, existing(other).id);
            if (c == null) throw new Backend.Refused("This conversation does not exist");
            backend.read(a, c);
        }
    }

    /** Member "viewer" opens the profile of "viewed", as through /user/profil. */
    public Backend.Notification viewProfile(String viewer, String viewed) {

        synchronized (backend) {

            return backend.notify(existing(viewer), existing(viewed), "view");
        }
    }

    public Backend.Notification sendFlash(String from, String to) {

        synchronized (backend) {

            return backend.notify(existing(from), existing(to), "flash");
        }
    }

    /** Member "from" asks "to" for contact; "to" gets "new contact". */
    public Backend.ContactRequest sendContactRequest(String from, String to, String message) {

        synchronized (backend) {

            return backend.contactRequest(existing(from), existing(to), message);
        }
    }

    private Backend.User existing(String username) {

        Backend.User u = backend.byUsername(username);
        if (u == null) throw new IllegalArgumentException("no member " + username);
        return u;
    }

    /** Standalone: java -cp ... standin.StandInServer [host [port]]; stops on SIGTERM / Ctrl-C. */
    public static void main(String[] args) throws Exception {

        String host = args.length > 0 ? args[0] : System.getProperty("standin.host", "127.0.0.1");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("standin.port", 443);
        StandInServer s = start(host, port, System.getProperty(KEYSTORE_PROPERTY, "target/standin/keystore.p12"),
                System.getProperty(PASSWORD_PROPERTY, "changeit"));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {

            try {

                s.close();
            } catch (Exception ignored) {

                // exiting anyway
            }
        }));
        System.out.println("stand-in listening on https://" + host + ":" + port);
        s.jetty.join();
    }
}
