package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.jcserver.JcServerMain;
import beldetia.jchem.cartridge.oraresident.AdminSp;
import beldetia.jchem.cartridge.oraresident.ErrorCacheSp;
import beldetia.jchem.cartridge.oraresident.JFunctions;
import beldetia.jchem.cartridge.oraresident.LicenseType;
import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oraresident.jcservcli.ServiceEndPointLocator;
import beldetia.jchem.cartridge.sharedorajcsrv.profiling.OraSearchProfile;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.ErrorCache;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JCartProfiler;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.KilledTaskException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TaskInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ErrorRecord;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 1, 3, 4, 5, 6, 7 and 18 of JOBS.md: session, environment, server administration, error cache, profiling, licences, user functions. */
@ExtendWith(CartridgeFixture.class)
class SessionAdminTest {

    /** A user function (UserDefFuncServer): joins its parameters with '.'. */
    public static class Join implements Function<String[], String> {
        @Override
        public String apply(String[] params) {
            return String.join(".", params);
        }
    }

    @AfterEach
    void defaultAccount() {
        JavaStoredProcSession.instance().setUserInfo(null);
    }

    @Test
    void job1SessionAndAccount() throws Exception {
        JFunctions.init();
        CartridgeFixture.sql("CREATE USER IF NOT EXISTS JCUSER PASSWORD 'secret'");
        assertNull(JFunctions.usePassword("JCUSER", "secret"));
        assertEquals("JCUSER", JavaStoredProcSession.instance().getSessionInfo().getUserName());
        String refused = JFunctions.usePassword("JCUSER", "wrong");
        assertTrue(refused.startsWith("102~Wrong login or password for JCUSER"), refused);
        assertEquals("JCUSER", JavaStoredProcSession.instance().getSessionInfo().getUserName());

        assertNull(JFunctions.useDefaultAccount());
        assertNull(JavaStoredProcSession.instance().getSessionInfo().getUserName());
    }

    @Test
    void endPointLocatorReadsTheEndPointsAnew() throws Exception {
        ServiceEndPointLocator locator = ServiceEndPointLocator.getInstance(JavaStoredProcSession.instance());
        Field refresh = ServiceEndPointLocator.class.getDeclaredField("endPointsRefreshIval");
        refresh.setAccessible(true);
        refresh.setLong(locator, 0); // as when the refresh interval has passed
        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        try {
            assertNotNull(locator.getEndPoint());
            JFunctions.setMasterProperty(null, "jchem.service.endPoint.url.1", "rmi://localhost:" + closedPort);
            assertNull(locator.getEndPoint()); // the end point that was replaced is gone
        } finally {
            JFunctions.setMasterProperty(null, "jchem.service.endPoint.url.1", "rmi://localhost:" + CartridgeFixture.port());
            assertEquals("localhost:" + CartridgeFixture.port(), locator.getEndPoint().getConnectionString());
            refresh.setLong(locator, 600000L);
        }
    }

    @Test
    void job3EnvironmentAndExec() throws Exception {
        String[] env = new String[1];
        assertNull(JFunctions.getEnvironment(env));
        assertTrue(env[0].contains("Java: " + System.getProperty("java.version")), env[0]);
        assertTrue(env[0].contains("RMI registry port: " + CartridgeFixture.port()), env[0]);
        assertTrue(env[0].contains("JChem Server host:port : localhost:" + CartridgeFixture.port() + "\n"), env[0]);
        assertTrue(env[0].contains("Current database host: localhost\n"), env[0]);

        assertEquals("a b\n", JFunctions.exec(null, "echo", "a", "b"));
        assertThrows(RuntimeException.class, () -> JFunctions.execRemote(null, "no-such-program-here", null, null));
    }

    @Test
    void job4TasksMemoryAndConnections() throws Exception {
        TaskInfo task = JcServerMain.tasks().start(new SessionInfo("1_1", "JCC", null), "op1", "test task");
        try {
            List<Object[]> tasks = CartridgeFixture.records(JFunctions.getTaskInfos());
            assertEquals(1, tasks.stream().filter(t -> ((Number) t[0]).longValue() == task.id
                    && "test task".equals(t[2]) && "op1".equals(t[6])).count());
            assertEquals(1, AdminSp.killTask(task.id));
            assertThrows(KilledTaskException.class, () -> JcServerMain.tasks().checkKilled(task));
            assertTrue(CartridgeFixture.records(JFunctions.getTaskInfos()).stream()
                    .anyMatch(t -> "test task (killed)".equals(t[2])));
            AdminSp.removeZombies();
            assertTrue(CartridgeFixture.records(JFunctions.getTaskInfos()).stream()
                    .noneMatch(t -> ((Number) t[0]).longValue() == task.id));
            assertEquals(0, AdminSp.killTask(task.id));
        } finally {
            JcServerMain.tasks().end(task);
        }

        List<Object[]> memory = CartridgeFixture.records(JFunctions.getGlobalMemUtil());
        assertEquals("Total JVM memory", memory.get(0)[0]);
        assertTrue(((Number) memory.get(0)[1]).longValue() > 0);
        assertEquals("Max JVM memory", memory.get(2)[0]);

        // the connection cache keeps a checked login until it is purged
        CartridgeFixture.sql("CREATE USER IF NOT EXISTS CACHED PASSWORD 'one'");
        assertNull(JFunctions.usePassword("CACHED", "one"));
        CartridgeFixture.sql("ALTER USER CACHED SET PASSWORD 'two'");
        assertNull(JFunctions.usePassword("CACHED", "one"));
        JFunctions.purgeConnectionCache();
        assertTrue(JFunctions.usePassword("CACHED", "one").startsWith("102~"));
        assertNull(JFunctions.usePassword("CACHED", "two"));

        assertEquals("Only available in distributed mode.",
                assertThrows(UnsupportedOperationException.class, () -> AdminSp.changeNode("a:1", "b:2")).getMessage());
        JFunctions.setMasterProperty(null, "beldetia.jchem.cartridge.distributedWithRmi", "true");
        try {
            assertTrue(assertThrows(UnsupportedOperationException.class, AdminSp::restartNewNodes).getMessage()
                    .contains("not distributed"));
        } finally {
            JFunctions.setMasterProperty(null, "beldetia.jchem.cartridge.distributedWithRmi", "false");
        }
    }

