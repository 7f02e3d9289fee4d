/*
 * Holds an ordered set of Day values in the TreeSet's sort order, with duplicates removed;
 * duplicate fills a new DayList by adding each day in that order.
 */
package com.melrelix.web.view.app.widgets;

import com.melrelix.core.Day;
import com.melrelix.core.Duplicatable;

import java.util.Collection;
import java.util.TreeSet;

public class DayList extends TreeSet<Day> implements Duplicatable<DayList> {

    public DayList() {}
    public DayList(Collection<Day> days) {
        super(days);
    }
    
    @Override
    public DayList duplicate() {
        DayList copy = new DayList();
        for (Day day : this) {
            copy.add(day);
        }
        return copy;
    }
}
