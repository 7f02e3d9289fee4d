/*
 * Vaadin servlet mapped to every path, serving the console UI. service intercepts two kinds of
 * request first: echo paths go to EchoRequest while echo is enabled, and GET requests under /docs
 * are answered from classpath resources below "share". Everything else goes to Vaadin. init
 * decides from configuration whether the cluster connection, user service and Stripe service
 * exist, and destroy closes the connection. Each new session gets a bootstrap listener that adds a
 * viewport tag, scripts and a stylesheet to the host page.
 */
package com.melrelix.web;

import com.melrelix.core.Configs;
import com.melrelix.core.FileUtils;
import com.melrelix.core.IOUtils;
import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.user.UserService;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Connection;
import com.melrelix.messaging.ConnectionException;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.WebConnection;
import com.melrelix.stripe.StripeService;
import com.stripe.Stripe;
import com.stripe.exception.StripeException;
import com.vaadin.annotations.VaadinServletConfiguration;
import com.vaadin.server.BootstrapFragmentResponse;
import com.vaadin.server.BootstrapPageResponse;
import com.vaadin.server.Page;
import com.vaadin.server.SessionInitListener;
import com.vaadin.server.VaadinServlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;

@WebServlet(
    name = "MelreLix",
    description = "MelreLix console",
    value = "/*",
    asyncSupported = true)
@VaadinServletConfiguration(productionMode = true, ui = UserUI.class)
public class Servlet extends VaadinServlet {

  static final Logger logger = LogUtils.getLogger(Servlet.class);

  public static final String METHOD_GET = "GET";
  public static final String DOCS_PATH = "/docs/";
  public static final String DOCS_DIR = "/docs";
  public static final String ECHO_PATH = "/echo/";
  public static final String ECHO_DIR = "/echo";
  public static final String SHARE_PATH = "share";

  public static String DEFAULT_SUFFIX = "txt";
  public static String DEFAULT_FILE = "index.html";
  /**
   * Resolves to "share/docs/index.html". getFile answers 404 rather than redirecting when this
   * file is missing, which keeps the docs redirect from looping.
   */
  public static String DEFAULT_PATH = SHARE_PATH + DOCS_PATH + DEFAULT_FILE;

  /**
   * Maps a file suffix to the content type getFile sends; any suffix not listed here makes getFile
   * answer 500.
   */
  private static Map<String, String> mimeTypes = new HashMap<>();
  static {
    // documents + images
    mimeTypes.put("css", "text/css");
    mimeTypes.put("html", "text/html");
    mimeTypes.put("ico", "image/x-icon");
    mimeTypes.put("png", "image/png");
    mimeTypes.put("txt", "text/plain");
    // fonts + scripts
    mimeTypes.put("js", "application/javascript");
    mimeTypes.put("eot", "application/vnd.ms-fontobject");
    mimeTypes.put("otf", "application/font-sfnt");
    mimeTypes.put("svg", "image/svg+xml");
    mimeTypes.put("ttf", "application/font-ttf");
    mimeTypes.put("woff", "application/font-woff");
    mimeTypes.put("woff2", "application/font-woff2");
    // add bundle
    Localise.addBundle("bc-webapp");
  }

  private ClassLoader resourceLoader;

  /**
   * Starts true, but init replaces it with the melrelix.echo setting, so echo is off unless that
   * setting is TRUE.
   */
  private boolean echoEnabled = true;

  private WebConnection connection;

  private StripeService stripeService;
  private UserService userService;

  public Servlet() {
    super();
    // set the name before anything is run
    System.setProperty("program.name", "bc-web");
    // init program and timezone (default)
    Program.setMainClass(getClass());
    TimeUtils.initDefaultTimeZone();
    // set client properties, host and port
    NetUtils.setDefaultHostName(Hazelcast.DEFAULT_HOST);
    NetUtils.setDefaultPort(Hazelcast.DEFAULT_PORT);
    // log
    if (Configs.hasService()) {
      LogUtils.consolePrint(logger, "Configuration service: " + Configs.getService().getServiceDescription());
    }
    logger.info(Program.getName() + " " + Program.getVersion());
    logger.info(Program.getCopyright());
  }

