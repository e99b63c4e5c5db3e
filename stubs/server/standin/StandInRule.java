package standin;

import org.junit.rules.ExternalResource;

/**
 * Part of the backend stand-in (see StandInServer): starts it, freshly seeded, before each test
 * (or class, as a @ClassRule) and stops it after; works in plain JUnit and inside Robolectric's
 * sandbox. server() gives the test API.
 */
public final class StandInRule extends ExternalResource {

    private StandInServer server;

    @Override
    protected void before() throws Throwable {

        server = StandInServer.start();
    }

    @Override
    protected void after() {

        try {

            if (server != null) server.close();
        } catch (Exception e) {

            throw new IllegalStateException(e);
        } finally {

            server = null;
        }
    }

    public StandInServer server() {

        return server;
    }
}
