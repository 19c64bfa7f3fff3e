/*
 * Runs the client side of a session with the server. connect sends a connection request and feeds
 * the reply to the current state; start then runs the receive loop on the calling thread. Once the
 * session is in ClientReadyState, two worker threads start: one polls the server with heartbeats,
 * and one announces the service and handles process messages, each fed through its own
 * FIFOMessageQ by ClientReadyState. Moving to ClientEndState closes the connection, which ends the
 * receive loop, and the process exits through System.exit with the recorded exit code.
 */
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Vector;

public class ClientSession extends Connection {

    /**
     * Only CURRENT_VERSION is offered as supported in the connection request.
     */
    public static final int CURRENT_VERSION = 2;
    public static final int VERSION_11_19_00 = 1;
    public static final int[] SUPPORTED_VERSIONS = { CURRENT_VERSION };

    /**
     * Milliseconds between heartbeats and the limit for a heartbeat reply, also passed to the
     * heartbeat queue; the constructor replaces the 10000 default.
     */
    private int hb_wait = 10000;
    /**
     * Filled by ClientReadyState on the receiving thread and drained by the worker threads.
     */
    private FIFOMessageQ HBMsgQueue = null;
    private FIFOMessageQ ProcessMsgQueue = null;

    private ClientHeartbeat hbHandler = null;
    private ClientProcessHandler svcHandler = null;

    /**
     * The client-side cmappmgrd session constructor.
     * 
     * @param sock
     *            The connected socket.
     * @param node
     *            The node name or IP address that the client is running on.
     * @param svc
     *            The service name that the client is running on.
     * @param hbwait
     *            The time that the connection waits for a polling respond
     *            message from the server before closes.
     */
    public ClientSession(Socket sock, String node, String svc, int hbwait) {
        // The session starts in ClientInitState, which accepts only the connection reply.
        super(sock, node, svc, new ClientInitState());
        this.hb_wait = hbwait;
        this.HBMsgQueue = new FIFOMessageQ(hb_wait);
        this.ProcessMsgQueue = new FIFOMessageQ();
    }

    /**
     * Start the client-side cmappmgrd session.
     */
    public void start() {

        // connect leaves the state at ClientReadyState or ClientEndState, or else exits the
        // process itself.
        connect();

        Message msg = null;
        ArrayList msgV = null;

        // After a rejection, exit code 1 and a reason are already set, so clientExit reports them;
        // clientExit never returns, so the loop below is not entered in that case.
        if (state instanceof ClientReadyState) {
            // Create polling & service supervision threads
            hbHandler = new ClientHeartbeat();
            Thread hbThread = new Thread(hbHandler);
            hbThread.start();
            svcHandler = new ClientProcessHandler();
            Thread svcThread = new Thread(svcHandler);
            svcThread.start();
        } else {
            // Connection failed, exit
            System.out.println("Main client session exits...");
            clientExit();
        }

        // Runs until a receive fails; when another thread closes the session, the blocked receive
        // throws and the loop ends.
        while (true) {
            try {
                msg = com.receive();
            } catch (SocketException e) {
                System.out.println(e.getMessage());
                // The reason is set only when no code was set earlier, so a failure recorded by a
                // worker thread (code 1) keeps its own reason; otherwise the process exits with 0.
                if (0 == this.getExitCode()) {
                    this.setExitCode(0);
                    this.setExitReason("Socket is closed at cmappmgr side");
                }
                break;
            } catch (EOFException e) {
                if (0 == this.getExitCode()) {
                    this.setExitCode(0);
                    this.setExitReason("EOF reached during cmappmgr message receive ");
                }
                this.close();
                break;
            } catch (IOException e) {
                System.out.println(e.getMessage());
                e.printStackTrace();
                if (0 == this.getExitCode()) {
                    // no exit code
                    this.setExitCode(0);
                    this.setExitReason("Message receive IO error. ");
                }
                this.close();

                break;
            } catch (Exception e) {
                System.out.println(e.getMessage());
                e.printStackTrace();
                if (0 == this.getExitCode()) {
                    // no exit code
                    this.setExitCode(0);
                    this.setExitReason("Message receive error.");
                }
                this.close();

                break;
            }

            if (null != msg) {
                msgV = new ArrayList();
                // One received message can carry several packed ones; each goes, in order, to
                // whatever state is current at that moment.
                MessageFactory.instance().unpackMessage(msg, msgV);

                // Service the received message
                Message m;
                for (int idx = 0; idx < msgV.size(); ++idx) {
                    m = (Message) msgV.get(idx);
                    try {
                        // An IOException from a handler closes the session but does not break the
                        // loop; the next receive then fails and ends it.
                        state.handle(m, this);
                    } catch (UnexpectedMessageException e) {
                        System.out.println(e.getMessage());
                    } catch (IOException e) {
                        System.out.println(e.getMessage());
                        e.printStackTrace();
                        this.close();
                    }
                }
            }
        }
        System.out.println("Main client session exits...");
        clientExit();
    }

