import java.util.LinkedList;
import java.util.Vector;

public class FIFOMessageQ
{
    private LinkedList msgQ;

    // in milliseconds
    private int max_wait;

    public FIFOMessageQ()
    {
        msgQ = new LinkedList();
        max_wait = 0;
    }

    public FIFOMessageQ(int timeout)
    {
        msgQ = new LinkedList();
        max_wait = timeout;
    }

    public synchronized void enqueue(Message message)
    {
        msgQ.addLast(message);

        // let anyone know that there is a message 
        notifyAll();
    }

    /**
     * Waits at most once. If it times out or is woken with nothing queued, it returns an empty
     * vector, so callers must handle an empty result.
     */
    public synchronized Vector dequeue() throws InterruptedException
    {
        // a waiting thread may be woken up without an object being on
        // the queue; an empty vector is returned in that case
        if (msgQ.isEmpty())
        {
            if (max_wait > 0)
                wait(max_wait);
            else
                wait();
        }

        Vector vector = new Vector();

        if (msgQ.isEmpty())
            return vector;

        // Drains every queued message at once, keeping arrival order.
        while(!msgQ.isEmpty())
            vector.addElement(msgQ.removeFirst());

        return vector;
    }
}
