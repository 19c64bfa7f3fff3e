/*
 * Command-line client that checks its arguments, then opens a mutually authenticated TLS socket to
 * port 5315 on the chosen node and passes it to a ClientSession. main builds the object, whose
 * constructor parses and validates the arguments and seeds the SecureRandom; init then loads the
 * trust store, then the key store, builds the SSLContext from both, connects, and starts the
 * session. The SSLContext needs both key stores loaded first and uses the SecureRandom the
 * constructor created. Bad input and any setup failure print a message and end the process through
 * System.exit.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Main class to initiate cma client. Parses the command line arguments.
 */
public class cmappmgr {

    public static final String NODE_ARG = "node";

    public static final String SVC_ARG = "service";

    public static final String TIMEOUT_ARG = "cmappserver_timeout";

    public static final int PORT = 5315;

    public static final String USAGE_TXT =
            "Usage: cmappmgr -node nodename [-cmappserver_timeout timeout_in_seconds] -service app_svc_cmd\n" +
            "nodename: node to manage. The default is the local host\n" +
            "timeout_in_seconds: the number of seconds that must be lapsed before cmappmgr times out the " +
            "connection with cmappserver. This is an argument with a minimum limit of 1 second and maximum limit " +
            "of 600 seconds.  If unspecified, the default is 10 seconds.\n" +
            "app_svc_cmd: application service to be managed on the node. \n";

    private static SSLSocket sock = null;
    private static SecureRandom secureRandom;

    private String node = null;
    private String service = null;
    /**
     * Timeout in seconds. The default of 10 is used when the option is absent and is not
     * range-checked.
     */
    private int hb_timeout = 10;

    private KeyStore clientKeyStore;
    private KeyStore serverKeyStore;
    private SSLContext sslContext;

    /**
     * Parses the command line arguments.
     * @param args the command line arguments.
     */
    public cmappmgr(String[] args) {
        String[][] res = parseArgs(args);
        // At least two name/value pairs are required. For example, "host1 -service start" yields a
        // node pair from the bare word plus a service pair, so it passes.
        if (null == res || res.length < 2) {
            System.out.println(USAGE_TXT);
            exitProgram(1);
        }
        boolean node_flag = false;
        boolean service_flag = false;
        boolean to_flag = false;
        for (int i = 0; i < res.length; i++) {
            // Repeated options are not rejected; the last value of each kind wins, because each
            // match overwrites the field.
            if (res[i][0].equalsIgnoreCase(NODE_ARG)) {
                node = res[i][1];
                node_flag = true;
            } else if (res[i][0].equalsIgnoreCase(TIMEOUT_ARG)) {
                // A non-numeric timeout prints the usage, as one out of range does.
                try {
                    hb_timeout = Integer.valueOf(res[i][1]);
                } catch (NumberFormatException e) {
                    System.out.println(USAGE_TXT);
                    exitProgram(1);
                }
                to_flag = true;
            } else if (res[i][0].equalsIgnoreCase(SVC_ARG)) {
                // The value built by parseArgs ends with a trailing space, and it is stored
                // unchanged.
                service = String.valueOf(res[i][1]);
                service_flag = true;
            }
        }

        if ((!node_flag) || (!service_flag)) {
            System.out.println(USAGE_TXT);
            exitProgram(1);
        }

        // The 1 to 600 second range applies only to a timeout given on the command line.
        if (to_flag)
            if ((hb_timeout < 1) || (hb_timeout > 600)) {
                System.out.println(USAGE_TXT);
                exitProgram(1);
            }

        System.out.println("Wait while secure random numbers for client are initialized....");

        // Calling nextInt forces seeding now, so the delay happens between the "Wait" and "Done."
        // messages and not later during SSL setup. The same instance is passed to the SSLContext.
        secureRandom = new SecureRandom();
        //Initializing SecureRandom on client side up front.
        secureRandom.nextInt();

        System.out.println("Done.");
    }
    
        /**
         * Setup SSL Server KeyStore (trusted stores) for mutually 
         * authenticating the server to the client.
         */
    private void setupServerKeystore() throws GeneralSecurityException, IOException, InvalidFormatException {

        serverKeyStore = KeyStore.getInstance("JKS");
       
        // The trust store decides which server certificates the client accepts. Its path and
        // password come from the configuration looked up by node name.
        String trustStore = ClientConfiguration.getInstance(node).getTrustStore();
        String trustStorePassword = ClientConfiguration.getInstance(node).getTrustStorePassword();
        serverKeyStore.load(new FileInputStream(trustStore), trustStorePassword.toCharArray());
    }
    
    /**
     * Setup SSL Client KeyStore (private keys and certificates) for mutually
     * authenticating the client to the server.
     */
    private void setupClientKeyStore() throws GeneralSecurityException, IOException, InvalidFormatException {

        clientKeyStore = KeyStore.getInstance("JKS");
        
        String keyStore = ClientConfiguration.getInstance(node).getKeyStore();
        String keyStorePassword = ClientConfiguration.getInstance(node).getKeyStorePassword();
        clientKeyStore.load(new FileInputStream(keyStore), keyStorePassword.toCharArray());
    }

