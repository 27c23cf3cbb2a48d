/*
 * Runs a threaded discussion board over HTTP, storing each discussion either as files under a
 * configured directory or as rows in a JDBC table. doGet picks a configuration file, checks that a
 * storage mode is usable, then dispatches on the act parameter to pages that start a discussion,
 * list its threads, show or reply to one message, save a posted message, or draw the thread as a
 * GIF. Every view reads the same record layout from getRecords: parent id, formatted date, author,
 * subject, line count and the message's own id. The static cfg table caches parsed configurations,
 * and locks holds one AWT Frame per discussion id, which serves both as a monitor for the
 * discussion's index file and as the factory for off-screen images.
 */
package com.lanbetra.mailboard;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;
import javax.sql.DataSource;

/**
 * Discussion board servlet. Threads are kept either in files under a
 * configured directory or in a JDBC table; a new discussion is mailed to
 * its participants with a link and a GIF picture of the thread.
 */

public class MailBoardServlet extends HttpServlet
{
  private final static String VERSION = "ver. 2.4";
  private final static String CPR = "&copy; <a href=\"mailto:info@vendor.example\">Example Vendor</a> ";

  /**
   * Placeholder values; init replaces both with the JVM's line and file separators before any
   * request is served.
   */
  private static String NEWLINE = "\n";
  private static String SEPARATOR = "/";

  /**
   * Number of random digits getId appends to the millisecond clock.
   */
  private final static int HOW_LONG = 6;

  /**
   * Serialises getId so two threads build their ids one after the other.
   */
  private static Object SessionIdLock = new Object();

  /**
   * Query and form parameter names; doGet reads the act, id, pr and pg values, and the forms post
   * a2 to a5 as author, subject, message and recipient.
   */
  private final static String ID = "id";
  private final static String ACTION = "act";
  private final static String AUTHOR = "a2";
  private final static String SUBJECT = "a3";
  private final static String MESSAGE = "a4";
  private final static String MAILTO = "a5";
  private final static String CONFIG = "config";
  private final static String CONFIGS = "configs";
  private final static String NEW = "nw";
  private final static String GET = "gt";
  private final static String PARENT = "pr";
  private final static String PAGE = "pg";
  private final static String PUT = "pt";
  private final static String REPLY = "rp";
  private final static String SHOW = "sw";
  private final static String PIC = "pc";
  private final static String FICT = "fct";

  private final static String DEFBGCOLOR = "#FFFFFF";
  private final static String DEFTITLE = "MailBoard";
  private final static String DEFFGCOLOR = "#000000";
  private final static String DEFSORT = "1";
  private final static String DEFPAGESIZE = "10";
  private final static String DEFENCODING = "ISO-8859-1";
  private final static String DEFPORT = "25";
  private final static String DEFOFFSET = "0";
  private final static String DEFSPACE = "0";
  private final static String DEFAUTHOR = "anonimous";
  private final static String DEFSUBJECT = "?";

  /**
   * Fixed GIF size in pixels, font size and the horizontal step per reply level used by the
   * picture renderer.
   */
  private final static int IMG_W = 500;
  private final static int IMG_H = 350;
  private final static int FONT_SIZE = 12;
  private final static int PIC_OFFSET = 15;
  /**
   * Parent id given to top-level messages, so records whose parent equals this value are the roots
   * of threads.
   */
  private final static String TOP_PARENT = "0";

  /**
   * Keys looked up in a parsed configuration table; readConfig fills defaults for several of them.
   */
  private final static String TITLE = "title";
  private final static String BGCOLOR = "bgcolor";
  private final static String BASE = "dir";
  private final static String SIZE = "size";
  private final static String PAGESIZE = "page";
  private final static String FGCOLOR = "fgcolor";
  private final static String FACE = "face";
  private final static String HEADER = "header";
  private final static String FOOTER = "footer";
  private final static String SORT = "sort";
  private final static String EDITED = "edited";
  private final static String ENCODING = "encoding";
  private final static String PORT = "port";
  private final static String DOMAIN = "domain";
  private final static String MAILHOST = "mailhost";
  private final static String FROM = "from";
  private final static String DATE = "date";
  private final static String OFFSET = "offset";
  private final static String FRAME = "frame";
  private final static String SPACE = "space";
  private final static String JNDINAME = "jndiname";
  private final static String DRIVER = "driver";
  private final static String URL = "url";
  private final static String TABLE = "table";
  private final static String USER = "user";
  private final static String PASSWORD = "password";

  /**
   * Cache from configuration file name to its parsed table, shared by all requests and refreshed
   * by getConfig when the file's modification time changes.
   */
  private static Hashtable cfg;
  /**
   * Maps a discussion id to the Frame used as its lock and image source; filled by getLock,
   * createDiscussion and showMail.
   */
  private static Hashtable locks;

