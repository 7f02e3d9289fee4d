package com.melrelix.core;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoLicense;
import com.melrelix.messaging.proto.ProtoProperty;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
* Class to hold details of a license and methods to read, verify and create them.
* <p>
* Licenses can be of different types:
* <ul>
* <li> evaluation: valid for an evaluation period from a given start date
* <li> perpetual: valid indefinitely
* <li> subscription: valid until a given date
* <li> user: valid until a given date
* </ul>
* The evaluation period is set by a {@link Calendar} unit and period, defaulting to 1 month. A license may also set
* limits for the max number of servers, calendars, jobs and executions.
* <p>
* The details are saved in a {@link JSONObject}, with an SHA256withRSA signature, and stored in a file. The object
* has fields:
* <ul>
* <li> type: {@link Type}
* <li> licensee: name of licensee
* <li> instance: host or other server identifer
* <li> issued: license date
* <li> expires: expiry date
* <li> servers: maximum active servers (-1=unlimited)
* <li> calendars: maximum number of calendars (-1=unlimited)
* <li> jobs: maximum number of jobs (-1=unlimited)
* <li> executions: maximum number of executions (-1=unlimited)
* <li> properties: JSON block of parameter entries of the form name:value
* </ul>
* If the signature verifies then the license file has not been tampered with.
* <p>
* A default <code>EVALUATION</code> license is also defined for when no valid details have been provided.
*
* @see Server
* @see Version
*/

public class License implements JSON<License>, Message<License> {
  static final Logger logger = LogUtils.getLogger(License.class);

  /**
   * Message Tag
   * <p>
   * @see Message
   */
  private static final String MESSAGE_TAG = "license";

  /**
   * Json Constants
   * <p>
   * @see JSON
   */
  public static final String JSON_CALENDARS = "calendars";
  public static final String JSON_EXECUTIONS = "executions";
  public static final String JSON_EXPIRES = "expires";
  public static final String JSON_EXPIRY = "expiry";
  public static final String JSON_JOBS = "jobs";
  public static final String JSON_INSTANCE = "instance";
  public static final String JSON_ISSUED = "issued";
  public static final String JSON_LICENSEE = "licensee";
  public static final String JSON_PROPERTIES = "properties";
  public static final String JSON_SERVERS = "servers";
  public static final String JSON_SIGNATURE = "signature";
  public static final String JSON_TEST = "test";
  public static final String JSON_TYPE = "type";
  public static final String JSON_VALID = "valid";

  /**
   * Signature algorithms and public key.
   */
  private static final String KEY_ALGORITHM = "RSA";
  private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
  private static final String PUBLIC_KEY =
    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqjiSkt5ZBy7qfSwYJ/Ir\n"
    + "uEwJ3J9XxUgYvGHwiDUnltfVAAG/tE4qIN/U1wLM/MGwG8qkgVtibKt6xw1m7L2j\n"
    + "HkeuXibJBM9p2S+Kj/h4jmtMV57NtPexBry2AL84+q2s/xNFCNZ0ouI8/R2Vssup\n"
    + "ZWWdkfW1+0Z6Mc+QVLhuS5B2oFchE0si9MaUGDuer50NtNKsZHyWcQ7Z5/q/wezL\n"
    + "rM9o48ehDZjr2fMp1M4i2DsWBKjoTex3d6yQ4ZN4CNZ4pwPbd42xe8aNMRPX5M9+\n"
    + "qqGVV5fdHm3w/7EHuZ8dlKue39JP0XxFxP4piJ8IPavt+jbmmdsgCFV2Te1bNEQE\n"
    + "ZQIDAQAB\n";

  private static PublicKey publicKey;

  /**
   * Evaluation expiry default.
   */
  private static int evalExpiryUnit = Calendar.MONTH;
  private static int evalExpiryPeriod = 1;

  /**
   * Expiry date formatter
   */
  private static DateTimeFormatter expiryFormatter = DateTimeFormatter.ofPattern("d MMM yyy", Locale.US);

  /**
   * Signature item format
   */
  private static final String itemFormat = "%1$s: %2$s";

  /**
   * Property names.
   */
  public static final String DEFAULT_LICENSE = "defaultLicense";
  public static final String TEST_LICENSE = "testLicense";
  public static final String MAX_SERVERS = "maxServers";
  public static final String MAX_CALENDARS = "maxCalendars";
  public static final String MAX_JOBS = "maxJobs";
  public static final String MAX_EXECUTIONS = "maxExecutions";
  public static final String MAX_EXECUTIONS_HOUR = "maxExecutionsHour";

  /**
   * Available types.
   */
  public enum Type {
    /**
     * The flag decides whether passing the expiry date ends activity (see isActive).
     */
    EVALUATION(false), PERPETUAL(false), SUBSCRIPTION(true), USER(true);

    private boolean hardExpiry;

    private Type(boolean hardExpiry) {
      this.hardExpiry = hardExpiry;
    }

    public boolean hasHardExpiry() {
      return hardExpiry;
    }

    /**
     * Maps each Type to its protobuf counterpart and back, used by fromProto and toProto.
     */
    static EnumMap<Type, ProtoLicense.License.Type> typeMap = new EnumMap<>(Type.class, ProtoLicense.License.Type.class);

    public static Type fromProto(ProtoLicense.License.Type type) {
      return typeMap.getA(type);
    }

