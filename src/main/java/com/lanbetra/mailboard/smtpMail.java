/*
 * Sends one mail over a raw SMTP socket. A caller opens the connection, sets domain, sender,
 * recipients, extra headers and body, then calls transmit, which runs HELO, MAIL FROM, one RCPT TO
 * per address and DATA, and then writes the From and To headers, the added headers and the
 * dot-stuffed body. Both open and transmit return 1 on success and 0 on failure, and each failure
 * path closes the connection; after a successful transmit the caller ends the session with close,
 * which sends QUIT.
 */
package com.lanbetra.mailboard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * Plain SMTP client: HELO with the domain, MAIL FROM, RCPT TO for each
 * recipient, DATA with the headers and the body, QUIT.
 */

public class smtpMail
{
  private final static String CRLF = "\r\n";
  private final static String CHARSET = "ISO-8859-1";

  private Socket socket;
  private BufferedReader in;
  private Writer out;
  private String domain = "localhost";
  private String from = "";
  private String to = "";
  /**
   * Each added header is already one full line ending in CRLF; neither buffer is ever cleared, so
   * a second transmit would resend them.
   */
  private StringBuffer headers = new StringBuffer("");
  private StringBuffer data = new StringBuffer("");

  public int open(String host, int port)
  {
    try
    {
      socket = new Socket(host, port);
      in = new BufferedReader(new InputStreamReader(socket.getInputStream(), CHARSET));
      out = new OutputStreamWriter(socket.getOutputStream(), CHARSET);

      // 220 is the server's greeting; any other code, or an IOException, falls through to close
      // and a result of 0.
      if(reply() == 220)
        return 1;
    }

    catch(IOException ex)
    {
    }

    close();
    return 0;
  }

  public void setDomain(String domain)
  {
    this.domain = domain;
  }

  public void setFrom(String from)
  {
    this.from = from;
  }

  // one address or several, separated by commas or blanks
  public void setTo(String to)
  {
    this.to = to;
  }

  public void addHeader(String name, String value)
  {
    headers.append(name+": "+value+CRLF);
  }

  public void addData(String body)
  {
    data.append(body);
  }

  public int transmit()
  {
   // Commas, blanks and line breaks all split addresses, so "ann@x, bob@x" gives two RCPT TO
   // commands.
   StringTokenizer st = new StringTokenizer(to, ", \t\r\n");
   // Splitting on LF with an optional CR lets each body line be resent ending in CRLF whatever its
   // original line end.
   String lines[] = data.toString().split("\r?\n");

    try
    {
      // With no address at all the session is given up before any RCPT TO is sent.
      if(command("HELO "+domain) != 250 || command("MAIL FROM:<"+from+">") != 250 || !st.hasMoreTokens())
        return fail();

      while(st.hasMoreTokens())
        if(command("RCPT TO:<"+st.nextToken()+">")/100 != 2)
          return fail();

      if(command("DATA") != 354)
        return fail();

      if(from.length() > 0)
        out.write("From: "+from+CRLF);

      // Each header already ends in CRLF, so the extra CRLF is the blank line that ends the header
      // block.
      out.write("To: "+to+CRLF+headers+CRLF);

      for(int i = 0; i < lines.length; i++)
        out.write((lines[i].startsWith(".") ? "." : "")+lines[i]+CRLF);

      if(command(".") != 250)
        return fail();
    }

    catch(IOException ex)
    {
      return fail();
    }

    return 1;
  }

  public void close()
  {
    try
    {
      // QUIT is sent only while a writer exists; a failing reply is ignored so the socket below is
      // still closed.
      if(out != null)
        command("QUIT");
    }

    catch(IOException ex)
    {
    }

    try
    {
      if(socket != null)
        socket.close();
    }

    catch(IOException ex)
    {
    }

    socket = null;
    out = null;
  }

  private int fail()
  {
    close();
    return 0;
  }

  private int command(String s) throws IOException
  {
    out.write(s+CRLF);
    out.flush();
    return reply();
  }

  // the code of the server's reply; a reply may run over several lines
  private int reply() throws IOException
  {
   String s;

    // A '-' as fourth character marks a continuation line, as in "250-SIZE"; reading goes on until
    // a line without it, and that line's code is returned.
    do
    {
      if((s = in.readLine()) == null || s.length() < 3)
        throw new IOException("SMTP: no reply");
    }
    while(s.length() > 3 && s.charAt(3) == '-');

    try
    {
      return Integer.parseInt(s.substring(0, 3));
    }

    catch(NumberFormatException ex)
    {
      // A non-numeric code becomes an IOException too, so callers handle a single exception type.
      throw new IOException("SMTP: "+s);
    }
  }
}
