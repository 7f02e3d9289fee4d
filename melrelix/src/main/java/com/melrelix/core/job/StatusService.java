/*
 * Abstract base for status stores that get, list, save and remove job statuses by job name and
 * time. getService takes the implementing class from configuration, instantiates it by reflection,
 * registers its configs and connects it before returning it.
 */
package com.melrelix.core.job;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.Service;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.hazelcast.core.HazelcastInstance;

import java.util.List;

public abstract class StatusService extends Service {
    public static StatusService getService() throws ServiceException {
        return getService((HazelcastInstance)null);
    }

    /**
     * As getService(), passing the Hazelcast instance to a service class that has a constructor
     * taking one.
     */
    public static StatusService getService(HazelcastInstance hazelcast) throws ServiceException {
        StatusService service=null;
        String serviceName=(String)Configs.get("melrelix.status.service");
        String className=getClassName(serviceName,Type.STATUS);
        // When configuration names no class, no service is created and null is returned.
        if (!StringUtils.isNullOrEmpty(className)) {
            Class<StatusService> clazz;
            try {
                clazz=(Class<com.melrelix.core.job.StatusService>)Class.forName(className);
            } catch (ClassNotFoundException|NoClassDefFoundError e) {
                throw new ServiceException(
                        Localise.format("Status service class does not exist - %s",className));
            } catch (ClassCastException e) {
                throw new ServiceException(Localise.format("class does not implement StatusService - %s",className));
            }
            try {
                try {
                    // Prefers a constructor taking a HazelcastInstance and falls back to the
                    // no-argument one. The instance is null when reached through getService().
                    service=clazz.getConstructor(HazelcastInstance.class).newInstance(hazelcast);
                } catch (NoSuchMethodException e) {
                    service=clazz.newInstance();
                }
                Configs.addConfigs(clazz);
            } catch (Exception e) {
                throw new ServiceException(
                        Localise.format("could not load status service %s - %s",className,e.getMessage()),e);
            }
            // Runs after construction and config registration, outside the block that wraps
            // failures in ServiceException.
            service.connect();
        }
        return service;
    }

    protected StatusService(String serviceName) {
        super(Service.Type.STATUS,serviceName,true);
    }

    public abstract Status getStatus(Name job, long time, boolean next);

    public abstract List<Status> getStatuses(Name job, long from, long to);

    public abstract List<Status> getStatuses();

    public abstract void saveStatus(Status status);

    public abstract int removeStatuses(long time);

    public abstract int removeStatuses(Name job, long time);
}
