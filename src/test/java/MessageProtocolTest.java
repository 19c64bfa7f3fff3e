/*
 * Checks the wire protocol end to end over a loopback socket pair. MessageFactory packs messages
 * into a container frame, Communicator sends and receives it, and unpackMessage rebuilds the
 * messages. make builds a message by its registered name and stamps an identifier and a matching
 * node name from one number. receiveAll reads one frame from the second socket and indexes its
 * messages by class name, so each check sends at most one message per type. The tests cover field
 * round trips for six message types, refused frames, an unset reason, a type registered at
 * runtime, and duplicate identifiers in one container.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Framing, containers and message types over a connected socket pair.
 */
public class MessageProtocolTest {

    // A message type that only the test registers
    public static class PingMsg extends Message {
        /**
         * Returns a fresh instance with unset fields, since the class adds no fields of its own to
         * copy.
         */
        public Object clone() {
            return new PingMsg();
        }
    }

    static Socket[] socketPair() throws IOException {
        // Port 0 takes any free port, and a backlog of 1 is enough for the single connection. Both
        // ends stay on the loopback address.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket a = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        // accept returns the server side of the connection just opened. Closing the listener
        // afterwards leaves both connected sockets open.
        Socket b = server.accept();
        server.close();
        return new Socket[] { a, b };
    }

    private Socket[] pair;

    @Before
    public void connect() throws IOException {
        pair = socketPair();
    }

    @After
    public void disconnect() throws IOException {
        pair[0].close();
        pair[1].close();
    }

    private Message make(String name, int id) throws UnknownMessageException {
        Message m = MessageFactory.instance().createMessage(name);
        m.setIdentifier(id);
        // Names such as node1 and node6 let each received message be matched to the number it was
        // made with.
        m.setNode("node" + id);
        return m;
    }

    // Receives one frame and returns its messages keyed by class name
    private Hashtable receiveAll() throws Exception {
        ArrayList list = new ArrayList();
        MessageFactory.instance().unpackMessage(new Communicator(pair[1]).receive(), list);
        Hashtable byName = new Hashtable();
        for (int i = 0; i < list.size(); i++)
            byName.put(list.get(i).getClass().getName(), list.get(i));
        return byName;
    }

    @Test
    public void everyMessageTypeCrossesIntact() throws Exception {
        ConnectReqMsg req = (ConnectReqMsg) make(MessageFactory.CONNECT_REQ_MSG, 1);
        // Version 2 is proposed with 1 and 2 listed as supported, which checks that the int array
        // survives the trip.
        req.setVersion(2, new int[] { 1, 2 });
        ConnectRepMsg rep = (ConnectRepMsg) make(MessageFactory.CONNECT_REP_MSG, 2);
        rep.setAccepted(true);
        rep.setVersion(2);
        rep.setReason("ok");
        HeartbeatReqMsg hbReq = (HeartbeatReqMsg) make(MessageFactory.HB_REQ_MSG, 3);
        hbReq.setHBSequenceNum(7);
        HeartbeatRepMsg hbRep = (HeartbeatRepMsg) make(MessageFactory.HB_REP_MSG, 4);
        hbRep.setHBSequenceNum(8);
        ProcessStartMsg start = (ProcessStartMsg) make(MessageFactory.PROC_START_MSG, 5);
        start.setService("echo hi");
        ProcessNotifyMsg notify = (ProcessNotifyMsg) make(MessageFactory.PROC_NOTIFY_MSG, 6);
        notify.setService("echo hi");
        notify.setRunState(true);
        notify.setCode(5);
        notify.setReason("running");

        ArrayList list = new ArrayList();
        list.add(req);
        list.add(rep);
        list.add(hbReq);
        list.add(hbRep);
        list.add(start);
        list.add(notify);
        // The frame has its own identifier, 9, separate from the message identifiers 1 to 6. A
        // successful send returns 0.
        assertEquals(0, new Communicator(pair[0]).send(MessageFactory.instance().packMessage(9, list)));

        Hashtable got = receiveAll();
        // Six distinct classes give six entries, so a lost or merged message would shrink the
        // table.
        assertEquals(6, got.size());
        ConnectReqMsg req2 = (ConnectReqMsg) got.get("ConnectReqMsg");
        assertEquals(1, req2.getIdentifier());
        assertEquals("node1", req2.getNode());
        assertEquals(2, req2.getVersion());
        assertArrayEquals(new int[] { 1, 2 }, req2.getSupportedVersions());
        ConnectRepMsg rep2 = (ConnectRepMsg) got.get("ConnectRepMsg");
        assertTrue(rep2.isAccepted());
        assertEquals(2, rep2.getVersion());
        assertEquals("ok", rep2.getReason());
        assertEquals(7, ((HeartbeatReqMsg) got.get("HeartbeatReqMsg")).getHBSequenceNum());
        assertEquals(8, ((HeartbeatRepMsg) got.get("HeartbeatRepMsg")).getHBSequenceNum());
        assertEquals("echo hi", ((ProcessStartMsg) got.get("ProcessStartMsg")).getService());
        ProcessNotifyMsg notify2 = (ProcessNotifyMsg) got.get("ProcessNotifyMsg");
        assertEquals(6, notify2.getIdentifier());
        assertEquals("node6", notify2.getNode());
        assertEquals("echo hi", notify2.getService());
        assertTrue(notify2.isRunning());
        assertEquals(5, notify2.getCode());
        assertEquals("running", notify2.getReason());
    }

