/*
 * Stand-in for a MongoDB server (not a real one): starts mongo-java-server from Maven Central with
 * its in-memory backend on the loopback address, for runs of the stand-in host (`--mongo PORT`)
 * and for tests (port 0 picks a free port). Its data lives only as long as the JVM.
 */
package standin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public final class MongoStandIn {
    private MongoStandIn() {
    }

    /** Starts a server on 127.0.0.1 at the port (0 for a free one) and returns it. */
    public static MongoServer start(int port) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        StandInHost.print("[host] in-memory MongoDB on " + server.getConnectionString());
        return server;
    }
}
