import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
<pre>

Stand-in for the cmappserver daemon, which is not part of this project.

It speaks the client's own protocol through Communicator and MessageFactory
and does the daemon's work on this machine: it answers the connect request
and the heartbeats, runs the service with sh -c, reports that it runs and
then its exit status.
Its key and trust stores come from the javax.net.ssl system properties that
stubs/cmappserver sets.

Usage: CmAppServer [protocol_version]

</pre>
**/
public class CmAppServer extends Connection implements Runnable
{
    public CmAppServer(Socket sock, int version) throws Exception
    {
        super(sock, version, null);
        this.node = InetAddress.getLocalHost().getHostName();
    }

    public void setState(State state)
    {
        this.state = state;
    }

    // Serves one connection until it ends
    public void run()
    {
        try
        {
            while (true)
            {
                Message frame = com.receive();
                if (null == frame)
                    break;
                ArrayList msgs = new ArrayList();
                MessageFactory.instance().unpackMessage(frame, msgs);
                for (int i = 0; i < msgs.size(); i++)
                    answer((Message) msgs.get(i));
            }
        }
        catch (Exception e)
        {
            System.out.println("Connection ended: " + e);
        }
        try
        {
            close();
        }
        catch (Exception e)
        {
            System.out.println("Close failed: " + e.getMessage());
        }
    }

    private void answer(Message msg) throws Exception
    {
        MessageFactory factory = MessageFactory.instance();
        if (msg instanceof ConnectReqMsg)
        {
            ConnectReqMsg req = (ConnectReqMsg) msg;
            ConnectRepMsg rep = (ConnectRepMsg)
                factory.createMessage(MessageFactory.CONNECT_REP_MSG);
            int[] versions = req.getSupportedVersions();
            boolean accepted = false;
            String supported = "";
            for (int i = 0; null != versions && i < versions.length; i++)
            {
                accepted = accepted || versions[i] == agreed_version;
                supported += " " + versions[i];
            }
            rep.setAccepted(accepted);
            rep.setVersion(agreed_version);
            rep.setReason(accepted ? "Version " + agreed_version + " agreed."
                : "cmappserver speaks version " + agreed_version
                  + ", cmappmgr supports version(s)" + supported + ".");
            reply(rep);
        }
        else if (msg instanceof HeartbeatReqMsg)
        {
            HeartbeatRepMsg rep = (HeartbeatRepMsg)
                factory.createMessage(MessageFactory.HB_REP_MSG);
            rep.setHBSequenceNum(((HeartbeatReqMsg) msg).getHBSequenceNum());
            reply(rep);
        }
        else if (msg instanceof ProcessStartMsg)
        {
            final String service = ((ProcessStartMsg) msg).getService();
            // The service runs in a thread of its own so heartbeats are still answered
            new Thread()
            {
                public void run()
                {
                    runService(service);
                }
            }.start();
        }
        else
        {
            System.out.println("Unexpected message: " + msg.getClass().getName());
        }
    }

    private void runService(String service)
    {
        try
        {
            Process proc = new ProcessBuilder(new String[] { "sh", "-c", service }).start();
            // A status update while it runs, then the end notice
            sendNotify(service, true, 0, "running");
            StreamDirector out = new StreamDirector(proc.getInputStream(), "OUTPUT");
            StreamDirector err = new StreamDirector(proc.getErrorStream(), "ERROR");
            out.start();
            err.start();
            int code = proc.waitFor();
            out.join();
            err.join();
            sendNotify(service, false, code, "exit status " + code);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void sendNotify(String service, boolean running, int code, String reason)
        throws UnknownMessageException
    {
        ProcessNotifyMsg notify = (ProcessNotifyMsg)
            MessageFactory.instance().createMessage(MessageFactory.PROC_NOTIFY_MSG);
        notify.setService(service);
        notify.setRunState(running);
        notify.setCode(code);
        notify.setReason(reason);
        reply(notify);
    }

    // Sends one message in a frame of its own
    private synchronized void reply(Message msg)
    {
        msg.setIdentifier(incrementMsgSeqID());
        msg.setNode(node);
        ArrayList msgs = new ArrayList();
        msgs.add(msg);
        com.send(MessageFactory.instance().packMessage(incrementMsgSeqID(), msgs));
    }

    public static void main(String[] args) throws Exception
    {
        int version = ClientSession.CURRENT_VERSION;
        if (args.length > 0)
            version = Integer.parseInt(args[0]);

        SSLServerSocket server = (SSLServerSocket)
            SSLServerSocketFactory.getDefault().createServerSocket(cmappmgr.PORT);
        server.setNeedClientAuth(true);
        System.out.println("cmappserver stand-in listening on port " + cmappmgr.PORT
            + ", protocol version " + version);

        while (true)
            new Thread(new CmAppServer(server.accept(), version)).start();
    }
}
