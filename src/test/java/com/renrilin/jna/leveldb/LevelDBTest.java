package com.renrilin.jna.leveldb;

import com.renrilin.jna.leveldb.api.CorruptionException;
import com.renrilin.jna.leveldb.api.DB;
import com.renrilin.jna.leveldb.api.DBComparator;
import com.renrilin.jna.leveldb.api.DBFactory;
import com.renrilin.jna.leveldb.api.DBIterator;
import com.renrilin.jna.leveldb.api.Options;
import com.renrilin.jna.leveldb.api.WriteBatch;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class LevelDBTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Orders keys from the highest to the lowest. */
    private static DBComparator reverse(String name) {
        return new DBComparator() {
            public int compare(byte[] a, byte[] b) {
                return Arrays.compare(b, a);
            }

            public String name() {
                return name;
            }
        };
    }

    private static Options options(DBComparator comparator) {
        return Options.builder().createIfMissing(true).sync(true).verifyChecksums(true)
                .compressionType(Options.CompressionType.NONE).maxOpenFiles(64).blockCacheSize(1024 * 1024)
                .comparator(comparator).build();
    }

    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void writesReadsIteratesInComparatorOrderBatchesAndReopens() throws IOException {
        File path = tmp.newFolder("db");
        DBFactory factory = new DBFactory(options(reverse("test.reverse")));
        try (DB db = factory.openDB(path)) {
            db.put(b("b"), b("2"));
            db.put(b("gone"), b("x"));
            db.delete(b("gone"));
            assertArrayEquals(b("2"), db.get(b("b")));
            assertNull(db.get(b("gone")));
            try (WriteBatch batch = db.createWriteBatch()) {
                batch.put(b("a"), b("1"));
                batch.put(b("c"), b("3"));
                batch.delete(b("b"));
                db.write(batch);
            }
        }
        try (DB db = factory.openDB(path)) {
            List<String> seen = new ArrayList<>();
            try (DBIterator it = db.iterator()) {
                for (it.seekToFirst(); it.valid(); it.next()) {
                    seen.add(new String(it.key(), StandardCharsets.UTF_8) + "=" + new String(it.value(), StandardCharsets.UTF_8));
                }
            }
            assertEquals(Arrays.asList("c=3", "a=1"), seen);
            assertEquals(2, db.size());
        }
    }

    @Test
    public void closeWaitsForAPutInProgress() throws Exception {
        CountDownLatch inPut = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean holding = new AtomicBoolean();
        DBComparator held = new DBComparator() { // holds the put inside the native call
            public int compare(byte[] a, byte[] b) {
                if (holding.get()) {
                    inPut.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                return Arrays.compare(a, b);
            }

            public String name() {
                return "test.held";
            }
        };
        DB db = new DBFactory(options(held)).openDB(tmp.newFolder("db"));
        db.put(b("a"), b("1"));
        holding.set(true);
        Thread putting = new Thread(() -> {
            try {
                db.put(b("b"), b("2"));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        putting.setDaemon(true);
        putting.start();
        assertTrue(inPut.await(10, TimeUnit.SECONDS));
        Thread closing = new Thread(db::close);
        closing.start();
        closing.join(500);
        boolean waited = closing.isAlive();
        if (waited) { // else the put stays held: it would go on in a freed database
            holding.set(false);
            release.countDown();
            putting.join();
            closing.join();
        }
        assertTrue("close waited for the put", waited);
    }

    @Test
    public void openingWithAnotherComparatorFails() throws IOException {
        File path = tmp.newFolder("db");
        new DBFactory(options(reverse("test.reverse"))).openDB(path).close();
        try {
            new DBFactory(options(reverse("test.other"))).openDB(path);
            fail("opened with a comparator of another name");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("comparator"));
            assertFalse(e instanceof CorruptionException);
        }
    }

    @Test
    public void corruptDatabaseFailsWithCorruptionException() throws IOException {
        File path = tmp.newFolder("db");
        new DBFactory(options(null)).openDB(path).close();
        Files.write(new File(path, "CURRENT").toPath(), b("garbage"));
        try {
            new DBFactory(options(null)).openDB(path);
            fail("opened a corrupt database");
        } catch (CorruptionException expected) {
        }
    }
}
