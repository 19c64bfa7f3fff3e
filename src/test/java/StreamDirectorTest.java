/*
 * Runs two lines through a StreamDirector thread and checks three outputs: System.out with the
 * OUTPUT> prefix, the extra stream copied with line separators, and getOutputStr joined without
 * separators.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class StreamDirectorTest {

    @Test
    public void relaysLinesWithPrefixCopyAndJoin() throws Exception {
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        StreamDirector director = new StreamDirector(
                new ByteArrayInputStream("one\ntwo\n".getBytes()), "OUTPUT", copy);
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(shown, true));
        try {
            director.start();
            // join waits until the input is used up, so all output is written before System.out is
            // restored.
            director.join();
        } finally {
            System.setOut(stdout);
        }
        String nl = System.lineSeparator();
        assertTrue(shown.toString(), shown.toString().contains("OUTPUT>one" + nl + "OUTPUT>two" + nl));
        assertEquals("one" + nl + "two" + nl, copy.toString());
        assertEquals("onetwo", director.getOutputStr());
    }
}
