/*
 * Describes a dependency on another job's status: a job name with an optional required state and
 * result, an ALL or ANY type, and an optional maximum age that is kept for ALL only. matches tests
 * a Status against it, and toString renders it as plain or abbreviated text. compareTo orders
 * conditions by type, job, state and result; equals is built on compareTo, and identical also
 * compares the age. JSON and protobuf conversion drop maxAge unless the type is ALL, and each
 * fills its own defaults when fields are absent.
 */
package com.melrelix.core.job;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Identical;
import com.melrelix.core.JSON;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.NameUtils;
import com.melrelix.core.Period;
import com.melrelix.core.job.Status.Result;
import com.melrelix.core.job.Status.State;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class Condition
    implements Comparable<Condition>, Message<Condition>, JSON<Condition>, Identical<Condition>
{
    /**
     * Each constant pairs a localised label and description with a fixed tag; typeMap converts
     * between this enum and the protobuf enum in both directions.
     */
    public enum Type {
        /**
         * Condition where <em>all</em> job conditions must be met.
         */
        ALL(Localise.format("All"), "ALL", Localise.format("All job conditions must be met")),
        /**
         * Condition where <em>any</em> job conditions must be met.
         */
        ANY(Localise.format("Any"), "ANY", Localise.format("Any job condition must be met"));

        private String label;
        private String tag;
        private String description;
        private static final EnumMap<Type, ProtoJob.Condition.Type> typeMap =
                new EnumMap<Type, ProtoJob.Condition.Type>(Type.class, ProtoJob.Condition.Type.class);

        Type(String label, String tag, String description)
        {
            this.label = label;
            this.tag = tag;
            this.description = description;
        }

        public String getLabel()
        {
            return label;
        }

        public String getTag()
        {
            return tag;
        }

        public String getDescription()
        {
            return description;
        }

        public static Type fromProto(ProtoJob.Condition.Type type)
        {
            return typeMap.getA(type);
        }

        public ProtoJob.Condition.Type toProto()
        {
            return typeMap.getB(this);
        }
    }

    public static final String JSON_TYPE = "type";

    public static final String JSON_JOB = "job";

    public static final String JSON_STATE = "state";

    public static final String JSON_RESULT = "result";

    public static final String JSON_MAX_AGE = "maxAge";

    private static final String MESSAGE_TAG = "condition";

    private Type type;

    private Name job;

    private State state;

    private Result result;

    private Period maxAge = null;

    /**
     * Public constructor for marshalling (de/serialisation)
     */
    public Condition()
    {
    }

    /**
     * Constructor for each attribute.
     * 
     * @param type
     * @param job
     * @param state
     * @param result
     * @param maxAge
     */
    public Condition(final Type type, final Name job, final State state, final Result result, final Period maxAge)
    {
        this.type = type;
        this.job = job;
        this.state = state;
        this.result = result;
        // An age limit given for an ANY condition is dropped here, so only ALL conditions ever
        // hold one through this constructor.
        this.maxAge = type == Type.ALL? maxAge: null;
    }

    /**
     * Returns the type.
     * 
     * @return the type
     */
    public Type getType()
    {
        return type;
    }

    /**
     * Returns the job.
     * 
     * @return the job
     */
    public Name getJob()
    {
        return job;
    }

    /**
     * Returns the state.
     * 
     * @return the state
     */
    public State getState()
    {
        return state;
    }

    /**
     * Returns the result of the job.
     * 
     * @return the result
     */
    public Result getResult()
    {
        return result;
    }

    /**
     * Return the maximum age.
     * 
     * @return the maxAge
     */
    public Period getMaxAge()
    {
        return maxAge;
    }

    /**
     * Returns whether the job status meets this condition.
     * 
     * @param status the job status
     * @param checkAge check the max age
     * @return true if the job status meets this condition
     */
    public boolean matches(final Status status, final boolean checkAge)
    {
        if (status == null) {
            return false;
        }
        // A null state or result on the condition accepts any value for that part of the status.
        if (state != null && status.getState() != state) {
            return false;
        }
        if (result != null) {
            Result r = status.getResult();
            // Any required result other than FAILED must match exactly. FAILED acts as a group
            // that only ERROR, MISSED, KILLED or EXCEPTION satisfy.
            if (result != Result.FAILED) {
                if (r != result) {
                    return false;
                }
            }
            else if (r != Result.ERROR && r != Result.MISSED && r != Result.KILLED && r != Result.EXCEPTION) {
                return false;
            }
        }
        // The status is too old when its timestamp falls before now minus maxAge. With a maxAge of
        // 3,600,000 ms, a status stamped 5,000,000 ms ago fails and one stamped 1,000,000 ms ago
        // passes. When checkAge is false this test is skipped.
        if (checkAge && maxAge != null && status.getTimestamp() < System.currentTimeMillis() - maxAge.getMilliseconds()) {
            return false;
        }

        return true;
    }

    /**
     * Returns the String representation of the condition.
     */
    @Override
    public String toString()
    {
        return toString(false, false);
    }

    /**
     * Returns the String representation of this condition in a formatted.
     * <p>
     * Should not be used for k/v persistence since property or job names may clash with
     * formatting elements.
     * 
     * @param abbreviated returns an abbreviated list item
     * @param displayName true uses the job display name instead of its path
     * @return the formatted condition
     */
    public String toString(final boolean abbreviated, final boolean displayName)
    {
        final StringBuilder sb = new StringBuilder();

        if (displayName) {
            // For the display name, the group and name are parsed again into a Name, using ROOT
            // when the job sits in the root group, before NameUtils builds the text.
            sb.append(NameUtils.getDisplayName(Name.parse(job.isRootGroup()? Name.ROOT: job.getGroup(), job.getName())));
        }
        else {
            sb.append(job.getPath());
        }

        // Records whether a state was written, so that a result is joined with " and" or " & ".
        // Abbreviated, a state plus a result reads "path - state & result", and a result alone
        // reads "path - result".
        boolean and = false;
        if (state != null) {
            if (!abbreviated) {
                sb.append(Localise.format(" state is "));
            }
            else {
                sb.append(" - ");
            }
            sb.append(Localise.format(state.toString().toLowerCase()));
            and = true;
        }
        if (result != null) {
            if (and) {
                sb.append(!abbreviated? Localise.format(" and"): Localise.format(" & "));
            }
            if (!abbreviated) {
                sb.append(Localise.format(" result is "));
            }
            else if (!and) {
                sb.append(" - ");
            }
            sb.append(Localise.format(result.toString().toLowerCase()));
        }
        if (maxAge != null) {
            sb.append(abbreviated ? " < " : Localise.format(" less than "));
            sb.append(maxAge.toString());
            sb.append(Localise.format(" ago"));
        }

        return sb.toString();
    }

    @Override
    public boolean equals(final Object obj)
    {
        return equals(obj, false);
    }

    public boolean equals(final Object obj, final boolean ignoreType)
    {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Condition)) {
            return false;
        }

        return compareTo((Condition) obj, ignoreType) == 0;
    }

    @Override
    public int compareTo(final Condition that)
    {
        return compareTo(that, false);
    }

    /**
     * maxAge is not compared, so equals treats conditions that differ only in age as equal, while
     * identical adds that check. A null state or result sorts before any value. ignoreType
     * compares by job, state and result alone.
     */
    public int compareTo(final Condition that, final boolean ignoreType)
    {
        if (!ignoreType) {
            int i = type.compareTo(that.type);
            if (i != 0) {
                return i;
            }
        }

        int i = job.compareTo(that.job);
        if (i != 0) {
            return i;
        }

        if (state != that.state) {
            if (state == null) {
                return -1;
            }
            else if (that.state == null) {
                return 1;
            }
            else {
                return state.compareTo(that.state);
            }
        }

        if (result != that.result) {
            if (result == null) {
                return -1;
            }
            else if (that.result == null) {
                return 1;
            }
            else {
                return result.compareTo(that.result);
            }
        }

        return 0;
    }

    @Override
    public boolean identical(final Condition that)
    {
        if (compareTo(that) == 0) {
            // A null age matches only a null age; otherwise the ordering of the two Periods
            // decides.
            return maxAge != null? maxAge.compareTo(that.maxAge) == 0: that.maxAge == null;
        }

        return false;
    }

    @Override
    public JSONObject toJSON()
    {
        final JSONObject json = new JSONObject();

        json.put(JSON_TYPE, type.toString());
        json.put(JSON_JOB, job.toString());
        if (state != null) {
            json.put(JSON_STATE, state.toString());
        }
        // A result of SUCCESS with no state is left out, because fromJSON restores SUCCESS when
        // both state and result are missing. A condition with only SUCCESS therefore round-trips
        // as just type and job.
        if (result != null && (state != null || result != Result.SUCCESS)) {
            json.put(JSON_RESULT, result.toString());
        }
        if (type == Type.ALL && maxAge != null) {
            json.put(JSON_MAX_AGE, maxAge.toString(true));
        }

        return json;
    }

    @Override
    public Condition fromJSON(final JSONObject json)
        throws JSONException
    {
        try {
            // Type, state and result names are upper-cased before valueOf, so they match in any
            // case. An unknown name becomes a JSONException that gives the key and the rejected
            // value.
            type = Type.valueOf(json.getString(JSON_TYPE).toUpperCase());
        }
        catch (IllegalArgumentException e) {
            throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_TYPE, json.get(JSON_TYPE).toString()));
        }

        try {
            job = new Name(json.getString(JSON_JOB));
        }
        catch (URISyntaxException e) {
            throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s",
                    JSON_JOB, json.get(JSON_JOB).toString(), e.getMessage()));
        }

        if (json.has(JSON_STATE)) {
            try {
                state = State.valueOf(json.getString(JSON_STATE).toUpperCase());
            }
            catch (IllegalArgumentException e) {
                throw new JSONException(Localise.format("invalid %1$s - %2$s",
                        JSON_STATE, json.get(JSON_STATE).toString()));
            }
        }
        else {
            state = null;
        }

        if (json.has(JSON_RESULT)) {
            try {
                result = Result.valueOf(json.getString(JSON_RESULT).toUpperCase());
            }
            catch (IllegalArgumentException e) {
                throw new JSONException(Localise.format("invalid %1$s - %2$s",
                        JSON_RESULT, json.get(JSON_RESULT).toString()));
            }
        }
        else {
            result = null;
        }
        // Handle old style - SUCCESS implied.
        if (state == null && result == null) {
            result = Result.SUCCESS;
        }

        // An age on an ANY condition is ignored, and a missing key clears any earlier maxAge,
        // since this object may be filled more than once.
        if (type == Type.ALL && json.has(JSON_MAX_AGE)) {
            try {
                maxAge = new Period(json.getString(JSON_MAX_AGE));
            }
            catch (IllegalArgumentException e) {
                throw new JSONException(Localise.format("invalid %1$s - %2$s",
                        JSON_MAX_AGE, json.get(JSON_MAX_AGE).toString()));
            }
        }
        else {
            maxAge = null;
        }

        return this;
    }

    // Message Interface ======================================================

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoJob.Condition.Builder toProto()
    {
        ProtoJob.Condition.Builder builder = ProtoJob.Condition.newBuilder();

        // ANY is the default on both sides: it is not written here, and fromProto maps an absent
        // type back to ANY.
        if (type != Type.ANY) {
            builder.setType(type.toProto());
        }
        builder.setName(job.toProto());
        if (state != null) {
            builder.setState(state.toProto());
        }
        if (result != null) {
            builder.setResult(result.toProto());
        }
        if (type == Type.ALL && maxAge != null) {
            builder.setMaxAge(maxAge.toProto());
        }

        return builder;
    }

    @Override
    public Condition fromProto(final byte[] data)
        throws InvalidProtocolBufferException
    {
        ProtoJob.Condition proto = ProtoJob.Condition.parseFrom(data);

        this.type = proto.hasType()? Type.fromProto(proto.getType()): Type.ANY;
        this.job = new Name(proto.getName());
        // Unlike fromJSON, a missing state and result both stay null here, so no SUCCESS is
        // implied and matches accepts any status except on age.
        this.state = proto.hasState()? State.fromProto(proto.getState()): null;
        this.result = proto.hasResult()? Result.fromProto(proto.getResult()): null;
        // maxAge needs both the field and type ALL; the nested message is serialised and parsed
        // again by Period.fromProto.
        this.maxAge = proto.hasMaxAge() && type == Type.ALL?
                new Period().fromProto(proto.getMaxAge().toByteArray()): null;

        return this;
    }

}
