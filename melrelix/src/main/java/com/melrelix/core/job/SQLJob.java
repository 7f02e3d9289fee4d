/*
 * Defines an SQL-type job that holds a connection URI and a list of SQL lines, supports START and
 * KILL actions, and takes parameter and variable properties. Query parameters in a URI given to
 * setURL become PARAMETER properties, and the stored URI keeps no query. Braces are encoded to
 * build the URI and decoded again for variable expansion, JSON and diffs. This lets expand
 * substitute values into the URL and into each SQL line. The job also writes itself to JSON and to
 * the SQL extension of the base protobuf job message.
 */
package com.melrelix.core.job;

import com.melrelix.core.ArrayUtils;
import com.melrelix.core.Configs;
import com.melrelix.core.Diff;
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

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLJob extends AgentJob {
    static final Logger logger=LogUtils.getLogger(SQLJob.class);
    /**
     * Taken from the hash of a fixed string, not from this class's own name.
     */
    private static final int MESSAGE_TYPE="au.com.tonbo.bliss.core.job.SQLJob".hashCode();
    private static final List<Property.Type> propertyTypes=ArrayUtils.asList(
            new Property.Type[] {Property.Type.PARAMETER, Property.Type.VARIABLE});

    public static final String JSON_URL="url";
    public static final String JSON_SQL="sql";

    /**
     * Looked up once at class load, and returned by getHostName for every SQLJob.
     */
    private static String hostName=(String)Configs.get("MELRELIX_AGENT_HOST_NAME_URL",Program.getOs());

    protected URI url=null;
    private List<String> sql=new ArrayList<String>();

    public SQLJob() {
        init();
    }

    /**
     * Copies the URL and SQL only when the source is itself an SQLJob. The URI object is shared
     * and the SQL list is copied.
     */
    public SQLJob(Job job) {
        super(job);
        init();
        if (!(job instanceof SQLJob)) return;
        SQLJob j=(SQLJob)job;
        url=j.url;
        sql.addAll(j.sql);
    }

    public SQLJob(Name key) {
        // Because varargs overloads are considered last, this call resolves to the
        // PropertyDefaults constructor with null defaults, so no URL or SQL is set.
        this(key,null);
    }

    public SQLJob(Name key, URI url, String... sql) {
        super(key);
        init();
        setURL(url);
        setSQL(sql);
    }

    public SQLJob(Name key, PropertyDefaults defaults) {
        super(key,defaults);
        init();
        if (defaults!=null) {
            // An unparseable URL default is logged and leaves url null instead of failing
            // construction.
            String s=defaults.getTemplateValue(JSON_URL,false);
            if (!StringUtils.isNullOrEmpty(s)) {
                // Need to encode braces.
                try {
                    // Braces are encoded because URI rejects them as raw characters.
                    url=new URI(NetUtils.encodeBraces(s));
                } catch (Exception e) {
                    Localise.logInfo(logger,"Invalid %1$s - %2$s - %3$s",JSON_URL,s,e.getMessage());
                }
            }
            s=defaults.getTemplateValue(JSON_SQL);
            // The SQL default becomes one entry in the list, whatever lines it spans.
            if (!StringUtils.isNullOrEmpty(s)) setSQL(s);
        }
    }

    private void init() {
        addAction(Job.Action.START);
        addAction(Job.Action.KILL);
    }

    @Override
    public Job.Type getType() {
        return Job.Type.SQL;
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
        // Checks in order that a URL exists, that it parses once variables are expanded, and that
        // SQL exists. Only after that is the base class consulted.
        if (StringUtils.isNullOrEmpty(url)) return Localise.format("Job has no URL");
        try {
            // The expanded text is not re-encoded, so any braces left after expansion make the URL
            // invalid.
            new URI(getFormatter().expand(NetUtils.decodeBraces(url.toString())));
        } catch (URISyntaxException e) {
            return Localise.format("Invalid URL");
        }
        if (sql.isEmpty()) return "Job has no sql";
        return super.canEnableReason();
    }

    @Override
    public String getHostName() {
        return hostName;
    }

    public URI getURL() {
        return url;
    }

    public SQLJob setURL(URI url) {
        // The stored URI keeps no query. Each query key becomes a PARAMETER property, and one
        // named password is flagged as secret.
        this.url=NetUtils.stripQuery(url);
        Map<String,String> values=NetUtils.parseQuery(url);
        for (String name : values.keySet()) {
            setProperty(new Property(name,values.get(name),Property.Type.PARAMETER,
                    name.equals("password")));
        }
        return this;
    }

    public List<String> getSQL() {
        return sql;
    }

    public boolean hasSQL() {
        return !sql.isEmpty();
    }

    public SQLJob clearSQL() {
        sql.clear();
        return this;
    }

    public SQLJob setSQL(String... lines) {
        return clearSQL().addInput(lines);
    }

    public SQLJob setSQL(List<String> lines) {
        // Converts the list to an array and then clears and appends like the varargs form.
        return clearSQL().addInput(lines.toArray(new String[0]));
    }

    /**
     * Appends without clearing, while setSQL clears first.
     */
    public SQLJob addInput(String... lines) {
        sql.addAll(Arrays.asList(lines));
        return this;
    }

    @Override
    protected Job expand(VariableFormatter formatter) {
        // The URL is decoded, expanded and re-encoded, and if the result won't parse, the old URL
        // is kept and the error is logged. Each SQL line is expanded on its own, and the list is
        // then replaced.
        super.expand(formatter);
        if (url!=null) {
            String s=NetUtils.decodeBraces(url.toString());
            try {
                url=new URI(NetUtils.encodeBraces(formatter.expand(s)));
            } catch (URISyntaxException e) {
                Localise.logError(logger,"Could not expand %1$s - %2$s",s,e.getMessage());
            }
        }
        if (!sql.isEmpty()) {
            List<String> lines=new ArrayList<String>();
            for (String line : sql) {
                lines.add(formatter.expand(line));
            }
            sql.clear();
            sql.addAll(lines);
        }
        return this;
    }

    @Override
    public JSONObject diff(Job that, boolean showSecrets) {
        JSONObject diffs=super.diff(that,showSecrets);
        if (that instanceof SQLJob) {
            SQLJob sThat=(SQLJob)that;
            // A job without a URL is compared as an empty string.
            JSONArray diff=Diff.diff(url==null?"":NetUtils.decodeBraces(url.toString()),
                    sThat.url==null?"":NetUtils.decodeBraces(sThat.url.toString()));
            if (diff.length()>0) diffs.put(JSON_URL,diff);
            // SQL lines are compared as lists, so a change is reported per line.
            diff=Diff.diff(sql,sThat.sql);
            if (diff.length()>0) diffs.put(JSON_SQL,diff);
        }
        return diffs;
    }

    @Override
    public JSONObject toJSON(boolean showSecrets) {
        JSONObject json=super.toJSON(showSecrets);
        // Written in decoded form, so braces appear literally. fromJSON encodes them again.
        if (url!=null) json.put(JSON_URL,NetUtils.decodeBraces(url.toString()));
        if (!sql.isEmpty()) {
            JSONArray array=new JSONArray();
            for (String line : sql) {
                array.put(line);
            }
            json.put(JSON_SQL,array);
        }
        return json;
    }

    @Override
    public SQLJob fromJSON(JSONObject json) {
        super.fromJSON(json);
        // An invalid URL throws JSONException. A missing url key resets url to null and a missing
        // sql key leaves the list empty, so the job reflects the JSON exactly.
        if (json.has(JSON_URL)) {
            try {
                url=new URI(NetUtils.encodeBraces(json.getString(JSON_URL)));
            } catch (URISyntaxException e) {
                throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s",JSON_URL,json.get(JSON_URL).toString(),
                        e.getMessage()));
            }
        } else {
            url=null;
        }
        sql.clear();
        if (json.has(JSON_SQL)) {
            JSONArray array=json.getJSONArray(JSON_SQL);
            for (int i=0; i<array.length(); i++) {
                sql.add(array.getString(i));
            }
        }
        return this;
    }

    @Override
    public int getMessageType() {
        return MESSAGE_TYPE;
    }

    @Override
    public ProtoJob.Job.Builder toProto(boolean summary) {
        ProtoJob.Job.Builder baseBuilder=super.toProto(summary);
        ProtoJob.SQLJob.Builder builder=ProtoJob.SQLJob.newBuilder();
        // Summary messages carry an empty SQL extension, with no URL and no lines.
        if (!summary) {
            if (url!=null) builder.setUrl(url.toString());
            for (String line : sql) {
                builder.addSql(line);
            }
        }
        baseBuilder.setSqlExt(builder);
        return baseBuilder;
    }

    @Override
    public SQLJob fromProto(byte[] data) throws InvalidProtocolBufferException {
        // Reads the extension from the same bytes the base class parses. toProto wrote the already
        // encoded URI text, so it is parsed without further encoding, and a summary message leaves
        // url null and the SQL empty.
        ProtoJob.SQLJob proto=ProtoJob.Job.parseFrom(data).getSqlExt();
        super.fromProto(data);
        try {
            url=proto.hasUrl()?new URI(proto.getUrl()):null;
        } catch (URISyntaxException e) {
            url=null;
            Localise.logError(logger,"Could not parse - %1$s - %2$s",proto.getUrl(),e.getMessage());
        }
        sql.clear();
        sql.addAll(proto.getSqlList());
        return this;
    }
}