    public ProtoLicense.License.Type toProto() {
      return typeMap.getB(this);
    }
  }

  /**
   * Default properties, used when a license does not define them.
   */
  public static Map<String, String> DEFAULTS = new HashMap<>();

  public static final String JOB_FLOWS = "jobFlows";
  public static final String JOB_FLOW_WILDCARDS = "jobFlowWildcards";
  public static final String JOB_OUTPUT = "jobOutput";
  public static final String COMMAND_JOBS = "commandJobs";
  public static final String CONTAINER_JOBS = "containerJobs";
  public static final String CUSTOM_JOBS = "customJobs";
  public static final String MESSAGE_JOBS = "messageJobs";
  public static final String SQL_JOBS = "sqlJobs";
  public static final String TRIGGER_JOBS = "triggerJobs";
  public static final String URL_JOBS = "urlJobs";

  static {
    // These values apply when a license lacks the property and is not an active evaluation. -1
    // means unlimited.
    DEFAULTS.put(MAX_SERVERS, "1");
    DEFAULTS.put(MAX_CALENDARS, "-1");
    DEFAULTS.put(MAX_JOBS, "5");
    DEFAULTS.put(MAX_EXECUTIONS, "-1");
    DEFAULTS.put(JOB_FLOWS, "true");
    DEFAULTS.put(JOB_FLOW_WILDCARDS, "true");
    DEFAULTS.put(JOB_OUTPUT, "true");
    DEFAULTS.put(COMMAND_JOBS, "true");
    DEFAULTS.put(CONTAINER_JOBS, "true");
    DEFAULTS.put(CUSTOM_JOBS, "true");
    DEFAULTS.put(MESSAGE_JOBS, "true");
    DEFAULTS.put(SQL_JOBS, "true");
    DEFAULTS.put(TRIGGER_JOBS, "true");
    DEFAULTS.put(URL_JOBS, "true");
  }

  /**
   * Add License class resource bundle.
   */
  static {
    Localise.addBundle("License");
  }