    @Test
    public void badFramesAreRefused() throws Exception {
        DataOutputStream out = new DataOutputStream(pair[0].getOutputStream());
        Communicator in = new Communicator(pair[1]);
        // wrong magic number
        out.writeInt(1);
        try {
            // All four cases are written and read in turn on the same streams. Each later case
            // therefore relies on the earlier refusal having consumed exactly the bytes written
            // for it.
            in.receive();
            fail("wrong magic number accepted");
        } catch (IOException e) {
            assertEquals("Cannot communicate.", e.getMessage());
        }
        // right magic number, wrong frame version
        out.writeInt(13965);
        out.writeInt(2);
        try {
            in.receive();
            fail("wrong frame version accepted");
        } catch (IOException e) {
            assertEquals("Cannot communicate.", e.getMessage());
        }
        // a class name that is not registered
        out.writeInt(13965);
        out.writeInt(1);
        // The class name follows the header, and an unregistered one raises
        // UnknownMessageException naming it.
        out.writeUTF("NoSuchMsg");
        try {
            in.receive();
            fail("unknown message accepted");
        } catch (UnknownMessageException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("NoSuchMsg"));
        }
        // a container child with an empty class name, whose body cannot be read
        out.writeInt(13965);
        out.writeInt(1);
        out.writeUTF(MessageFactory.MSG_CONTAINER);
        out.writeInt(1);
        out.writeUTF("node1");
        out.writeInt(1);
        out.writeInt(2);
        // An empty class name matches no registered type, so receive fails as unknown rather than
        // reading a body.
        out.writeUTF("");
        out.writeInt(2);
        out.writeUTF("node2");
        try {
            in.receive();
            fail("container with an unreadable child accepted");
        } catch (UnknownMessageException e) {
        }
    }

    @Test
    public void replyWithoutReasonIsSent() throws Exception {
        // The constructor sets only acceptance and version. The reason is never set, yet it still
        // arrives as an empty string.
        ConnectRepMsg rep = new ConnectRepMsg(false, 2);
        rep.setIdentifier(1);
        rep.setNode("node1");
        ArrayList list = new ArrayList();
        list.add(rep);
        assertEquals(0, new Communicator(pair[0]).send(MessageFactory.instance().packMessage(2, list)));
        ConnectRepMsg got = (ConnectRepMsg) receiveAll().get("ConnectRepMsg");
        assertFalse(got.isAccepted());
        assertEquals(2, got.getVersion());
        assertEquals("", got.getReason());
    }

    @Test
    public void registeredTypeIsMadeByNameUntilUnregistered() throws Exception {
        MessageFactory factory = MessageFactory.instance();
        String name = PingMsg.class.getName();
        // Registering the prototype makes its class name usable for createMessage and unpacking.
        // The finally block removes it so other tests never see it.
        factory.registerMsg(new PingMsg());
        try {
            assertTrue(factory.createMessage(name) instanceof PingMsg);
            ArrayList list = new ArrayList();
            list.add(make(name, 1));
            new Communicator(pair[0]).send(factory.packMessage(2, list));
            // receiveAll keys messages by getClass().getName(), which is the same binary name of
            // the nested class held in name.
            assertEquals("node1", ((Message) receiveAll().get(name)).getNode());
        } finally {
            // A new instance is passed rather than the registered one, so removal does not depend
            // on object identity.
            factory.UnregisterMsg(new PingMsg());
        }
        try {
            factory.createMessage(name);
            fail("unregistered message made");
        } catch (UnknownMessageException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(name));
        }
    }

    @Test
    public void sameIdInContainerKeepsTheLaterMessage() throws Exception {
        HeartbeatReqMsg first = (HeartbeatReqMsg) make(MessageFactory.HB_REQ_MSG, 1);
        first.setHBSequenceNum(1);
        // Both messages carry identifier 1. Only the later one, with sequence number 2, comes
        // back, and it is not the first object.
        HeartbeatReqMsg later = (HeartbeatReqMsg) make(MessageFactory.HB_REQ_MSG, 1);
        later.setHBSequenceNum(2);
        ArrayList list = new ArrayList();
        list.add(first);
        list.add(later);
        ArrayList unpacked = new ArrayList();
        // Packing and unpacking run without the socket, so the handling of duplicate identifiers
        // belongs to the factory, not to Communicator.
        MessageFactory.instance().unpackMessage(MessageFactory.instance().packMessage(3, list), unpacked);
        assertEquals(1, unpacked.size());
        assertEquals(2, ((HeartbeatReqMsg) unpacked.get(0)).getHBSequenceNum());
        assertFalse(unpacked.contains(first));
    }
}
