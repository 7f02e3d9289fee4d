package com.melrelix.core.job;

import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.property.PropertyValidator;
import com.melrelix.messaging.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Works out each job's effective ":job-confirm" setting: first the job's own property, then the
 * properties on its group path. There is one validator per Hazelcast instance name.
 */
public class JobConfirmValidator
{
    /**
     * A static map, guarded by the synchronized getInstance. Validators are never removed, so each
     * instance name keeps its first validator.
     */
    private static Map<String, JobConfirmValidator> validators = new HashMap<String, JobConfirmValidator>();

    private IMap<Name, Job> jobs;

    private PropertyValidator properties;

    public synchronized static JobConfirmValidator getInstance(final HazelcastInstance hazelcast)
    {
        String name = hazelcast.getName();

        JobConfirmValidator validator = validators.get(name);
        if (validator == null) {
            validator = new JobConfirmValidator(hazelcast);
            validators.put(name, validator);
        }

        return validator;
    }

    /**
     * Constructor.
     * 
     * @param hazelcast the cache instance
     */
    protected JobConfirmValidator(final HazelcastInstance hazelcast)
    {
        // Map job names to jobs
        jobs = Hazelcast.getJobMap(hazelcast);

        // Get the property validator instance
        properties = PropertyValidator.getInstance(hazelcast);
    }

    /**
     * Returns the job confirm on the given job and any defaults from the properties.
     * 
     * @param job the job
     * @return the job confirm
     */
    public JobConfirm getJobConfirm(final Job job)
    {
        if (job == null) {
            return new JobConfirm(false, null);
        }

        // Find the job property
        Property property = job.getProperty(":job-confirm");
        if (property == null) {
            return getJobConfirm(job.getName());
        }
        else if (property.getType() == Property.Type.UNSET) {
            return new JobConfirm(false, null);
        }
        else {
            // Only the exact value "enabled" turns confirm on. Any other value means disabled.
            return new JobConfirm("enabled".equals(property.getValue()), null);
        }
    }

    /**
     * Returns the job confirm on the job with the given name and any defaults from the
     * properties.
     * 
     * @param name the job name
     * @return the job confirm
     */
    public JobConfirm getJobConfirm(final Name name)
    {
        Stack<Property> props = new Stack<Property>();

        // Properties along the job's group path
        props.addAll(properties.getProperties(name, ":job-confirm"));

        // Iterate properties while unset (leaf to root)
        while (!props.isEmpty()) {
            Property prop = props.pop();

            if (prop.getType() != Property.Type.UNSET) {
                return new JobConfirm("enabled".equals(prop.getValue()), prop.getGroup());
            }
        }

        // A null group marks the built-in default, and getJobConfirmMessage relies on it.
        return new JobConfirm(false, null);
    }

    /**
     * Returns a human-readable description of the effective job confirm setting on the given job.
     * 
     * @param name the job name
     * @return a description of the effective job confirm setting
     */
    public String getJobConfirmMessage(final Name name)
    {
        JobConfirm confirm = getJobConfirm(name);
        Name group = confirm.getGroup();

        final String message;

        if (group != null) {
            message = Localise.format("Effective confirm is <b>%1$s</b>, set at <b>%2$s</b>",
                    confirm.isConfirm()? "enabled": "disabled",
                    group.toString());
        }
        else {
            message = Localise.format("Effective confirm is <b>disabled</b>, the MelreLix default");
        }

        return message;
    }

}
