/*
 * Represents a hierarchical name as a URI with the "melrelix" scheme, an optional authority and an
 * absolute path, split into a last segment (name) and its parent path (group). Every constructor
 * goes through init, which expands a leading "..." to the calling thread's root, resolves the spec
 * against a base URI or a context name, removes a trailing separator and rejects other schemes and
 * relative paths. The parse helpers wrap the constructors and return null on failure. toString
 * writes the path back with the thread root shown as "..." when one is enabled, and protobuf
 * serialisation uses that form. The group is also the Hazelcast partition key, so names in the
 * same group share a partition.
 */
package com.melrelix.core;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoCore;
import com.google.protobuf.InvalidProtocolBufferException;
import com.hazelcast.core.PartitionAware;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.logging.log4j.Logger;
import org.quartz.JobKey;

public class Name implements Message<Name>, Comparable<Name>, PartitionAware<String>
{
  private static final Logger logger = LogUtils.getLogger(Name.class);

  private static final String MESSAGE_TAG = "name";

  public static final String LEGACY_SCHEME = "bliss";
  public static final String SCHEME = "melrelix";

  public static final String SEPARATOR = "/";
  /**
   * Regular expression that matches any run of two or more separators, used to collapse them into
   * one.
   */
  private static final String DUPLICATE_SEPARATORS = "//+";

  public static final String WILDCARD = "*";
  public static final String RECURSIVE_WILDCARD = "**";

  /**
   * Prefix that stands for the current thread's root in specs and in toString output.
   */
  public static final String THREAD_ROOT = "...";

  public static final Name ROOT;

  /**
   * "melrelix:/", the context for every spec that is not resolved against another name.
   */
  private static URI baseURI;
  /**
   * Authority that isLocal treats as local, alongside no authority at all.
   */
  private static String defaultAuthority;

  /**
   * The root path for each thread; "" until setThreadRoot is called, so "..." then expands to
   * nothing.
   */
  private static ThreadLocal<String> threadRoot = ThreadLocal.withInitial(() -> "");
  /**
   * Only controls whether toString abbreviates paths; init expands "..." whether or not this is
   * set.
   */
  private static ThreadLocal<Boolean> threadRootEnabled = ThreadLocal.withInitial(() -> Boolean.FALSE);

  /**
   * Canonical form of the name: normalised and without a trailing separator, except for the root.
   */
  private URI     uri;
  private String  name;
  /**
   * The parent path with its trailing separator, for example "/a/b/" for "/a/b/c", or "/" when the
   * parent is the root.
   */
  private String  group;
  /**
   * True when the parent is the root, including the root name itself.
   */
  private boolean rootGroup;
  private boolean wildcard;
  private boolean wildcardRecursive;

  /*----------------------------------------------------------------------------------------------------------------*/
  static
  {
    try
    {
      // Builds "melrelix:/".
      baseURI = new URI(String.format("%s:%s",SCHEME,SEPARATOR));
    }
    catch (URISyntaxException exception)
    {
      Localise.logFatal(logger,exception,"Could not create base URI");
      // Exits because every later resolve depends on baseURI.
      Program.exit(1);
    }
    defaultAuthority = "";
    // Parses after baseURI is set, because init resolves against it.
    ROOT = Name.parse(SEPARATOR);
  }

  /**
   * Declared after the static block, so ROOT already exists when this initializer runs in textual
   * order.
   */
  public static final Name DUMMY_JOB = Name.parse(ROOT, "dummy");

  /*----------------------------------------------------------------------------------------------------------------*/
  public Name()
  {
  }
 
  /*----------------------------------------------------------------------------------------------------------------*/
  public Name(ProtoCore.Name proto)
  {
    try
    {
      // A spec that fails to parse is only logged, and the fields stay null.
      init(Name.baseURI,proto.getName());
    }
    catch (URISyntaxException exception)
    {
      Localise.logError(logger,"Could not parse %1$s - %2$s",proto.getName(),exception.getMessage());
    }
  }
 
