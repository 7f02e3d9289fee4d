package com.melrelix.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import jnr.constants.platform.Signal;
import jnr.posix.LibC;
import jnr.posix.POSIX;
import jnr.posix.POSIXFactory;

import org.apache.logging.log4j.Logger;
import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

/**
 * Class used for controlling and obtaining information on this Java Program being executed.
 */
public class Program
{
  static final Logger logger = LogUtils.getLogger(Program.class);


  /***************************************************************************************************************
   * CONSTANTS
   ***************************************************************************************************************/

  public static final String CREDITS_FILE = "credits.yaml";

  /** The name of the system property or environment variable that holds the program home directory. */
  public static final String PROGRAM_HOME = "PROGRAM_HOME";

  /** The name of the environment variable that holds the program name. */
  public static final String PROGRAM_NAME_ENV = "PROGRAM_NAME";

  /** The name of the java system property variable that holds the program name. */
  public static final String PROGRAM_NAME_PROPERTY = "program.name";

  /** The default copyright message. */
  public static final String COPYRIGHT = "Copyright Acmesoft Pty Ltd and related entities";

  public enum OS
  {
    UNKNOWN ("unknown"),
    LINUX   ("linux"),
    MACOSX  ("macosx"),
    SUNOS   ("sunos"),
    WINDOWS ("windows");

    private String label;

    OS(String label) { this.label = label; }

    public String getLabel() { return label; }
  }


  /***************************************************************************************************************
   * STATIC FIELDS
   ***************************************************************************************************************/

  public static final POSIX posix = POSIXFactory.getNativePOSIX();

  /** The main package. */
  private static Package mainPackage = null;

  /** The main class name. */
  private static String mainClassName = null;

  /** The program home directory. */
  private static File home = null;

  /** The program name. */
  private static String name = null;

  /** The program title. */
  private static String title = null;

  /** The program version. */
  private static Version version = null;

  /** The program vendor. */
  private static String vendor = null;

  /** The OS type. */
  private static OS os = null;

  /** The OS name. */
  private static String osName = System.getProperty("os.name"); // Mac OS X

  /** The OS architecture. */
  private static String osArch = System.getProperty("os.arch"); // x86_64

  /** The OS version. */
  private static String osVersion = System.getProperty("os.version"); // 10.11.6

  /** The user name. */
  private static String userName = System.getProperty("user.name");

  /** The program credits. */
  private static List<Credit> credits;

  /** Elements can retrieve the current status of this flag to determine if the JVM is shutting down. This element is
   *  only changed by the programs shut down procedure. */
  private static boolean shuttingDown = false;

  private static boolean exiting = false;

  /**
   * The handlers are registered before any Program instance is built, so bean fields of these
   * types parse from the command line.
   */
  static
  {
    CmdLineParser.registerHandler(InetSocketAddress.class, InetSocketAddress.OptionHandler.class);
    CmdLineParser.registerHandler(Period.class, Period.OptionHandler.class);

    // Determine the OS
    os = getOs(System.getProperty("os.name"));

    // Load the program credits if possible.
    try
    {
      // Credits are gathered from every classpath resource with this name. On any failure the list
      // is empty rather than null.
      credits = Credit.loadCredits(Program.class.getClassLoader().getResources(CREDITS_FILE));
    }
    catch (Exception e)
    {
      credits = new ArrayList<Credit>();

      Localise.logWarn(logger, "Could not load program credits %1$s - %2$s", CREDITS_FILE, e);
    }
  }


  /***************************************************************************************************************
   * INSTANCE FIELDS
   ***************************************************************************************************************/

  private CmdLineParser parser;
  private Map<String, Option> options = new TreeMap<String, Option>();
  private Map<Integer, Argument> arguments = new TreeMap<Integer, Argument>();
  private int usageWidth = 80;

  private int usageKeyWidth = 3;


  /***************************************************************************************************************
   * INSTANCE METHODS
   ***************************************************************************************************************/

