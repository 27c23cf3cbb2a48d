/*
 * Integration tests that start the webapp under an embedded Jetty on a free loopback port, with a
 * GreenMail SMTP server, and drive the MailBoard servlet over HTTP. Each test writes its own
 * settings file into a shared temporary folder that is set as the servlet's configs parameter, and
 * passes that file's path as the config query parameter next to an act parameter. The helpers
 * build these queries, post forms and read back pages, redirect targets, thread pictures and
 * received mail. File boards store under a per-test temporary directory; database boards use an H2
 * file database set up by a SQL script.
 */
package com.lanbetra.mailboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import jakarta.mail.internet.MimeMessage;

import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The board's jobs over HTTP: the webapp of src/main/webapp served by Jetty,
 * mail received by GreenMail on loopback.
 */

class MailBoardServletTest
{
  /**
   * ServerSetupTest.SMTP listens on port 3025, the port written into every settings file; the
   * extension gives each test a fresh mail server by default, so received messages are counted per
   * test.
   */
  @RegisterExtension
  static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP);

  static Server server;
  static WebAppContext app;
  static String base;

  @TempDir
  Path tmp;

  // the folder of the settings files, in place of the one of web.xml
  @TempDir
  static Path configs;

  @BeforeAll
  static void start() throws Exception
  {
    // Port 0 lets the system choose a free port; the real one is read back from the connector for
    // base.
    server = new Server(new InetSocketAddress("localhost", 0));
    app = new WebAppContext("src/main/webapp", "/");
    // Classes are looked up on the test's class path before the webapp's own, so the webapp and
    // the tests share one set of classes.
    app.setParentLoaderPriority(true);
    server.setHandler(app);
    server.start();
    // Done after start, once the servlets of web.xml are registered and the MailBoard holder can
    // be found.
    settingsIn(configs);
    base = "http://localhost:"+((ServerConnector)server.getConnectors()[0]).getLocalPort()+"/mailboard";
  }

  static void settingsIn(Path dir)
  {
    // Has to be called again after each restart of the webapp, as the picture test does.
    app.getServletHandler().getServlet("MailBoard").setInitParameter("configs", dir.toString());
  }

  @AfterAll
  static void stop() throws Exception
  {
    server.stop();
  }

  // a settings file with the given lines, mail to GreenMail; its query part
  String board(String settings) throws IOException
  {
    Path cfg = Files.createTempFile(configs, "board", ".cfg");
    // Every board mails through GreenMail on port 3025 from board@localhost; the given lines add
    // storage and paging settings.
    Files.writeString(cfg, "mailhost=localhost\nport=3025\ndomain=localhost\nfrom=board@localhost\n"+settings+"\n");
    // The result is a query fragment such as config=/tmp/x/board123.cfg, which the tests join to
    // other parameters with &.
    return "config="+cfg;
  }

  String files() throws IOException
  {
    // With page=1 each page of a thread shows one top-level topic, which the paging test relies
    // on.
    return board("dir="+tmp+"\npage=1");
  }

  String h2(String driver, String url) throws IOException
  {
    return board("table=MailBoard\ndriver="+driver+"\nurl="+url);
  }

  // the page, or where it redirects to
  static String http(String query, String form) throws IOException
  {
    HttpURLConnection c = (HttpURLConnection)new URL(base+"?"+query).openConnection();
    // Redirects are not followed, so tests can compare the Location header itself.
    c.setInstanceFollowRedirects(false);

    // A form turns the request into a POST whose body is the already URL-encoded fields.
    if(form != null)
    {
      c.setDoOutput(true);
      try(OutputStream o = c.getOutputStream())
      {
        o.write(form.getBytes("UTF-8"));
      }
    }

    if(c.getResponseCode() == 302)
      return c.getHeaderField("Location");

    // Pages are read as ISO-8859-1; an error status makes getInputStream throw IOException, which
    // the database test expects.
    return new String(c.getInputStream().readAllBytes(), "ISO-8859-1");
  }

  static String newDiscussion(String cfg, String id) throws IOException
  {
    return newDiscussion(cfg, id, "Ann");
  }

  static String newDiscussion(String cfg, String id, String author) throws IOException
  {
    // a4 decodes to "Where?", CRLF, "At noon" and a5 to "ann@localhost, bob@localhost", so each
    // new discussion sends two mails.
    return http(cfg+"&act=nw", "id="+id+"&a2="+author+"&a3=Lunch&a4=Where%3F%0D%0AAt+noon&a5=ann%40localhost%2C+bob%40localhost");
  }

  // the id of the first message that the page links to
  static String firstMessage(String page)
  {
    // The first act=sw link on a thread page is the message that started the thread.
    Matcher m = Pattern.compile("act=sw&pr=(\\d+)").matcher(page);
    assertTrue(m.find(), page);
    return m.group(1);
  }

  static BufferedImage picture(String cfg, String id) throws IOException
  {
    return ImageIO.read(new URL(base+"?"+cfg+"&act=pc&id="+id));
  }

  @Test
  void mainScreenOffersTheNewDiscussionForm() throws IOException
  {
    String cfg = files();
    String page = http(cfg, null);

    assertTrue(page.contains("act=nw\">") && page.contains("name=\"a3\"") && page.contains("name=\"a5\""), page);
    // Takes the charset from the Content-Type header, e.g. "text/html; charset=ISO-8859-1" gives
    // "ISO-8859-1", so the accented name is encoded in the page's own charset.
    String charset = new URL(base+"?"+cfg).openConnection().getContentType().replaceAll(".*charset=", "");
    assertTrue(newDiscussion(cfg, "3", URLEncoder.encode("Ren\u00e9e", charset)).contains("New discussion is running"));
  }

  @Test
  void newDiscussionIsStoredAndMailedWithLinkAndPicture() throws Exception
  {
    String cfg = files();

    String page = newDiscussion(cfg, "42");
    assertTrue(page.contains("New discussion is running"), page);
    // A file board keeps discussion 42 under dir/42/42.
    assertTrue(Files.exists(tmp.resolve("42").resolve("42")));

    MimeMessage[] m = mail.getReceivedMessages();
    // GreenMail keeps one message per recipient, two here.
    assertEquals(2, m.length);
    assertEquals("board@localhost", m[0].getFrom()[0].toString());
    String body = GreenMailUtil.getBody(m[0]);
    // The mail links to the thread page (act=gt) and shows the thread picture (act=pc) as its
    // image.
    assertTrue(body.contains("<a href=\""+base+"?"+cfg+"&act=gt&id=42\"><img src=\""+base+"?"+cfg+"&act=pc&id=42\""), body);
  }

  @Test
  void newDiscussionNeedsMailToAndAMailServer() throws Exception
  {
    String cfg = files();

    // A lone "+" decodes to a blank, which counts as no recipient; then nothing is stored.
    assertTrue(http(cfg+"&act=nw", "id=1&a2=Ann&a3=Lunch&a4=x&a5=+").contains("Please, go back and fill 'Mail to' field"));
    assertFalse(Files.exists(tmp.resolve("1")));
    // With GreenMail stopped the servlet cannot connect to port 3025 and says so on the page.
    mail.stop();
    assertTrue(newDiscussion(cfg, "2").contains("Could not mail your message"));
  }

  @Test
  void postedTopicsAndRepliesShowInPages() throws IOException
  {
    String cfg = files();
    newDiscussion(cfg, "7");
    String first = firstMessage(http(cfg+"&act=gt&id=7", null));

    // Posting a reply redirects back to the thread page, with its parameters in this order.
    assertEquals(base+"?act=gt&"+cfg+"&id=7", http("id=7&"+cfg+"&act=pt&pr="+first, "a2=Bob&a3=Pizza&a4=ok"));
    // pr=0 posts a new top-level topic instead of a reply.
    http("id=7&"+cfg+"&act=pt&pr=0", "a2=Ann&a3=Dinner&a4=later");

    String page = http(cfg+"&act=gt&id=7", null);
    // Page 1 holds Lunch with Pizza in a nested list under it, plus a link to page 2.
    assertTrue(page.matches("(?s).*Lunch</a>.*<UL>\\s*<LI>.*Pizza</a>.*&pg=2\">2</a>.*"), page);
    assertFalse(page.contains("Dinner</a>"), page);
    page = http(cfg+"&act=gt&id=7&pg=2", null);
    assertTrue(page.contains("Dinner</a>") && !page.contains("Lunch</a>"), page);
    // A quote inside id must come back as &quot; in the page's links, never raw.
    page = http(cfg+"&act=gt&id=7\"&pg=2", null);
    assertTrue(page.contains("id=7&quot;&pg=1") && !page.contains("id=7\""), page);
  }

  @Test
  void messageIsShownAndQuotedInTheReplyForm() throws IOException
  {
    String cfg = files();
    newDiscussion(cfg, "8");
    String first = firstMessage(http(cfg+"&act=gt&id=8", null));
    http("id=8&"+cfg+"&act=pt&pr="+first, "a2=Bob&a3=Pizza&a4=ok");

    String page = http(cfg+"&act=sw&pr="+first+"&id=8", null);
    // Line breaks of the body become <br> when the message is shown.
    assertTrue(page.contains("<br>Where?\n<br>At noon") && page.contains("Pizza</a>"), page);
    page = http(cfg+"&act=rp&pr="+first+"&id=8", null);
    // The reply form fills in "Re:" plus the subject and quotes each body line with ">".
    assertTrue(page.contains("value=\"Re:Lunch\"") && page.contains(">Where?\n>At noon"), page);
  }

  @Test
  void threadPictureIsAGifAlsoAfterARestart() throws Exception
  {
    String cfg = files();
    newDiscussion(cfg, "9");

    BufferedImage im = picture(cfg, "9");
    assertEquals(500, im.getWidth());
    assertEquals(350, im.getHeight());

    // After the restart the configs parameter is set again and the thread page is fetched before
    // the picture is read.
    app.stop();
    app.start();
    settingsIn(configs);
    http(cfg+"&act=gt&id=9", null);
    assertEquals(500, picture(cfg, "9").getWidth());
  }

  @Test
  void settingsMustNameAConfigurationAndAStorage() throws IOException
  {
    // A missing config parameter and a file outside the configs folder both give the not-found
    // page.
    assertTrue(http("", null).contains("Could not find configuration file"));
    Path elsewhere = Files.writeString(tmp.resolve("board.cfg"), "dir="+tmp);
    assertTrue(http("config="+elsewhere, null).contains("Could not find configuration file"));
    // dir naming a folder that does not exist is refused as a persistence error.
    assertTrue(http(board("dir="+tmp.resolve("none")), null).contains("Check out persistence settings"));
  }

  @Test
  void databaseBoardStoresMailsShowsAndQuotes() throws Exception
  {
    // INIT runs the schema script on each connection to the H2 file database.
    String cfg = h2("org.h2.Driver", "jdbc:h2:"+tmp.resolve("db")+";INIT=RUNSCRIPT FROM 'src/main/config/mailboard.sql'");

    assertTrue(newDiscussion(cfg, "5").contains("New discussion is running"));
    assertEquals(2, mail.getReceivedMessages().length);
    String first = firstMessage(http(cfg+"&act=gt&id=5", null));
    http("id=5&"+cfg+"&act=pt&pr="+first, "a2=Bob&a3=Pizza&a4=ok");

    String page = http(cfg+"&act=sw&pr="+first+"&id=5", null);
    assertTrue(page.contains("<br>Where?") && page.contains("<br>At noon") && page.contains("Pizza</a>"), page);
    assertTrue(http(cfg+"&act=rp&pr="+first+"&id=5", null).contains(">Where?"));

    // a message that is not there: no page, and no connection left open
    assertThrows(IOException.class, () -> http(cfg+"&act=sw&pr=1&id=5", null));
    // Only this checking connection should be left in information_schema.sessions, so the count
    // must be 1.
    try(Connection c = DriverManager.getConnection("jdbc:h2:"+tmp.resolve("db")); ResultSet rs = c.createStatement().executeQuery("select count(*) from information_schema.sessions"))
    {
      rs.next();
      assertEquals(1, rs.getInt(1));
    }

    // a DataSource of the container, without a driver setting
    JdbcDataSource ds = new JdbcDataSource();
    ds.setURL("jdbc:h2:"+tmp.resolve("db"));
    // Binds the data source as jdbc/board in Jetty's JNDI, which the jndiname setting looks up
    // instead of driver and url.
    new Resource("jdbc/board", ds);
    assertTrue(newDiscussion(board("table=MailBoard\njndiname=jdbc/board"), "6").contains("New discussion is running"));
  }

  @Test
  void databaseErrorsArePagesOfTheirOwn() throws IOException
  {
    assertTrue(http(h2("no.such.Driver", "jdbc:h2:mem:x"), null).contains("Could not load JDBC driver"));
    // Nothing serves H2 on loopback port 1, so the connection fails.
    assertTrue(http(h2("org.h2.Driver", "jdbc:h2:tcp://localhost:1/none"), null).contains("Could not connect to database"));
  }
}
