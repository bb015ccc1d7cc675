/*
 * Wraps one URLConnection for a single request and response with a server. The constructor
 * resolves the URL, relative to the applet's document base when an applet is given, and prepares
 * the connection for output and input with caching turned off. Callers set request properties
 * first, then write through getWriter or getRawWriter, then read through getReader. The writer and
 * reader are made on first request and kept, so later calls return the same object. Every accessor
 * throws IOException when no connection exists.
 */
package fenrevel;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

//********************************************************************************
//**  URL_IO
//********************************************************************************
public class URL_IO {

  URLConnection connection = null;
  PrintWriter writer = null;
  BufferedReader reader = null;
  boolean ready = false;

//--------------------------------------------------------------------------
// Creates a new URL_IO object for the given URL, resolved against the
// applet's document base when an applet is given.

  public URL_IO(String servletURLstr) throws IOException {
    openConnection2(servletURLstr, null);
  }

  public URL_IO(String servletURLstr, Applet applet) throws IOException {
    openConnection2(servletURLstr, applet);
  }

  private void openConnection2(String servletURLstr, Applet applet) throws IOException
	{
	try {
		URLConnection urlConn;

                // With no applet the context is null, so servletURLstr must be an absolute URL;
                // with an applet, a relative string is resolved against its document base.
                URL servletURL = new URL(applet==null? null: applet.getDocumentBase(),
                                         servletURLstr);
                // openConnection does not contact the server; the network exchange happens when a
                // stream is first requested.
                urlConn = servletURL.openConnection();

                urlConn.setDoOutput(true);
                urlConn.setDoInput(true);
                urlConn.setUseCaches(false);

		this.connection = urlConn;
		}
	catch (IOException e)
		{
		this.connection = null;
		// A malformed URL is also an IOException, so it too is reported through this wrapped
		// exception.
		throw new IOException("URL_IO: error opening URL connection: " + e);
		}
	}

//--------------------------------------------------------------------------
// Returns the PrintWriter used to send data over the connection.

  public PrintWriter getWriter() throws IOException {
    return getWriter(null);
  }

  public PrintWriter getWriter(String charMapping) throws IOException
	{
	if (this.connection == null) {
      		throw new IOException("URL_IO: no network connection present");
		}

	// The first call fixes the charset; a different charMapping on a later call is ignored. The
	// writer is buffered, so text reaches the connection only after flush or close.
	if (this.writer == null)
		{
		PrintWriter tempWriter;

        if(charMapping==null)
		tempWriter = new PrintWriter (new BufferedWriter ( new OutputStreamWriter(this.connection.getOutputStream()) ));
        else
            tempWriter = new PrintWriter (new BufferedWriter ( new OutputStreamWriter(this.connection.getOutputStream(), charMapping) ));

		this.writer = tempWriter;
		}
	return this.writer;
   	}

//--------------------------------------------------------------------------
// Sets request property 'connection' to connType string.

	public void setConnection(String connType) throws IOException
		{
		if (this.connection == null) {
      		throw new IOException("URL_IO: no network connection present");
		}

		// Request properties must be set before any stream is opened, because URLConnection throws
		// IllegalStateException once connected.
		this.connection.setRequestProperty("connection", connType);
		}

//--------------------------------------------------------------------------
// Sets request property 'Content-type' to contentType string.

	public void setContentType(String contentType) throws IOException
		{
		if (this.connection == null) {
      		throw new IOException("URL_IO: no network connection present");
		}

		this.connection.setRequestProperty ("Content-type", contentType);
		}

//--------------------------------------------------------------------------
// Allows caller access to the OutputStream object to which raw byte data is sent.

  public OutputStream getRawWriter() throws IOException {
    if (this.connection == null) {
      throw new IOException("URL_IO: no network connection present");
    }

    // Not cached and not buffered: bytes go straight to the connection's output stream, with no
    // charset conversion.
    OutputStream outputStream = this.connection.getOutputStream();
    return outputStream;
  }

//--------------------------------------------------------------------------
// Allows caller access to the BufferedReader object from which data is read
// from the server.

  public BufferedReader getReader() throws IOException {
    return getReader(null);
  }

  public BufferedReader getReader(String charMapping) throws IOException
	{
	if (this.connection == null) {
      		throw new IOException("URL_IO: no network connection present");
		}

	if (this.reader == null) {
		BufferedReader temp;

		// Opening the input stream completes the request and fetches the response, so anything
		// written must be flushed first.
		if(charMapping == null)
			temp = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		else
			temp = new BufferedReader(new InputStreamReader(connection.getInputStream(), charMapping));

		this.reader = temp;
    	}
	return this.reader;
    }

//--------------------------------------------------------------------------

  public static String xmlEncode(String str)
	{
	// Escapes the five XML special characters; for example, a<b & "c" becomes a&lt;b &amp;
	// &quot;c&quot;.
	StringBuffer out = new StringBuffer();
	for(int i = 0; i < str.length(); i++)
		{
		char c = str.charAt(i);
		if(c == '<')
			out.append("&lt;");
		else if(c == '>')
			out.append("&gt;");
		else if(c == '&')
			out.append("&amp;");
		else if(c == '"')
			out.append("&quot;");
		else if(c == '\'')
			out.append("&apos;");
		else	out.append(c);
		}
	return out.toString();
	}

} //-- end of URL_IO class
