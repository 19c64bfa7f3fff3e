/*
 * Drives the cmappmgr main class end to end as a separate JVM, against a daemon process started
 * from stubs/cmappserver. startDaemon appends that process's output to target/cmappserver.log and
 * polls the server port until a plain TCP connect succeeds. stopDaemon runs after every test,
 * killing the daemon and waiting for it to exit. client runs the compiled classes, captures the
 * combined output in a temp file and returns the exit code. The tests cover exit codes passed
 * through from services, heartbeats during a long service, version rejection, an absent daemon and
 * argument checking.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Runs cmappmgr as the user does, as a child process, against the stand-in daemon that
 * stubs/cmappserver starts on this machine.
 */
public class CmAppMgrTest {

    private Process daemon = null;
    private String output = null;

    // Starts stubs/cmappserver with the given arguments and waits until it listens
    private void startDaemon(String... args) throws Exception {
        ArrayList cmd = new ArrayList();
        cmd.add("stubs/cmappserver");
        cmd.addAll(Arrays.asList(args));
        daemon = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/cmappserver.log")))
                .start();
        // Allows up to two minutes for the daemon to listen, waiting 200 ms after each refused
        // connect. A daemon that has already exited fails at once instead of waiting out the
        // deadline.
        long deadline = System.currentTimeMillis() + 120000;
        while (true) {
            assertTrue("stand-in exited", daemon.isAlive());
            try {
                // The probe is closed without any TLS handshake, so success only shows that the
                // port accepts connections.
                new Socket("localhost", cmappmgr.PORT).close();
                return;
            } catch (Exception e) {
                assertTrue("stand-in does not listen", System.currentTimeMillis() < deadline);
                Thread.sleep(200);
            }
        }
    }

    @After
    public void stopDaemon() throws Exception {
        if (null != daemon) {
            daemon.destroy();
            // Waiting lets the process end before the next test starts its own daemon on the same
            // port.
            daemon.waitFor();
        }
    }

    // Runs the client with the given arguments and returns its exit code; its output goes to output
    private int client(String... args) throws Exception {
        ArrayList cmd = new ArrayList();
        // Uses the same Java installation as the test run, with target/classes as the only
        // classpath entry.
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add("target/classes");
        cmd.add("cmappmgr");
        cmd.addAll(Arrays.asList(args));
        File out = File.createTempFile("cmappmgr", ".out");
        out.deleteOnExit();
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        // A client still running after 60 seconds is killed. Its output is read before the
        // assertion so that the failure message can include it.
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        if (!ended)
            p.destroyForcibly().waitFor();
        output = new String(Files.readAllBytes(out.toPath()));
        assertTrue("client did not end: " + output, ended);
        return p.exitValue();
    }

    @Test
    public void runsServiceAndReturnsItsStatus() throws Exception {
        startDaemon();
        assertEquals(0, client("-node", "localhost", "-service", "echo", "hello"));
        assertTrue(output, output.contains("Service terminated: echo hello "));
        // The service's own exit status, 3, becomes the client's exit code.
        assertEquals(3, client("-node", "localhost", "-service", "exit", "3"));
    }

    @Test
    public void heartbeatsKeepLongServiceAlive() throws Exception {
        startDaemon();
        // With a timeout of 1 and a service that sleeps 3 seconds, the client can only finish if
        // heartbeats keep the session alive. The output shows the words reaching the daemon as one
        // command line ending in exit 4.
        assertEquals(4, client("-node", "localhost", "-cmappserver_timeout", "1",
                "-service", "sleep", "3;", "exit", "4"));
        assertTrue(output, output.contains("Service terminated: sleep 3; exit 4 "));
    }

    @Test
    public void handshakeRejectedForOtherVersion() throws Exception {
        // The daemon is started one version above the client's, so the handshake is refused and no
        // service runs.
        startDaemon(String.valueOf(ClientSession.CURRENT_VERSION + 1));
        assertEquals(1, client("-node", "localhost", "-service", "true"));
        assertTrue(output, output.contains("Connection rejected: "));
        assertTrue(output, !output.contains("Service terminated"));
    }

    @Test
    public void cannotConnectWithoutDaemon() throws Exception {
        // The stand-in runs once so that the key files and /etc/cmappmgr.conf exist
        startDaemon();
        stopDaemon();
        // Cleared so that the @After step does not stop the daemon a second time.
        daemon = null;
        assertEquals(1, client("-node", "localhost", "-service", "true"));
        assertTrue(output, output.contains("Could not connect to the node localhost"));
    }

    @Test
    public void commandLineIsChecked() throws Exception {
        assertEquals(1, client());
        assertTrue(output, output.contains("Usage: cmappmgr"));
        // A bare node name without the -node flag is refused just like an empty command line.
        assertEquals(1, client("localhost"));
        assertTrue(output, output.contains("Usage: cmappmgr"));
        // A timeout of 0 gets the usage text, and 601 also ends with exit code 1.
        assertEquals(1, client("-node", "localhost", "-cmappserver_timeout", "0", "-service", "true"));
        assertTrue(output, output.contains("Usage: cmappmgr"));
        assertEquals(1, client("-node", "localhost", "-cmappserver_timeout", "601", "-service", "true"));
        // -nodes is accepted as well as -node, and a -cx pair placed before -service does not stop
        // the run.
        assertEquals(0, client("-nodes", "localhost", "-service", "true"));
        assertEquals(0, client("-node", "localhost", "-cx", "5", "-service", "true"));
    }
}