  /**
   * Resets both static tables, so a re-initialised servlet starts with no cached configuration and
   * no locks.
   */
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
    NEWLINE = System.getProperty("line.separator");
    SEPARATOR = System.getProperty("file.separator");
    cfg = new Hashtable();
    locks = new Hashtable();
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    doGet(request, response);
  }

  /**
   * Resolves the configuration, validates storage, reads the shared query parameters and routes to
   * one handler per action; an empty or unknown act shows the start page.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
   Hashtable config;
   String userCfg, query;
   String action;
   String id, pr, pg;
   int page;
   // Request URL without its query part; every generated link and form action is built on it.
   String base = HttpUtils.getRequestURL(request).toString();

   if((page = base.indexOf("?")) > 0)
     base = base.substring(0, page);

   if((query = request.getQueryString()) == null)
     query = "";

   // A configuration fixed by init parameter wins; otherwise the name comes from the config=
   // value, or the whole query string when there is none.
   if((userCfg = getInitParameter(CONFIG)) == null)
   {
     if((userCfg = getFromQuery(query, CONFIG+"=")).length() == 0)
       userCfg = query;

     // A name taken from the request is accepted only if the configs init parameter names a
     // directory that canonically contains it, so a missing configs parameter rejects every
     // request-supplied name.
     if(getInitParameter(CONFIGS) == null || !inBase(getInitParameter(CONFIGS), userCfg))
       userCfg = "";
   }

   if(userCfg.length() == 0)
   {
     PrintWriter out = response.getWriter();
     response.setContentType("text/html");
     out.println("<html>");
     out.println("<br>Could not find configuration file");
     out.println("</html>");
     out.flush();
     out.close();
     return;
   }

   // Returns the cached table unless the file changed since it was parsed.
   config = getConfig(userCfg);

   // Fails the request unless a directory or a usable JDBC/JNDI setting is configured.
   if(!checkPersistence(config))
   {
     PrintWriter out = response.getWriter();
     response.setContentType("text/html");
     out.println("<html>");
     out.println("<br>Check out persistence settings");
     out.println("</html>");
     out.flush();
     out.close();
     return;
   }

   // The local page is reused here as the error code from loadJDBC: 1 driver class, 2 datasource
   // lookup, 3 connection.
   if((page = loadJDBC(config)) != 0)
   {
     PrintWriter out = response.getWriter();
     response.setContentType("text/html");
     out.println("<html>");

     if(page == 1)
       out.println("<br>Could not load JDBC driver");
     else
     if(page == 2)
       out.println("<br><br>Could not find datasource");
     else
       out.println("<br><br>Could not connect to database");

     out.println("</html>");
     out.flush();
     out.close();
     return;
   }

   // Values are read from the raw query string, not URL-decoded; id and pr are HTML-escaped before
   // use.
   action = getFromQuery(query, ACTION+"=");

   id = prepareMsg(getFromQuery(query, ID+"="));

   // A missing pr means the top level, so listings show the discussion's root messages.
   if((pr = prepareMsg(getFromQuery(query, PARENT+"="))).length() == 0)
     pr = TOP_PARENT;

   if((pg = getFromQuery(query, PAGE+"=")).length() == 0)
     pg = "1";
   // Non-numeric or non-positive page numbers fall back to 1.
   page = getIntValue(pg, 1);

   if(action.length() == 0)
     mainScreen(base, config, userCfg, response);
   else
   if(action.equals(NEW))
     newDiscussion(base, config, userCfg, request, response);
   else
   if(action.equals(GET))
     getDiscussion(base, config, userCfg, id, pr, page, response);
   else
   if(action.equals(PUT))
   {
     // After saving, the browser is redirected to the discussion listing so reloading the result
     // does not post the message again.
     if(!putData(config, request, pr, id))
       response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not save your message");
     else
     if(getInitParameter(CONFIG) == null)
       response.sendRedirect(base+"?"+ACTION+"="+GET+"&"+CONFIG+"="+userCfg+"&"+ID+"="+id);
     else
       response.sendRedirect(base+"?"+ACTION+"="+GET+"&"+ID+"="+id);
   }
   else
   if(action.equals(SHOW))
     showDiscussion(base, config, userCfg, id, pr, page, response);
   else
   if(action.equals(REPLY))
     replyDiscussion(base, config, userCfg, id, pr, page, response);
   else
   if(action.equals(PIC))
     showMail(base, config, userCfg, id, pr, page, response);
   else
     mainScreen(base, config, userCfg, response);
  }

  /**
   * Streams a GIF of the message tree below pr for discussion id, with no-cache headers so a mail
   * client fetches a fresh picture on every view.
   */
  private void showMail(String base, Hashtable config, String userCfg, String id, String pr, int page, HttpServletResponse response) throws IOException
  {
   GifEncoder encoder;
   Image im;
   Frame lock;
   boolean newfirst = config.get(SORT).equals("2");
   Vector records;
   OutputStream os;

    response.setHeader("Pragma", "no-cache");
    response.setHeader("Cache-Control", "no-cache");
    response.setDateHeader ("Expires", 0);
    response.setContentType("image/gif");
    os = response.getOutputStream();

    // A Frame made displayable through addNotify can create off-screen images, so one is created
    // and registered here when the discussion has none yet.
    if((lock = (Frame)locks.get(id)) == null)
    {
      lock = new Frame();
      lock.addNotify();
      locks.put(id, lock);
    }

    // Records are loaded before taking the lock; only drawing and encoding run under it.
    records = getRecords(config, id, pr);

    // Drawing and encoding happen while holding the discussion's Frame, so two pictures of the
    // same discussion are not built from it at the same time.
    synchronized(lock)
    {
      im = lock.createImage(IMG_W, IMG_H);
      showRecords(im, records, pr, newfirst);
      encoder = new GifEncoder(im, os, true);
      encoder.encode();
    }

    os.flush();
    os.close();
  }

  /**
   * Paints a white canvas and draws each record whose parent is pr, each followed by its replies,
   * in stored order or newest first, stopping once another line would not fit in the image height.
   */
  private void showRecords(Image im, Vector records, String pr, boolean newfirst)
  {
   Graphics g = im.getGraphics();
   Font f, b;
   int y, indent = 2;

    g.setColor(Color.white);
    g.fillRect(0, 0, IMG_W, IMG_H);
    f = g.getFont();
    b = new Font(f.getName(), Font.BOLD, FONT_SIZE);
    f = new Font(f.getName(), Font.BOLD + Font.ITALIC, FONT_SIZE);
    g.setFont(b);
    g.setColor(Color.blue);
    // First baseline sits two bold line heights down; each drawn record then advances by two more.
    y = g.getFontMetrics(b).getHeight();

    y = 2*y;
    String s, sid;
    Vector v;

    if(newfirst)
      for(int i = records.size()-1; i >= 0; i--)
      {
        v = (Vector)records.elementAt(i);
        s = (String)v.elementAt(0);

        // Only records directly under pr start a branch here; showChilds handles deeper ones,
        // searching only after index i because replies are stored after their parents.
        if(s.equals(pr))
        {
          sid = (String)v.elementAt(5);
          showLine(v, g, b, f, indent, y, true);
          y = y + 2*g.getFontMetrics(b).getHeight();

          // Example: with a 15-pixel line height and y at 340, 340+15 reaches 350, so nothing more
          // is drawn.
          if(y+g.getFontMetrics(b).getHeight() >= IMG_H)
            break;

          // Replies start one PIC_OFFSET to the right; the returned y is the next free baseline.
          y = showChilds(g, records, sid, i+1, newfirst, indent+PIC_OFFSET, y, b, f);

          if(y+g.getFontMetrics(b).getHeight() >= IMG_H)
            break;
        }
      }
    else
      for(int i = 0; i < records.size(); i++)
      {
        v = (Vector)records.elementAt(i);
        s = (String)v.elementAt(0);

        if(s.equals(pr))
        {
          sid = (String)v.elementAt(5);
          showLine(v, g, b, f, indent, y, true);
          y = y + 2*g.getFontMetrics(b).getHeight();

          if(y+g.getFontMetrics(b).getHeight() >= IMG_H)
            break;

          y = showChilds(g, records, sid, i+1, newfirst, indent+PIC_OFFSET, y, b, f);

          if(y+g.getFontMetrics(b).getHeight() >= IMG_H)
            break;
        }
      }
  }

  /**
   * Draws one record as a bullet, the bold "subject [author]", the bold italic short date and the
   * bold line count, then underlines the whole row; full fills the bullet, which showRecords does
   * for first-level records.
   */
  private void showLine(Vector v, Graphics g, Font b, Font f, int indent, int y, boolean full)
  {
   String s = v.elementAt(3)+" ["+v.elementAt(2)+"] ", s1;
   String u = " (lines: "+v.elementAt(4)+")";
   FontMetrics BM = g.getFontMetrics(b);
   FontMetrics FM = g.getFontMetrics(f);
   // Bullet diameter is about half the bold line height; for a height of 16, size is 4 and the
   // circle spans 7 pixels starting 11 pixels above the baseline.
   int size = BM.getHeight()/4;

    s1 = shortDate((String)v.elementAt(1));
    // The bullet is always outlined; only a full record gets it filled as well.
    g.drawOval(indent, y-3*size+1, 2*size-1, 2*size-1);

    if(full)
      g.fillOval(indent, y-3*size+1, 2*size-1, 2*size-1);

    g.drawString(s, indent+2*size+4, y);
    g.setFont(f);
    // Each segment starts where the previous one ends, measured with the font it was drawn in:
    // bold for the subject and count, bold italic for the date.
    g.drawString(s1, indent+2*size+4+BM.stringWidth(s), y);
    g.setFont(b);
    g.drawString(u, indent+2*size+4+BM.stringWidth(s)+FM.stringWidth(s1), y);
    // Underline runs 3 pixels below the baseline across all three segments.
    g.drawLine(indent+2*size+4, y+3, indent+2*size+4+BM.stringWidth(s)+FM.stringWidth(s1)+BM.stringWidth(u), y+3);
  }

  /**
   * Recursively draws every record whose parent is pr, searching from index last onward, and
   * returns the next free baseline; drawing stops and returns as soon as another line would pass
   * the image height.
   */
  private int showChilds(Graphics g, Vector records, String pr, int last, boolean newfirst, int indent, int y, Font b, Font f)
  {
   String s, sid;
   Vector v;
   FontMetrics FM = g.getFontMetrics(b);
   int size = FM.getHeight(), y1 = y;

    // Indent grows by 15 per level from 2, so at indent 302, where indent+50 reaches 350, the
    // method returns at once and nothing deeper is drawn.
    if(indent+50 >= IMG_H)
      return y1;

    // Newest-first mode walks the list backwards but never below last, so only records after the
    // parent are considered.
    if(newfirst)
      for(int i = records.size() - 1; i >= last; i--)
      {
        v = (Vector)records.elementAt(i);
        s = (String)v.elementAt(0);

        if(s.equals(pr))
        {
          sid = (String)v.elementAt(5);
          showLine(v, g, b, f, indent, y1, false);
          y1 = y1 + 2*size;

          if(y1+size >= IMG_H)
            return y1;

          // Depth-first: a record's replies are drawn before its next sibling.
          y1 = showChilds(g, records, sid, i+1, newfirst, indent+PIC_OFFSET, y1, b, f);

          if(y1+size >= IMG_H)
            return y1;
        }
      }
    else
      for(int i = last; i < records.size(); i++)
      {
        v = (Vector)records.elementAt(i);
        s = (String)v.elementAt(0);

        if(s.equals(pr))
        {
          sid = (String)v.elementAt(5);
          showLine(v, g, b, f, indent, y1, false);
          y1 = y1 + 2*size;

          if(y1+size >= IMG_H)
            return y1;

          y1 = showChilds(g, records, sid, i+1, newfirst, indent+PIC_OFFSET, y1, b, f);

          if(y1+size >= IMG_H)
            return y1;
        }
      }

    return y1;
  }

  /**
   * Renders message pr of discussion id with an editable reply form whose textarea quotes the
   * original with '>' on each line, followed by the message's sub-thread and navigation links.
   */
  private void replyDiscussion(String base, Hashtable config, String userCfg, String id, String pr, int page, HttpServletResponse response) throws IOException
  {
   String t_f = getFont(config);
   String s = "";
   // One-element array used as an in/out holder, so getAdd and getData share a single getRecords
   // result.
   Vector records[] = new Vector[1];
   boolean newfirst = config.get(SORT).equals("2");

    if(getInitParameter(CONFIG) == null)
      s = CONFIG+"="+userCfg+"&";

    response.setContentType("text/html");
    PrintWriter out = response.getWriter();
    records[0] = null;
    out.println("<html>");
    out.println("<head>");
    out.println("<meta http-equiv=\"Pragma\" content=\"no-cache\">");
    out.println("<meta http-equiv=\"Cache-Control\" content=\"no-cache\">");
    out.println("<meta http-equiv=\"Expires\" content=\"0\">");
    out.println("<title>" + getTitle(config, id)+"</title>");
    out.println("</head>");
    out.println("<body bgcolor=\""+config.get(BGCOLOR)+"\">");
    out.println(t_f);
    // replying and editable are both true, giving a "Re:" subject and a quoted message body.
    out.println(getAdd(base, userCfg, pr, true, true, records, config, id, t_f));
    out.println("<p><a name=\"thread\">&nbsp;</a></p>");
    out.println(getData(base, userCfg, pr, records, newfirst, false, false, page, config, id));
    out.print("<br><br><center>[");
    out.print("&nbsp;<a href=\""+base+"?"+ACTION+"="+REPLY+"&"+s+PARENT+"="+pr+"&"+ID+"="+id+"\">Reply</a>&nbsp;|");
    out.print("&nbsp;<a href=\"#thread\">Thread</a>&nbsp;|");
    out.print("&nbsp;<a href=\""+base+"?"+ACTION+"="+GET+"&"+s+PARENT+"="+TOP_PARENT+"&"+ID+"="+id+"\">Main</a>&nbsp;");
    out.println("]</center>");
    out.println("<br><br>"+CPR+VERSION);
    out.println("</font>");
    out.println("</body>");
    out.println("</html>");
    out.flush();
    out.close();
  }

  /**
   * Same page as replyDiscussion but with editable false, so the message body is shown read-only
   * with a <br> before each line and no input fields.
   */
  private void showDiscussion(String base, Hashtable config, String userCfg, String id, String pr, int page, HttpServletResponse response) throws IOException
  {
   String t_f = getFont(config);
   String s = "";
   Vector records[] = new Vector[1];
   boolean newfirst = config.get(SORT).equals("2");

    if(getInitParameter(CONFIG) == null)
      s = CONFIG+"="+userCfg+"&";

    response.setContentType("text/html");
    PrintWriter out = response.getWriter();
    records[0] = null;
    out.println("<html>");
    out.println("<head>");
    out.println("<title>" + getTitle(config, id)+"</title>");
    out.println("</head>");
    out.println("<body bgcolor=\""+config.get(BGCOLOR)+"\">");
    out.println(t_f);
    out.println(getAdd(base, userCfg, pr, true, false, records, config, id, t_f));
    out.println("<p><a name=\"thread\">&nbsp;</a></p>");
    out.println(getData(base, userCfg, pr, records, newfirst, false, false, page, config, id));
    out.print("<br><br><center>[");
    out.print("&nbsp;<a href=\""+base+"?"+ACTION+"="+REPLY+"&"+s+PARENT+"="+pr+"&"+ID+"="+id+"\">Reply</a>&nbsp;|");
    out.print("&nbsp;<a href=\"#thread\">Thread</a>&nbsp;|");
    out.print("&nbsp;<a href=\""+base+"?"+ACTION+"="+GET+"&"+s+PARENT+"="+TOP_PARENT+"&"+ID+"="+id+"\">Main</a>&nbsp;");
    out.println("]</center>");
    out.println("<br><br>"+CPR+VERSION);
    out.println("</font>");
    out.println("</body>");
    out.println("</html>");
    out.flush();
    out.close();
  }

  /**
   * Renders the paged list of threads directly under pr, followed by a blank form that posts a new
   * message under pr.
   */
  private void getDiscussion(String base, Hashtable config, String userCfg, String id, String pr, int page, HttpServletResponse response) throws IOException
  {
    String t_f = getFont(config);
    boolean newfirst = config.get(SORT).equals("2");
    Vector records[] = new Vector[1];

    response.setContentType("text/html");
    PrintWriter out = response.getWriter();
    out.println("<html>");
    out.println("<head>");
    out.println("<title>" + getTitle(config, id) + "</title>");
    out.println("</head>");
    out.println("<body bgcolor=\""+config.get(BGCOLOR)+"\">");
    out.println(t_f);
    records[0] = null;
    // Paging and blank-line spacing are turned on only for this listing.
    out.println(getData(base, userCfg, pr, records, newfirst, true, true, page, config, id));
    out.println(getAdd(base, userCfg, pr, false, true, records, config, id, t_f));
    out.println("</font></body>");
    out.println("</html>");
    out.flush();
    out.close();
  }

  /**
   * Handles the start-page form: saves the first message as a new top-level discussion and mails
   * its participants, then reports the first failing step, or success.
   */
  private void newDiscussion(String base, Hashtable config, String userCfg, HttpServletRequest request, HttpServletResponse response) throws IOException
  {
   String s, t_f;
   boolean saved = false, mailed = false;

    PrintWriter out = response.getWriter();
    String encoding = (String)config.get(ENCODING);
    String browser = request.getCharacterEncoding();
    String author = decodeString(prepareMsg(request.getParameter(AUTHOR)), browser, encoding);
    String subject = decodeString(prepareMsg(request.getParameter(SUBJECT)), browser, encoding);
    String msg = decodeString(prepareMsg(request.getParameter(MESSAGE)), browser, encoding);
    String mailto = request.getParameter(MAILTO);
    // The id normally comes from the hidden field written by mainScreen; a fresh one is made only
    // when it is absent.
    String id = request.getParameter(ID);

    t_f = getFont(config);
    // getId output contains only digits, so when it is used the new directory name stays inside
    // the base directory.
    if(id == null)
      id = getId();

    if(author.length() == 0)
      author = DEFAUTHOR;

    if(subject.length() == 0)
      subject = DEFSUBJECT;

    s = mailto == null ? "" : mailto.trim();

    // Nothing is saved unless a recipient was given, and the mail is only sent after a successful
    // save.
    if(s.length() > 0)
    {
      if(createDiscussion(config, TOP_PARENT, author, subject, msg, id, true))
      {
        saved = true;
        // The trimmed recipient string is handed to setTo unchanged.
        mailed = mailDiscussion(base, userCfg, id, config, author, subject, msg, s);
      }
    }

    response.setContentType("text/html");
    out.println("<html>");
    out.println("<head>");
    out.println("<title>" + config.get(TITLE) + "</title>");
    out.println("</head>");
    out.println("<body bgcolor=\"" + config.get(BGCOLOR) + "\">");
    out.println(t_f);
    out.println("<br><center><h1>" + config.get(TITLE) + "</h1></center><br>");

    if(s.length() == 0)
      out.println("<br>Please, go back and fill 'Mail to' field");
    else
    if(!saved)
      out.println("<br>Could not save your message");
    else
    if(!mailed)
      out.println("<br>Could not mail your message");
    else
      out.println("<br>New discussion is running. Check out your mail box.");

    out.println("<br><br><a href=\"javascript:history.go(-1);\">Back</a>");
    out.println("<br><br>"+CPR+VERSION);
    out.println("</font></body>");
    out.println("</html>");
    out.flush();
    out.close();
  }

  /**
   * Shows the form for starting a discussion, posting to the new-discussion action with a freshly
   * generated discussion id in a hidden field.
   */
  private void mainScreen(String base, Hashtable config, String userCfg, HttpServletResponse response) throws IOException
  {
   String s = "", t_f;
   PrintWriter out;

    t_f = getFont(config);
    if(getInitParameter(CONFIG) == null)
      s = CONFIG+"="+userCfg+"&";

    response.setContentType("text/html");
    out = response.getWriter();
    out.println("<html>");
    out.println("<head>");
    out.println("<title>" + config.get(TITLE) + "</title>");
    out.println("</head>");
    out.println("<body bgcolor=\"" + config.get(BGCOLOR) + "\">");
    out.println(t_f);
    out.println("<br><center><h1>" + config.get(TITLE) + "</h1></center><br>");
    // The action URL carries the config name only when it came from the request, matching how
    // doGet found it.
    out.println("<form method=\"post\" action=\"" + base + "?"+s+ACTION+"=" + NEW + "\">");
    out.println("<table width=\"100%\" border=\"0\">");
    out.println("<tr><td nowrap colspan=2>"+t_f+"Start new discussion. Enter subject, message and mail it to participants</font></td></tr>");
    out.println("<tr><td nowrap colspan=2>&nbsp;</td></tr>");
    out.println("<tr><td nowrap align=right>"+t_f+"Author:</font></td><td nowrap align=left>"+t_f+"<input type=text size=50 name=\"" + AUTHOR + "\"></font></td></tr>");
    out.println("<tr><td nowrap align=right>"+t_f+"Subject:</font></td><td nowrap align=left>"+t_f+"<input type=text size=50 name=\"" + SUBJECT + "\"></font></td></tr>");
    out.println("<tr><td nowrap valign=top align=right>"+t_f+"Message:</font></td><td nowrap align=left>"+t_f+"<textarea cols=62 rows=6 name=\"" + MESSAGE + "\"></textarea></font></td></tr>");
    out.println("<tr><td nowrap colspan=2>&nbsp;</td></tr>");
    out.println("<tr><td nowrap align=right>"+t_f+"Mail to:</font></td><td nowrap align=left>"+t_f+"<input type=text size=50 name=\"" + MAILTO+"\"></font></td></tr>");
    out.println("<tr><td nowrap align=right>"+t_f+"&nbsp;</font></td><td nowrap align=left>"+t_f+"<input type=\"submit\" value=\"Send\">&nbsp;<input type=\"Reset\" value=\"Clear\"></font></td></tr>");
    out.println("</table>");
    // A new id is generated on each display of the form, so resubmitting a stale form reuses its
    // old id.
    out.println("<input type=\"hidden\" name=\"" + ID+"\" value=\"" + getId() + "\">");
    out.println("</form>");
    out.println("<br>"+CPR+VERSION);
    out.println("</font></body>");
    out.println("</html>");
    out.flush();
    out.close();
  }

  /**
   * Saves a reply posted through the put action as a child of pr in discussion id, using the
   * default author and subject for blank fields; text is HTML-escaped and then re-decoded into the
   * configured encoding.
   */
  private boolean putData(Hashtable config, HttpServletRequest request, String pr, String id)
  {
   String encoding = (String)config.get(ENCODING);
   String browser = request.getCharacterEncoding();
   String author = decodeString(prepareMsg(request.getParameter(AUTHOR)), browser, encoding);
   String subject = decodeString(prepareMsg(request.getParameter(SUBJECT)), browser, encoding);
   String msg = decodeString(prepareMsg(request.getParameter(MESSAGE)), browser, encoding);

    if(author.length() == 0)
      author = DEFAUTHOR;

    if(subject.length() == 0)
      subject = DEFSUBJECT;

    return createDiscussion(config, pr, author, subject, msg, id, false);
  }

  /**
   * Stores one message and returns false on any failure; create additionally prepares the
   * discussion itself, meaning its directory in file mode and a fresh lock in both modes.
   */
  private boolean createDiscussion(Hashtable config, String pr, String author, String subject, String msg, String id, boolean create)
  {
   String t_t, base;
   FileWriter o1, o2;
   PrintWriter p1, p2;
   Frame lock;
   Date moment;

    base = (String)config.get(BASE);
    moment = getCurrentDate(config);

    // In file mode the discussion gets its own directory named after id, rejected if the path
    // leaves the base directory.
    if(create)
    {
      if(base != null)
        try
        {
          t_t = base+id;

          // Example: with base "/b/" and id "x", the path "/b/x" passes, while an id such as
          // "../y" resolves outside the base directory and fails.
          if(!inBase(base, t_t))
            return false;

          new File(t_t).mkdir();
        }

        catch(Exception e)
        {
          return false;
        }

      // Registers a new Frame for the discussion, replacing any earlier one stored under the same
      // id.
      lock = new Frame();
      lock.addNotify();
      locks.put(id, lock);
    }

    // Each message gets its own generated id, which is its row key in JDBC mode and its body file
    // name in file mode.
    t_t = getId();

    if(base == null)
    {
      Connection conn = getConnection(config);

      if(conn == null)
        return false;

      try
      {
        String query;
        PreparedStatement stmt;

        // The Msg column is only listed when there is text, so an empty message leaves that column
        // out of the insert.
        query = "insert into "+config.get(TABLE)+" (Id,Id1,Id2,Id3,Moment,Author,Subject,NrOfLines";

        if(msg.length() > 0)
          query = query+",Msg";

        query = query+")";
        query = query+" values (?,?,?,?,?,?,?,?";

        if(msg.length() > 0)
          query = query+",?";

        query = query+")";

        if((stmt = conn.prepareStatement(query)) != null)
        {
          stmt.setString(1, t_t);
          stmt.setString(2, pr);

          // Id2 records the top-level ancestor: a root stores its own id, a reply copies its
          // parent's Id2, so getRecords can fetch one whole thread by that value.
          if(pr.equals(TOP_PARENT))
            stmt.setString(3, t_t);
          else
            stmt.setString(3, getDbField(config, "Id2", pr));

          stmt.setString(4, id);
          // Moment stores epoch milliseconds as text; getRecords orders by it and formats it when
          // reading.
          stmt.setString(5, moment.getTime()+"");
          stmt.setString(6, author);
          stmt.setString(7, subject);
          stmt.setString(8, getLines(msg)+"");

          if(msg.length() > 0)
            stmt.setString(9, msg);

          stmt.executeUpdate();
          stmt.close();
        }

        conn.close();
      }

      catch(Exception e)
      {
        try
        {
          conn.close();
        }

        catch(Exception ex)
        {
        }

        return false;
      }
    }
    else
      try
      {
        // Both the discussion's index file and the new message's body file must resolve inside the
        // base directory.
        if(!inBase(base, base+id+SEPARATOR+id) || !inBase(base, base+id+SEPARATOR+t_t))
          return false;

        // The index file is appended under the discussion lock, so getRecords never reads a
        // half-written three-line entry.
        synchronized(getLock(id))
        {
          o1 = new FileWriter(base+id+SEPARATOR+id, true);
          p1 = new PrintWriter(o1);
          p1.println(pr+" "+getLines(msg)+" "+t_t+" "+getDate(config, moment.getTime()));
          p1.println(author);
          p1.println(subject);
          p1.flush();
          p1.close();
          o1.close();
        }

        // The body file is written outside the lock because its name is unique to this message.
        o2 = new FileWriter(base+id+SEPARATOR+t_t, true);
        p2 = new PrintWriter(o2);
        p2.println(msg);
        p2.flush();
        p2.close();
        o2.close();
      }

      catch(Exception e)
      {
        return false;
      }

    return true;
  }

  /**
   * Sends an HTML mail announcing discussion id to the recipient string, with a link to its
   * listing page and an inline image served by the picture action; returns true only when
   * connecting and transmitting both return 1.
   */
  private boolean mailDiscussion(String base, String userCfg, String id, Hashtable config, String author, String subject, String msg, String to)
  {
    smtpMail m = new smtpMail();
    int x;
    String s, t_f, body;

    t_f = getFont(config);
    String mailhost = (String)config.get(MAILHOST);
    String domain = (String)config.get(DOMAIN);
    String from = (String)config.get(FROM);

    if(getInitParameter(CONFIG) == null)
      s = CONFIG+"="+userCfg+"&";
    else
      s = "";

    try
    {
      // An unparseable port aborts the mail; readConfig normally guarantees a positive number
      // here.
      x = Integer.parseInt((String)config.get(PORT));
    }

    catch(Exception ex)
    {
      return false;
    }

    // Both mailhost and domain must be configured; from is optional.
    if(mailhost != null && domain != null)
    {
      if(m.open(mailhost, x) != 1)
        return false;

      m.setDomain(domain);

      if(from != null)
        m.setFrom(from);

      m.setTo(to);
      m.addHeader("Subject", author+":"+subject);
      m.addHeader("Content-Type", "text/html");

      body = "<html>\n";
      body = body+"<body bgcolor=\""+config.get(BGCOLOR)+"\">\n";
      body = body+t_f;
      body = body+"\n<br><center><h1>"+subject+"</h1></center>\n";
      body = body+"<br><b>Created by:</b>"+author;
      body = body+"\n<br><b>Date:</b>"+getDate(config, getCurrentDate(config).getTime())+NEWLINE;
      body = body+"<br><i>*This message was transferred with a trial version of MailBoard*</i>\n";
      body = body+"<br><br>\n";
      // The image URL always carries the config name, while the link uses the same rule as the
      // other pages.
      body = body+"<a href=\""+base+"?"+s+ACTION+"="+GET+"&"+ID+"="+id+"\">"+"<img src=\""+base+"?"+CONFIG+"="+userCfg+"&"+ACTION+"="+PIC+"&"+ID+"="+id+"\" border=0 alt=\"Open discussion\">"+"</a>\n";
      body = body+"<br><br>"+CPR+VERSION;
      body = body+"\n</font></body></html>\n";
      m.addData(body);

      if(m.transmit() != 1)
        return false;

      m.close();
    }
    else
      return false;

    return true;
  }

  /**
   * Counts lines as one plus the number of newline characters; "" gives 1 and "a\nb\nc" gives 3.
   */
  private int getLines(String s)
  {
   int lnr = 1;
   String str = s, proper = "";
   char c;

    while(str.length() > 0)
    {
      proper = str.substring(0, 1);
      c = proper.charAt(0);

      // NEWLINE is compared with a one-character string, so with a two-character separator only
      // the '\n' test counts lines.
      if(proper.equals(NEWLINE) || c == '\n')
        lnr++;

      str = str.substring(1);
    }

    return lnr;
  }

  /**
   * Returns the subject of the discussion's first message, the third line of its index file, or
   * the default title in JDBC mode, on read errors or when the line is missing.
   */
  private String getTitle(Hashtable config, String id)
  {
   BufferedReader reader;
   String dir = (String)config.get(BASE);
   String s = dir+id+SEPARATOR+id;

    if(dir == null || !inBase(dir, s))
      return DEFTITLE;

    try
    {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(s)));
      // The first line holds parent, count, id and date, the second the author.
      s = reader.readLine();
      s = reader.readLine();
      s = reader.readLine();
      reader.close();
    }

    catch(Exception ex)
    {
      return DEFTITLE;
    }

    if(s == null)
      s = DEFTITLE;

    return s;
  }

  /**
   * Builds the opening <font> tag from the colour and the optional size and face settings; every
   * page closes it with its own </font>.
   */
  private String getFont(Hashtable config)
  {
   String t_f, t_s;

    t_f = "<font color=\""+config.get(FGCOLOR)+"\"";

    if((t_s = (String)config.get(SIZE)) != null)
      t_f = t_f+" size=\""+t_s+"\"";

    if((t_s = (String)config.get(FACE)) != null)
      t_f = t_f+" face=\""+t_s+"\"";

    t_f = t_f+">";
    return t_f;
  }

  /**
   * Returns the parsed table for configuration file name, re-reading it when its modification time
   * differs from the one stored under the edited key.
   */
  private Hashtable getConfig(String name)
  {
   Hashtable t = null;
   File f;

    if((t = (Hashtable)cfg.get(name)) != null)
      try
      {
        f = new File(name);

        // A table without an edited value throws here, which is caught, so a file that could not
        // be read is parsed again on each request.
        if(!t.get(EDITED).equals(f.lastModified()+""))
          cfg.remove(name);
        else
          return t;
      }

      catch(Exception ex)
      {
      }

    if((t = readConfig(name)) == null)
      return null;

    cfg.put(name, t);
    return t;
  }

  public String getServletInfo()
  {
    return "MailBoard - servlet "+VERSION+" (c) Example Vendor  mailto: info@vendor.example";
  }

