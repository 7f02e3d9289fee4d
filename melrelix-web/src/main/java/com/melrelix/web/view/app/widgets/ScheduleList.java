/*
 * Holds schedules as an ArrayList; the copy constructor shares the same Schedule objects, while
 * duplicate builds separate copies through MessageSerializer.
 */
package com.melrelix.web.view.app.widgets;

import com.melrelix.core.Duplicatable;
import com.melrelix.core.schedule.Schedule;
import com.melrelix.messaging.MessageSerializer;

import java.util.ArrayList;

public class ScheduleList extends ArrayList<Schedule> implements Duplicatable<ScheduleList> {

    public ScheduleList() {
    }

    public ScheduleList(ScheduleList scheduleList) {
        super(scheduleList);
    }

    public ScheduleList duplicate() {

        MessageSerializer messageSerializer = new MessageSerializer();

        ScheduleList scheduleList = new ScheduleList();

        for(Schedule currSchedule: this) {
            Schedule schedule = (Schedule)messageSerializer.duplicate(currSchedule);
            // Each copy is given the job object of the schedule it came from.
            schedule.setJob(currSchedule.getJob());
            scheduleList.add(schedule);
        }

        return scheduleList;

    }

}