    /**
     * Initialize the client-side session and establish connection with cmappmgrd.
     * If it fails to start a connection, the client process will exit.
     */
    private void connect() {

        // connect uses two sequence IDs: one for the inner request and one for the packed
        // envelope.
        ArrayList msV = new ArrayList();
        // Create ConnectReqMsg and send
        ConnectReqMsg con = null;
        try {
            con = (ConnectReqMsg) MessageFactory.instance().createMessage(
                    ConnectReqMsg.class.getSimpleName());
            con.setIdentifier(incrementMsgSeqID());
            con.setNode(InetAddress.getLocalHost().getHostName());
        } catch (UnknownHostException e) {
            System.err.println(e.getMessage());
            // clientExit ends the JVM through System.exit, so con is not null past this block.
            clientExit(1, "Unknown host.");
        } catch (UnknownMessageException e) {
            System.err.println(e.getMessage());
            clientExit(1, "Unknown message.");
        }
        con.setVersion(CURRENT_VERSION, SUPPORTED_VERSIONS);
        msV.add(con);
        Message msg = MessageFactory.instance().packMessage(
                incrementMsgSeqID(), msV);
        // A null pack result or a negative return from send ends the process with code 1.
        if (null == msg || 0 > com.send(msg)) {
            this.close();
            clientExit(1,
                    "Message send failed. ");
        }

        // Receive ConnectRepMsg
        msg = null;
        try {
            // The reply is awaited here, before any worker thread exists.
            msg = com.receive();
        } catch (SocketException e) {
            System.out.println(e.getMessage());
            // If no code is set yet, a failure here exits with 1; otherwise the earlier code and
            // reason are kept.
            if (0 == this.getExitCode()) {
                clientExit(1,
                        "Socket is closed at cmappmgr.");
            } else {
                clientExit();
            }
        } catch (EOFException e) {
            if (0 == this.getExitCode()) {
                this.close();
                clientExit(1,
                        "EOF reached during cmappmgr message receive.");
            } else {
                this.close();

                clientExit();
            }
        } catch (IOException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            if (0 == this.getExitCode()) {
                // no exit code
                this.close();

                clientExit(1,
                        "Message receive IO error.");
            } else {
                this.close();
                clientExit();
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            if (0 == this.getExitCode()) {
                // no exit code
                this.close();
                clientExit(1,
                        "Message receive error.");
            } else {
                this.close();
                clientExit();
            }
        }
        msV = new ArrayList();
        // ClientInitState handles the reply: acceptance moves to ClientReadyState, rejection to
        // ClientEndState, and setState then closes the connection.
        MessageFactory.instance().unpackMessage(msg, msV);

        // Service the received message
        for (int idx = 0; idx < msV.size(); ++idx) {
            Message m = (Message) msV.get(idx);
            try {
                state.handle(m, this);
            } catch (Exception e) {
                // Handler errors are only printed; start then finds a state other than
                // ClientReadyState and exits.
                System.out.println(e.getMessage());
                e.printStackTrace();
            }
        }

    }

    /**
     * Attempt to close the session.
     */
    public void close() {
        // Any failure while closing ends the process with code 1 instead of reaching the caller.
        try {
            super.close();
        } catch (Exception e) {
            System.out.println("Failed to end session, exiting the client process.");
            System.out.println("PROGRAM EXIT CODE 1");
            System.exit(1);
        }
    }

    /**
     * Exit the client-side process with the current exit code.
     */
    private void clientExit() {
        // Exits with 0 unless something set a code; for example, the server closing the socket
        // with no earlier failure ends with 0.
        System.out.println(this.getExitReason());
        int code = this.getExitCode();
        System.out.println("PROGRAM EXIT CODE " + code);
        System.exit(code);
    }

    /**
     * Exit the client-side process with error code.
     * 
     * @param code
     *            Exit code of the process.
     * @param reason
     *            Reason of the process exits.
     */
    private void clientExit(int code, String reason) {
        this.setExitCode(code);
        this.setExitReason(reason);
        this.clientExit();
    }

    /**
     * Set session exit status. If the state parameter is cmappmgrd endstate
     * object, the process will close the connection and ready to exit.
     * 
     * @param s
     *            State of the session.
     */
    public void setState(State s) {
        // Entering ClientEndState closes the connection at once; both worker threads end the
        // session this way.
        state = s;
        if (state instanceof ClientEndState)
            close();
    }

    public FIFOMessageQ getHBQueue() {
        return HBMsgQueue;
    }

    public FIFOMessageQ getProcessQueue() {
        return ProcessMsgQueue;
    }

    public ClientHeartbeat getHBHandler() {
        return hbHandler;
    }

    public ClientProcessHandler getServiceHandler() {
        return svcHandler;
    }

    /**
     * Sends a heartbeat, waits on HBMsgQueue for replies, and repeats every hb_wait milliseconds
     * for as long as the handled replies return the state to HBInitState.
     */
    class ClientHeartbeat implements Runnable {
        private HBState hb_state = null;
        private int lastHBSeqNum = 0;

        public ClientHeartbeat() {
            hb_state = new HBInitState();
        }

        public void run() {
            try {
                // Only a handler that sets hb_state back to HBInitState through setHBState lets
                // the loop send another heartbeat.
                while (hb_state instanceof HBInitState) {
                    sendHB(); // send a HeartbeatReqMsg
                    // Switched to pending before waiting, so a pass with no reply handled leaves
                    // it pending and stops polling.
                    hb_state = new HBPendingState();
                    long current = System.currentTimeMillis();
                    // block reading a Heartbeat message from the queue
                    Vector message = HBMsgQueue.dequeue();
                    long stop = System.currentTimeMillis();

                    // process the messages from server
                    for (int i = 0; i < message.size(); i++) {
                        try {
                            hb_state.handle((Message) message.elementAt(i), ClientSession.this);
                        } catch (Exception e) {
                            System.out.println(e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    // no valid reply within the wait time, end the polling
                    if (!(hb_state instanceof HBInitState)
                            && (stop - current) >= hb_wait) {
                        setHBState(new HBEndState());
                        return;
                    }
                    // A reply that took hb_wait or longer but restored the init state sends the
                    // next heartbeat at once.
                    if (hb_state instanceof HBInitState
                            && (stop - current) < hb_wait)
                        Thread.sleep(hb_wait - (stop - current));
                }
                // Reached when a pass ended outside HBInitState in under hb_wait, which ends
                // polling the same way.
                setHBState(new HBEndState());
            } catch (InterruptedException e) {
                System.out.println("Client Polling handler is interrupted. ");
                return;
            } catch (Exception e) {
                System.out.println(e.getMessage());
                e.printStackTrace();
                return;
            }
        }

        private int incrementHBSequenceNum() {
            // Wraps to 0 after Integer.MAX_VALUE, so the counter never overflows; the first
            // heartbeat carries 1.
            if (lastHBSeqNum >= Integer.MAX_VALUE)
                lastHBSeqNum = 0;
            else
                lastHBSeqNum += 1;
            return lastHBSeqNum;
        }

        public int getHBSequenceNum() {
            return lastHBSeqNum;
        }

        // Create HeartbeatReqMsg and send regularly
        private void sendHB() {
            try {
                ArrayList msV = new ArrayList();
                HeartbeatReqMsg hb = (HeartbeatReqMsg) MessageFactory
                        .instance().createMessage(
                                HeartbeatReqMsg.class.getSimpleName());
                // Takes an ID from the session-wide counter shared with the other threads,
                // separate from the heartbeat counter.
                hb.setIdentifier(incrementMsgSeqID());
                hb.setNode(InetAddress.getLocalHost().getHostName());
                hb.setHBSequenceNum(incrementHBSequenceNum());
                msV.add(hb);
                Message msg = MessageFactory.instance().packMessage(
                        incrementMsgSeqID(), msV);
                com.send(msg);
            } catch (IOException e) {
                close();
                clientExit(1,
                        "Send polling IO failure.");
            } catch (UnknownMessageException e) {
                close();
                clientExit(1,
                        "Send polling failed. " + e.getMessage());
            }
        }

        /**
         * HBEndState marks the session failed with code 1 and closes the connection, so the
         * receive loop in start ends and the process exits with that code and reason.
         */
        public void setHBState(HBState s) {
            hb_state = s;
            if (hb_state instanceof HBEndState) {
                ClientSession.this.setExitCode(1);
                ClientSession.this.setExitReason("Polling with cmappserver failed");
                ClientSession.this.setState(new ClientEndState());
            }
        }
    }

    // The client-side service process handler
    class ClientProcessHandler implements Runnable {
        /**
         * Starts as SvcInitState; handlers change it through setSvcState, and SvcEndState ends
         * run.
         */
        private ServiceState svc_state = null;

        public ClientProcessHandler() {
            svc_state = new SvcInitState();
        }

        public void run() {
            try {
                // ProcessStartMsg is sent once, before any process message is read.
                if (svc_state instanceof SvcInitState) {
                    sendProcessStart(); // send a ProcessStartMsg
                    svc_state = new SvcRunningState();
                }

                // block reading messages from the queue until the service ends
                while (!(svc_state instanceof SvcEndState)) {
                    // Blocks for the next batch from the receiving thread; the loop stops only
                    // when handling a batch moves the state to SvcEndState.
                    Vector message = ProcessMsgQueue.dequeue();

                    // process the messages from server
                    for (int i = 0; i < message.size(); i++) {
                        try {
                            svc_state.handle((Message) message.elementAt(i), ClientSession.this);
                        } catch (Exception e) {
                            System.out.println(e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }

                // if svc_state was changed to SVC_END, set the ClientEndState
                if (svc_state instanceof SvcEndState) {
                    // The loop exits only in SvcEndState, so this always ends the session; the
                    // exit code is whatever was set before, or 0.
                    ClientSession.this.setState(new ClientEndState());
                }
            } catch (InterruptedException e) {
                System.out.println("Client process handler is interrupted.");
                return;
            }
        }

        // Create ProcessStartMsg and send
        private void sendProcessStart() {
            try {
                ArrayList msV = new ArrayList();
                ProcessStartMsg msg = (ProcessStartMsg) MessageFactory
                        .instance().createMessage(
                                ProcessStartMsg.class.getSimpleName());
                msg.setIdentifier(incrementMsgSeqID());
                msg.setNode(InetAddress.getLocalHost().getHostName());
                // Carries the session's service name.
                msg.setService(service);
                msV.add(msg);
                Message msgToSend = MessageFactory.instance().packMessage(
                        incrementMsgSeqID(), msV);
                com.send(msgToSend);
            } catch (IOException e) {
                close();
                clientExit(1,
                        "Send Process Start IO error.");
            } catch (UnknownMessageException e) {
                close();
                clientExit(1,
                        "Send Process Start failed. " + e.getMessage());
            }
        }

        public void setSvcState(ServiceState s) {
            // Handlers call this; an end state ends the session even while run is still waiting on
            // the queue.
            svc_state = s;
            if (svc_state instanceof SvcEndState)
                ClientSession.this.setState(new ClientEndState());
        }
    }

}