// *********************** private methods *******************************************************************

  private String getData(String base, String userCfg, String pr, Vector records[], boolean newfirst, boolean help, boolean hr, int page, Hashtable config, String id) throws IOException
  {
   // Builds an HTML list of records under pr with their nested replies; help turns on paging by
   // pageSize entries, counting replies too, and hr inserts space blank lines between top-level
   // entries.
   int x, sz = 0, j = 0, t = 0, z;
   String s = "", t_s, tag, sid;
   StringBuffer sbuf = new StringBuffer("");
   Vector v, rec;
   boolean first = true;

   String frame = (String)config.get(FRAME);

   // Space was validated by readConfig, so parsing it cannot fail here.
   z = Integer.parseInt((String)config.get(SPACE));

   if(getInitParameter(CONFIG) == null)
     s = CONFIG+"="+userCfg+"&";
   else
     s = "";

   if(frame == null)
     tag = "";
   else
     tag = " target=\""+frame+"\"";

   // With help, page is capped at 3, and t is the number of entries, replies included, that
   // earlier pages hold and that must be skipped.
   if(help)
   {
     if(page > 3)
       page = 3;

     sz = Integer.parseInt((String)config.get(PAGESIZE));
     // Example: pageSize 10 and page 2 give t = 10; with topics of four replies each, two topics
     // are skipped (10, 5, 0) and the third is shown first.
     t = (page-1)*sz;
   }

    // Loads records only if the caller has not already done so, letting getAdd and this method
    // share one fetch.
    if(records[0] == null)
      records[0] = getRecords(config, id, pr);

    v = records[0];

    sbuf.append("<UL>\n");
    // Newest-first order walks the record list from the end.
    if(newfirst)
    {
      for(x = v.size() - 1; x >= 0; x--)
      {
        rec = (Vector)v.elementAt(x);
        t_s = (String)rec.elementAt(0);

        if(t_s.equals(pr))
        {
          sid = (String)rec.elementAt(5);

          // skip the topics (with their replies) of the previous pages
          if(t > 0)
            t = t - 1 - getChilds(sbuf, base, userCfg, v, sid, x+1, newfirst, false, config, id);
          else
          {
            // Spacing goes between top-level entries, never before the first one shown.
            if(!first && hr)
              for(int y = 1; y <= z; y++)
                sbuf.append("<br>&nbsp;\n");
            else
              first = false;

            sbuf.append("<LI><a href=\""+base+"?"+s+ACTION+"="+SHOW+"&"+PARENT+"="+sid+"&"+ID+"="+id+"\""+tag+">"+
                        rec.elementAt(3)+"</a>"+
                        "&nbsp;<B>"+rec.elementAt(2)+"</B>&nbsp;"+
                        "<I>"+rec.elementAt(1)+"&nbsp;(lines:&nbsp;"+rec.elementAt(4)+")</I>"
                       +"</LI>");

            sbuf.append(NEWLINE);

            // j counts shown entries including every nested reply, so a long thread can push the
            // page past pageSize.
            j = j + 1 + getChilds(sbuf, base, userCfg, v, sid, x+1, newfirst, true, config, id);

            // The page stops at the first top-level entry that brings the count to pageSize or
            // more.
            if(help && j >= sz)
              break;
          }
        }
      }
    }
    else
      for(x = 0; x < v.size(); x++)
      {
        rec = (Vector)v.elementAt(x);
        t_s = (String)rec.elementAt(0);

        if(t_s.equals(pr))
        {
          sid = (String)rec.elementAt(5);

          // skip the topics (with their replies) of the previous pages
          if(t > 0)
            t = t - 1 - getChilds(sbuf, base, userCfg, v, sid, x+1, newfirst, false, config, id);
          else
          {
            if(!first && hr)
              for(int y = 1; y <= z; y++)
                sbuf.append("<br>&nbsp;\n");
            else
              first = false;

           sbuf.append("<LI><a href=\""+base+"?"+s+ACTION+"="+SHOW+"&"+PARENT+"="+sid+"&"+ID+"="+id+"\""+tag+">"+
			rec.elementAt(3)+"</a>"+
			"&nbsp;<B>"+rec.elementAt(2)+"</B>&nbsp;"+
			"<I>"+rec.elementAt(1)+"&nbsp;(lines:&nbsp;"+rec.elementAt(4)+")</I>"
                      +"</LI>");
            sbuf.append(NEWLINE);
            j = j + 1 + getChilds(sbuf, base, userCfg, v, sid, x+1, newfirst, true, config, id);

            if(help && j >= sz)
              break;
          }
        }
      }
    sbuf.append("</UL>\n");

    // Page links run from 1 to the current page, plus one more when the loop stopped early with
    // records still beyond the index x reached.
    if(help)
    {
      // x still holds the index of the last entry shown, because break leaves the loop before x is
      // advanced.
      if(j >= sz)
        if(newfirst && x > 0 || !newfirst && x < v.size() - 1)
          page++;

      t_s = "<br>&nbsp;Pages:";

      for(x = 1; x <= page; x++)
        t_s = t_s+"&nbsp;&nbsp;<a href=\""+base+"?"+s+ACTION+"="+GET+"&"+ID+"="+id+"&"+PAGE+"="+x+"\">"+x+"</a>";

      sbuf.append(t_s);
      sbuf.append(NEWLINE);
    }

    return sbuf.toString();
  }

  /**
   * Walks the descendants of parent found from index start onward and returns how many there are;
   * with once true it also appends them as nested lists, and with once false it only counts, which
   * getData uses to skip earlier pages.
   */
  private int getChilds(StringBuffer sbuf, String base, String userCfg, Vector v, String parent, int start, boolean newfirst, boolean once, Hashtable config, String id) throws IOException
  {
   Vector t = null;
   String s1 = "", t_s = "", s = "", tag;
   int j = 0;

   String frame = (String)config.get(FRAME);

   if(getInitParameter(CONFIG) == null)
     s = CONFIG+"="+userCfg+"&";

   if(frame == null)
     tag = "";
   else
     tag = " target=\""+frame+"\"";

    // Each level opens its own <UL>, even when parent has no replies.
    if(once)
      sbuf.append("<UL>\n");

    // As in showChilds, only records after the parent are searched, relying on replies being
    // stored after the message they answer.
    if(newfirst)
    {
      for(int i = v.size() - 1; i >= start; i--)
      {
        t = (Vector)v.elementAt(i);
        t_s = (String)t.elementAt(0);

       if(t_s.equals(parent))
        {
          s1 = (String)t.elementAt(5);

          if(once)
          {
            sbuf.append("<LI><a href=\""+base+"?"+s+ACTION+"="+SHOW+"&"+PARENT+"="+s1+"&"+ID+"="+id+"\""+tag+">"+
				t.elementAt(3)+"</a>"+
				"&nbsp;<B>"+t.elementAt(2)+"</B>&nbsp;"+
				"<I>"+t.elementAt(1)+"&nbsp;(lines:&nbsp;"+t.elementAt(4)+")</I>"
                               +"</LI>");
            sbuf.append(NEWLINE);
          }

          // Adds this reply plus all of its descendants to the count.
          j = j + 1 + getChilds(sbuf, base, userCfg, v, s1, i+1, newfirst, once, config, id);
        }
      }
    }
    else
      for(int i = start; i < v.size(); i++)
      {
        t = (Vector)v.elementAt(i);
        t_s = (String)t.elementAt(0);

       if(t_s.equals(parent))
        {
          s1 = (String)t.elementAt(5);

          if(once)
          {
            sbuf.append("<LI><a href=\""+base+"?"+s+ACTION+"="+SHOW+"&"+PARENT+"="+s1+"&"+ID+"="+id+"\""+tag+">"+
                                t.elementAt(3)+"</a>"+
                                "&nbsp;<B>"+t.elementAt(2)+"</B>&nbsp;"+
                                "<I>"+t.elementAt(1)+"&nbsp;(lines:&nbsp;"+t.elementAt(4)+")</I>"
                               +"</LI>");
            sbuf.append(NEWLINE);
          }

          j = j + 1 + getChilds(sbuf, base, userCfg, v, s1, i+1, newfirst, once, config, id);
        }
      }

    if(once)
      sbuf.append("</UL>\n");

    return j;
  }

  /**
   * Builds the posting form and, when replying, the header and text of message pr above it;
   * editable chooses input fields with a quoted body, and otherwise a read-only body with no
   * inputs.
   */
  private String getAdd(String base, String userCfg, String pr, boolean replying, boolean editable, Vector vectors[], Hashtable config, String id, String t_f) throws IOException
  {
   String t_a = null, s = "", dir = (String)config.get(BASE);
   StringBuffer sbuf = new StringBuffer("");
   Vector v = null;

    if(getInitParameter(CONFIG) == null)
      s = CONFIG+"="+userCfg+"&";
    else
      s = "";

    // Fills the shared record holder if needed, then finds message pr by its own id.
    if(replying)
    {
      if(vectors[0] == null)
        vectors[0] = getRecords(config, id, pr);
      // v stays null when pr is not among the loaded records.
      v = getOneRecord(vectors[0], pr);
    }

    if(replying)
    {
      sbuf.append("<center>[");
      sbuf.append("&nbsp;<a href=\""+base+"?"+ID+"="+id+"&"+ACTION+"="+REPLY+"&"+s+PARENT+"="+pr+"&"+ID+"="+id+"\""+">Reply</a>&nbsp;|");
      sbuf.append("&nbsp;<a href=\"#thread\">Thread</a>&nbsp;|");
      sbuf.append("&nbsp;<a href=\""+base+"?"+ACTION+"="+GET+"&"+s+PARENT+"="+TOP_PARENT+"&"+ID+"="+id+"\""+">Main</a>&nbsp;");
      sbuf.append("]</center><br>\n");
      sbuf.append("<br><b><font size=+3>\n");

      if(editable)
        sbuf.append("Re:");

      sbuf.append(v.elementAt(3));
      sbuf.append("\n</font></b><br>\n");

      t_a = (String)v.elementAt(2);
      sbuf.append("<br>");

      if(t_a.length() > 0)
        sbuf.append("From:&nbsp;<b>"+t_a+"&nbsp;</b>");

      sbuf.append("<i>"+v.elementAt(1)+"</i>\n");
      sbuf.append("<br>\n");
      sbuf.append("<br><br>\n");
    }

    // A reply is posted with the shown message's own id as its parent; a new entry from the
    // listing page is posted under pr.
    if(replying)
      sbuf.append("<form action=\""+base+"?"+ID+"="+id+"&"+s+ACTION+"="+PUT+"&"+PARENT+"="+v.elementAt(5)+"\" method=\"post\">\n");
    else
      sbuf.append("<form action=\""+base+"?"+ID+"="+id+"&"+s+ACTION+"="+PUT+"&"+PARENT+"="+pr+"\" method=\"post\">\n");

    sbuf.append("<table border=0>\n");
    sbuf.append("<tr>\n");

    if(replying)
      if(editable)
        sbuf.append("<td align=right>"+t_f+"Subject:</font></td><td align=left>"+t_f+
                    "<input type=\"TEXT\" value=\"Re:"+v.elementAt(3)+"\" name=\""+SUBJECT+"\" size=62 maxlenght=127>\n");
      else
        sbuf.append("<td align=left colspan=2>"+t_f+
                    "<b>Subject:</b>&nbsp;"+
                    v.elementAt(3)+NEWLINE);
    else
      sbuf.append("<td align=right>"+t_f+"Subject:</font></td><td align=left>"+t_f+
                  "<input type=\"TEXT\" value=\"\" name=\""+SUBJECT+"\" size=62 maxlenght=127>\n");

    sbuf.append("</font></td></tr>\n");

    sbuf.append("<tr><td colspan=2>");
    sbuf.append(t_f);
    sbuf.append(NEWLINE);

    if(editable)
      sbuf.append("<TEXTAREA name=\""+MESSAGE+"\" cols=68 rows=10 maxlenght=8192>\n");

    // The quoted or displayed body is the message text of pr, from the Msg column or from the body
    // file named after pr.
    if(replying)
    {
      String sp = "<br>", str;
      int j;

      // '>' prefixes each quoted line inside the textarea; "<br>" starts each line in the
      // read-only view.
      if(editable)
        sp = ">";
      else
        sp = "<br>";

      if(dir == null)
      {
        // Returns "" when the message has no stored text.
        str = getDbField(config, "Msg", pr);

        // Splits on the platform separator; "a\nb" with ">" gives ">a", ">b", each followed by a
        // separator, while an empty line adds only the prefix.
        while((j = str.indexOf(NEWLINE)) >= 0)
        {
          sbuf.append(sp);

          if(j != 0)
            sbuf.append(str.substring(0, j)+NEWLINE);

          if(j+NEWLINE.length() >= str.length())
            str = "";
          else
            str = str.substring(j+NEWLINE.length());
        }

        sbuf.append(sp);
        sbuf.append(str);
        sbuf.append(NEWLINE);
      }
      else
      {
        // In file mode the message text lives in base + discussion id + separator + message id.
        str = dir+id+SEPARATOR;

        // A body file outside the base directory is silently skipped, leaving the body empty.
        if(inBase(dir, str+pr))
        {
          BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(str+pr)));

          while((str = reader.readLine()) != null)
          {
            sbuf.append(sp);
            sbuf.append(str);
            sbuf.append(NEWLINE);
          }

          reader.close();
        }
       }
    }

    if(editable)
      sbuf.append("</TEXTAREA>\n");
    sbuf.append("</font></td></tr>\n");
    sbuf.append("<tr><td align=right>");
    sbuf.append(t_f);
    if(editable)
      sbuf.append("Author:</font></td><td align=left>"+t_f+"<input type=\"TEXT\" value=\"\" name=\""+AUTHOR+"\" size=62 maxlenght=80>");
    else
      sbuf.append("&nbsp;</font></td><td align=left>"+t_f+"&nbsp;");

    sbuf.append("</font></td></tr>");

    sbuf.append("<tr><td colspan=2 align=center>");
    sbuf.append(t_f);

    if(editable)
      sbuf.append("<input type=\"SUBMIT\" value=\"Submit\" name=\"Submit\">\n");
    else
      sbuf.append("&nbsp;");

    sbuf.append("</font></td></tr>\n");
    sbuf.append("</table>\n</form>\n");

    if(!replying)
    {
      sbuf.append("<br>"+CPR+VERSION+NEWLINE);
    }

    return sbuf.toString();
  }

  /**
   * Returns the text after the first occurrence of parm anywhere in the query up to the next '&',
   * or "" if parm is absent; for "act=gt&id=42" and "id=" it gives "42".
   */
  private String getFromQuery(String query, String parm)
  {
   String s, t, t1 = "";
   int z;

    if(query == null)
      return t1;

    if((z = query.indexOf(parm)) < 0)
      return t1;

    s = query.substring(z + parm.length());
    z = s.indexOf("&");

    if(z < 0)
      return s;

    t1 = s.substring(0, z);
    return t1;
  }

  /**
   * Turns the string back into bytes with the request's encoding, or ISO-8859-1 when none was
   * sent, and decodes them with the configured encoding; on any failure the input is returned
   * unchanged.
   */
  private String decodeString(String s, String browser, String server)
  {
   String s1 = s;

     try
     {
       s1 = new String(s.getBytes(browser == null?DEFENCODING:browser), server);
     }

     catch(Exception ex)
     {
     }

     return s1;
  }

  /**
   * Loads the records of discussion id as six-element vectors in storage order, from the table or
   * from the index file; a missing connection, file or error yields whatever was collected,
   * possibly an empty vector.
   */
  private Vector getRecords(Hashtable config, String id, String pr)
  {
   BufferedReader reader;
   Vector v = new Vector(), records = v;
   String n = null, s = (String)config.get(BASE);

    if(s == null)
    {
      Connection conn = getConnection(config);
      if(conn == null)
        return records;

      try
      {
        PreparedStatement stmt;
        ResultSet rs;
        String query;

        // For a non-root pr, looks up its Id2 so only the thread sharing that top-level ancestor
        // is fetched.
        if(!pr.equals(TOP_PARENT))
        {
          query = "select Id2 from "+config.get(TABLE)+" where Id3=? and Id=?";
          stmt = conn.prepareStatement(query);
          stmt.setString(1, id);
          stmt.setString(2, pr);

          rs = stmt.executeQuery();
          rs.next();
          n = rs.getString(1);
          rs.close();
          stmt.close();
        }

        // Rows are ordered by Moment, which keeps replies after their parents as the tree walkers
        // expect.
        query = "select Id,Id1,Moment,Author,NrOfLines,Subject from "+config.get(TABLE)+" where Id3=?";

        if(!pr.equals(TOP_PARENT))
          query = query+" and Id2=?";

        query = query+" order by Moment";

        if((stmt = conn.prepareStatement(query)) != null)
        {
          stmt.setString(1, id);

          if(!pr.equals(TOP_PARENT))
            stmt.setString(2, n);

          rs = stmt.executeQuery();

          if(rs != null)
          {
            while(rs.next())
            {
              // Builds the same layout the file branch produces: parent, formatted date, author,
              // subject, line count as Integer, own id.
              v = new Vector();
              v.addElement(getFromRequest(rs, "Id1"));
              v.addElement(getDate(config, Long.parseLong(getFromRequest(rs, "Moment"))));
              v.addElement(getFromRequest(rs, "Author"));
              v.addElement(getFromRequest(rs, "Subject"));
              // A non-numeric NrOfLines throws, which ends the loop and leaves the records read so
              // far.
              v.addElement(new Integer(getFromRequest(rs, "NrOfLines")));
              v.addElement(getFromRequest(rs, "Id"));
              records.addElement(v);
            }

            rs.close();
          }

          stmt.close();
        }

        conn.close();
      }

      catch(Exception e)
      {
        try
        {
          conn.close();
        }

        catch(Exception ex)
        {
        }
      }
    }
    else
    {
      String dir = s;
      // The index file shares the discussion's name, inside its directory.
      s = s+id+SEPARATOR+id;

      if(!inBase(dir, s))
        return records;

      // Reading under the discussion lock keeps createDiscussion from appending mid-read.
      synchronized(getLock(id))
      {
        try
        {
          reader = new BufferedReader(new InputStreamReader(new FileInputStream(s)));

          while((s = reader.readLine()) != null)
          {
            // An empty line ends the index.
            if(s.length() == 0)
              break;

            // The first three space-separated fields are parent, line count and message id; the
            // rest of the line is the stored date, which may contain spaces.
            int j = s.indexOf(" ");
            String lines, Sid, parent = s.substring(0, j);
            s = s.substring(j+1);
            j = s.indexOf(" ");
            lines = s.substring(0, j);
            s = s.substring(j+1);
            j = s.indexOf(" ");
            Sid = s.substring(0, j);
            s = s.substring(j+1);

            // For a non-root pr, top-level records other than pr are left out, while replies
            // anywhere in the discussion are kept.
            if((pr.equals(TOP_PARENT) || Sid.equals(pr) || !parent.equals(TOP_PARENT)))
            {
              v = new Vector();
              v.addElement(parent);
              v.addElement(s);
              v.addElement(reader.readLine());
              v.addElement(reader.readLine());
              v.addElement(new Integer(lines));
              v.addElement(Sid);
              records.addElement(v);
            }
            else
            {
              // Skips the author and subject lines of an excluded entry so the next read lands on
              // a header line.
              reader.readLine();
              reader.readLine();
            }
          }

          reader.close();
        }

        catch(Exception ex)
        {
        }
      }
    }

    return records;
  }

  /**
   * True only if path, after resolving "..", links and relative parts, lies strictly under dir;
   * any IOException counts as outside.
   */
  private boolean inBase(String dir, String path)
  {
    try
    {
      String d = new File(dir).getCanonicalPath();
      String f = new File(path).getCanonicalPath();

      // The trailing separator keeps a sibling such as "/data/board2" from matching the directory
      // "/data/board".
      if(!d.endsWith(File.separator))
        d = d+File.separator;

      return f.startsWith(d);
    }

    catch(IOException ex)
    {
      return false;
    }
  }

  /**
   * Linear search by each record's own id at index 5; returns null when no record matches.
   */
  private Vector getOneRecord(Vector records, String id)
  {
   String s;
   Vector v = null;

    for(int i=0; i < records.size(); i++)
    {
      v = (Vector)records.elementAt(i);
      s = (String)v.elementAt(5);

      if(s.equals(id))
        return v;
    }

    return null;
  }

  /**
   * Parses key=value lines of a configuration file into a table, then normalises the base
   * directory, time offset, date format and numeric settings and fills defaults; read errors still
   * give a table of defaults.
   */
  private Hashtable readConfig(String name)
  {
   Hashtable t = new Hashtable();
   String str;

   try
   {
     BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(name)));
     String s;
     int i;

     while((str = reader.readLine()) != null)
     {
       s = str.trim();

       if(s.length() > 3)
       {
         i = s.indexOf("=");

         // Lines need a key and a value around '=' and are skipped when starting with '#' or "//";
         // trimmed lines of three characters or fewer are ignored.
         if(i > 0 && i < s.length()-1 && s.charAt(0) != '#' && !s.startsWith("//"))
           t.put(s.substring(0,i).trim(), s.substring(i+1).trim());
       }
     }
     reader.close();
     File f = new File(name);
     // Records the file's modification time, which getConfig compares to decide whether to
     // re-parse.
     t.put(EDITED, f.lastModified()+"");
   }

   catch(Exception e)
   {
   }

   if((str = (String)t.get(BASE)) != null)
   {
     // Guarantees a trailing separator so paths can be built as base + id + separator + name.
     if(!str.endsWith(SEPARATOR))
     {
       str = str+SEPARATOR;

       t.remove(BASE);
       t.put(BASE, str);
     }

     boolean b;

     try
     {
       // list() returns null when the path is not a readable directory, and then file mode is
       // disabled by dropping the key.
       b = (new File(str)).list() == null;
     }

     catch(Exception ex)
     {
       b = true;
     }

     if(b)
       t.remove(BASE);
   }

   if((str = (String)t.get(OFFSET)) == null)
     t.put(OFFSET, DEFOFFSET);
   else
    {
     // An offset such as "+3" is stored as "3"; anything unparseable becomes 0.
     if(str.startsWith("+"))
       str = str.substring(1);

     try
     {
       Integer.parseInt(str);
       t.remove(OFFSET);
       t.put(OFFSET, str);
     }

     catch(Exception ex)
     {
       t.remove(OFFSET);
       t.put(OFFSET, DEFOFFSET);
     }
   }

   if((str = (String)t.get(DATE)) != null)
   {
     try
     {
       t.remove(DATE);
       // The date entry is replaced by a formatter object, so this key no longer maps to a String;
       // a bad pattern removes it and the default format is used.
       t.put(DATE, new SimpleDateFormat(str));
     }

     catch(Exception ex)
     {
       t.remove(DATE);
     }
   }

    if(t.get(BGCOLOR) == null)
      t.put(BGCOLOR, DEFBGCOLOR);
    if(t.get(TITLE) == null)
      t.put(TITLE, DEFTITLE);
    if(t.get(SORT) == null)
      t.put(SORT, DEFSORT);
    if(t.get(FGCOLOR) == null)
      t.put(FGCOLOR, DEFFGCOLOR);
    if(t.get(ENCODING) == null)
      t.put(ENCODING, DEFENCODING);
    // Port, space and page size keep their values only when they parse as positive integers; for
    // example a page size of "abc" or "0" becomes "10".
    if((str = (String)t.get(PORT)) == null)
      t.put(PORT, DEFPORT);
    else
      if(getIntValue(str, -1) <= 0)
      {
        t.remove(PORT);
        t.put(PORT, DEFPORT);
      }
    if((str = (String)t.get(SPACE)) == null)
      t.put(SPACE, DEFSPACE);
    else
      if(getIntValue(str, -1) <= 0)
      {
        t.remove(SPACE);
        t.put(SPACE, DEFSPACE);
      }

    if((str = (String)t.get(PAGESIZE)) == null)
      t.put(PAGESIZE, DEFPAGESIZE);
    else
      if(getIntValue(str, -1) <= 0)
      {
        t.remove(PAGESIZE);
        t.put(PAGESIZE, DEFPAGESIZE);
      }

    return t;
  }

  /**
   * HTML-escapes >, <, & and double quote, turning "a<b" into "a&lt;b"; null or empty input gives
   * "".
   */
  private String prepareMsg(String s)
  {
   StringBuffer sbuf = new StringBuffer("");
   char c;

     if(s == null || s.length() == 0)
       return "";

     for(int j = 0; j < s.length(); j++)
     {
       c = s.charAt(j);

       if(c == '>')
         sbuf.append("&gt;");
       else
       if(c == '<')
         sbuf.append("&lt;");
       else
       if(c == '&')
         sbuf.append("&amp;");
       else
       if(c == '"')
         sbuf.append("&quot;");
       else
         sbuf.append(c);
     }

     return sbuf.toString();
  }

  /**
   * Parses str, returning x when it is not an integer or is zero or negative.
   */
  private int getIntValue(String str, int x)
  {
   int i;

    try
    {
      i = Integer.parseInt(str);
    }

    catch(Exception ex)
    {
      return x;
    }

    if(i <= 0)
      i = x;

    return i;
  }

  /**
   * Returns the discussion's lock, creating and registering a displayable Frame on first use; the
   * check and insert run while holding the locks table.
   */
  private Object getLock(String id)
  {
   Object o;
   Frame lock;

    synchronized(locks)
    {
      o = locks.get(id);

      if(o != null)
        return o;

      // addNotify makes the Frame displayable, which showMail needs in order to create images from
      // it.
      lock = new Frame();
      lock.addNotify();
      locks.put(id, lock);
    }

    return lock;
  }

  /**
   * Builds an id from the current time in milliseconds followed by HOW_LONG random digits, each
   * from 1 to 6, such as a suffix "352614".
   */
  private String getId()
  {
   String r;
   long l;
   Random rnd;

    synchronized(SessionIdLock)
    {
      l = System.currentTimeMillis();
      rnd = new Random();
      r = String.valueOf(l);

      // (int)(1 + 6*r) with r in [0, 1) always yields a digit from 1 to 6.
      for(int i = 1; i <= HOW_LONG; i++)
        r = r + (int)(1 + HOW_LONG*rnd.nextDouble());
    }

    return r;
  }

  /**
   * File mode needs only the directory; table mode needs a table plus either a driver and URL, or
   * a JNDI name.
   */
  private boolean checkPersistence(Hashtable config)
  {
    if(config.get(BASE) != null)
      return true;

    // && binds tighter than ||, so driver and URL together, or a JNDI name alone, is enough.
    if(config.get(TABLE) != null)
      if(config.get(DRIVER) != null && config.get(URL) != null || config.get(JNDINAME) != null)
        return true;

    return config.get(BASE) != null;
  }

  /**
   * Prepares table storage once per configuration: returns 0 for file mode or when already done, 1
   * when the driver class cannot be loaded, 2 when the JNDI lookup fails, and 3 when a test
   * connection cannot be opened.
   */
  private int loadJDBC(Hashtable config)
  {
   Object o;
   Connection conn;

    if(config.get(BASE) != null)
      return 0;

    // The fct entry is the marker stored at the end of a successful run; it lives in the cached
    // table until the file changes and is re-parsed.
    if(config.get(FICT) != null)
      return 0;

   String jndi = (String)config.get(JNDINAME);

    if(jndi != null) // JNDI type of persistence
    {
      try
      {
        InitialContext context = new InitialContext();
        DataSource ds = (DataSource)context.lookup(jndi);
        if(ds == null)
          return 2;

        // Any non-null object will do as the marker for the JNDI path.
        o = new Object();
      }

      catch(Exception e)
      {
        return 2;
      }
    }
    else
    {
      try
      {
        // Loading and instantiating the driver class lets DriverManager find it for the URL.
        o = Class.forName((String)config.get(DRIVER)).newInstance();
      }

      catch(Exception e)
      {
        return 1;
      }

      if(o == null)
        return 1;
    }

    if((conn = getConnection(config)) == null)
      return 3;

    try
    {
      conn.close();
    }

    catch(Exception e)
    {
    }

    // Stored only after a test connection opened, so a failed setup is retried on the next
    // request.
    config.put(FICT, o);
    return 0;
  }

  /**
   * Opens a connection from the JNDI datasource when one is named, else from DriverManager with
   * the URL; credentials are passed only when user and password are both set; returns null on any
   * failure.
   */
  private Connection getConnection(Hashtable config)
  {
   Connection conn = null;
   String user = (String)config.get(USER);
   String password = (String)config.get(PASSWORD);
   InitialContext context = null;
   String jndi = (String)config.get(JNDINAME);

    if(jndi != null) // JNDI type of persistence
    {
      try
      {
        context = new InitialContext();
        DataSource ds = (DataSource)context.lookup(jndi);

        // One of the two credentials alone is ignored and the no-argument form is used.
        if(user != null && password != null)
          conn = ds.getConnection(user, password);
        else
          conn = ds.getConnection();
      }

      catch(Exception e)
      {
        return null;
      }
    }
    else
    {
      try
      {
        if(user != null && password != null)
          conn = DriverManager.getConnection((String)config.get(URL), user, password);
        else
          conn = DriverManager.getConnection((String)config.get(URL));
      }

      catch(Exception e)
      {
        return null;
      }
    }

    return conn;
  }

  /**
   * Reads column fld of the row whose Id equals parm; returns "" when there is no row, the value
   * is SQL NULL, or anything fails, otherwise the trimmed value.
   */
  private String getDbField(Hashtable config, String fld, String parm)
  {
   Connection conn = getConnection(config);
   String t = "";

    if(conn == null)
      return t;

    try
    {
      PreparedStatement stmt;
      ResultSet rs;
      String query;

      // The column name is concatenated into the SQL, while the id is bound as a parameter.
      query = "select "+fld+" from "+config.get(TABLE)+" where Id=?";
      stmt = conn.prepareStatement(query);
      stmt.setString(1, parm);
      rs = stmt.executeQuery();
      if(rs != null)
      {
        if(rs.next())
        {
          t = rs.getString(fld);

         if(rs.wasNull())
            t = "";
          else
            t = t.trim();
        }

        rs.close();
      }

      stmt.close();
      conn.close();
    }

    catch(Exception e)
    {
    }

    return t;
  }

  /**
   * Returns the column as trimmed text, or "" for SQL NULL.
   */
  private String getFromRequest(ResultSet rs, String column) throws SQLException
  {
   String t = rs.getString(column);

    if(rs.wasNull())
      return "";

    if(t == null)
      return "";

    return t.trim();
  }

  /**
   * Cuts a date string at "GMT", dropping the zone and everything after it; strings without it, or
   * starting with it, are returned unchanged.
   */
  private String shortDate(String s)
  {
   int i = s.indexOf("GMT");

    if(i > 0)
      return s.substring(0, i).trim();

    return s;
  }

  /**
   * Formats epoch milliseconds with the configured formatter, or falls back to Date.toString minus
   * its leading weekday and space, shortened further by shortDate.
   */
  private String getDate(Hashtable config, long l)
  {
   Date d = new Date(l);
   SimpleDateFormat formatter = (SimpleDateFormat)config.get(DATE);

    // Without a configured pattern, the month, day and time remain, plus zone and year unless the
    // zone is GMT.
    if(formatter == null)
      return shortDate(d.toString().substring(4));

    try
    {
      // The cached formatter is shared between requests, so formatting is done while holding it.
      synchronized(formatter)
      {
        return formatter.format(d);
      }
    }

    catch(Exception ex)
    {
      return shortDate(d.toString().substring(4));
    }
  }

  /**
   * Returns the current time shifted by the configured number of hours; readConfig guarantees an
   * integer offset, and 0 skips the calendar step.
   */
  private Date getCurrentDate(Hashtable config)
  {
   int i = Integer.parseInt((String)config.get(OFFSET));
   Date moment = new Date();
   Calendar cal;

    if(i == 0)
      return moment;

    cal = Calendar.getInstance();
    cal.setTime(moment);
    cal.add(Calendar.HOUR, i);
    return cal.getTime();
  }
 }
