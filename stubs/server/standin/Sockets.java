package standin;

import io.socket.socketio.server.SocketIoNamespace;
import io.socket.socketio.server.SocketIoSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import org.json.JSONObject;

/**
 * The socket.io side of the backend stand-in (see StandInServer). A socket belongs to the member
 * whose session its handshake's Cookie header carries. "connect user" marks that member online and
 * tells the others ("user joined"; "user left" when the member's last socket goes); "typing" and
 * "stop typing" are relayed to the named receiver. Events go out on one thread of their own, in
 * order, so that no lock of the stand-in is held while engine.io sends.
 */
final class Sockets {

    /** also the lock that guards the stand-in's state */
    private Backend backend;
    private final ExecutorService out = Executors.newSingleThreadExecutor(r -> {

        Thread t = new Thread(r, "standin-socket-out");
        t.setDaemon(true);
        return t;
    });
    /** socket -> member id (0 when the handshake carried no valid session); guarded by the backend's lock */
    private final Map<SocketIoSocket, Integer> sockets = new ConcurrentHashMap<>();
    final List<StandInServer.SocketEvent> received = new CopyOnWriteArrayList<>();

    void setBackend(Backend backend) {

        this.backend = backend;
    }

    void attach(SocketIoNamespace namespace) {

        namespace.on("connection", args -> {

            SocketIoSocket s = (SocketIoSocket) args[0];
            synchronized (backend) {

                Backend.User u = backend.userForCookie(cookie(s));
                sockets.put(s, u == null ? 0 : u.id);
            }
            s.registerAllEventListener((event, eventArgs) -> onEvent(s, event, eventArgs));
            s.on("disconnect", a -> onDisconnect(s));
        });
    }

    private static String cookie(SocketIoSocket s) {

        for (Map.Entry<String, List<String>> h : s.getInitialHeaders().entrySet()) {

            if (h.getKey() != null && h.getKey().equalsIgnoreCase("Cookie") && !h.getValue().isEmpty()) return String.join("; ", h.getValue());
        }
        return null;
    }

    private void onEvent(SocketIoSocket s, String event, Object[] args) {

        String username;
        synchronized (backend) {

            Backend.User me = backend.user(sockets.getOrDefault(s, 0));
            username = me == null ? null : me.username;
            if (me != null) {

                switch (event) {

                    case "connect user":
                        me.online = true;
                        me.lastSeen = System.currentTimeMillis();
                        for (SocketIoSocket other : sockets.keySet()) {

                            if (other != s) send(other, "user joined", Backend.obj("username", me.username));
                        }
                        break;
                    case "typing":
                        if (args.length > 0 && args[0] instanceof JSONObject) {

                            JSONObject data = (JSONObject) args[0];
                            Backend.User to = backend.byUsername(data.optString("receiver", ""));
                            if (to != null) emitTo(to.id, "typing", Backend.obj("sender", me.username,
                                    "photo", data.optString("photo", backend.thumbnail(me))));
                        }
                        break;
                    case "stop typing":
                        Backend.User to = args.length > 0 ? backend.byUsername(String.valueOf(args[0])) : null;
                        if (to != null) emitTo(to.id, "stop typing", me.username);
                        break;
                    default:
                        break;
                }
            }
        }
        // Recorded once handled, so a test that sees the event also sees its effect.
        received.add(new StandInServer.SocketEvent(event, username, args));
    }

    private void onDisconnect(SocketIoSocket s) {

        synchronized (backend) {

            Integer id = sockets.remove(s);
            Backend.User me = id == null ? null : backend.user(id);
            if (me != null && !sockets.containsValue(me.id)) {

                me.online = false;
                me.lastSeen = System.currentTimeMillis();
                for (SocketIoSocket other : sockets.keySet()) send(other, "user left", Backend.obj("username", me.username));
            }
        }
    }

    /** Sends an event to every socket of the member (none when the member is not connected). */
    void emitTo(int userId, String event, Object payload) {

        for (Map.Entry<SocketIoSocket, Integer> e : sockets.entrySet()) {

            if (e.getValue() == userId) send(e.getKey(), event, payload);
        }
    }

    boolean connected(int userId) {

        return sockets.containsValue(userId);
    }

    private void send(SocketIoSocket s, String event, Object payload) {

        try {

            out.execute(() -> {

                try {

                    s.send(event, payload);
                } catch (RuntimeException e) {

                    System.err.println("standin: could not send " + event + ": " + e);
                }
            });
        } catch (RejectedExecutionException e) {

            // The server is closing: sockets that drop now get no more events.
        }
    }

    void close() {

        out.shutdownNow();
        sockets.clear();
    }
}
