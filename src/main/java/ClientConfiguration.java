/*
 * Loads the client's key store and trust store settings from a line-based config file and hands
 * them out through one shared instance. getInstance builds the object once. The constructor picks
 * Unix or Windows paths from os.name, then calls loadConfig, which fills the inherited
 * propertyDepot. keyStore entries sit outside node sections, and each node section gives
 * trustStore entries; only those in the section matching this node, as decided by isSameNode, are
 * kept. A failed read, or any of the four entries still missing after loading, ends in
 * InvalidFormatException.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Single shared instance; the default paths and passwords below replace any entry whose value is
 * left blank in the file.
 */
public class ClientConfiguration extends Configuration {

    /**
     * Unix config path; the Windows constant replaces it when os.name starts with "windows".
     */
    public static final String CMAPPMGR_CONF_FILE = "/etc/cmappmgr.conf";
    public static final String CMAPPMGR_CONF_FILE_WINDOWS = "C:\\Program Files\\ExampleVendor\\cmappmgr\\cmappmgr.conf";
    public static final String CMAPPMGR_DEFAULT_SERVER_PUBKEY_WINDOWS = "C:\\Program Files\\ExampleVendor\\cmappmgr\\server.public";
    public static final String CMAPPMGR_DEFAULT_CLIENT_PRIVKEY_WINDOWS = "C:\\Program Files\\ExampleVendor\\cmappmgr\\client.private";
    /**
     * Stored for keyStorePassword when that line has an empty value.
     */
    public static final String DEFAULT_CLIENT_PRIVKEY_PWD = "clientpw";
    public static final String DEFAULT_PUBKEY_PWD = "public";
    public static final String CMAPPMGR_DEFAULT_SERVER_PUBKEY = "/etc/server.public";
    public static final String CMAPPMGR_DEFAULT_CLIENT_PRIVKEY = "/etc/client.private";

    /**
     * Created by the first successful getInstance call; stays null if construction throws, so the
     * next call tries again.
     */
    private static ClientConfiguration clientConfig = null;

    /**
     * Compared against each section header in isSameNode; set only by the constructor.
     */
    private String node_name = null;

    /**
     * Construct a
     * <code>ClientConfiguration</code> object, initialize the class members.
     * 
     * @param nodeName
     *            The name of the node that the client is running on.
     * 
     * @exception InvalidFormatException
     *                Format of cmappmgr client config file is not correct.
     */
    protected ClientConfiguration(String nodeName) throws InvalidFormatException {
        // Configuration's constructor has already created propertyDepot before these assignments
        // run.
        node_name = nodeName;
        // The defaults must be in place before loadConfig, because blank values in the file are
        // replaced by them.
        file_name = CMAPPMGR_CONF_FILE;
        default_truststore_pwd = DEFAULT_PUBKEY_PWD;
        default_keystore_pwd = DEFAULT_CLIENT_PRIVKEY_PWD;
        default_keystore = CMAPPMGR_DEFAULT_CLIENT_PRIVKEY;
        default_truststore = CMAPPMGR_DEFAULT_SERVER_PUBKEY;

        // Every Windows release, desktop or server, takes the Windows paths; any other OS keeps
        // the Unix paths.
        String os = System.getProperty("os.name");
        os = os.toLowerCase();
        if (os.startsWith("windows")) {
            file_name = CMAPPMGR_CONF_FILE_WINDOWS;
            default_keystore = CMAPPMGR_DEFAULT_CLIENT_PRIVKEY_WINDOWS;
            default_truststore = CMAPPMGR_DEFAULT_SERVER_PUBKEY_WINDOWS;
        }
        // Runs last so that file_name and the defaults already reflect the OS choice.
        loadConfig();
    }

    /**
     * Class factory method, request an ClientConfiguration object.
     * 
     * @param nodeName
     *            The name of the node that the client is running on.
     * 
     * @return The ClientConfiguration object.
     * 
     * @exception InvalidFormatException
     *                Format of cmappmgr client config file is not correct.
     */
    public synchronized static ClientConfiguration getInstance(String nodeName)
            throws InvalidFormatException {
        // Once built, the same instance is returned to every later caller and their nodeName is
        // ignored; synchronized keeps two threads from each building one.
        if (null == clientConfig)
            clientConfig = new ClientConfiguration(nodeName);
        return clientConfig;
    }

    /**
     * Not implemented method.
     * 
     * @return The cloned object.
     * 
     * @exception CloneNotSupportedException
     */
    public Object clone() throws java.lang.CloneNotSupportedException {
        // Cloning is refused so the single instance cannot be copied.
        throw new java.lang.CloneNotSupportedException();
    }

