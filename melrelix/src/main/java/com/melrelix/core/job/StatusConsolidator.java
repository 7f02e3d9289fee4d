/*
 * Walks statuses in order and collects the triggers seen since the last STARTING status. For each
 * inactive status it records a ConsolidatedStatus holding those triggers.
 */
package com.melrelix.core.job;

import java.util.ArrayList;
import java.util.List;

public class StatusConsolidator {
    private List<ConsolidatedStatus> statuses=new ArrayList<ConsolidatedStatus>();
    /**
     * Cleared only by a STARTING status, so triggers carry over past an inactive status until the
     * next start.
     */
    private List<Trigger> currentTriggers=new ArrayList<Trigger>();

    public StatusConsolidator(List<Status> statuses) {
        for (Status status : statuses) {
            addStatus(status);
        }
    }

    public boolean addStatus(Status status) {
        // A STARTING status begins a new run, so earlier triggers are dropped, though its own
        // trigger is still collected. addStatus returns true only when an entry was recorded.
        if (status.getState()==Status.State.STARTING) currentTriggers.clear();
        if (status.hasTrigger()) currentTriggers.add(status.getTrigger());
        if (status.isInactive()) {
            statuses.add(new ConsolidatedStatus(status,currentTriggers));
            return true;
        }
        return false;
    }

    public List<ConsolidatedStatus> getStatuses() {
        return statuses;
    }

    public static List<ConsolidatedStatus> consolidate(List<Status> statuses) {
        return new StatusConsolidator(statuses).getStatuses();
    }
}
