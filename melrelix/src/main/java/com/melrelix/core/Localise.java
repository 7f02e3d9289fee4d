/*
 * Translates message text by using the text itself as the key in resource bundles for the calling
 * thread's locale, then applies String.format to the result, with helpers that print it or send it
 * to a log4j Logger. Three pieces of static state work together: the ordered set of registered
 * bundle names, a lazily built Bundles object per locale that searches those bundles and caches
 * each answer, and a per-thread locale that defaults to the JVM default. addBundle and
 * format(String) are synchronized on the class, so registering a bundle and looking up text never
 * overlap. Text with no translation falls back to the key, so callers always get usable output.
 */
package com.melrelix.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class Localise
{
  static final Logger         logger        = LogUtils.getLogger(Localise.class);

  /**
   * Base names kept in registration order; each Bundles adds them in this order, so when two
   * bundles share a key the one registered earlier wins.
   */
  private static Set<String>        bundleNames   = new LinkedHashSet<String>();
  /**
   * One Bundles per locale, created on that locale's first lookup in format(String) and extended
   * by addBundle; it is only touched inside those two synchronized methods.
   */
  private static Map<Locale,Bundles> localeBundles = new HashMap<Locale,Bundles>();
  /**
   * Each thread gets its own locale, which setThreadLocale and resetThreadLocale change without
   * affecting other threads.
   */
  private static ThreadLocale threadLocale = new ThreadLocale();

  /**
   * getCallingClassName matches this as a prefix, so the frames of nested classes such as
   * Localise$Bundles are skipped as well.
   */
  private static String className = Localise.class.getName();

  /*----------------------------------------------------------------------------------------------------------------*/
  static
  {
      // Registered when the class loads, so this bundle comes first in every locale's search
      // order.
      addBundle("Bliss-core");
  }
  
  /*----------------------------------------------------------------------------------------------------------------*/
  public static synchronized void addBundle(String bundleName)
  {
    // add returns false for a name already present, so a duplicate call does nothing; a new name
    // is appended to each locale already built, and locales built later pick it up in
    // format(String).
    if (bundleNames.add(bundleName))
    {
      for (Bundles bundles : localeBundles.values())
      {
        bundles.addBundle(bundleName);
      }
    }
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static synchronized String format(String format)
  {
    // Finds or builds the Bundles for the current thread's locale; a new one receives every
    // registered name in order before it is cached, so each locale searches the same bundles in
    // the same order.
    Locale locale = threadLocale.get();
    Bundles bundles = localeBundles.get(locale);
    if (bundles == null)
    {
      bundles = new Bundles(locale);
      for (String bundleName : bundleNames)
      {
        bundles.addBundle(bundleName);
      }
      localeBundles.put(locale,bundles);
    }
    return bundles.format(format);
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static String format(
    String format,
    Object... args)
  {
    try
    {
      // The key is translated first and the arguments are applied to the translation, so a
      // translation may reorder them with positional specifiers such as %2$s.
      return String.format(format(format),args);
    }
    catch (Exception exception)
    {
      // Any formatting failure, for example format("%1$d","x") raising
      // IllegalFormatConversionException, is logged, and the untranslated, unformatted key is
      // returned.
      logger.error("unexpected error formatting \"{}\" - {}",format,exception.getMessage());
      return format;
    }
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static void print(
    String format,
    Object... args)
  {
    // Same as the PrintStream overload, writing to System.out.
    print(System.out,format,args);
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static void print(
    PrintStream printStream,
    String format,
    Object... args)
  {
    printStream.print(format(format,args));
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static void println(
    String format,
    Object... args)
  {
    println(System.out,format,args);
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static void println(
    PrintStream printStream,
    String format,
    Object... args)
  {
    printStream.println(format(format,args));
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static void logFatal(
    Logger logger,
    String format,
    Object... args)
  {
    // Each level-specific wrapper passes a null exception when none is given, and log then uses
    // the logger call that takes no Throwable.
    log(logger,Level.FATAL,null,format,args);
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static void logFatal(
    Logger logger,
    Exception exception,
    String format,
    Object... args)
  {
    log(logger,Level.FATAL,exception,format,args);
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static void logError(
    Logger logger,
    String format,
    Object... args)
  {
    log(logger,Level.ERROR,null,format,args);
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static void logError(
    Logger logger,
    Exception exception,
    String format,
    Object... args)
  {
    log(logger,Level.ERROR,exception,format,args);
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static void logWarn(
    Logger logger,
    String format,
    Object... args)
  {
    log(logger,Level.WARN,null,format,args);
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static void logWarn(
    Logger logger,
    Exception exception,
    String format,
    Object... args)
  {
    log(logger,Level.WARN,exception,format,args);
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static void logInfo(
    Logger logger,
    String format,
    Object... args)
  {
    log(logger,Level.INFO,null,format,args);
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static void logInfo(
    Logger logger,
    Exception exception,
    String format,
    Object... args)
  {
    log(logger,Level.INFO,exception,format,args);
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static void logDebug(
    Logger logger,
    String format,
    Object... args)
  {
    log(logger,Level.DEBUG,null,format,args);
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static void logDebug(
    Logger logger,
    Exception exception,
    String format,
    Object... args)
  {
    log(logger,Level.DEBUG,exception,format,args);
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static void logTrace(
    Logger logger,
    String format,
    Object... args)
  {
    log(logger,Level.TRACE,null,format,args);
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static void logTrace(
    Logger logger,
    Exception exception,
    String format,
    Object... args)
  {
    log(logger,Level.TRACE,exception,format,args);
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static void log(
    Logger logger,
    Level  level,
    String format,
    Object... args)
  {
    log(logger,level,null,format,args);
  }

  public static void log(
    Logger logger,
    Level level,
    Exception exception,
    String format,
    Object... args)
  {
    // Checking the level first skips the bundle lookup and String.format entirely when the message
    // would be discarded.
    if (logger.isEnabled(level))
    {
      if (exception == null)
      {
        logger.log(level,format(format,args));
      }
      else
      {
        logger.log(level,format(format,args),exception);
      }
    }
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  private static class Bundles
  {
    /**
     * Locale used for every getBundle call made by this instance.
     */
    private Locale locale;
    /**
     * Bundles in search order; the set drops a bundle instance already present.
     */
    private Set<ResourceBundle> bundles = new LinkedHashSet<ResourceBundle>();
    /**
     * Cache from key to resolved text, including misses stored as the key itself, so each key is
     * searched at most once until the cache is cleared.
     */
    private Map<String,String> formats = new HashMap<>();

    /*--------------------------------------------------------------------------------------------------------------*/
    public Bundles(Locale locale)
    {
      this.locale = locale;
    }

    /*--------------------------------------------------------------------------------------------------------------*/
    public void addBundle(String bundleName)
    {
      try
      {
        // The cache is cleared only when the set actually grows, because the new bundle may now
        // supply keys that were cached as misses or as empty values.
        if (bundles.add(ResourceBundle.getBundle(bundleName,locale,new UTF8Control())))
        {
          formats.clear();
        }
      } 
      catch (MissingResourceException exception)
      {
        // No properties file was found for the name, the locale or any fallback; the bundle is
        // skipped with a warning, and later lookups run without it.
        logger.warn(exception.getMessage());
      }
    }

    /*--------------------------------------------------------------------------------------------------------------*/
    public String format(String format)
    {
      // Bundles are searched in order. A MissingResourceException only means this bundle lacks the
      // key, and an empty value keeps the search going, so a later bundle can fill it. For
      // example, if A maps "Save" to "" and B maps it to "Speichern", the result is "Speichern".
      String result = formats.get(format);
      if (result == null)
      {
        for (ResourceBundle bundle : bundles)
        {
          try
          {
            result = bundle.getString(format);
            if (result.length() > 0)
            {
              break;
            }
          } 
          catch (MissingResourceException exception)
          {
          }
        }
        // A null result means no bundle had the key: the missing key is logged with the first
        // caller outside this class, and the key is used. Because the result is then cached, the
        // message appears once per key and locale until addBundle clears the cache.
        if (result == null)
        {
          logger.info(String.format("%1$s.(%2$s) missing (%3$s)",getCallingClassName(),locale.toString(),format));
          result = format;
        }
        else if (result.length() < 1)
        {
          // Every bundle that had the key gave an empty value, so the key is used instead of blank
          // text.
          result = format;
        }
        formats.put(format,result);
      }
      return result;
    }
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  private static class ThreadLocale extends ThreadLocal<Locale>
  {
    @Override
    protected Locale initialValue() 
    {
      // Read on a thread's first get and again after remove, so a thread picks up the JVM default
      // locale as it stands at that time.
      return Locale.getDefault();
    }
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static void setThreadLocale(Locale locale)
  {
    // A null locale means return to the default rather than storing null.
    if (locale != null)
    {
      threadLocale.set(locale);
    }
    else
    {
      resetThreadLocale();
    }
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  private static String getCallingClassName()
  {
    StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    // Index 0 is normally Thread.getStackTrace and index 1 this method. Frames belonging to this
    // class are then skipped, so the name returned is the outside code that asked for the
    // translation.
    for (int i = 2; i < stack.length; i++)
    {
      String name = stack[i].getClassName();
      if (!name.startsWith(Localise.className))
      {
        return name;
      }
    }
    // Returned when every remaining frame belongs to this class.
    return "unknown class";
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static void resetThreadLocale()
  {
    threadLocale.remove();
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  private static class UTF8Control extends ResourceBundle.Control
  {
    @Override
    public ResourceBundle newBundle (
      String baseName,
      Locale locale,
      String format,
      ClassLoader loader,
      boolean reload) throws IOException
    {
      // Uses the standard naming, so base "msgs" with locale fr_FR looks for
      // "msgs_fr_FR.properties".
      String bundleName = toBundleName(baseName,locale);
      String resourceName = toResourceName(bundleName,"properties");
      ResourceBundle bundle = null;
      InputStream stream = null;
      if (reload)
      {
        // On a reload, the resource is read through a connection with caching turned off, so a
        // changed file is read again rather than served from a cached copy.
        URL url = loader.getResource(resourceName);
        if (url != null)
        {
          URLConnection connection = url.openConnection();
          if (connection != null)
          {
            connection.setUseCaches(false);
            stream = connection.getInputStream();
          }
        }
      }
      else
      {
        stream = loader.getResourceAsStream(resourceName);
      }
      if (stream != null)
      {
        try
        {
          // The reader decodes the file explicitly as UTF-8, so non-ASCII text can be written in
          // properties files directly.
          bundle = new PropertyResourceBundle(new InputStreamReader(stream,StandardCharsets.UTF_8));
        }
        finally
        {
          // The stream is closed in finally, whether or not parsing succeeds.
          stream.close();
        }
      }
      // Returning null when no stream was found tells ResourceBundle to go on to the next
      // candidate locale.
      return bundle;
    }
  }
}