  public Program(Object bean)
  {
    // Set the value for main class name.
    getMainClassName();

    parser = new CmdLineParser(bean);
    parser.setUsageWidth(usageWidth);

    // Get the options and parameters for this program.
    for (Field f : bean.getClass().getDeclaredFields())
    {
      for (Annotation a : f.getDeclaredAnnotations())
      {
        if (a instanceof Option)
        {
          Option option = (Option)a;

          // The display key is the option name plus any aliases, for example "-v (--verbose)". The
          // TreeMap orders the usage output by this key.
          String key = option.name();

          if (option.aliases().length > 0)
          {
            key += " (";
            key += StringUtils.join(", ", option.aliases());
            key += ")";
          }

          options.put(key, option);

          // usageKeyWidth tracks the longest key so the detail column lines up. It starts at 3.
          if (key.length() > usageKeyWidth)
          {
            usageKeyWidth = key.length();
          }
        }
        else if (a instanceof Argument)
        {
          Argument argument = (Argument)a;

          // No metaVar + No Usage + Not Required -> Ignore (default args4j annotation)
          if ((argument.metaVar().length() > 0) || (argument.usage().length() > 0) || argument.required())
          {
            // Arguments are keyed by index, so usage lists them in positional order and a
            // duplicate index keeps only the last one declared.
            arguments.put(argument.index(), argument);

            if (argument.metaVar().length() > usageKeyWidth)
            {
              usageKeyWidth = argument.metaVar().length();
            }
          }
        }
      }
    }
  }

  public void parseArgs(String ... args)
    throws CmdLineException
  {
    parser.parseArgument(args);
  }

  public void printUsage()
  {
    printUsage(System.out);
  }

  public void printUsage(OutputStream o)
  {
    printUsage(o, false);
  }

  public void printUsage(OutputStream o, boolean includeDetails)
  {
    StringBuilder sb = new StringBuilder();
    PrintStream printer = new PrintStream(o);

    sb.append("usage: ").append(getName());

    // Extract the options.
    for (Option option : options.values())
    {
      sb.append(" [").append(option.name()).append("]");
    }

    // Extract the arguments or parameters.
    for (Argument argument : arguments.values())
    {
      sb.append(argument.required() ? " " : " [");
      sb.append(argument.metaVar());

      if (argument.multiValued())
      {
        sb.append(" ...");
      }

      if (!argument.required())
      {
        sb.append("]");
      }
    }

    // Append the option and argument details.
    if (includeDetails)
    {
      // The key column is left-padded to usageKeyWidth, for example "%-12s".
      String format = "\n %-" + usageKeyWidth + "s : %s";

      // Write the options details.
      for (String option : options.keySet())
      {
        sb.append(String.format(format, option, options.get(option).usage()));
      }

      // Write the parameters and arguments.
      for (Argument argument : arguments.values())
      {
        sb.append(String.format(format, argument.metaVar(), argument.usage()));
      }
    }

    printer.println(sb.toString());
  }

  public static void println(String message)
  {
    println(System.out, message);
  }

  public static void println(OutputStream out, String message)
  {
    new PrintStream(out).println(getName() + ": " + message);
  }

  public static File getHome()
  {
    if (home == null)
    {
      String name = System.getProperty(PROGRAM_HOME);

      if (name == null)
      {
        // Get the program home from the process environment variable.
        name = System.getenv(PROGRAM_HOME);
      }

      // If we still don't have the name of the home directory then we can assume that this application is being run
      // from a jar file.  That is, all the class paths in the java.class.path must share the same parent of a
      // "/lib/" directory.
      if (name == null)
      {
        // The split is on ':' only, so a classpath using another separator yields a single
        // element.
        String[] paths = System.getProperty("java.class.path").split(":");

        // Get the first path, which will be the program's jar file (if the name conventions were followed).
        if (paths.length > 0)
        {
          // Extract the parent directory name.  A little messy!
          String dir = paths[0];
          // The program home is the part before the first entry's last "/lib/". For example,
          // "/opt/app/lib/app.jar" gives "/opt/app". A match at index 0 is rejected, so an entry
          // starting with "/lib/" gives no home.
          int i = dir.lastIndexOf("/lib/");

          if (i > 0)
          {
            name = dir.substring(0, i);

            // Check the rest of the paths conform to our standards!
            for (String s : paths)
            {
              // Every classpath entry must share that prefix, otherwise the derived home is
              // discarded.
              if (!s.startsWith(name))
              {
                // Another path does not start with the same directory, so we do not have a path we can be sure of.
                name = null;
                break;
              }
            }
          }
        }
      }

      // We could have a name now, which is used in the construction of the home directory path.
      if (name != null)
      {
        home = new File(name);

        // home has already been assigned here, but clearing name makes the fallback below replace
        // it with user.dir.
        if (!home.exists())
        {
          Localise.logError(logger, "Directory %1$s does not exist", name);
          name = null;
        }
        else if (!home.isDirectory())
        {
          Localise.logError(logger, "%1$s is not a directory", name);
          name = null;
        }
      }

      if (name == null)
      {
        // The last resort is the working directory. home is never left null after the first call.
        name = System.getProperty("user.dir");
        home = new File(name);
      }
    }

    return(home);
  }

