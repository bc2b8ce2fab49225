package com.cj.jscall;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Scanner;
import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the tag in embedded Tomcat, from the web app's tag descriptor and pages, with the test
 * pages of src/test/webapp laid over them.
 */
public class JscallTagTest {

  /** Container serving the web app */
  private static Tomcat tomcat;

  /**
   * Start the container on a free port
   * @throws Exception possible exceptions
   */
  @BeforeClass
  public static void start() throws Exception {
    tomcat = new Tomcat();
    tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
    tomcat.setPort(0);
    tomcat.getConnector();
    Context context = tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
    WebResourceRoot root = new StandardRoot(context);
    root.addPostResources(new DirResourceSet(root, "/", new File("src/test/webapp").getAbsolutePath(), "/"));
    context.setResources(root);
    tomcat.start();
  }

  /**
   * Stop the container
   * @throws Exception possible exceptions
   */
  @AfterClass
  public static void stop() throws Exception {
    tomcat.stop();
  }

  /**
   * Request a page
   * @param path String path and query
   * @param agent String User-Agent header, or null for none
   * @return String the whole answer
   * @throws IOException possible exceptions
   */
  private static String get(String path, String agent) throws IOException {
    try (Socket socket = new Socket("localhost", tomcat.getConnector().getLocalPort())) {
      String head = "GET " + path + " HTTP/1.0\r\n" + (agent == null ? "" : "User-Agent: " + agent + "\r\n");
      socket.getOutputStream().write((head + "\r\n").getBytes("UTF-8"));
      return new Scanner(socket.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }
  }

  /** Other browsers get a placeholder whose src the function sets */
  @Test
  public void otherBrowserSetsPlaceholderSrc() throws IOException {
    String page = get("/", "Mozilla/5.0 Chrome/120.0");
    assertTrue(page.contains("<script type=\"text/javascript\" id=\"jsclltgcj20050\"></script>"));
    assertTrue(page.contains("var jsclltgcj2005c0=1;\nfunction hello(){\nvar jsclltgcj20050='answer.jsp';"));
    assertTrue(page.contains("jsclltgcj20050+='count='+jsclltgcj2005c0;jsclltgcj2005c0+=1;"));
    assertTrue(page.contains("jsclltgcj20050+=hello.arguments[cnt];"));
    assertTrue(page.contains("jsclltgcj20050+=escape(hello.arguments[cnt]);"));
    assertTrue(page.contains("document.getElementById('jsclltgcj20050').src=jsclltgcj20050;}"));
    assertFalse(page.contains("createElement"));
  }

  /** Firefox gets a new script element on every call */
  @Test
  public void firefoxAppendsScript() throws IOException {
    String page = get("/", "Mozilla/5.0 Gecko/20100101 Firefox/128.0");
    assertTrue(page.contains("s = document.createElement('script');\ns.setAttribute('src',jsclltgcj20050);"));
    assertTrue(page.contains("document.body.appendChild(s);}"));
    assertFalse(page.contains(".src=jsclltgcj20050"));
  }

  /** Each tag of a request has its own index, and its body is dropped */
  @Test
  public void tagsInOneRequestHaveOwnIndexes() throws IOException {
    String page = get("/", "Mozilla/5.0 Chrome/120.0");
    assertTrue(page.contains("<script type=\"text/javascript\" id=\"jsclltgcj20051\"></script>"));
    assertTrue(page.contains("var jsclltgcj2005c1=1;\nfunction add(){\nvar jsclltgcj20051='answer.jsp?op=add';"));
    assertFalse(page.contains("jsclltgcj20052"));
    assertFalse(page.contains("body is read and dropped"));
  }

  /** The URL is escaped inside its literal, and a missing URL is written as 'null' */
  @Test
  public void urlIsEscapedOrNull() throws IOException {
    String page = get("/rules.jsp?url=a%27%22%3C%3E%26b", "x");
    assertTrue(page.contains("var jsclltgcj20050='a\\u0027\\u0022\\u003c\\u003e\\u0026b';"));
    assertTrue(get("/rules.jsp", "x").contains("var jsclltgcj20050='null';"));
  }

  /** A request with no User-Agent gets the placeholder branch */
  @Test
  public void missingUserAgentSetsPlaceholderSrc() throws IOException {
    assertTrue(get("/", null).contains("document.getElementById('jsclltgcj20050').src=jsclltgcj20050;}"));
  }
}