    /**
     * Load paramters from the cmappmgr client configure file.
     * 
     * @exception InvalidFormatException
     */
    protected void loadConfig() throws InvalidFormatException {
        // A missing or unreadable file goes to the IOException handler below and leaves the depot
        // empty, so it ends in the missing-entry exception.
        try (BufferedReader in = new BufferedReader(new FileReader(file_name))) {
            String line = null;
            int lineCount = 0;
            // True from a section header until that section's trust entry of this kind has been
            // consumed; while either flag is true, only trust keys are accepted.
            boolean foundTrustStore = false;
            boolean foundTrustStorePwd = false;
            // Set by a header for another node, so that the next matching trust entry is consumed
            // without being stored.
            boolean skipTrustStore = false;
            boolean skipTrustStorePwd = false;

            // readLine runs before the count check, so with MAX_LINES at 256 a 257th line is read
            // but never parsed and later lines are ignored.
            while ((line = in.readLine()) != null
                    && lineCount < Configuration.MAX_LINES) {
                lineCount++;
                line = line.trim();
                // Blank lines and lines starting with '#' are skipped but still count toward
                // MAX_LINES.
                if (line.length() == 0 || line.charAt(0) == '#')
                    continue;

                // CATCH NODE DECLARATIONS
                if (line.endsWith(":")) {
                    // Takes everything before the final colon, so the header "db1:" yields "db1".
                    String node = line.substring(0, line.lastIndexOf(':'))
                            .trim();
                    foundTrustStore = true;
                    foundTrustStorePwd = true;
                    if (!isSameNode(node)) { // not this node
                        skipTrustStore = true;
                        skipTrustStorePwd = true;
                    } else { // a skip flag left by another node's section does not hold here
                        skipTrustStore = false;
                        skipTrustStorePwd = false;
                    }
                    continue;
                }

                // LOAD PROPERTY
                int idx = line.indexOf('=');
                // Rejects a line with no '=' and one starting with '=', such as "=value".
                if (-1 == idx || 0 == idx)
                    throw new InvalidFormatException("Invalid line: " + line);

                String newKey = line.substring(0, idx).trim();
                if (newKey.length() == 0)
                    throw new InvalidFormatException("Empty key: " + line);

                String newValue = line.substring(idx + 1, line.length()).trim();
                // Everything from the first '#' is dropped as an inline comment, so "pwd = abc #
                // old" stores "abc" and no value can contain '#'.
                idx = newValue.indexOf('#');
                if (idx >= 0) {
                    newValue = newValue.substring(0, idx).trim();
                }

                // Outside a node section only keyStore and keyStorePassword are allowed; they
                // match case-insensitively but are stored under the constant's exact spelling.
                if (!foundTrustStore && !foundTrustStorePwd) {
                    if (newKey.equalsIgnoreCase(Configuration.KEYSTORE_STR)) {
                        // A second keyStore line anywhere in the file throws, even when the first
                        // had an empty value, because the default was stored in its place.
                        if (propertyDepot
                                .containsKey(Configuration.KEYSTORE_STR)) {
                            throw new InvalidFormatException(
                                    "Duplicate entry: "
                                            + Configuration.KEYSTORE_STR);
                        }
                        if (newValue.length() == 0) {
                            propertyDepot.put(Configuration.KEYSTORE_STR,
                                    default_keystore);
                        } else {
                            propertyDepot.put(Configuration.KEYSTORE_STR,
                                    newValue);
                        }
                    } else if (newKey
                            .equalsIgnoreCase(Configuration.KEYSTOREPWD_STR)) {
                        if (propertyDepot
                                .containsKey(Configuration.KEYSTOREPWD_STR)) {
                            throw new InvalidFormatException(
                                    "Duplicate entry: "
                                            + Configuration.KEYSTOREPWD_STR);
                        }
                        if (newValue.length() == 0) {
                            propertyDepot.put(Configuration.KEYSTOREPWD_STR,
                                    default_keystore_pwd);
                        } else {
                            propertyDepot.put(Configuration.KEYSTOREPWD_STR,
                                    newValue);
                        }
                    } else {
                        throw new InvalidFormatException("Invalid entry: "
                                + line);
                    }
                } else {
                    // Inside a section only trust keys are accepted; any other key, including
                    // keyStore, throws Invalid entry.
                    if (newKey.equalsIgnoreCase(Configuration.TRUSTSTORE_STR)) {
                        // The skip covers one trustStore line per section: it is swallowed and the
                        // found flag cleared without storing anything.
                        if (skipTrustStore) {
                            skipTrustStore = false;
                            foundTrustStore = false;
                        } else {
                            // Only one section can supply the trust store, so a second one
                            // matching this node that reaches here throws Duplicate entry.
                            if (propertyDepot
                                    .containsKey(Configuration.TRUSTSTORE_STR)) {
                                throw new InvalidFormatException(
                                        "Duplicate entry: "
                                                + Configuration.TRUSTSTORE_STR);
                            } else {
                                if (newValue.length() == 0) {
                                    propertyDepot.put(
                                            Configuration.TRUSTSTORE_STR,
                                            default_truststore);
                                } else {
                                    propertyDepot.put(
                                            Configuration.TRUSTSTORE_STR,
                                            newValue);
                                }
                                // Clearing the flag marks this key done; once both flags are
                                // clear, parsing returns to the keyStore branch. Example: this
                                // node's header, then "trustStore=" and "trustStorePassword=p",
                                // stores the default trust store path and "p".
                                foundTrustStore = false;
                            }
                        }
                    } else if (newKey
                            .equalsIgnoreCase(Configuration.TRUSTSTOREPWD_STR)) {
                        if (skipTrustStorePwd) {
                            skipTrustStorePwd = false;
                            foundTrustStorePwd = false;
                        } else {
                            if (propertyDepot
                                    .containsKey(Configuration.TRUSTSTOREPWD_STR)) {
                                throw new InvalidFormatException(
                                        "Duplicate entry: "
                                                + Configuration.TRUSTSTOREPWD_STR);
                            } else {
                                if (newValue.length() == 0) {
                                    propertyDepot
                                            .put(Configuration.TRUSTSTOREPWD_STR,
                                                    default_truststore_pwd);
                                } else {
                                    propertyDepot
                                            .put(Configuration.TRUSTSTOREPWD_STR,
                                                    newValue);
                                }
                                foundTrustStorePwd = false;
                            }
                        }
                    } else {
                        throw new InvalidFormatException("Invalid entry: "
                                + line);
                    }
                    continue;
                }
            }
            in.close();
        } catch (IOException e) {
            // The error is only printed; whatever was loaded before the failure is still checked
            // below.
            System.err.println("IO error: " + file_name + " " + e.getMessage());
        }

        // All four keys are required; for example, a file with keyStore lines but no section for
        // this node fails here.
        if (propertyDepot.containsKey(Configuration.KEYSTORE_STR)
                && propertyDepot.containsKey(Configuration.KEYSTOREPWD_STR)
                && propertyDepot.containsKey(Configuration.TRUSTSTORE_STR)
                && propertyDepot.containsKey(Configuration.TRUSTSTOREPWD_STR)) {
        } else {
            throw new InvalidFormatException("Missing required entry.");
        }
    }