  /*----------------------------------------------------------------------------------------------------------------*/
  public Name(String spec) throws URISyntaxException
  {
    init(Name.baseURI,spec);
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public Name(Name context, String spec) throws URISyntaxException
  {
    init(context.uri,spec);
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public Name(JobKey key)
  {
    try
    {
      // The group is concatenated directly with the name, matching getGroupName, which keeps a
      // trailing separator: group "/a/" and name "b" give "/a/b".
      init(Name.baseURI,key.getGroup() + key.getName());
    }
    catch (URISyntaxException exception)
    {
      Localise.logError(logger,exception,"Unexpected exception parsing job key %1$s",key);
    }
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  private void init(URI context, String spec) throws URISyntaxException
  {
    // A spec starting with "..." is rooted at this thread's root; for example, with root /a,
    // ".../b" becomes "/a/b", and with root / it becomes "/b".
    if (spec.startsWith(THREAD_ROOT))
    {
      // The first "..." is replaced by the thread root, or by nothing when the root is "/": with
      // root "/a", ".../b" becomes "/a/b", and with root "/" it becomes "/b".
      spec = spec.replaceFirst(THREAD_ROOT,threadRoot.get().equals(SEPARATOR) ? "" : threadRoot.get());
    }
    try
    {
      // normalize removes "." and ".." segments, so "/a/./b/../c" becomes "/a/c".
      this.uri = context.resolve(spec).normalize();
      // A trailing separator is removed by resolving the spec again without its last character:
      // "/a/b/" becomes "/a/b". The root "/" keeps its separator because its path length is 1.
      if (uri.getPath().length() > 1 && uri.getPath().endsWith(SEPARATOR))
      {
        uri = context.resolve(spec.substring(0,spec.length() - 1)).normalize();
      }
    }
    catch (NullPointerException exception)
    {
      // Raised, for example, when the spec resolves to an opaque URI such as "x:y", whose path is
      // null, so getPath().length() fails.
      throw new URISyntaxException("","undefined path");
    }
    catch (Exception exception)
    {
      // Any other failure, such as IllegalArgumentException from resolve on bad syntax, is
      // reported as a URISyntaxException.
      throw new URISyntaxException(spec,exception.getMessage());
    }
    // Runs before the split below, so name and group are only set for an absolute melrelix path.
    validate();
    String path = uri.getPath();
    // For "/a/b/c", i is 5, so the name is "c" and the group "/a/b/". For "/c", i is 1, so the
    // group is "/" and rootGroup is set. For "/", the name is "".
    int i = path.lastIndexOf(SEPARATOR) + 1;
    this.name = path.substring(i);
    if (i > 1)
    {
      this.group = path.substring(0,i);
      this.rootGroup = false;
    }
    else
    {
      this.group = SEPARATOR;
      this.rootGroup = true;
    }
    this.wildcardRecursive = this.name.equals(RECURSIVE_WILDCARD);
    this.wildcard = this.name.equals(WILDCARD) || this.wildcardRecursive;
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  private void validate() throws URISyntaxException
  {
    // A spec with its own scheme resolves to that scheme, and any scheme other than the base one
    // is rejected here.
    if (!uri.getScheme().equals(baseURI.getScheme()))
    {
      throw new URISyntaxException(uri.toString(),"unsupported scheme: " + uri.getScheme());
    }
    if (!uri.getPath().startsWith(SEPARATOR))
    {
      throw new URISyntaxException(uri.toString(),"path not absolute: " + uri.getPath());
    }
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static void clearThreadRoot()
  {
    // remove, rather than setting values, lets the thread fall back to the initial "" root and the
    // disabled state.
    threadRoot.remove();
    threadRootEnabled.remove();
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static void setThreadRoot(Name root)
  {
    // Sets the root that "..." expands to in init, and turns on the "..." form in toString for
    // this thread.
    threadRoot.set(root.getPath());
    threadRootEnabled.set(true);
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static Name parse(String path)
  {
    Name name = null;
    try
    {
      // Returns null for a spec that does not parse, and takes no context, so relative specs
      // resolve against "/".
      name = new Name(path);
    }
    catch (URISyntaxException exception)
    {
    }
    return name;
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static Name parse(String path, Name context)
  {
    // A relative path is resolved against the context, or the root without one; a blank path, or one that does not
    // parse, gives null.
    Name name = null;
    if (path == null || path.trim().isEmpty())
    {
      return null;
    }
    try
    {
      name = (context != null) ? new Name(context,path.trim()) : new Name(path.trim());
    }
    catch (URISyntaxException exception)
    {
    }
    return name;
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static Name parse(Name base, String... part)
  {
    Name name = null;
    String spec = base.uri.toString() + SEPARATOR + StringUtils.join(SEPARATOR,part);
    try
    {
      name = new Name(base,spec.replaceAll(DUPLICATE_SEPARATORS,SEPARATOR));
    }
    catch (URISyntaxException exception)
    {
    }
    return name;
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static Name parse(File local)
  {
    Name name = null;
    try
    {
      // Platform separators become "/"; a relative path resolves against the root, so "a\b" on
      // Windows becomes "/a/b".
      name = new Name(local.getPath().replace(File.separator,SEPARATOR));
    }
    catch (URISyntaxException exception)
    {
    }
    return name;
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public String getName()
  {
    return name;
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public Name getGroup()
  {
    // The root group yields null rather than ROOT; otherwise "/a/b/" is parsed and its trailing
    // separator removed, giving "/a/b".
    return rootGroup ? null : Name.parse(group);
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public String getGroupName()
  {
    return group;
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public Name getChild(Name parent)
  {
    // Returns the ancestor of this name, or the name itself, that lies one level below parent, or
    // null when this name is not under parent. For this "/a/b/c" and parent "/a", i starts at 3,
    // the next separator is at 4, and the result is "/a/b". For this "/a", the scan start is past
    // the end of the path, so the result is null.
    int i;
    String path = this.getPath();
    String parentPath = parent.getPath();
    if ((i = path.indexOf(parentPath)) == 0)
    {
      i = parentPath.length() + 1;
      if (i < path.length())
      {
        if ((i = path.indexOf(SEPARATOR,i)) < 0)
        {
          i = path.length();
        }
      }
      else
      {
        i = -1;
      }
    }
    else
    {
      i = -1;
    }
    return i >= 0 ? Name.parse(path.substring(0,i)) : null;
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public boolean isRoot()
  {
    // Only the root has an empty name inside the root group.
    return rootGroup && name.length() < 1;
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public boolean isRootGroup()
  {
    return rootGroup;
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public boolean isLocal()
  {
    // No authority, or the default one, counts as local.
    return uri.getAuthority() == null || uri.getAuthority().equals(defaultAuthority);
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public boolean isWildcard()
  {
    return wildcard;
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public boolean isWildcardRecursive()
  {
    return wildcardRecursive;
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public String getUser()
  {
    return this.uri.getUserInfo();
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public String getRealm()
  {
    return this.uri.getHost();
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public int getPort()
  {
    return this.uri.getPort();
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public String getPath()
  {
    return this.uri.getPath();
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public boolean contains(Name that)
  {
    // A name with an empty last segment, the root, contains every name. Otherwise the prefix
    // includes a separator, so "/a" contains "/a/b" but not "/ab" and not itself.
    return name.length() <= 0 ? true : that.getPath().startsWith(getPath() + SEPARATOR);
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public boolean matches(Name that)
  {
    if (that.wildcard)
    {
      if (this.group.equals(that.group))
      {
        return true;
      }
      else if (that.wildcardRecursive)
      {
        return this.group.startsWith(that.group);
      }
      else
      {
        return false;
      }
    }
    return this.uri.equals(that.uri);
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  public static int compareGroup(Name name1, Name name2)
  {
    // Names in the root group, or null names, have a null group and sort before any real group;
    // two such names compare equal.
    Name group1 = name1 != null ? name1.getGroup() : null;
    Name group2 = name2 != null ? name2.getGroup() : null;
    if (group1 != null)
    {
      return group2 != null ? group1.compareTo(group2) : 1;
    }
    return group2 != null ? -1 : 0;
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  @Override
  public String toString()
  {
    String path = this.uri.getPath();
    // With root "/a", "/a/b" is shown as ".../b"; with root "/", "/b" is shown as ".../b". init
    // expands either form back to the same path.
    if (threadRootEnabled.get())
    {
      String root = threadRoot.get();
      if (root.equals(SEPARATOR))
      {
        path = THREAD_ROOT + path;
      }
      else if (path.startsWith(root))
      {
        path = path.replaceFirst(root,THREAD_ROOT);
      }
    }
    if (this.uri.getAuthority() != null)
    {
      // The authority is restored in "//authority/path" form, which init resolves back to the same
      // authority.
      return "//" + this.uri.getAuthority() + path;
    }
    else
    {
      return path;
    }
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  @Override
  public int hashCode()
  {
    return uri.hashCode();
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  @Override
  public String getPartitionKey()
  {
    // Partitioning by group puts every name with the same parent in the same Hazelcast partition.
    return this.group;
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    else if (!(obj instanceof Name))
    {
      return false;
    }
    // Compares the full URIs, authority included, so it agrees with hashCode, which also uses the
    // URI.
    return this.uri.compareTo(((Name)obj).uri) == 0;
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  @Override
  public int compareTo(Name that)
  {
    String s = this.getPath(), t = that.getPath();
    // Orders by path ignoring case first, with case-sensitive comparison only to break ties: "/a"
    // sorts before "/B", and "/A" before "/a". The authority is not compared.
    return (s.compareToIgnoreCase(t) == 0) ? s.compareTo(t) : s.compareToIgnoreCase(t);
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  @Override
  public String getMessageTag()
  {
    return MESSAGE_TAG;
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  @Override
  public ProtoCore.Name.Builder toProto()
  {
    // Serialises toString's form, so with a thread root enabled the path is sent as "...";
    // fromProto then expands it using the receiving thread's root.
    return ProtoCore.Name.newBuilder().setName(this.toString());
  }

  /*----------------------------------------------------------------------------------------------------------------*/
  @Override
  public Name fromProto(byte[] bytes) throws InvalidProtocolBufferException
  {
    return new Name(ProtoCore.Name.parseFrom(bytes));
  }
}