  public static void printEnv()
  {
    printEnv(System.out);
  }

  public static void printEnv(PrintStream out)
  {
    Map<String, String> env = System.getenv();

    for (String key : new TreeSet<String>(env.keySet()))
    {
      out.println(key + ": " + env.get(key));
    }
  }

  /**
   * Passing true discards the cached home so the lookup is repeated against the current
   * properties, environment and classpath.
   */
  public static File getHome(boolean reset)
  {
    if (reset)
    {
      home = null;
    }

    return(getHome());
  }

  /**
   * The environment variable takes precedence over the system property. After that comes the
   * package title, which is rejected when it mentions Java, and finally the main class's simple
   * name. The result is cached until setName or setMainClass clears it.
   */
  public static String getName()
  {
    if (name == null)
    {
      name = System.getenv(PROGRAM_NAME_ENV);

      if (name == null)
      {
        name = System.getProperty(PROGRAM_NAME_PROPERTY);
      }

      // If we still don't have a name
      if (name == null)
      {
        name = getTitle();

        // The title looks odd, so decide what name to use.
        if ((name == null) || name.contains("Java") || name.contains("java"))
        {
          name = getMainClassName();

          // This reduces a fully qualified name to its simple name, for example "a.b.Main" becomes
          // "Main".
          if (name.lastIndexOf('.') >= 0)
          {
            name = name.substring(name.lastIndexOf('.') + 1);
          }
        }
      }
    }

    return name;
  }

  public static void setName(String name)
  {
    Program.name = name;
  }

  public static String getTitle()
  {
    if (title == null)
    {
      Package pkg = getMainPackage();

      if (pkg != null)
      {
        title = pkg.getImplementationTitle();
      }
    }

    return title;
  }

  public static Version getVersion()
  {
    if (version == null)
    {
      Package pkg = getMainPackage();

      if (pkg != null)
      {
        // The version is cached even when built from a null implementation version, so later calls
        // do not retry.
        version = new Version(pkg.getImplementationVersion());
      }
      else
      {
        version = new Version();
      }
    }

    return version;
  }

  public static void setVersion(String version)
  {
    Program.version = new Version(version);
  }

  public static String getVendor()
  {
    if (vendor == null)
    {
      Package pkg = getMainPackage();

      if (pkg != null)
      {
        vendor = pkg.getImplementationVendor();
      }

      // An empty vendor counts as missing, so getVendor never returns null or "".
      if ((vendor == null) || (vendor.length() < 1))
      {
        vendor = "Acmesoft";
      }
    }

    return vendor;
  }

  public static String getJavaVersion()
  {
    return(System.getProperty("java.version"));
  }

  public static String getJavaVendor()
  {
    return(System.getProperty("java.vendor"));
  }

  public static OS getOs()
  {
    return(os);
  }

  /**
   * An exact match on the upper-cased name with spaces removed is tried first, for example "Linux"
   * becomes LINUX and "Mac OS X" becomes MACOSX. If that fails, the first space-delimited token is
   * tried, and a name matching neither yields UNKNOWN.
   */
  public static OS getOs(String osName)
  {
    try
    {
      // A null osName throws NullPointerException here, and that exception is not caught by the
      // handlers below.
      return OS.valueOf(StringUtils.strip(osName.toUpperCase(), " ").replace(" ", ""));
    }
    catch (IllegalArgumentException e)
    {
      try
      {
        return OS.valueOf(StringUtils.firstToken(osName.toUpperCase(), " "));
      }
      catch (IllegalArgumentException e1)
      {
        Localise.logWarn(logger, "Unknown OS - %1$s", osName);

        return(OS.UNKNOWN);
      }
    }
  }