    /**
     * Compares a section's node name with node_name case-insensitively, resolving one side through
     * DNS when one name is a single label and the other is dotted. Example: for device name
     * db1.site and header db1, db1 is resolved to its canonical host name and matches if that
     * equals db1.site. Two single labels, or two dotted names, are compared as written.
     */
    private boolean isSameNode(String adjustedNodeName) {
        String deviceNode = node_name;
        String fileNode = adjustedNodeName;
        // If both names are single labels but differ, no lookup happens and the final comparison
        // returns false.
        if (-1 == fileNode.indexOf('.')) { // if is single label
            if ((-1 == deviceNode.indexOf('.')) // and deviceNode is
                    // single label
                    && (deviceNode.equalsIgnoreCase(fileNode))) {
                return true;
            } else if (-1 != deviceNode.indexOf('.')) { // deviceNode
                // is fqdn
                try {
                    // If the lookup fails the short name is kept, so the final comparison with the
                    // dotted device name returns false.
                    fileNode = InetAddress.getByName(fileNode)
                            .getCanonicalHostName();
                } catch (UnknownHostException e) {
                    System.out.println("Unknown node: " + fileNode);
                }
            }
        } else if (-1 == deviceNode.indexOf('.')) { // if fileNode is
            // fqdn, and deviceNode
            // is single label
            try {
                // Here the device's short name is resolved instead, and the file's dotted name is
                // compared as written.
                deviceNode = InetAddress.getByName(deviceNode)
                        .getCanonicalHostName();
            } catch (UnknownHostException e) {
                System.out.println("Unknown node: " + deviceNode);
            }
        }

        // compare the node names
        if (deviceNode.equalsIgnoreCase(fileNode)) {
            return true;
        }
        return false;
    }

}
