/*
 * Adapts a Jetty websocket session to engine.io: on open it keeps the session, query and headers,
 * then hands itself to the server; incoming text, binary, close and error become emitted events,
 * and writes go out with no-op callbacks.
 */
package standin;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.EngineIoWebSocket;
import io.socket.engineio.server.utils.ParseQS;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

/**
 * Part of the backend stand-in (see StandInServer): engine.io-server's websocket transport on the
 * Jetty 12 websocket API, since engine.io-server-jetty is built for Jetty 9.4. Public because Jetty
 * binds the listener methods through MethodHandles.publicLookup() (else the upgrade answers 500).
 */
public final class EngineIoJettyWebSocket extends EngineIoWebSocket implements Session.Listener.AutoDemanding {

    private final EngineIoServer server;
    private volatile Session session;
    private Map<String, String> query;
    private Map<String, List<String>> headers;

    EngineIoJettyWebSocket(EngineIoServer server) {

        this.server = server;
    }

    @Override
    public Map<String, String> getQuery() {

        return query;
    }

    @Override
    public Map<String, List<String>> getConnectionHeaders() {

        return headers;
    }

    @Override
    public void write(String message) {

        session.sendText(message, Callback.NOOP);
    }

    @Override
    public void write(byte[] message) {

        session.sendBinary(ByteBuffer.wrap(message), Callback.NOOP);
    }

    @Override
    public void close() {

        Session s = session;
        if (s != null) s.close();
    }

    @Override
    public void onWebSocketOpen(Session s) {

        session = s;
        query = ParseQS.decode(s.getUpgradeRequest().getQueryString());
        headers = s.getUpgradeRequest().getHeaders();
        server.handleWebSocket(this);
    }

    @Override
    public void onWebSocketText(String message) {

        emit("message", message);
    }

    @Override
    public void onWebSocketBinary(ByteBuffer payload, Callback callback) {

        byte[] bytes = new byte[payload.remaining()];
        payload.get(bytes);
        callback.succeed();
        emit("message", (Object) bytes);
    }

    @Override
    public void onWebSocketClose(int status, String reason, Callback callback) {

        callback.succeed();
        emit("close");
    }

    @Override
    public void onWebSocketError(Throwable cause) {

        emit("error", "write error", cause.getMessage());
    }
}
