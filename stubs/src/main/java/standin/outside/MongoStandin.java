package standin.outside;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.List;

/**
 * Stand-in for the MongoDB server CoreLink uses with storage.type: mongodb (storage.mongodb.uri).
 * An in-memory mongo-java-server on 127.0.0.1; data lasts as long as this process.
 *
 * <pre>java -cp server-standin-1.0.0-server.jar standin.outside.MongoStandin [port]</pre>
 */
public class MongoStandin {

    /**
     * mongo-java-server 1.46 reports MongoDB 4.0 (wire version 7), which the 5.x driver refuses
     * (it needs at least 8), so this one reports 4.2.
     */
    private static final MongoVersion MONGO_4_2 = new MongoVersion() {
        public List<Integer> getVersionArray() { return List.of(4, 2, 0); }
        public int getWireVersion() { return 8; }
    };

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        start(port);
        System.out.println("MongoDB stand-in on mongodb://127.0.0.1:" + port);
    }

    /** Stop it with shutdownNow(). */
    public static MongoServer start(int port) {
        MongoServer server = new MongoServer(new MemoryBackend().version(MONGO_4_2));
        server.bind("127.0.0.1", port);
        return server;
    }
}
