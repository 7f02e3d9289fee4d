/*
 * Represents a job that sends an HTTP request to a URL, holding the target URL, a request method
 * and optional body lines on top of the base job's properties. Query parameters in a URL given to
 * setURL are moved into job properties, and getEffectiveContent turns the PARAMETER properties
 * back into a body when there are no explicit content lines. The same three fields pass through
 * the constructors, variable expansion, diffing, JSON and protocol buffer conversion, and each of
 * these adds them to whatever the base job class handles. fromJSON falls back to a null URL, GET
 * and empty content for any missing key.
 */
package com.melrelix.core.job;

import com.melrelix.core.ArrayUtils;
import com.melrelix.core.Configs;
import com.melrelix.core.Diff;
import com.melrelix.core.EnumMap;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class URLJob extends AgentJob {
	
	// logging
	final static Logger logger = LogUtils.getLogger(URLJob.class);
	
	// protocol buffer message info
	private static final int MESSAGE_TYPE = "au.com.tonbo.bliss.core.job.URLJob".hashCode();

	/**
	 * The same list object is returned by getPropertyTypes to every instance.
	 */
	private static final List<Property.Type> propertyTypes = ArrayUtils.asList(Property.Type.PARAMETER, Property.Type.HEADER, Property.Type.VARIABLE);

	/**
	 * Each constant pairs a display label with the HTTP verb it sends; JSON and POST both send
	 * POST and differ only in how getEffectiveContent builds the body.
	 */
	public enum Method {
		GET("Get", "GET"),
		POST("Post", "POST"),
		JSON("JSON", "POST");
		
		private final String label, method;
		private Method(String label, String method) {
			this.label = label;
			this.method = method;
		}
		
		public String getLabel() {
			return label;
		}

		public String getMethod() {
			return method;
		}
		
		/**
		 * Converts between these constants and the protocol buffer enum: fromProto reads it with
		 * getA and toProto with getB.
		 */
		private static final EnumMap<Method, ProtoJob.URLJob.Method> methodMap = 
				new EnumMap<Method, ProtoJob.URLJob.Method>(Method.class, ProtoJob.URLJob.Method.class);
	
		public static Method fromProto(ProtoJob.URLJob.Method method) {
			return methodMap.getA(method);
		}

		public ProtoJob.URLJob.Method toProto() {
			return methodMap.getB(this);
		}
	}

	public static final String JSON_URL = "url";
	public static final String JSON_METHOD = "method";
	public static final String JSON_CONTENT = "content";

	/**
	 * Read once when the class loads and returned by getHostName for every URL job, whatever its
	 * URL.
	 */
	private static String hostName = (String) Configs.get("MELRELIX_AGENT_HOST_NAME_URL", Program.getOs());

	private URL url = null;
	private Method method = Method.GET;
	/**
	 * Request body lines; when there are any, getEffectiveContent uses them in place of the
	 * parameter properties.
	 */
	private List<String> content = new ArrayList<String>();

	public URLJob() {
		init();
	}
	
	/**
	 * Copies the base job, and when the source is also a URL job takes its URL, its method and its
	 * content lines into this job's own list, so later content edits on either job don't reach the
	 * other.
	 */
	public URLJob(Job job) {
		super(job);
		init();
		if (job instanceof URLJob) {
			URLJob j = (URLJob)job;
			this.url = j.url;
			this.method = j.method;
			this.content.addAll(j.content);
		}
	}
	
	public URLJob(Name name) {
		// Resolves to the PropertyDefaults constructor with null defaults, so the job starts with
		// no URL and the GET method.
		this(name, null);
	}
	
	public URLJob(Name name, URL url, Method method) {
		super(name);
		init();
		setURL(url);
		this.method = method;
	}
	
	public URLJob(Name name, PropertyDefaults defaults) {
		super(name, defaults);
		init();
		// Template values that are missing or invalid are logged and skipped, which leaves the URL
		// null and the method GET.
		if (defaults != null) {
			String s = defaults.getTemplateValue(JSON_URL, false);
			if (!StringUtils.isNullOrEmpty(s)) try {
				this.url = new URL(s);
			} catch (Exception e) {
				Localise.logInfo(logger, "Invalid %1$s - %2$s - %3$s", JSON_URL, s, e.getMessage());
			}
			
			// method attribute is GET, POST or JSON
			s = defaults.getTemplateValue(JSON_METHOD);
			if (!StringUtils.isNullOrEmpty(s)) try {
				// Matched against constant names, not labels, after upper-casing: "json" gives
				// JSON, and "Get" also works because it upper-cases to GET.
				this.method = Method.valueOf(s.toUpperCase());
			} catch (Exception e) {
				Localise.logInfo(logger, "Invalid %1$s - %2$s - %3$s", JSON_METHOD, s, e.getMessage());
			}
		}
	};

	/**
	 * Every constructor calls this, so each URL job offers the START and KILL actions.
	 */
	private void init() {
		addAction(Job.Action.START);
		addAction(Job.Action.KILL);
	}
	
	@Override
	public Job.Type getType() {
		return Job.Type.URL;
	}

	@Override
	public Property.Type getDefaultPropertyType() {
		return Property.Type.PARAMETER;
	}

	@Override
	public List<Property.Type> getPropertyTypes() {
		return propertyTypes;
	}

	@Override
	public boolean isEchoJob() {
		return NetUtils.isEchoHost(url);
	}

	@Override
	public String canEnableReason() {
		if (StringUtils.isNullOrEmpty(url)) return Localise.format("Job has no URL");
		return super.canEnableReason();
	}

	@Override
	public String getHostName() {
		return hostName;
	}

	public URL getURL() {
		return url;
	}
	
	public URLJob setURL(URL url) {
		this.url = NetUtils.stripQuery(url);
		// copy query parameters into this job as properties
		Map<String, String> values = NetUtils.parseQuery(url);
        for (String name : values.keySet()) {
        	setProperty(new Property(name, values.get(name)));
        }
		return this;
	}
	
	public Method getMethod() {
		return method;
	}
	
	public URLJob setMethod(Method method) {
		this.method = method;
		return this;
	}
	
	/**
	 * Returns the live list, so changes made through it change the job itself.
	 */
	public List<String> getContent() {
		return content;
	}
	
	public boolean hasContent() {
		return !content.isEmpty();
	}
	
	public URLJob clearContent() {
		content.clear();
		return this;
	}
	
	public URLJob setContent(String... lines) {
		// Replaces the content: clears first, then appends the given lines in order.
		return clearContent().addContent(lines);
	}
	
	public URLJob addContent(String... lines) {
		content.addAll(Arrays.asList(lines));
		return this;
	}
	
	/**
	 * The content the job sends: its own content, or else what the method makes of the
	 * parameters - a JSON object for JSON, a form query for POST, nothing for GET.
	 */
	public String getEffectiveContent() {
		// Explicit lines win whatever the method; three lines become one string with two newline
		// separators.
		if (hasContent()) return StringUtils.join("\n", content);
		// Insertion-ordered map of the PARAMETER properties; if two properties share a name, the
		// later value replaces the earlier one.
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		for (Property property : getProperties(Property.Type.PARAMETER)) {
			parameters.put(property.getName(), property.getValue());
		}
		switch (method) {
			case JSON: return new JSONObject(parameters).toString();
			case POST: return NetUtils.getParameterString(parameters);
			// GET puts its parameters in no body, so an empty string is returned.
			default: return "";
		}
	}
	
	@Override
	protected Job expand(VariableFormatter formatter) {
		super.expand(formatter);
		// Expands variables in the URL text; if the result is not a valid URL, the error is logged
		// and the unexpanded URL stays.
		if (url != null) try {
			url = new URL(formatter.expand(url.toString()));
		} catch (MalformedURLException e) {
			Localise.logError(logger, "Could not expand %1$s - %2$s", url.toString(), e.getMessage());
		}
		// Each content line is replaced in place with its expanded text, so expansion changes this
		// job rather than a copy.
		for (int i = 0; i < content.size(); i++) content.set(i, formatter.expand(content.get(i)));
		return this;
	}

	@Override
	public JSONObject diff(Job that, boolean showSecrets) {
		JSONObject diffs = super.diff(that, showSecrets);
		// Field diffs are added only against another URL job, and only keys whose diff array is
		// non-empty appear in the result.
		if (that instanceof URLJob) {
			URLJob uThat = (URLJob)that;
			JSONArray diff = Diff.diff(url, uThat.url);
			if (diff.length() > 0) diffs.put(JSON_URL, diff);
			diff = Diff.diff(method, uThat.method);
			if (diff.length() > 0) diffs.put(JSON_METHOD, diff);
			diff = Diff.diff(content, uThat.content);
			if (diff.length() > 0) diffs.put(JSON_CONTENT, diff);
		}
		return diffs;
	}
	
	@Override
	public JSONObject toJSON(boolean showSecrets) {
		JSONObject json = super.toJSON(showSecrets);
		// Fields at their defaults are left out (a null URL, the GET method, empty content), and
		// fromJSON restores those defaults when the keys are absent.
		if (url != null) json.put(JSON_URL, url.toString());
		if (method != Method.GET) json.put(JSON_METHOD, method.toString());
		if (!content.isEmpty()) json.put(JSON_CONTENT, new JSONArray(content));
		return json;
	}

	@Override
	public URLJob fromJSON(JSONObject json) {

		super.fromJSON(json);

		// A missing key resets the field instead of keeping the old value, so reading into an
		// existing job gives these fields the same values as reading into a new one; an invalid
		// URL raises JSONException.
		if (json.has(JSON_URL)) try {
			url = new URL(json.getString(JSON_URL));
		} catch (MalformedURLException e) {
			throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s", JSON_URL, json.get(JSON_URL).toString(), e.getMessage()));
		} else url = null;

		if (json.has(JSON_METHOD)) try {
			// toJSON writes the constant name, and it is read back case-insensitively; an unknown
			// name becomes a JSONException.
			method = Method.valueOf(json.getString(JSON_METHOD).toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_METHOD, json.get(JSON_METHOD).toString()));
		} else method = Method.GET;

		content.clear();
		if (json.has(JSON_CONTENT)) {
			JSONArray array = json.getJSONArray(JSON_CONTENT);
			for (int i = 0; i < array.length(); i++) content.add(array.getString(i));
		}

		return this;
		
	}

	// -------------------------------------------------------------------------
	// Messaging - toProto & fromProto
	
	@Override
	public int getMessageType() {
		return MESSAGE_TYPE;
	}
	
	@Override
	public ProtoJob.Job.Builder toProto(boolean summary) {
		
		ProtoJob.Job.Builder baseBuilder = super.toProto(summary);

	    // URLJob
	    ProtoJob.URLJob.Builder builder = ProtoJob.URLJob.newBuilder();
	    
	    // Summaries still set the URL extension, but it carries no URL, method or content.
	    if (!summary) {
	    	if (url != null) builder.setUrl(url.toString());
		    if (method != Method.JSON) builder.setMethod(method.toProto());
		    builder.addAllContent(content);
	    }
	    
	    baseBuilder.setUrlExt(builder);

	    return baseBuilder;
	}

	@Override
	public URLJob fromProto(byte[] data) throws InvalidProtocolBufferException {
	    
		// The whole message is parsed twice: once here for the URL extension and once inside
		// super.fromProto for the base fields.
		ProtoJob.URLJob proto = ProtoJob.Job.parseFrom(data).getUrlExt();
	    super.fromProto(data);

	    // Unlike fromJSON, an unparsable URL is logged and cleared instead of failing the whole
	    // read.
	    try {
			url = proto.hasUrl() ? new URL(proto.getUrl()) : null;
		} catch (MalformedURLException e) {
			url = null;
			Localise.logError(logger, "Could not parse - %1$s - %2$s", proto.getUrl(), e.getMessage());
		}
		method = Method.fromProto(proto.getMethod());
		content.clear();
		content.addAll(proto.getContentList());
		
		return this;
	}

}
