/*
 * Base for configuration readers. It holds the key store and trust store settings in a Hashtable
 * keyed by the four constants below, plus the default paths and passwords that a subclass sets
 * before its loadConfig fills the table. Each getter returns null for a key that was never stored.
 */
import java.util.Hashtable;

public abstract class Configuration {

    /**
     * Upper limit on the lines a config file reader parses.
     */
    public static final int MAX_LINES = 256;
    public static final String KEYSTORE_STR = "keyStore";
    public static final String KEYSTOREPWD_STR = "keyStorePassword";
    public static final String TRUSTSTORE_STR = "trustStore";
    public static final String TRUSTSTOREPWD_STR = "trustStorePassword";
    public static final String DEFAULT_PUBKEY_PWD = "public";

    protected String file_name = null;
    /**
     * Created in the constructor, so it exists before a subclass constructor calls loadConfig.
     */
    protected Hashtable propertyDepot = null;

    protected String default_keystore = null;
    protected String default_keystore_pwd = null;
    protected String default_truststore = null;
    protected String default_truststore_pwd = null;

    protected Configuration() {
        propertyDepot = new Hashtable();
    }

    /**
     * In ClientConfiguration this fills propertyDepot from file_name and throws on malformed or
     * missing entries.
     */
    protected abstract void loadConfig() throws InvalidFormatException;

    /**
     * @return The trust storage file name.
     */
    public String getTrustStore() {
        return (String) propertyDepot.get(TRUSTSTORE_STR);
    }

    /**
     * @return The trust storage file password.
     */
    public String getTrustStorePassword() {
        return (String) propertyDepot.get(TRUSTSTOREPWD_STR);
    }

    /**
     * @return The key storage file name.
     */
    public String getKeyStore() {
        return (String) propertyDepot.get(KEYSTORE_STR);
    }

    /**
     * @return The key storage file password.
     */
    public String getKeyStorePassword() {
        return (String) propertyDepot.get(KEYSTOREPWD_STR);
    }

}
