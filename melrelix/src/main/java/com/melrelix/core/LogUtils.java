/*
 * Chooses the log4j configuration before any logger is created, then hands out loggers and prints
 * which configuration is in use. The static block routes java.util.logging through log4j and,
 * unless a configuration file is already named by system property or environment variable, takes
 * one from the LOG4J_CONFIGURATION variable or the classpath. A missing file configuration can be
 * created, and an empty one named log4j2.yaml is filled from the bundled default. The result is
 * published as the log4j.configurationFile property and kept in configURL for
 * consolePrintConfigURL. Classes get their loggers through getLogger here, so this class is
 * initialised, and these properties are set, before log4j configures itself.
 */
package com.melrelix.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogUtils
{
  /**
   * Environment variable that names the configuration as a URL or a file path.
   */
  public static final String LOG4J_CONFIGURATION      = "LOG4J_CONFIGURATION";

  public static final String LOG4J_CONFIGURATION_FILE = "log4j.configurationFile";
  public static final String LOG4J_CONFIGURATION_FILE_ENV = "LOG4J_CONFIGURATION_FILE";
  public static final String LOG4J_YAML = "log4j2.yaml";
  
  /**
   * Configuration chosen by the static block, or null when log4j's own defaults apply.
   */
  private static URL configURL = null;
  
  /*----------------------------------------------------------------------------------------------------------------*/
  static
  {
    // Must be set before java.util.logging's LogManager is first used, so that JUL output reaches
    // log4j.
    System.setProperty("java.util.logging.manager","org.apache.logging.log4j.jul.LogManager");

    // An explicit log4j setting, by property or environment variable, takes precedence, and then
    // the whole block leaves configuration alone.
    boolean standardConfig = System.getProperty(LOG4J_CONFIGURATION_FILE) == null && System.getenv(LOG4J_CONFIGURATION_FILE_ENV) == null;
    if (standardConfig)
    {
      File configFile = null;
      String configName = System.getenv(LOG4J_CONFIGURATION);
      if (configName != null && !configName.isEmpty())
      {
        try
        {
          // The value is tried as a URL first; a plain path such as "conf/log.yaml" throws
          // MalformedURLException and is turned into a file: URL below.
          configURL = new URL(configName);
        }
        catch (MalformedURLException exception)
        {
          try
          {
            configURL = new File(configName).toURI().toURL();
          }
          catch (MalformedURLException ex)
          {
            System.err.println(String.format("Cannot create log4j configuration URL from %1$s, using defaults - %2$s",configName,ex.getMessage()));
          }
        }
        if (configURL != null && configURL.getProtocol().equalsIgnoreCase("file"))
        {
          // The checks below apply only to local files. A missing file is created empty when its
          // directory is writable, so the copy step can fill it; an existing file that cannot be
          // read falls back to defaults.
          configFile = new File(configURL.getPath());
          if (!configFile.exists())
          {
            File configDir = configFile.getParentFile();
            if (configDir.exists() && configDir.canWrite())
            {
              try
              {
                configFile.createNewFile();
              }
              catch (IOException exception2)
              {
                System.err.println(String.format("Cannot create log4j configuration file %1$s, using defaults.",configName));
                configURL = null;
              }
            }
          }
          else if (!configFile.canRead())
          {
            System.err.println(String.format("Cannot read log4j properties file %s, using defaults.",configName));
            configURL = null;
          }
        }
      }
      else
      {
        // With no variable set, a log4j2.yaml on the classpath is used if present; configFile
        // stays null, so the copy step is skipped.
        configURL = Thread.currentThread().getContextClassLoader().getResource(LOG4J_YAML);
      }
      // Only an empty, writable file named log4j2.yaml is seeded from the bundled resource, so an
      // edited file is never overwritten.
      if (configFile != null && configFile.getName().equals(LOG4J_YAML) && 
          configFile.exists() && configFile.length() == 0 && configFile.canWrite())
      {
        // copy defaults
        try
        {
          copyResource(LOG4J_YAML,configFile);
        }
        catch (IOException exception)
        {
          System.err.println(String.format("Could not initialise log4j configuration file %1$s - %2$s",configFile.toPath(),exception.getMessage()));
          configURL = null;
        }
      }
      if (configURL != null)
      {
        // Published as the log4j.configurationFile system property, which log4j reads when it
        // configures itself.
        System.setProperty(LOG4J_CONFIGURATION_FILE,configURL.toString());
      }
    }
  }
 
  /*----------------------------------------------------------------------------------------------------------------*/  
  public static URL getConfigURL()
  {
    return configURL;
  }

  /*----------------------------------------------------------------------------------------------------------------*/  
  public static Logger getLogger(Class clazz)
  {
    return LogManager.getLogger(clazz);
  }

  /*----------------------------------------------------------------------------------------------------------------*/  
  public static Logger getLogger(String name)
  {
    return LogManager.getLogger(name);
  }
  
  /*----------------------------------------------------------------------------------------------------------------*/
  public static void consolePrint(Logger logger, String  msg)
  {
    // When the logger drops info messages the text goes to standard output instead, so it is shown
    // either way.
    if (logger.isInfoEnabled())
    {
      logger.info(msg);
    }
    else
    {
      System.out.println(msg);
    }
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static void consolePrintConfigURL(Logger logger)
  {
    if (configURL != null)
    {
      // File URLs are shown as their path only; any other scheme is shown as the full URL.
      if (configURL.getProtocol().equalsIgnoreCase("file"))
      {
        consolePrint(logger,Localise.format("Logging config: %1$s",configURL.getPath()));
      }
      else
      {
        consolePrint(logger,Localise.format("Logging config: %1$s",configURL.toString()));
      }
    }
    else
    {
      // A null configURL means no file was chosen, or the one chosen was rejected by the static
      // block.
      consolePrint(logger,Localise.format("Logging config: log4j default"));
    }
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  private static void copyResource(String srcPath, File dstFile) throws IOException
  {
    // The source is read through the context class loader, the same loader used to look up the
    // default configuration.
    InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(srcPath);
    if (in == null)
    {
      throw new IOException(srcPath + " not a system resource");
    }
    if (dstFile.exists())
    {
      if (!dstFile.isFile())
      {
        throw new IOException(dstFile + " not a file");
      }
      if (!dstFile.canWrite())
      {
        throw new IOException("cannot write " + dstFile);
      }
    }

    OutputStream out = new FileOutputStream(dstFile);
    byte[] buf = new byte[1024];
    int len;
    // Copies in 1024-byte chunks until read returns -1 at end of stream.
    while ((len = in.read(buf)) >= 0)
    {
      out.write(buf, 0, len);
    }
    in.close();
    out.close();
  }
}
