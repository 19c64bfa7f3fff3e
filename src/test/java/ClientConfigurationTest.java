/*
 * Checks how ClientConfiguration parses a configuration file. Each test writes text to a temporary
 * file and builds a subclass whose loadConfig points file_name at that file, then hands over to
 * the inherited parser. load sets the shared static path and then constructs, so those two steps
 * must stay in that order, and tests must not load concurrently. The cases cover entries taken
 * from the top of the file and from the section of the requested node, defaults for empty values
 * including the Windows forms chosen by os.name, and the messages raised for malformed files.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/**
 * ClientConfiguration's own loadConfig, run on a file of the test's.
 */
public class ClientConfigurationTest {

    // Reads the file in path instead of /etc/cmappmgr.conf
    static class FileConfiguration extends ClientConfiguration {
        /**
         * Shared by every instance, so load can assign it before the object exists, which an
         * instance field would not allow.
         */
        static String path;

        FileConfiguration(String node) throws InvalidFormatException {
            super(node);
        }

        /**
         * Only redirects the parser by setting file_name first; all parsing is left to
         * super.loadConfig.
         */
        protected void loadConfig() throws InvalidFormatException {
            file_name = path;
            super.loadConfig();
        }
    }

    private ClientConfiguration load(String node, String text) throws Exception {
        File f = File.createTempFile("cmappmgr", ".conf");
        // The file is removed when the JVM exits, not after the test, so each call leaves one
        // temporary file until then.
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        // Must come before construction so that the loadConfig override sees this file's path.
        FileConfiguration.path = f.getPath();
        return new FileConfiguration(node);
    }

    /**
     * Passes only if loading throws InvalidFormatException with the given text in its message. The
     * AssertionError from fail is not an InvalidFormatException, so the catch does not swallow it.
     */
    private void assertInvalid(String text, String message) throws Exception {
        try {
            load("localhost", text);
            fail("accepted: " + text);
        } catch (InvalidFormatException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void takesTheSectionOfTheAskedNode() throws Exception {
        // The keyStore pair comes from before any section header and the trustStore pair from the
        // localhost: section, while othernode's values are skipped. The trailing # comment is
        // stripped from the password.
        ClientConfiguration c = load("localhost",
                "# client keys\n"
                + "keyStore = /keys/client.private\n"
                + "keyStorePassword = secret # trailing comment\n"
                + "othernode:\n"
                + "trustStore = /keys/other.public\n"
                + "trustStorePassword = otherpw\n"
                + "localhost:\n"
                + "trustStore = /keys/server.public\n"
                + "trustStorePassword = serverpw\n");
        assertEquals("/keys/client.private", c.getKeyStore());
        assertEquals("secret", c.getKeyStorePassword());
        assertEquals("/keys/server.public", c.getTrustStore());
        assertEquals("serverpw", c.getTrustStorePassword());
    }

    @Test
    public void emptyValueTakesTheDefault() throws Exception {
        ClientConfiguration c = load("localhost",
                "keyStore =\nkeyStorePassword =\nlocalhost:\ntrustStore =\ntrustStorePassword =\n");
        assertEquals(ClientConfiguration.CMAPPMGR_DEFAULT_CLIENT_PRIVKEY, c.getKeyStore());
        assertEquals(ClientConfiguration.DEFAULT_CLIENT_PRIVKEY_PWD, c.getKeyStorePassword());
        assertEquals(ClientConfiguration.CMAPPMGR_DEFAULT_SERVER_PUBKEY, c.getTrustStore());
        assertEquals(ClientConfiguration.DEFAULT_PUBKEY_PWD, c.getTrustStorePassword());
        // os.name is switched so the default paths take their Windows form, and restored in
        // finally so later tests see the real system value.
        String os = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 10");
        try {
            // Only the store paths are left empty here, because the Windows check covers path
            // defaults alone.
            c = load("localhost",
                    "keyStore =\nkeyStorePassword = p\nlocalhost:\ntrustStore =\ntrustStorePassword = p\n");
        } finally {
            System.setProperty("os.name", os);
        }
        assertEquals(ClientConfiguration.CMAPPMGR_DEFAULT_CLIENT_PRIVKEY_WINDOWS, c.getKeyStore());
        assertEquals(ClientConfiguration.CMAPPMGR_DEFAULT_SERVER_PUBKEY_WINDOWS, c.getTrustStore());
    }

    @Test
    public void malformedFilesAreRejected() throws Exception {
        // A valid localhost section appended to each case, so every failure comes from the lines
        // placed before it.
        String node = "localhost:\ntrustStore = t\ntrustStorePassword = p\n";
        assertInvalid("keyStore = k\n" + node, "Missing required entry.");
        assertInvalid("keyStore = k\nkeyStore = k\nkeyStorePassword = p\n" + node,
                "Duplicate entry: keyStore");
        assertInvalid("keyStore = k\nkeyStorePassword = p\nkeyStorePassword = q\n" + node,
                "Duplicate entry: keyStorePassword");
        // a second section of the same node repeats its entries
        assertInvalid("keyStore = k\nkeyStorePassword = p\n" + node + node, "Duplicate entry: trustStore");
        assertInvalid("keyStore k\nkeyStorePassword = p\n" + node, "Invalid line: keyStore k");
        // keyStore appears only inside the node section, where it is refused as an entry, and the
        // top-level keyStore is never given.
        assertInvalid("keyStorePassword = p\nlocalhost:\nkeyStore = k\n", "Invalid entry: keyStore = k");
    }
}