  public static String getOsName()
  {
    return osName;
  }

  public static String getOsArch()
  {
    return osArch;
  }

  public static String getOsVersion()
  {
    return osVersion;
  }

  public static String getUserName()
  {
    return(userName);
  }

  public static long getUserID()
  {
    return posix.getuid();
  }

  public static long getEffectiveUserID()
  {
    return posix.geteuid();
  }

  public static long getGroupID()
  {
    return posix.getgid();
  }

  public static long getEffectiveGroupId()
  {
    return posix.getegid();
  }

  /**
   * This is true when any of the real or effective user or group IDs is 0, not only when the user
   * ID is 0.
   */
  public static boolean isRootUser()
  {
    return  (posix.getuid() == 0) ||
            (posix.geteuid() == 0) ||
            (posix.getgid() == 0) ||
            (posix.getegid() == 0);
  }

  public static String getCopyright()
  {
    return COPYRIGHT;
  }

  public static List<Credit> getCredits()
  {
    return credits;
  }

  /**
   * A non-zero status is treated as an error, so the stopped message is logged at fatal level.
   */
  public static void exit(int status)
          throws ProgramExitingException
  {
    exit(status, status != 0,true);
  }

  public static void exit(int status, boolean error)
          throws ProgramExitingException
  {
    exit(status, error,true);
  }

  public static void exit(int status, boolean error, boolean shutdownMessage)
          throws ProgramExitingException
  {
    // Make certain neither this exit nor a shutdown hook enters this exit multiple times!
    synchronized (Program.class)
    {
      // This is used to identify who called a thread.
      if (logger.isDebugEnabled())
      {
        Thread.dumpStack();
      }

      // Once set, exiting is never cleared, so every later call to exit throws.
      if (exiting)
      {
        throw new ProgramExitingException();
      }
      else
      {
        exiting = true;
      }
    }

    // Only write process stopped message when indicated.
    if (shutdownMessage)
    {
      if (!error)
      {
        Localise.logInfo(logger, "%1$s stopped", getName());
      }
      else
      {
        Localise.logFatal(logger, "%1$s stopped", getName());
      }
    }

    // The stopped message is logged before this call because System.exit does not return.
    System.exit(status);
  }

  public static boolean isShuttingDown()
  {
    return(shuttingDown);
  }

  /**
   * This value should be set to true whenever the java program is commencing on an attempt to kill the currently
   * running java program.  This function returns the report of the previous shutting down state.
   */
  public static boolean setShuttingDown(boolean shuttingDown)
  {
    // The previous value is returned so a caller can tell whether a shutdown was already in
    // progress.
    boolean previous = Program.shuttingDown;;
    Program.shuttingDown = shuttingDown;
    return(previous);
  }

  public static Package getMainPackage()
  {
    if (mainPackage == null)
    {
      try
      {
        mainPackage = Class.forName(getMainClassName()).getPackage();
      }
      catch (ClassNotFoundException e)
      {
        Localise.logError(logger, "Could not get package for %1$s", getMainClassName());
      }
    }

    return mainPackage;
  }

  public static String getMainClassName()
  {
    // Cached after the first call, so the outermost stack frame seen by whichever thread calls
    // first becomes the main class name. The last element of the stack trace is the bottom frame
    // of that thread. It is the main class only when the first call is made on the main thread;
    // setMainClass overrides it.
    if (mainClassName == null)
    {
      // Get the class name of the main class by iterating through the stack trace.  The last item in the stack trace
      // will be the main class.
      for (StackTraceElement element : Thread.currentThread().getStackTrace())
      {
        // Each iteration overwrites the value, so only the final stack element survives.
        mainClassName = element.getClassName();
      }
    }

    return(mainClassName);
  }

  public static void setMainClassName(String mainClassName)
  {
    try
    {
      setMainClass(Class.forName(mainClassName));
    }
    catch (ClassNotFoundException e)
    {
      Localise.logError(logger, "Could not get class %1$s - %2$s", mainClassName, e.getMessage());
    }
  }