  @Override
  public String getServletInfo() {
    return String.format(
        "%s %s %s %s",
        Program.getVendor(),
        Program.getName(),
        Program.getVersion(),
        Program.getCopyright());
  }

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    // Set per request so that Localise messages built later on this thread, including those in
    // EchoRequest, use the caller's locale.
    Localise.setThreadLocale(request.getLocale());
    final String path = request.getPathInfo();
    // Matches paths ending in /echo or containing /echo/, such as "/echo" or "/api/echo/x".
    if (echoEnabled && (path.endsWith(ECHO_DIR) || path.contains(ECHO_PATH))) {
      new EchoRequest(request, response);
      return;
    }
    if (request.getMethod().equals(METHOD_GET)) {
      // lastIndexOf drops any prefix before the docs segment, so "/app/docs/guide.css" becomes
      // "/docs/guide.css".
      final int i = path.lastIndexOf(DOCS_PATH);
      if (i >= 0) {
        getFile(path.substring(i), response);
        return;
      }
      // A bare /docs is served as /docs/, which is the default index file.
      if (path.endsWith(DOCS_DIR)) {
        getFile(DOCS_PATH, response);
        return;
      }
    }
    super.service(request, response);
  }

  @Override
  protected void servletInitialized() throws ServletException {
    super.servletInitialized();
    // Registered after super.servletInitialized, when getService has a service to attach the
    // listener to.
    getService().addSessionInitListener((SessionInitListener & Serializable) (event) -> {
      // add bootstrap listener for each session
      event.getSession().addBootstrapListener(new BootstrapListener());
    });
  }

  @Override
  public void init(ServletConfig servletConfig) throws ServletException {
    super.init(servletConfig);
    this.resourceLoader = Thread.currentThread().getContextClassLoader();
    // Only a Boolean TRUE enables the cloud services. In every other case both stay null, so
    // callers of getUserService and getStripeService must handle null.
    if (Boolean.TRUE.equals(Configs.get("MELRELIX_CLOUD"))) {
      try {
        // the user service works on the cluster's maps, so the cluster comes first
        initHazelcast();
        this.userService = UserService.getService();
        this.stripeService = new StripeService();
        // stripe.api.base (system property or STRIPE_API_BASE), if set, points stripe-java at
        // another Stripe API server, such as the stand-in in stubs/stripe
        String stripeApiBase = Configs.get("stripe.api.base");
        if (!StringUtils.isNullOrEmpty(stripeApiBase)) Stripe.overrideApiBase(stripeApiBase);
      } catch (ServiceException | StripeException e) {
        // Wrapping the exception in ServletException makes the container fail this servlet's
        // initialisation.
        throw new ServletException(e);
      }
    } else {
      this.userService = null;
      this.stripeService = null;
    }
    echoEnabled = Boolean.TRUE.equals(Configs.get("melrelix.echo"));
  }

  @Override
  public void destroy() {
    super.destroy();
    if (connection != null) {
      // A connection that is already closing is left to finish, and the reference to it is kept.
      if (!connection.isClosing()) {
        connection.close();
        connection = null;
      }
    }
  }

  /**
   * Creates a WebConnection when not clustered and none that is still connected is held. A
   * failure is only logged, so connection may stay null.
   */
  private void initHazelcast() {
    if (!Configs.isClustered() && (connection == null || !connection.isConnected())) {
      try {
        connection = new WebConnection(null);
      } catch (Exception e) {
        Localise.logError(logger, e, "Could not connect to MelreLix server/s - %1$s", e.getMessage());
      }
    }
  }

  public CommandConnection getConnection(String userName, String password) throws ConnectionException {
    // Creates the shared connection if it is missing; a failure there is only logged, and
    // authentication is still attempted.
    initHazelcast();
    InetSocketAddress clientAddress = null;
    try {
      // The browser's address is recorded with port 0, and an address that cannot be parsed leaves
      // it null. Page.getCurrent must be set, so this only works while a UI request is active.
      clientAddress = new InetSocketAddress(Page.getCurrent().getWebBrowser().getAddress(), 0);
    } catch (Exception e) {
      logger.warn("could not parse {} - {}", Page.getCurrent().getWebBrowser().getAddress(), e.getMessage());
    }
    try {
      return new CommandConnection(userName, password, Connection.Type.WEB, null, clientAddress);
    } catch (ConnectionException e) {
      // A failed authentication is logged with the user name and rethrown to the caller.
      logger.warn("could not authenticate {} - {}", userName, e.getMessage());
      throw e;
    }
  }

  /**
   * Maps a docs path onto a classpath resource: "/docs/" becomes "share/docs/index.html" and
   * "/docs/a.png" becomes "share/docs/a.png". Paths with a ".." segment get 404 and unknown
   * suffixes get 500. A missing resource redirects to /docs/, except the default file itself,
   * which gets 404.
   */
  private void getFile(String path, HttpServletResponse response) throws IOException {
    path = SHARE_PATH + path;
    if (path.endsWith("/")) {
      // default file
      path += DEFAULT_FILE;
    }
    // Checked before any resource lookup, so a path with a ".." segment, split by either / or \,
    // never reaches the class loader.
    if (hasParentSegment(path)) {
      logger.warn("File not found - {}", path);
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    String suffix = FileUtils.getSuffix(new File(path));
    // A file without a suffix is served as txt, that is text/plain.
    if (StringUtils.isNullOrEmpty(suffix)) {
      suffix = DEFAULT_SUFFIX;
      logger.warn("{} has no suffix, defaulting to {}", path, suffix);
    }
    final String type = mimeTypes.get(suffix);
    if (type == null) {
      logger.error("Unsupported name type - {}", suffix);
      response.sendError(
          HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          String.format("Unsupported name type - %s", suffix));
    } else {
      final InputStream in = resourceLoader.getResourceAsStream(path);
      if (in == null) {
        if (path.equals(DEFAULT_PATH)) {
          response.sendError(HttpServletResponse.SC_NOT_FOUND);
          logger.error("File not found - {}", path);
        } else {
          response.sendRedirect(DOCS_PATH);
          logger.warn("File not found - {} - redirecting to {}", path, DOCS_PATH);
        }
      } else {
        response.setContentType(type);
        try {
          // The resource is read whole so that its full size is known.
          final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
          IOUtils.copy(in, buffer);
          response.setContentLength(buffer.size());
          buffer.writeTo(response.getOutputStream());
        } catch (IOException e) {
          logger.error("Unexpected exception reading {} - {}", path, e.getMessage());
        } finally {
          try {
            in.close();
          } catch (IOException e) {
            logger.error("Unexpected exception closing {}", path);
          }
        }
      }
    }
  }

  /**
   * Splits on both / and \, so "share/docs/../x" and "share\docs\..\x" are both caught.
   */
  private static boolean hasParentSegment(String path) {
    for (String segment : path.split("[/\\\\]")) {
      if (segment.equals("..")) {
        return true;
      }
    }
    return false;
  }

  public StripeService getStripeService() {
    return stripeService;
  }

  public UserService getUserService() {
    return userService;
  }

  /**
   * servletInitialized adds one of these to every session. Only the full bootstrap page is
   * changed; fragments are left alone.
   */
  private static class BootstrapListener implements com.vaadin.server.BootstrapListener {

    @Override
    public void modifyBootstrapFragment(BootstrapFragmentResponse response) {
      // noop
    }

    @Override
    public void modifyBootstrapPage(BootstrapPageResponse response) {
      Document d = response.getDocument();
      Element head = d.head();
      // viewport tag
      Element e = new Element(Tag.valueOf("meta"), "");
      e.attr("name", "viewport");
      e.attr("content", "width=device-width, initial-scale=1.0");
      head.appendChild(e);
      // js scripts
      String path = String.format("./%s/melrelix/", "VAADIN/themes");
      String jspath = path + "js/";
      // The order matters: the scripts load in sequence, and the libraries come before
      // melrelix.js.
      for (String script : new String[] {
          "jquery-2.1.4.min.js",
          "jstz-1.0.4.min.js",
          "vis-4.16.1.melrelix.js",
          "purl-2.3.1.js",
          "melrelix.js" }) {
        Element t = new Element(Tag.valueOf("script"), "");
        t.attr("src", jspath + script);
        t.attr("type", "text/javascript");
        head.appendChild(t);
      }
      // css styles
      String csspath = path + "css/";
      for (String style : new String[] {
          "vis-4.16.1.min.css" }) {
        Element t = new Element(Tag.valueOf("link"), "");
        t.attr("href", csspath + style);
        t.attr("type", "text/css");
        t.attr("rel", "stylesheet");
        head.appendChild(t);
      }
    }

  }

}