  static {
    // Initialise public key to check license signature

    byte[] publicKeyBytes = Base64.getMimeDecoder().decode(PUBLIC_KEY.getBytes(StandardCharsets.UTF_8));
    X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
    try {
      KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
      publicKey = keyFactory.generatePublic(publicKeySpec);
    } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
      Localise.logFatal(logger, e, "Could not initialise public key");
      Program.exit(1);
    }
  }

  /**
   * License values.
   */
  private File file = null;
  private Type type;
  private Date issued = new Date();
  private Date expiry;
  private String licensee = null;
  private String instance = null;
  private boolean valid = false;
  private String reason = null;
  private Date epoch = new Date(0);
  private String signature = null;
  private Map<String, String> properties = new TreeMap<>();

  /**
   * Create default EVALUATION license, with no valid expiry date until an evaluation epoch is set.
   */
  public License() {
    // An expiry of 0 makes this license invalid until setEvalEpoch gives it a real start date.
    this(Type.EVALUATION, new Date(0));
    addProperty(DEFAULT_LICENSE, true);
  }

  /**
   * Create license.
   * <p>
   * @param type Type of license (EVALUATION, PERPETUAL, SUBSCRIPTION, USER)
   * <p>
   * @param expiry Expiry date
   */
  public License(Type type, Date expiry) {
    this(type, expiry, null);
  }

  /**
   * Create license with licensee.
   * <p>
   * @param type Type of license (EVALUATION, PERPETUAL, SUBSCRIPTION, USER)
   * <p>
   * @param expiry Expiry date
   * <p>
   * @param licensee License holder (name, email, etc)
   */
  public License(Type type, Date expiry, String licensee) {
    this.type = type;
    this.expiry = expiry;
    this.licensee = licensee;
    // An expiry at or before the 1970 epoch counts as invalid. A null expiry throws here.
    valid = expiry.getTime() > 0;
    if (!valid) {
      reason = Localise.format("Invalid expiry date");
    }
  }

  /**
   * Create default EVALUATION license for MelreLix expiring after the evaluation period from the build date.
   * <p>
   * @param version Version of program
   */
  public License(Version version) {
    type = Type.EVALUATION;
    Date buildDate = version.getBuildDate();
    valid = buildDate.getTime() > 0;
    // A zero build date means none was recorded. That is accepted only when the classes are not
    // loaded from a jar.
    if (!valid &&
        !License.class.getProtectionDomain().getCodeSource().getLocation().getPath().endsWith(".jar")) {
      // Not running from a jar, ie test/development environment
      valid = true;
      Calendar cal = Calendar.getInstance();
      // Starting the evaluation at local midnight makes the expiry fall on a whole day.
      cal.set(Calendar.HOUR_OF_DAY, 0);  // Set time to midnight
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      buildDate = cal.getTime();
    }
    if (!valid) {
      reason = Localise.format("Invalid expiry date");
    }
    // Set initial epoch for evaluation period
    setEvalEpoch(buildDate);
  }

  /**
   * Create license by reading a file which includes a signature.
   * <p>
   * @param file File to read
   * <p>
   * @throws IOException Invalid file
   */
  public License(File file) throws IOException {
    this(file, true);
  }

  /**
   * Create license by reading a file which includes a signature.
   * <p>
   * @param file File to read
   * <p>
   * @param requireSignature T=fail if no valid signature
   * <p>
   * @throws IOException Invalid file
   */
  public License(File file, boolean requireSignature) throws IOException {
    if (!file.exists()) {
      throw new IOException(Localise.format("License file %s does not exist", file.toString()));
    }
    if (!file.canRead()) {
      throw new IOException(Localise.format("Cannot read license file %S", file.toString()));
    }
    this.file = file;
    loadLicense(new FileInputStream(file), requireSignature);
  }

  /**
   * Create license from an input stream including signature.
   * <p>
   * @param inputStream Input stream
   * <p>
   * @throws IOException Invalid file
   */
  public License(InputStream inputStream) throws IOException {
    loadLicense(inputStream, true);
  }

  /**
   * Create license from an input stream including signature.
   * <p>
   * @param inputStream Input stream
   * <p>
   * @param requireSignature T=fail if no valid signature
   * <p>
   * @throws IOException Invalid file
   */
  public License(InputStream inputStream, boolean requireSignature) throws IOException {
    loadLicense(inputStream, requireSignature);
  }

  /**
   * Load license details from input stream, checking signature to ensure it has not been tampered with.
   * <p>
   * @param inputStream InputStream
   * <p>
   * @param requireSignature T=fail if no valid signature
   * <p>
   * @throws IOException Invalid file
   */
  private void loadLicense(InputStream inputStream, boolean requireSignature) throws IOException {
    // Read all contents, collapsing whitespace, ready for YAML decoding
    StringBuilder sb = new StringBuilder();
    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
    while (in.ready()) {
      // readLine() drops the line ending, so it is added back to keep the YAML line structure.
      // Only runs of whitespace inside each line are collapsed to one space.
      sb.append(in.readLine().replaceAll("\\s+", " "));
      sb.append("\n");
    }
    // Read as JSON
    JSONObject json = JSONUtils.fromYAML(sb.toString());
    fromJSON(json);

    // Validate
    valid = true;
    if (requireSignature) {
      if (signature != null) {
        valid = verifySignature();
        if (!valid) {
          reason = Localise.format("Invalid signature");
        }
      } else {
        valid = false;
        reason = Localise.format("Missing signature");
      }
    }
    // The expiry is checked only after the signature passes, so reason reports the first failure.
    // fromJSON has already thrown if expiry was missing, so it is non-null here.
    if (valid) {
      valid = expiry.getTime() > 0;
      if (!valid) {
        reason = Localise.format("Invalid expiry date");
      }
    }
  }

  /**
   * Check if this is a default license.
   * <p>
   * @return T-is default license
   */
  public boolean isDefaultLicense() {
    return getBooleanProperty(DEFAULT_LICENSE, false);
  }

  /**
   * Checks if a license is active, ie valid and either not expired or without a hard expiry.
   * <p>
   * @return T=active
   */
  public boolean isActive() {
    // EVALUATION and PERPETUAL have no hard expiry, so they stay active after their expiry date as
    // long as they are valid. SUBSCRIPTION and USER stop being active.
    return isValid() && (!isExpired() || !type.hasHardExpiry());
  }

  /**
   * Check if this is an active evaluation license.
   * <p>
   * @return T=active evaluation
   */
  public boolean isActiveEvaluation() {
    return type == Type.EVALUATION && !isExpired();
  }

  /**
   * Checks if a license is valid.
   * <p>
   * @return T=valid
   */
  public boolean isValid() {
    return valid;
  }

  /**
   * Checks why a license is not valid, eg invalid signature.
   * <p>
   * @return Reason
   */
  public String getReason() {
    return reason;
  }

  /**
   * Gets license type.
   * <p>
   * @return Type
   */
  public Type getType() {
    return type;
  }

  /**
   * Gets licensee.
   * <p>
   * @return Licensee
   */
  public String getLicensee() {
    return licensee;
  }

  /**
   * Gets instance name.
   * <p>
   * @return Server instance name
   */
  public String getInstance() {
    return instance;
  }

  /**
   * Sets instance name.
   * <p>
   * @param instance Instance name
   */
  public void setInstance(String instance) {
    this.instance = instance;
  }

  /**
   * Gets license date.
   * <p>
   * @return Date
   */
  public Date getIssued() {
    return issued;
  }

  /**
   * Sets license issued date.
   * <p>
   * @param issued Date
   */
  public void setIssued(Date issued) {
    this.issued = issued;
  }

  /**
   * Gets expiry date.
   * <p>
   * @return Date
   */
  public Date getExpiry() {
    return expiry;
  }

  /**
   * Gets expiry in days.
   * <p>
   * @return Number of days before expiry (could be negative)
   */
  public int getExpiryDays() {
    // Integer division truncates toward zero. 36 hours left gives 1 day, and 12 hours past expiry
    // still gives 0.
    return (int) ((expiry.getTime() - new Date().getTime()) / Period.Unit.DAY.getMilliseconds(1L));
  }

  /**
   * Gets expiry message if expiry warning is close.
   * <p>
   * @return Message or null if no warning
   */
  public String getExpiryMessage() {
    String message = null;
    int expiresIn = getExpiryDays();
    // The configuration value must be an Integer, or the cast throws.
    int warning = (Integer) Configs.get("melrelix.license.expiry.warning");
    if (type == Type.EVALUATION) {
      // Evaluation warnings are capped at 7 days, so a configured 30 becomes 7. A warning of 0 or
      // less disables the message.
      warning = Math.min(warning, 7);
    }
    if (warning > 0 && expiresIn <= warning) {
      if (expiresIn >= 0) {
        message = Localise.format("License expires in %1$d days", expiresIn);
      } else {
        message = Localise.format("License expired %1$d days ago", -expiresIn);
      }
    }
    return message;
  }

  /**
   * Sets expiry date.
   * <p>
   * @param expiry Expiry date
   */
  public void setExpiry(Date expiry) {
    this.expiry = expiry;
  }

  /**
   * Calculate evaluation expiry date.
   * <p>
   * @return Date
   */
  private Date getEvalExpiry(Date epoch) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(epoch);
    // Calendar arithmetic handles month lengths. Day 31 plus one month lands on the last day of a
    // shorter month.
    cal.add(evalExpiryUnit, evalExpiryPeriod);
    return cal.getTime();
  }

  /**
   * Checks if a license has expired.
   * <p>
   * @return T=expired
   */
  public boolean isExpired() {
    return new Date().after(expiry);
  }

  /**
   * Maximum number of servers.
   * <p>
   * @return Maximum or MAX.
   */
  public int getMaxServers() {
    return getIntProperty(MAX_SERVERS, 1);
  }

  /**
   * Maximum number of calendars.
   * <p>
   * @return Maximum or MAX.
   */
  public long getMaxCalendars() {
    return getLongProperty(MAX_CALENDARS);
  }

  /**
   * Maximum number of jobs.
   * <p>
   * @return Maximum or MAX.
   */
  public long getMaxJobs() {
    return getLongProperty(MAX_JOBS);
  }

  /**
   * Maximum number of executions.
   * <p>
   * @return Maximum or MAX.
   */
  public long getMaxExecutions() {
    return getLongProperty(MAX_EXECUTIONS);
  }

  /**
   * Checks if test license.
   * <p>
   * @return T=test license
   */
  public boolean isTestLicense() {
    // The isProperty guard keeps active evaluations from reporting as test licenses. Without it,
    // getBooleanProperty would return true for the undefined name.
    return isProperty(TEST_LICENSE) ? getBooleanProperty(TEST_LICENSE, false) : false;
  }

  /**
   * Add a property to the license.
   * <p>
   * @param name Property name
   * <p>
   * @param value Property value
   * <p>
   * @return License
   */
  public License addProperty(String name, String value) {
    properties.put(name, value);
    return this;
  }

  /**
   * Add a boolean property to the license.
   * <p>
   * @param name Property name
   * <p>
   * @param value Property value
   * <p>
   * @return License
   */
  public License addProperty(String name, boolean value) {
    properties.put(name, Boolean.toString(value));
    return this;
  }

  /**
   * Add a numeric property to the license.
   * <p>
   * @param name Property name
   * <p>
   * @param value Property value
   * <p>
   * @return License
   */
  public License addProperty(String name, int value) {
    properties.put(name, Integer.toString(value));
    return this;
  }

  /**
   * Add a long numeric property to the license.
   * <p>
   * @param name Property name
   * <p>
   * @param value Property value
   * <p>
   * @return License
   */
  public License addProperty(String name, long value) {
    properties.put(name, Long.toString(value));
    return this;
  }

  /**
   * Checks if a property exists in a license .
   * <p>
   * @param name Property name
   *
   * @return T=property exists
   */
  public boolean isProperty(String name) {
    return properties.containsKey(name);
  }

  /**
   * Gets property names.
   * <p>
   * @return Collection of property names
   */
  public Collection<String> getPropertyNames() {
    return properties.keySet();
  }

  /**
   * Gets a property, falling back to the default value.
   * <p>
   * @param name Property name
   * <p>
   * @return Value of property or default or null if not defined
   */
  public String getProperty(String name) {
    String value = properties.get(name);
    return value != null ? value : DEFAULTS.get(name);
  }

  /**
   * Gets localised properties that are defined for a license, excluding the limits.
   * <p>
   * @return Collections of name:value pairs
   */
  public Map<String, String> getProperties() {
    // Names are localised for display. Boolean values show as yes or no, and "-1" shows as
    // Unlimited. The four limits are left out because they are shown separately.
    Map<String, String> p = new TreeMap<>();
    for (String name : properties.keySet()) {
      if (!name.equals(MAX_SERVERS) && !name.equals(MAX_CALENDARS) &&
          !name.equals(MAX_JOBS) && !name.equals(MAX_EXECUTIONS)) {
        String value = properties.get(name);
        if (BooleanUtils.isBoolean(value)) {
          p.put(Localise.format(name), BooleanUtils.toYesNo(value));
        } else if (value.equals("-1")) {
          p.put(Localise.format(name), Localise.format("Unlimited"));
        } else {
          p.put(Localise.format(name), value);
        }
      }
    }
    return p;
  }

  /**
   * Gets a boolean property for a license, returning false if not defined.
   * <p>
   * @param name Property name
   * <p>
   * @return Property or false
   */
  public boolean getBooleanProperty(String name) {
    return getBooleanProperty(name, false);
  }

  /**
   * Gets a boolean property for a license, returning default value if not defined.
   * <p>
   * @param name Property name
   * <p>
   * @param defaultValue Default value for undefined property
   * <p>
   * @return Property or default value
   */
  public boolean getBooleanProperty(String name, boolean defaultValue) {
    // During an active evaluation, an undefined name returns true whatever defaultValue is given.
    if (!isProperty(name) && isActiveEvaluation()) {
      // Not defined on evaluation, give value
      return true;
    }
    String value = getProperty(name);
    return value != null ? Boolean.parseBoolean(value) : defaultValue;
  }

  /**
   * Gets an integer property for a license, returning 0 if not defined.
   * <p>
   * @param name Property name
   * <p>
   * @return Integer or MAX or 0
   * <p>
   * @throws NumberFormatException Invalid value
   */
  public int getIntProperty(String name) throws NumberFormatException {
    return getIntProperty(name, 0);
  }

  /**
   * Gets an integer property for a license, using license default if not defined. A negative value represents no restriction.
   * <p>
   * @param name Property name
   * <p>
   * @param defaultValue Default value if not defined
   * <p>
   * @return Integer or MAX or default
   * <p>
   * @throws NumberFormatException Invalid value
   */
  public int getIntProperty(String name, int defaultValue) throws NumberFormatException {
    // An active evaluation without this property gets the full range, not DEFAULTS. For example,
    // maxJobs is unlimited during evaluation, but falls to "5" once it expires.
    if (!isProperty(name) && isActiveEvaluation()) {
      // Not defined on evaluation, give full range (max non-negative value)
      return Integer.MAX_VALUE;
    }
    String value = getProperty(name);
    if (value == null) {
      return defaultValue;
    }
    int i = Integer.parseInt(value);
    // Any negative stored value means unlimited. Text outside the int range makes parseInt throw
    // NumberFormatException.
    return i >= 0 ? i : Integer.MAX_VALUE;
  }

  /**
   * Gets a long property for a license, returning 0 if not defined.
   * <p>
   * @param name Property name
   * <p>
   * @return Long or MAX or 0
   * <p>
   * @throws NumberFormatException Invalid value
   */
  public long getLongProperty(String name) throws NumberFormatException {
    return getLongProperty(name, 0);
  }

  /**
   * Gets a long property for a license, using license default if not defined. A negative value represents no restriction.
   * <p>
   * @param name Property name
   * <p>
   * @param defaultValue Default value if not defined
   * <p>
   * @return Long or MAX or default (0)
   * <p>
   * @throws NumberFormatException Invalid value
   */
  public long getLongProperty(String name, long defaultValue) throws NumberFormatException {
    if (!isProperty(name) && isActiveEvaluation()) {
      // Not defined on evaluation, give full range (max non-negative value)
      return Long.MAX_VALUE;
    }
    String value = getProperty(name);
    if (value == null) {
      return defaultValue;
    }
    long l = Long.parseLong(value);
    // As in getIntProperty, -1 or any negative value maps to Long.MAX_VALUE for unlimited.
    return l >= 0 ? l : Long.MAX_VALUE;
  }

  /**
   * Sets epoch for evaluation license.
   * <p>
   * @param epoch Start time
   */
  public void setEvalEpoch(Date epoch) {
    // The epoch only moves forward, so a repeat or earlier start date cannot shorten or restart an
    // evaluation. The initial epoch is 0, so the first real date is always accepted.
    if (epoch.after(this.epoch)) {
      this.epoch = epoch;
      expiry = getEvalExpiry(epoch);
      valid = expiry.getTime() > 0;
      reason = valid ? null : Localise.format("Invalid expiry date");
    }
  }

  /**
   * Sets expiry unit (eg: Calendar.YEAR).
   * <p>
   * @param unit Calendar field
   */
  public void setEvalExpiryUnit(int unit) {
    // The unit is static and shared by all licenses, but only this license's expiry is recomputed
    // here.
    License.evalExpiryUnit = unit;
    expiry = getEvalExpiry(epoch);
  }

  /**
   * Sets expiry period (eg: 3).
   * <p>
   * @param period Number of units
   */
  public void setEvalExpiryPeriod(int period) {
    // As with the unit, the period is shared by all licenses, but only this expiry is recomputed.
    License.evalExpiryPeriod = period;
    expiry = getEvalExpiry(epoch);
  }

  /**
   * Reset properties of a license to reflect (almost) default values.
   * <p>
   * @return This
   */
  public License reset() {
    // Remove any property that is a default
    for (String name : DEFAULTS.keySet()) {
      properties.remove(name);
    }
    return this;
  }

  /**
   * Gets a hash string for a license. This contains values that should not be changed by users, unlike the signature message.
   * <p>
   * @return Hash string
   */
  public String getHash() {
    // The hash starts with a fixed prefix, then type, exact expiry milliseconds and licensee. A
    // null licensee appends as "null". Unlike the signature message, it covers every stored
    // property, not only the limits.
    StringBuilder sb = new StringBuilder();
    sb.append("96C8wr7TCZJAkp9mBmWj");
    sb.append(type.toString());
    sb.append(expiry.getTime());
    sb.append(licensee);
    if (instance != null) {
      sb.append(instance);
    }
    // Properties come out in name order because the map is a TreeMap, so the hash is repeatable
    // for equal contents.
    for (String name : properties.keySet()) {
      sb.append(name);
      sb.append(properties.get(name));
    }
    // Lowercasing means case-only edits to any value leave the hash unchanged.
    return StringUtils.hashString(sb.toString().toLowerCase());
  }

  /**
   * Sets signature for a license.
   * <p>
   * @param signature Signature (signed hash code)
   * <p>
   * @return T=signature ok
   */
  public boolean setSignature(String signature) {
    // Only a signature that verifies against the current field values is stored. A failing one
    // leaves the previous signature in place.
    boolean valid = verifySignature(signature);
    if (valid) {
      this.signature = signature;
    }
    return valid;
  }

  /**
   * Checks if a signature exists for a license.
   * <p>
   * @return T=license signature exists
   */
  public boolean hasSignature() {
    return !StringUtils.isNullOrEmpty(signature);
  }

  /**
   * Verify signature
   * <p>
   *
   * @return T=license verified
   */
  public boolean verifySignature() {
    return verifySignature(signature);
  }

  /**
   * Verify signature
   * <p>
   * @param signature Signature
   * <p>
   * @return T=license verified
   */
  public boolean verifySignature(String signature) {
    try {
      Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
      sig.initVerify(publicKey);
      sig.update(getSignatureMessage().getBytes());
      // The MIME decoder accepts a signature that is split across lines, as it is in a YAML file.
      return sig.verify(Base64.getMimeDecoder().decode(signature));
    } catch (NoSuchAlgorithmException
        | SignatureException
        | InvalidKeyException e) {
      Localise.logWarn(logger, "Error validating signature: %1$s", e.getMessage());
    }
    return false;
  }

  /**
   * Gets signature message for a license. This contains values that users may change.
   */
  public String getSignatureMessage() {
    List<String> items = new ArrayList<>();
    items.add(String.format(itemFormat, JSON_LICENSEE, licensee));
    items.add(String.format(itemFormat, JSON_TYPE, type.toString()));
    // Jobs and executions are signed only when the license defines them, so licenses without them
    // sign fewer items.
    if (isProperty(MAX_JOBS)) {
      items.add(String.format(itemFormat, JSON_JOBS, getMaxJobs()));
    }
    if (isProperty(MAX_EXECUTIONS)) {
      items.add(String.format(itemFormat, JSON_EXECUTIONS, getMaxExecutions()));
    }
    // Servers is always signed, but through getMaxServers(). A stored -1 is therefore signed as
    // "servers: 2147483647". An active evaluation without the property also signs that value, and
    // once it expires it signs the default "1".
    items.add(String.format(itemFormat, JSON_SERVERS, getMaxServers()));
    // Instance is signed even when unset, as the text "instance: null".
    items.add(String.format(itemFormat, JSON_INSTANCE, instance));
    if (issued != null) {
      items.add(String.format(itemFormat, JSON_ISSUED,
                       TimeUtils.getLocalDateTime(issued).format(expiryFormatter)));
    }
    items.add(String.format(itemFormat, JSON_EXPIRES,
                     TimeUtils.getLocalDateTime(expiry).format(expiryFormatter)));
    // The test item is present only for licenses that explicitly carry the test flag.
    if (isTestLicense()) {
      items.add(String.format(itemFormat, JSON_TEST, "true"));
    }
    // Sort items into a fixed order
    Collections.sort(items);
    // Items are sorted first so the order they were added does not matter. Then the whole text is
    // lowercased and all whitespace is removed. A licensee "A B" therefore signs as "licensee:ab".
    // Any change to item names, separators, number rendering or the date pattern changes this text
    // and makes every existing signature fail.
    return StringUtils.join(";", items).toLowerCase().replaceAll("\\s+", "");
  }

  @Override
  public String toString() {
    return toTable().toString();
  }

  /**
   * Gets table of JSON data.
   * <p>
   * @return TableFormatter
   */
  public TableFormatter toTable() {
    // Assemble and format license properties
    TableFormatter table = new TableFormatter();
    table.displayHeader(false);
    table.alignColumn(0, TableFormatter.Column.Align.RIGHT);
    // An evaluation license shows the licensee row only when one is set.
    if (type != Type.EVALUATION || !StringUtils.isNullOrEmpty(licensee)) {
      table.addRow(Localise.format(JSON_LICENSEE), licensee);
    }
    // Type and type qualifying properties
    List<String> l = new ArrayList<>();
    if (isDefaultLicense()) {
      l.add("default");
    }
    if (isTestLicense()) {
      l.add("test");
    }
    if (l.isEmpty()) {
      table.addRow(Localise.format(JSON_TYPE), StringUtils.capitalise(type));
    } else {
      table.addRow(Localise.format(JSON_TYPE), Localise.format("%1$s (%2$s)", StringUtils.capitalise(type), StringUtils.join(" ", l)));
    }
    // Limits
    long i = getMaxCalendars();
    // Calendars and executions rows are omitted when unlimited, while jobs and servers are always
    // shown.
    if (i < Long.MAX_VALUE) {
      table.addRow(Localise.format(MAX_CALENDARS), NumberUtils.toString(i, null, Localise.format("Unlimited")));
    }
    table.addRow(Localise.format(MAX_JOBS), NumberUtils.toString(getMaxJobs(), null, Localise.format("Unlimited")));
    i = getMaxExecutions();
    if (i < Long.MAX_VALUE) {
      table.addRow(Localise.format(MAX_EXECUTIONS), NumberUtils.toString(i, null, Localise.format("Unlimited")));
    }
    table.addRow(Localise.format(MAX_SERVERS), NumberUtils.toString(getMaxServers(), null, Localise.format("Unlimited")));
    if (!StringUtils.isNullOrEmpty(instance)) {
      table.addRow(Localise.format(JSON_INSTANCE), instance);
    }
    // An issued date of 0 is treated as unset and not shown.
    if (issued != null && issued.getTime() > 0) {
      table.addRow(Localise.format(JSON_ISSUED), TimeUtils.getLocalDateTime(issued).format(expiryFormatter));
    }
    table.addRow(Localise.format(isExpired() ? "expired" : JSON_EXPIRES), TimeUtils.getLocalDateTime(expiry).format(expiryFormatter));
    if (isTestLicense()) {
      table.addRow(Localise.format(JSON_TEST), true);
    }
    // Properties
    if (!properties.isEmpty()) {
      TableFormatter tbl = new TableFormatter();
      tbl.displayHeader(false);
      tbl.alignColumn(0, TableFormatter.Column.Align.RIGHT);
      tbl.setColumnSeparator(": ");
      Map<String, String> p = getProperties();
      if (!p.isEmpty()) {
        for (String k : p.keySet()) {
          switch (k) {
            case DEFAULT_LICENSE:
            case MAX_CALENDARS:
            case MAX_EXECUTIONS:
            case MAX_JOBS:
            case MAX_SERVERS:
            case TEST_LICENSE:
              // Handled
              break;
            default:
              tbl.addRow(k, p.get(k));
          }
        }
        if (tbl.getRowCount() > 0) {
          table.startRow();
          table.addValue(Localise.format("Properties"));
          table.addValue(tbl.toString(), false);
          table.endRow();
        }
      }
    }
    if (file != null) {
      table.addRow(Localise.format("file"), file.toPath());
    }
    return table;
  }

  /**
   * Gets JSON formatted license.
   * <p>
   * @return JSON object
   */
  @Override
  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    if (!StringUtils.isNullOrEmpty(licensee)) {
      json.put(JSON_LICENSEE, licensee);
    }
    json.put(JSON_TYPE, type.toString());
    long calendars = getMaxCalendars();
    // Calendars and executions are omitted when unlimited, so reading the JSON back leaves them
    // undefined.
    if (calendars != Long.MAX_VALUE) {
      json.put(JSON_CALENDARS, calendars);
    }
    long jobs = getMaxJobs();
    // Unlimited jobs are written as -1, the same form the file uses.
    json.put(JSON_JOBS, jobs != Long.MAX_VALUE ? jobs : -1);
    long executions = getMaxExecutions();
    if (executions != Long.MAX_VALUE) {
      json.put(JSON_EXECUTIONS, executions);
    }
    long servers = getMaxServers();
    json.put(JSON_SERVERS, servers != Long.MAX_VALUE ? servers : -1);
    if (!StringUtils.isNullOrEmpty(instance)) {
      json.put(JSON_INSTANCE, instance);
    }
    if (issued != null && issued.getTime() > 0) {
      json.put(JSON_ISSUED, TimeUtils.getLocalDateTime(issued).format(expiryFormatter));
    }
    json.put(JSON_EXPIRES, TimeUtils.getLocalDateTime(expiry).format(expiryFormatter));
    json.put(JSON_VALID, valid);
    if (isTestLicense()) {
      json.put(JSON_TEST, true);
    }
    JSONObject props = new JSONObject();
    for (String key : properties.keySet()) {
      switch (key) {
        case MAX_CALENDARS:
        case MAX_EXECUTIONS:
        case MAX_JOBS:
        case MAX_SERVERS:
        case TEST_LICENSE:
          // Handled
          break;
        default:
          props.put(key, properties.get(key));
      }
    }
    if (props.length() > 0) {
      json.put(JSON_PROPERTIES, props);
    }
    // With org.json, putting a null value removes the key, so an unsigned license has no signature
    // field.
    json.put(JSON_SIGNATURE, signature);
    // Properties
    JSONObject p = new JSONObject();
    for (String name : properties.keySet()) {
      String value = properties.get(name);
      if (BooleanUtils.isBoolean(value)) {
        p.put(name, Boolean.valueOf(value));
      } else if (NumberUtils.isLong(value)) {
        p.put(name, Long.parseLong(value));
      } else if (NumberUtils.isDouble(value)) {
        p.put(name, Double.parseDouble(value));
      } else {
        p.put(name, value);
      }
    }
    return json;
  }

  @Override
  public License fromJSON(JSONObject data) throws IllegalArgumentException {
    // Reset license to defaults
    type = null;
    licensee = null;
    instance = null;
    issued = null;
    expiry = null;
    valid = false;
    signature = null;
    properties.clear();
    for (String key : data.keySet()) {
      // Keys match case-insensitively. Any key not listed below throws, so new license fields must
      // be added here before files carry them.
      switch (key.toLowerCase()) {
        case JSON_CALENDARS:
          try {
            addProperty(MAX_CALENDARS, data.getLong(key));
          } catch (JSONException e) {
            throw new IllegalArgumentException(Localise.format("Illegal %s - %s", key, data.getString(key)));
          }
          break;
        // Both "expiry" (epoch milliseconds) and "expires" (date text) set the expiry date. If
        // both appear, whichever comes last in key order wins.
        case JSON_EXPIRY:
          try {
            expiry = new Date(data.getLong(key));
          } catch (JSONException e) {
            throw new IllegalArgumentException(Localise.format("Illegal %s - %s", key, data.getString(key)));
          }
          break;
        case JSON_EXPIRES:
          try {
            // The date text must follow the expiry pattern: day without padding, English
            // three-letter month, then the year.
            expiry = TimeUtils.getDate(LocalDate.from(expiryFormatter.parse(data.getString(key))));
          } catch (JSONException e) {
            throw new IllegalArgumentException(Localise.format("Illegal %s - %s", key, data.getString(key)));
          }
          break;
        case JSON_INSTANCE:
          instance = data.getString(key);
          break;
        case JSON_ISSUED:
          try {
            issued = TimeUtils.getDate(LocalDate.from(expiryFormatter.parse(data.getString(key))));
          } catch (JSONException e) {
            throw new IllegalArgumentException(Localise.format("Illegal %s - %s", key, data.getString(key)));
          }
          break;
          case JSON_JOBS:
            try {
              addProperty(MAX_JOBS, data.getLong(key));
            } catch (JSONException e) {
             throw new IllegalArgumentException(Localise.format("Illegal %s - %s", key, data.getString(key)));
            }
            break;
        case JSON_LICENSEE:
          licensee = data.getString(key);
          break;
        case JSON_EXECUTIONS:
          try {
            addProperty(MAX_EXECUTIONS, data.getLong(key));
          } catch (JSONException e) {
            throw new IllegalArgumentException(Localise.format("Illegal %s - %s", key, data.getString(key)));
          }
          break;
        case JSON_SERVERS:
          try {
            addProperty(MAX_SERVERS, data.getLong(key));
          } catch (JSONException e) {
            throw new IllegalArgumentException(Localise.format("Illegal %s - %s", key, data.getString(key)));
          }
          break;
        case JSON_SIGNATURE:
          signature = data.getString(key);
          break;
        case JSON_TEST:
          addProperty(TEST_LICENSE, data.getBoolean(key));
          break;
        case JSON_TYPE:
          try {
            type = Type.valueOf(data.getString(key).toUpperCase());
          } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(Localise.format("Illegal %s - %s", JSON_TYPE, data.getString(key)));
          }
          break;
        case JSON_PROPERTIES:
          // Properties
          JSONObject p = data.getJSONObject(JSON_PROPERTIES);
          for (String k : p.keySet()) {
            // Nested property values are stored as their text form, so numbers and booleans become
            // strings like "5" or "true".
            properties.put(k, p.get(k).toString());
          }
          break;
        default:
          throw new IllegalArgumentException(Localise.format("Unsupported value: %s - %s", key, data.get(key).toString()));
      }
    }
    // Make sure we have the mandatory fields
    if (type == null) {
      throw new IllegalArgumentException(Localise.format("Missing %s field", JSON_TYPE));
    }
    if (expiry == null) {
      throw new IllegalArgumentException(Localise.format("Missing %s field", JSON_EXPIRY));
    }
    return this;
  }

  /**
   * Gets message tag.
   * <p>
   * @return Message tag
   */
  public String getMessageTag() {
    return MESSAGE_TAG;
  }

  /**
   * Gets proto for license.
   * <p>
   * @return ProtoLicense.License.Builder
   */
  public ProtoLicense.License.Builder toProto() {
    ProtoLicense.License.Builder builder = ProtoLicense.License.newBuilder();
    // The signature is not carried in the proto, and valid is sent as already computed.
    builder.setType(type.toProto());
    builder.setExpiry(expiry.getTime());
    if (issued != null) {
      builder.setIssued(issued.getTime());
    }
    if (!StringUtils.isNullOrEmpty(licensee)) {
      builder.setLicensee(licensee);
    }
    if (!StringUtils.isNullOrEmpty(instance)) {
      builder.setInstance(instance);
    }
    builder.setValid(valid);
    for (String name : properties.keySet()) {
      ProtoProperty.Property.Builder property =  ProtoProperty.Property.newBuilder();
      String value = properties.get(name);
      property.setName(name);
      // An empty value is sent without a value, so it comes back from fromProto as null.
      if (value != null && value.length() > 0) {
        property.setValue(value);
      }
      builder.addProperty(property);
    }
    return builder;
  }

  /**
   * Initialise a new object from proto.
   * <p>
   * @param fromProto byte[]
   * <p>
   * @return This
   * <p>
   * @throws InvalidProtocolBufferException
   */
  public License fromProto(byte[] fromProto) throws InvalidProtocolBufferException {
    ProtoLicense.License proto = ProtoLicense.License.parseFrom(fromProto);
    type = Type.fromProto(proto.getType());
    expiry = new Date(proto.getExpiry());
    // A missing issued date becomes 0, which table and JSON output then skip.
    issued = proto.hasIssued() ? new Date(proto.getIssued()) : new Date(0);
    licensee = proto.hasLicensee() ? proto.getLicensee() : null;
    instance = proto.hasInstance() ? proto.getInstance() : null;
    // Validity is taken from the proto as sent. The signature is not checked here.
    valid = proto.getValid();
    properties.clear();
    for (ProtoProperty.Property property : proto.getPropertyList()) {
      properties.put(property.getName(), property.hasValue() ? property.getValue() : null);
    }
    return this;
  }
}