  /**
   * All values derived from the main class are cleared so that later getters recompute them from
   * the new class.
   */
  public static void setMainClass(Class mainClass)
  {
    String location = null;

    Program.mainClassName = mainClass.getName();

    // Reset mainClassName dependent variables so that they are forced to load.
    Program.mainPackage = null;
    name = null;
    title = null;
    version = null;
    vendor = null;

    // Check if program web archive
    location = mainClass.getProtectionDomain().getCodeSource().getLocation().getPath();

    // For a class loaded from a web archive's WEB-INF, the title, version and vendor are read from
    // META-INF/MANIFEST.MF next to WEB-INF instead of from the Package. Those values are then
    // cached and not looked up again.
    if ((location != null) && location.contains("/WEB-INF/"))
    {
      if (location.endsWith(".class") || location.endsWith("/classes/"))
      {
        // Web Archive - Look for the manifest of the archive containing the class
        parseManifest(new File(location.substring(0, location.indexOf("/WEB-INF/")) + "/META-INF/MANIFEST.MF"));
      }
    }
  }

  /**
   * Any failure leaves title, version and vendor null, so the getters fall back to the Package
   * lookup.
   */
  private static void parseManifest(File file)
  {
    if (!file.exists())
    {
      Localise.logError(logger, "Manifest file %1$s does not exist", file);

      return;
    }

    if (!file.isFile())
    {
      Localise.logError(logger, "Manifest file %1$s is not a file", file);

      return;
    }

    Manifest manifest = null;

    try
    {
      manifest = new Manifest(new FileInputStream(file));
    }
    catch (IOException e)
    {
      Localise.logError(logger, "Could not parse manifest %1$s - %2$s", file, e.getMessage());
      return;
    }

    Attributes attributes = manifest.getMainAttributes();

    title = attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
    // Version is always replaced here, even when the manifest has no implementation version.
    version = new Version(attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION));
    vendor = attributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
  }

  public static void printDebugInformation()
  {
    Map<String, String> env = System.getenv();

    System.out.println("Environment variables");
    for (String name : env.keySet())
    {
      System.out.println(" " + name + ": " + env.get(name));
    }
  }

  public static void printClassPath()
  {
    ClassLoader cl = ClassLoader.getSystemClassLoader();

    // The system class loader is not a URLClassLoader on every Java runtime, so the class path
    // property is used in that case.
    if (!(cl instanceof URLClassLoader))
    {
      for (String path : System.getProperty("java.class.path").split(File.pathSeparator))
      {
        System.out.println(path);
      }
      return;
    }

    URL[] urls = ((URLClassLoader)cl).getURLs();

    for(URL url: urls)
    {
      System.out.println(url.getFile());
    }
  }

  /**
   * The stop signal is taken from configuration. A name the platform does not know falls back to
   * the configured default, with an error logged.
   */
  public static Signal registerHandler(SignalHandler handler)
  {
    String name = getSignalName((String)Configs.get("melrelix.signal.stop"));

    Signal signal = null;

    try
    {
      signal = Signal.valueOf(name);
    }
    catch (IllegalArgumentException e)
    {
      // Use the default signal
      signal = Signal.valueOf(getSignalName((String)Configs.getDefault("melrelix.signal.stop")));

      Localise.logError(logger, "Unsupported signal %1$s using %2$s instead", name, signal.description());
    }

    registerHandler(handler, signal);

    return signal;
  }

  private static String getSignalName(String value)
  {
    String name = value.toUpperCase();

    // This accepts both "term" and "SIGTERM" forms, normalising to "SIGTERM".
    return name.startsWith("SIG") ? name : "SIG" + name;
  }

  public static void registerHandler(SignalHandler handler, Signal ... signals)
  {
    for (Signal signal : signals)
    {
      posix.libc().signal(signal.intValue(), handler);
    }
  }


  public static class ProgramExitingException extends RuntimeException
  {

    public ProgramExitingException()
    {
    }
  }

  public interface SignalHandler extends LibC.LibCSignalHandler
  {
  }
}
