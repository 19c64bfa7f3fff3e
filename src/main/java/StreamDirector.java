import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
<pre>

A helper class for redirecting output streams.

Every line read is echoed to standard output with the given type as prefix,
optionally copied to a redirect stream, and collected for getOutputStr().

</pre>
**/
public class StreamDirector extends Thread
{
    private InputStream is;
    private String type;
    private OutputStream redirect;
    private String outputStr;


    public StreamDirector(InputStream is, String type)
    {
        this(is, type, null);
    }


    public StreamDirector(InputStream is, String type,
                          OutputStream redirect)
    {
        this.is = is;
        this.type = type;
        this.redirect = redirect;
        // Starts empty so getOutputStr never returns null.
        this.outputStr = "";
    }


    public void run()
    {
        try
        {
            PrintWriter pw = null;
            if (redirect != null) 
                pw = new PrintWriter(redirect);
  
            // Reads with the platform default charset.
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line=null;
            while ((line=br.readLine()) != null)
            {
                if (pw != null) 
                    pw.println(line);
                
                System.out.println(type + ">" + line);    
                // Lines are joined with no separator. Read only after the thread ends, since
                // nothing synchronizes this field.
                outputStr += line;
            }
            
            if (pw != null)
                pw.flush();
        } 
        catch (IOException ioe)
        {
            ioe.printStackTrace();  
        }
    }

    public String getOutputStr()
    {
        return outputStr;
    }

}