    @Test
    void job5ErrorCache() throws Exception {
        String session = JavaStoredProcSession.jccSessionId();
        ErrorCache cache = (ErrorCache) RmiDirectory.instance().getServer("ErrorCache");
        cache.addErrorRecord(session, new ErrorRecord(-1, null, 0, "bad structure", "first"));
        cache.addErrorRecord(session, new ErrorRecord(-1, null, 0, "worse structure", null));
        int[] count = new int[1];
        assertNull(ErrorCacheSp.getErrorCount(count));
        assertEquals(2, count[0]);
        List<Object[]> errors = CartridgeFixture.records(ErrorCacheSp.getErrors(null, 10));
        assertEquals("bad structure", errors.get(0)[2]);
        assertEquals("first", errors.get(0)[3]);
        assertEquals(2, errors.size());
        assertEquals(0, CartridgeFixture.records(ErrorCacheSp.getErrors(7L, 10)).size());

        assertNull(ErrorCacheSp.setRemoveRecordsOnAccess(1));
        assertEquals(1, CartridgeFixture.records(ErrorCacheSp.getErrors(null, 1)).size());
        ErrorCacheSp.getErrorCount(count);
        assertEquals(1, count[0]);
        assertNull(ErrorCacheSp.clearCache());
        ErrorCacheSp.getErrorCount(count);
        assertEquals(0, count[0]);

        assertNull(ErrorCacheSp.setCleanUpInterval(0));
        try {
            // expired records go at the next clean-up
            assertNull(ErrorCacheSp.setErrorRecordExpirationTime(1));
            cache.addErrorRecord(session, new ErrorRecord(-1, null, 0, "old", null));
            Thread.sleep(20);
            ErrorCacheSp.getErrorCount(count);
            assertEquals(0, count[0]);
            // a session left empty for its expiration time goes, with its settings
            assertNull(ErrorCacheSp.setEmptySessionErrorsExpirationTime(1));
            Thread.sleep(20);
            cache.addErrorRecord(session, new ErrorRecord(-1, null, 0, "new", null));
            ErrorCacheSp.getErrors(null, 10);
            ErrorCacheSp.getErrorCount(count);
            assertEquals(1, count[0]);
        } finally {
            ErrorCacheSp.setCleanUpInterval(60000);
            ErrorCacheSp.clearCache();
        }
    }

    @Test
    void job6SearchProfiling() throws Exception {
        long id = JFunctions.startSearchProfiling();
        assertEquals(id, JFunctions.getSearchProfile().profileId);
        assertThrows(IllegalStateException.class, JFunctions::startSearchProfiling);
        JFunctions.getSearchProfile().sentFromOracle = System.currentTimeMillis();
        JFunctions.stopSearchProfiling();
        assertNull(JFunctions.getSearchProfile());
        assertThrows(IllegalStateException.class, JFunctions::stopSearchProfiling);
        assertTrue(JFunctions.startSearchProfiling() > id);
        JFunctions.stopSearchProfiling();
        // the server stops only a running profile
        JCartProfiler profiler = (JCartProfiler) RmiDirectory.instance().getServer("Profiler");
        assertThrows(IllegalStateException.class, () -> profiler.stopSearchProfiling(id, new OraSearchProfile()));
    }

    @Test
    void job7Licences() throws Exception {
        assertEquals(0, CartridgeFixture.records(LicenseType.getLicenses()).size());
        CartridgeFixture.sql("CREATE USER IF NOT EXISTS SCOTT PASSWORD 'tiger' ADMIN");
        String out = CartridgeFixture.runStart("SCOTT", "tiger", "LicenseType.getLicenses()\n");
        assertTrue(out.contains("ERROR: Only the JChem Cartridge owner will be allowed to use this function."), out);
    }

    @Test
    void job18UserFunction() throws Exception {
        assertEquals("CCO.c1ccccc1", JFunctions.sendUserFunc(Join.class.getName(), ",", "CCO,c1ccccc1"));
        assertEquals("CCO,c1ccccc1", JFunctions.sendUserFunc(Join.class.getName(), null, "CCO,c1ccccc1"));
        assertThrows(IllegalArgumentException.class, () -> JFunctions.sendUserFunc("java.lang.String", ",", "x"));
        assertThrows(IllegalArgumentException.class, () -> JFunctions.sendUserFunc("no.such.Function", ",", "x"));
    }
}