    /**
     * Use the JKS key and trust stores configured.
     */
    private void setupSSLContext() throws GeneralSecurityException, IOException, InvalidFormatException {

        // Trust managers are built from the server trust store and key managers from the client
        // key store. The key store password is reused to recover the private key entries.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
        trustManagerFactory.init(serverKeyStore);

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
        String keyStorePassword = ClientConfiguration.getInstance(node).getKeyStorePassword();
        keyManagerFactory.init(clientKeyStore, keyStorePassword.toCharArray());
        
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), secureRandom);
    }

    /**
     * Initiate the connection to cmappserver and then create and start the client session.
     */
    public void init() {
        try {
            setupServerKeystore();
            setupClientKeyStore();
            setupSSLContext();

            SSLSocketFactory sslFactory = sslContext.getSocketFactory();
            // createSocket resolves and connects to the node. The TLS handshake itself normally
            // starts at the first read or write on the socket.
            sock = (SSLSocket) sslFactory.createSocket(node, PORT);
        } catch (UnknownHostException e) {
            // UnknownHostException is a subclass of IOException, so its catch must come before the
            // IOException catch to get this more specific message.
            System.err.println("Unknown node " + node);
            e.printStackTrace();
            exitProgram(1);
        } catch (IOException e) {
            System.err.println( "Could not connect to the node " + node + " " +
                    e.getMessage());
            e.printStackTrace();
            exitProgram(1);
        } catch (GeneralSecurityException e) {
            System.err.println( "Could not connect to " + node + " " +
                    e.getMessage());
            e.printStackTrace();
            exitProgram(1);
        } catch(InvalidFormatException ife) {
            ife.printStackTrace();
            System.err.println("Malformed configuration file. " + ife.getMessage());
            exitProgram(1);
        }

        if (null != sock) {
            try {
                //socket is set with read timeout that is twice as greater as hb_timeout
                sock.setSoTimeout(2000 * hb_timeout);
                // setSoTimeout takes milliseconds, and the session also receives a millisecond
                // timeout. With the default of 10, the read timeout is 20000 and the session value
                // is 10000.
                new ClientSession(sock, node, service, 1000 * hb_timeout).start();
            } catch (Exception e) {
                try {
                    // If starting the session throws, the socket is closed before exiting, so the
                    // connection is not left open.
                    sock.close();
                } catch (IOException ioe) {
                    System.err.println("socket close failed" + ioe.getMessage());
                }
                System.err.println("Exception:  " + e.getMessage());
                exitProgram(1);
            }
        }
    }

    /**
     * Validates the command line prams.
     * @param args command line params 
     */
    private String[][] parseArgs(String args[]) {
        if (null == args)
            return null;
        // Each entry is a two-element array of option name and value. Bare words become node
        // entries, and flags whose second character is not n, s or c fall through the switch and
        // are ignored. For example, in "-x foo", foo becomes a node.
        ArrayList l = new ArrayList(2);
        for (int i = 0; i < args.length; i++) {
            if (args[i].charAt(0) == '-') {
                switch (args[i].charAt(1)) {
                case 'n':
                    if (args[i].equals("-node")) {
                        // The value is the next argument; a trailing "-node" with nothing after it
                        // gives no node.
                        i++;
                        if (i < args.length)
                            l.add(new String[] { NODE_ARG, args[i] });
                    } else {
                        System.out.println(USAGE_TXT);
                        // An option starting with "-n" that is not exactly "-node" prints usage
                        // and exits with status 0, not 1.
                        exitProgram(0);
                    }

                    break;
                case 's':

                    // The argument is accepted when its lowercase form appears inside "-service".
                    // This lets abbreviations such as "-s" or "-serv" through.
                    if ("-service".indexOf(args[i].toLowerCase()) >= 0) {
                        // all remaining arguments form the service command
                        String serviceValue = "";
                        // Every argument after the service flag is consumed, each followed by a
                        // space. For example, "-service start app -v" gives "start app -v " with a
                        // trailing space, so any option placed after it becomes part of the
                        // command.
                        while (i < args.length - 1) {
                            i++;
                            serviceValue += args[i] + " ";
                        }
                        l.add(new String[] { SVC_ARG, serviceValue });
                    } else {
                        System.out.println("Illegal argument " + args[i]);
                        System.out.println(USAGE_TXT);
                        exitProgram(1);
                    }
                    break;
                case 'c':
                    // Only the exact "-cmappserver_timeout" is accepted. As with "-node", a
                    // trailing flag with no value adds nothing.
                    if (args[i].equals("-" + TIMEOUT_ARG))
                    {
                        i++;
                        if (i < args.length)
                            l.add(new String[] {TIMEOUT_ARG, args[i]});
                    }
                    else
                    {
                        System.out.println(USAGE_TXT);
                        exitProgram(0);
                    }
                    break;

                }
            }
            else {
                l.add(new String[] { NODE_ARG, args[i] });
            }
        }
        // With no entries, null is returned, and the constructor treats that as a usage error.
        if (l.size() == 0) {
            return null;
        } else {
            String[][] res = new String[l.size()][];
            for (int i = 0; i < l.size(); i++) {
                res[i] = (String[]) l.get(i);
            }
            return res;
        }
    }

    /**
     * Exits the program.
     * @param exit_code the argument serves as a status code; by convention,
     * a nonzero status code indicates abnormal termination.
     */
    private void exitProgram(int exit_code) {
        System.out.println("PROGRAM EXIT CODE " + exit_code);
        // System.exit does not return, so the code after each exitProgram call in the constructor
        // and init runs only when the preceding check passed.
        System.exit(exit_code);
    }

    public static void main(String[] args) {

        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm:ss");
        // A timestamp in month, day and time format is printed first, before any argument
        // checking.
        System.out.println(sdf.format(new Date()));

        try {
            cmappmgr obj = new cmappmgr(args);
            obj.init();
        } catch (java.lang.InternalError e) {
            System.out.println(e.getMessage());
            System.out.println("PROGRAM EXIT CODE 1");
            System.exit(1);
        }
    }
}
