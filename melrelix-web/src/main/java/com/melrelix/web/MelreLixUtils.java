/*
 * Keeps a per-user time zone and per-user browser cookies for the Vaadin UI. Cookies are read from
 * the current request but written by running JavaScript in the page, with values Base64 encoded
 * and names qualified by the signed-in user. getTimeZone looks in the session first, then in the
 * timezone cookie, and caches what it finds in the session. setTimeZone writes to both.
 */
package com.melrelix.web;

import com.melrelix.core.LogUtils;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TimeUtils;
import com.melrelix.messaging.CommandConnection;
import com.vaadin.server.Page;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinSession;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

import javax.servlet.http.Cookie;

import org.apache.logging.log4j.Logger;

public class MelreLixUtils {

  static final Logger logger = LogUtils.getLogger(MelreLixUtils.class);

  public static final String COOKIE_TIMEZONE = "timezone";

  private final static DateTimeFormatter expiryFormatter = DateTimeFormatter.ofPattern("EEE, dd-MMM-YYYY HH:mm:ss 'GMT'");

  private final static String PREFIX = "melrelix.";

  public final static String ADMIN_ROLE = "admin";

  public final static String SIGNUP_ALLOWED = PREFIX + "signup";

  /**
   * With failsafe set, a zone found in neither the session nor the cookie falls back to the JVM
   * default, which is not cached; without failsafe, null is returned.
   */
  public static TimeZone getTimeZone(Page page, boolean failsafe) {
    TimeZone timeZone = null;
    VaadinSession session = VaadinSession.getCurrent();
    if (session != null) {
      timeZone = session.getAttribute(TimeZone.class);
    }
    if (timeZone == null) {
      VaadinRequest request = VaadinService.getCurrentRequest();
      if (request != null) {
        if (page != null) {
          final String id = getCookieValue(page, COOKIE_TIMEZONE);
          if (id != null) {
            timeZone = TimeUtils.getTimeZone(id);
          }
        }
      }
      if (timeZone != null) {
        if (session != null) {
          session.setAttribute(TimeZone.class, timeZone);
        }
      }
    }
    return (timeZone == null && failsafe) ? TimeZone.getDefault() : timeZone;
  }

  public static void setTimeZone(Page page, TimeZone timeZone) {
    VaadinSession session = VaadinSession.getCurrent();
    if (session == null) {
      logger.warn("session is null setting timezone");
      return;
    }
    if (timeZone == null) {
      logger.error("timezone is null setting default");
      timeZone = TimeZone.getDefault();
    }
    // This is a reference comparison, so the attribute is replaced unless this very object is
    // already stored.
    if (session.getAttribute(TimeZone.class) != timeZone) {
      session.setAttribute(TimeZone.class, timeZone);
    }
    if (page != null) {
      setCookie(page, COOKIE_TIMEZONE, timeZone.getID());
    }
  }

  /**
   * Matches the user-qualified name from getCookieKey, so the lookup only finds cookies written
   * under the same login.
   */
  public static Cookie getCookie(String key) {
    // Reads only the cookies sent with the current request, so a value written by setCookie is
    // visible from the next request on.
    final VaadinRequest request = VaadinService.getCurrentRequest();
    if (request != null) {
      key = getCookieKey(key);
      Cookie[] cookies = request.getCookies();
      if (cookies != null) {
        for (Cookie cookie : cookies) {
          if (cookie.getName().equals(key)) {
            return cookie;
          }
        }
      }
    }
    return null;
  }

  /**
   * When the session holds a connection, the key gets a prefix and the user name, with every
   * character outside letters, digits and underscore turned into "-". For example, key "timezone"
   * and user "ops.team" give "bc-timezone-ops-team". Without a connection the key is used as is.
   */
  public static String getCookieKey(String key) {
    final VaadinSession session = VaadinSession.getCurrent();
    final CommandConnection connection =
        session != null ? session.getAttribute(CommandConnection.class) : null;
    return connection != null ? String.format("bc-%s-%s", key, connection.getUserName().replaceAll("[^a-zA-Z_0-9]", "-"))
        : key;
  }

  private static String getCookieExpiry() {
    // set expiry in 1 year
    return expiryFormatter.format(ZonedDateTime.now().plusYears(1));
  }

  public static String getCookieValue(Page page, String key) {
    final Cookie cookie = getCookie(key);
    String value = cookie != null ? cookie.getValue() : null;
    // Rewriting the cookie also renews its one-year expiry each time the value is read.
    if (value != null) {
      value = StringUtils.fromBase64(value);
      // reset the cookie to ensure Base64
      setCookie(page, key, value);
    }
    return value;
  }

  /**
   * A null value writes an empty cookie value, and without a page nothing is written, only logged.
   */
  public static void setCookie(Page page, String key, String value) {
    final String cookie = String.format(
        "%s=%s; path=/; expires=%s;",
        getCookieKey(key),
        value != null ? StringUtils.toBase64(value) : "",
        getCookieExpiry());
    if (page != null) {
      page.getJavaScript().execute(String.format("document.cookie = '%s';", cookie));
    } else {
      logger.warn("Null page");
    }
  }

}
