/*
 * Exercises ClientSession over a loopback socket pair from MessageProtocolTest.socketPair, with
 * nothing answering on the far end. connect gives each test a fresh pair and session, and
 * disconnect closes both sockets afterwards. The cases cover an unanswered heartbeat ending the
 * session, states throwing UnexpectedMessageException for messages outside their phase, and
 * FIFOMessageQ waiting out its timeout when empty while returning queued messages in arrival
 * order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.Socket;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The client session's heartbeat failure, its states and its message queues.
 */
public class ClientSessionTest {

    private Socket[] pair;
    private ClientSession session;

    @Before
    public void connect() throws Exception {
        pair = MessageProtocolTest.socketPair();
        session = new ClientSession(pair[0], "localhost", "true", 200);
    }

    @After
    public void disconnect() throws Exception {
        // Closing a socket the session has already closed does nothing, so this is harmless after
        // the heartbeat test.
        pair[0].close();
        pair[1].close();
    }

    @Test
    public void unansweredHeartbeatFailsTheSession() {
        // Runs the heartbeat task on the test thread, so its failure handling is finished before
        // the assertions. pair[1] is never read, so no reply can come.
        session.new ClientHeartbeat().run();
        assertEquals(1, session.getExitCode());
        assertEquals("Polling with cmappserver failed", session.getExitReason());
        assertTrue(session.getState() instanceof ClientEndState);
        assertTrue(pair[0].isClosed());
    }

    @Test
    public void statesRefuseMessagesTheyDoNotTake() throws Exception {
        try {
            new ClientInitState().handle(new HeartbeatReqMsg(), session);
            fail("heartbeat taken before the handshake");
        } catch (UnexpectedMessageException e) {
        }
        try {
            new ClientReadyState().handle(new ConnectRepMsg(), session);
            fail("connect reply taken after the handshake");
        } catch (UnexpectedMessageException e) {
        }
    }

    @Test
    public void queueWaitsWhenEmptyAndKeepsOrder() throws Exception {
        FIFOMessageQ q = new FIFOMessageQ(200);
        long begin = System.currentTimeMillis();
        assertTrue(q.dequeue().isEmpty());
        // The empty dequeue returns only after about the 200 ms timeout given to the queue. The
        // 190 ms bound leaves slack for timer granularity.
        assertTrue(System.currentTimeMillis() - begin >= 190);
        Message first = new HeartbeatReqMsg();
        Message second = new HeartbeatRepMsg();
        q.enqueue(first);
        q.enqueue(second);
        Vector got = q.dequeue();
        assertEquals(2, got.size());
        assertSame(first, got.elementAt(0));
        assertSame(second, got.elementAt(1));
    }
}
