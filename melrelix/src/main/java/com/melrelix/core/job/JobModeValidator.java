/*
 * Caches each job's JobMode in a cluster-wide Hazelcast map and builds it on a miss from the
 * stored job's mode and the shared property validator. One validator is kept per Hazelcast
 * instance name. Flushing a job or a group removes cached modes and publishes the flushed name on
 * a topic. Every validator subscribed in its constructor then passes that name to its locally
 * registered listeners. ContainsPredicate selects the cached entries whose key falls in a group,
 * and it is serialisable so the map can evaluate it.
 */
package com.melrelix.core.job;

import com.melrelix.core.Name;
import com.melrelix.core.property.PropertyValidator;
import com.melrelix.messaging.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.ITopic;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;
import com.hazelcast.query.Predicate;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class JobModeValidator {
    /**
     * Keyed by Hazelcast instance name and accessed only inside the synchronized getInstance.
     */
    private static Map<String, JobModeValidator> validators=new HashMap<>();

    private IMap<Name, Job> jobs;
    private IMap<Name, JobMode> jobModes;
    private ITopic<Name> jobModeUpdates;
    private PropertyValidator properties; 
    private Set<JobModeListener> jobModeListeners=new HashSet<>();

    /**
     * Repeated calls for instances with the same name return the same validator, so the topic
     * listener is registered only once per name.
     */
    public static synchronized JobModeValidator getInstance(HazelcastInstance hazelcast) {
        String name=hazelcast.getName();
        JobModeValidator validator=validators.get(name);
        if (validator==null) {
            validator=new JobModeValidator(hazelcast);
            validators.put(name,validator);
        }
        return validator;
    }

    protected JobModeValidator(HazelcastInstance hazelcast) {
        jobs=Hazelcast.getJobMap(hazelcast);
        jobModes=Hazelcast.getJobModeMap(hazelcast);
        properties=PropertyValidator.getInstance(hazelcast);
        jobModeUpdates=Hazelcast.getJobModeUpdateTopic(hazelcast);
        // Each name published by any member arrives here, including names this validator published
        // itself.
        jobModeUpdates.addMessageListener(message -> notifyListeners(message.getMessageObject()));
    }

    /**
     * On a miss the mode is built from the stored job's mode, or from null when no job exists
     * under that name, and is then cached. The get and the put are separate steps, so two racing
     * callers may both build one.
     */
    public JobMode getMode(Name job) {
        JobMode mode=jobModes.get(job);
        if (mode==null) {
            Job value=jobs.get(job);
            mode=new JobMode(job,(value!=null)?value.getMode():null,properties);
            jobModes.put(job,mode);
        }
        return mode;
    }

    /**
     * Like the Name overload, but it takes the mode from the given Job instead of reading the job
     * map.
     */
    public JobMode getMode(Job job) {
        Name name=job.getName();
        JobMode mode=jobModes.get(name);
        if (mode==null) {
            mode=new JobMode(name,job.getMode(),properties);
            jobModes.put(name,mode);
        }
        return mode;
    }

    /**
     * Replaces any cached mode without publishing, so listeners are not told.
     */
    protected void setMode(Name name, Job.Mode mode) {
        jobModes.put(name,new JobMode(name,mode,properties));
    }

    /**
     * Publishes only when an entry was actually removed, so flushing an uncached job notifies
     * nobody.
     */
    public void flushJob(Name name) {
        if (jobModes.remove(name)!=null) {
            jobModeUpdates.publish(name);
        }
    }

    public void flushGroup(Name group) {
        // removeAll returns nothing, so comparing the map size before and after is what shows that
        // anything matched.
        int size=jobModes.size();
        jobModes.removeAll(new ContainsPredicate(group));
        if (jobModes.size()!=size) {
            // Listeners receive the group name, not the name of each removed job.
            jobModeUpdates.publish(group);
        }
    }

    public JobModeValidator addActionListener(JobModeListener listener) {
        jobModeListeners.add(listener);
        return this;
    }

    public JobModeValidator removeActionListener(JobModeListener listener) {
        jobModeListeners.remove(listener);
        return this;
    }

    private void notifyListeners(Name job) {
        // Iterates a snapshot, so a listener may add or remove listeners during its callback
        // without disturbing the loop.
        Set<JobModeListener> jobModeListeners=new CopyOnWriteArraySet<>(this.jobModeListeners);
        for (JobModeListener listener : jobModeListeners) {
            listener.jobModeUpdated(job);
        }
    }

    public interface JobModeListener {
        void jobModeUpdated(Name name);
    }

    /**
     * The private no-argument constructor and readData let Hazelcast rebuild the predicate on the
     * member that evaluates it.
     */
    public static class ContainsPredicate implements Predicate<Name,JobMode>,DataSerializable {
        private Name group;

        private ContainsPredicate() { }

        public ContainsPredicate(Name group) {
            this.group=group;
        }

        @Override
        public boolean apply(Map.Entry<Name,JobMode> entry) {
            return group.contains(entry.getKey());
        }

        public boolean apply(Name job) {
            return group.contains(job);
        }

        @Override
        public void writeData(ObjectDataOutput out) throws IOException {
            // The group travels as its protobuf bytes, and readData must read back exactly this
            // form.
            out.writeByteArray(group.toProto().build().toByteArray());
        }

        @Override
        public void readData(ObjectDataInput in) throws IOException {
            // Careful - will not have group initialised...
            group=new Name().fromProto(in.readByteArray());
        }
    }
}
