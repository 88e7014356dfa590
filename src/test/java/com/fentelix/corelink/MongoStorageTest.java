package com.fentelix.corelink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fentelix.corelink.storage.CoreLinkStorage;
import com.fentelix.corelink.storage.LocalFileStorage;
import com.fentelix.corelink.storage.MongoStorage;

import de.bwaldvogel.mongo.MongoServer;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;
import standin.outside.MongoStandin;

/** Job 42: mongodb storage across a restart, and the storage round trip of both backends. */
class MongoStorageTest {

    static MongoServer mongo;
    static TestServer t;

    @BeforeAll
    static void start() throws Exception {
        mongo = MongoStandin.start(0);
        t = new TestServer("storage.type: mongodb", "storage.mongodb.uri: mongodb://127.0.0.1:" + mongo.getLocalAddress().getPort());
    }

    @AfterAll
    static void stop() {
        // The plug-in is closed before the database goes away, so its shutdown still finds MongoDB
        // reachable.
        t.close();
        mongo.shutdownNow();
    }

    /**
     * Looked up on every call rather than kept, so calls after t.start() reach the storage the
     * restarted plug-in holds.
     */
    static CoreLinkStorage storage() {
        return t.plugin().getStorageManager().getStorage();
    }

    // Job 42: a mute and the pvp setting kept in MongoDB still apply after the plug-in restarts.
    @Test
    void muteAndSettingSurviveARestart() throws Exception {
        assertInstanceOf(MongoStorage.class, storage());
        t.run("mute Eve perm spam");
        t.run("pvp off");
        UUID eve = StandInServer.offlineUuid("Eve");
        // Waits up to about five seconds for the mute to be visible in storage, so the restart
        // below cannot race the write.
        for (int i = 0; i < 100 && storage().getMute(eve) == null; i++) Thread.sleep(50);
        t.close();
        t.start();
        assertInstanceOf(MongoStorage.class, storage());
        t.run("player join Eve");
        t.run("player join Finn");
        String said = t.run("player chat Eve hello there");
        // A muted player's chat yields only a message to Eve; the chat text itself must appear
        // nowhere in the output.
        assertTrue(said.contains("[to Eve]"), said);
        assertFalse(said.contains("hello there"), said);
        // With pvp off, Finn hitting Eve must be cancelled.
        assertTrue(t.run("player hit Finn Eve").contains("was cancelled"));
    }

    // Job 42: mutes, bans, warns and settings write, replace, list, order and delete alike in MongoDB and SQLite.
    @Test
    void storageRoundTripOnBothBackends() throws Exception {
        // A second backend built on the same plug-in; it must be connected before use and is
        // closed in finally.
        LocalFileStorage local = new LocalFileStorage(t.plugin());
        local.connect();
        try {
            for (CoreLinkStorage s : List.of(storage(), local)) {
                String name = s.getClass().getSimpleName();
                UUID u = UUID.randomUUID();
                s.saveMute(u, 1234L, "spam", "Op");
                // The second save for the same UUID must replace the first: getMute returns only
                // the newer fields, and getAllMutes holds one entry for u with the new expiry.
                s.saveMute(u, -1L, "again", "Op2");
                assertEquals(Map.of("expiry", -1L, "reason", "again", "by", "Op2"), s.getMute(u), name);
                assertEquals(List.of(-1L), s.getAllMutes().stream().filter(m -> u.toString().equals(m.get("uuid"))).map(m -> m.get("expiry")).toList(), name);
                s.deleteMute(u);
                assertNull(s.getMute(u), name);

                s.saveBan(u, 99L, "grief", "Op");
                assertEquals(Map.of("expiry", 99L, "reason", "grief", "by", "Op"), s.getBan(u), name);
                assertTrue(s.getAllBans().stream().anyMatch(b -> u.toString().equals(b.get("uuid"))), name);
                s.deleteBan(u);
                assertNull(s.getBan(u), name);

                s.saveWarn(u, "first", "Op");
                // The pause makes the two warns be written at different times; getWarns must
                // return them newest first.
                Thread.sleep(5);
                s.saveWarn(u, "second", "Op");
                assertEquals(List.of("second", "first"), s.getWarns(u).stream().map(w -> w.get("reason")).toList(), name);

                s.saveSetting("test.key", "a");
                // A later save overwrites the key, and a missing key falls back to the given
                // default.
                s.saveSetting("test.key", "b");
                assertEquals("b", s.getSetting("test.key", "x"), name);
                assertEquals("x", s.getSetting("test.missing", "x"), name);
            }
        } finally {
            local.close();
        }
    }
}
