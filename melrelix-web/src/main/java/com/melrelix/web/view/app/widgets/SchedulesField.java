/*
 * A custom field that edits a ScheduleList as a run of ScheduleField rows, one per schedule,
 * followed by a blank create row. The list held as the field's value and the `fields` list are
 * kept in step: each add appends to both and inserts the row just before the create row, and each
 * removal drops the schedule from both. Entering a value in the create row adds it as a new row
 * and clears the create row. Clicking a row's delete action removes its schedule, and editing a
 * row writes the new schedule back into the list at that row's index. Batch operations pass
 * fireChange false for each item and fire one value change at the end.
 */
package com.melrelix.web.view.app.widgets;

import com.melrelix.core.LogUtils;
import com.melrelix.core.schedule.Schedule;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.CustomField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.logging.log4j.Logger;

@SuppressWarnings("serial")
public class SchedulesField extends CustomField<ScheduleList> implements ListField<Schedule> {
    static final Logger logger = LogUtils.getLogger(SchedulesField.class);

    /**
     * Row editors for the current schedules, kept in the same order as the entries of the value
     * list. A row's index here is used as the list index in valueChange.
     */
    private List<ScheduleField> fields = new ArrayList<ScheduleField>();

    private CssLayout content = null;

    /**
     * The trailing entry row for a new schedule. It is created once in initContent and is never
     * removed from content.
     */
    private ScheduleField createField;
    /**
     * The zone given to every row, including rows added later. It is the JVM default until
     * setTimeZone is called.
     */
    private TimeZone timeZone = TimeZone.getDefault();

    public SchedulesField() {
        this(null);
    }

    public SchedulesField(Collection<Schedule> schedules) {
        // The layout must exist before addAll, because add inserts rows into content.
        // super.setValue installs an empty list without going through this class's setValue
        // override, which would call removeAll and addAll. A null collection leaves the list
        // empty.
        initContent();
        super.setValue(new ScheduleList());
        addAll(schedules);
    }

    @Override
    public Class<? extends ScheduleList> getType() {
        return ScheduleList.class;
    }

    @Override
    public Component initContent() {
        // The null guard makes repeated calls return the same layout instead of building a second
        // create row.
        if (content == null) {
            content = new CssLayout();
            content.addStyleName("bc-schedules-field");
            content.setWidth(100, Sizeable.Unit.PERCENTAGE);

            createField = new ScheduleField(null);
            createField.setAction(Action.ADD);
            createField.setReadOnly(false);

            createField.addActionListener((Button.ClickListener & Serializable)event -> createField.click());

            // A value set on the create row becomes a new row, and the create row is then reset to
            // empty.
            createField.addValueChangeListener((Property.ValueChangeListener & Serializable)event -> {
        		add(createField.getValue());
        		clearCreate();
    		});
            
            content.addComponent(createField);
        }

        return content;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;

        createField.setTimeZone(timeZone);

        for (ScheduleField field : fields) {
            field.setTimeZone(timeZone);
        }
    }

    /**
     * Adds each schedule without firing an event, then fires a single value change if at least one
     * was accepted. Null input returns false and fires nothing.
     */
    public boolean addAll(Collection<Schedule> schedules) {
        boolean updated = false;

        if (schedules != null) {
            for (final Schedule schedule : schedules) {
                if (add(schedule, false)) {
                    updated = true;
                }
            }

            if (updated) {
                fireValueChange(true);
            }
        }

        return updated;
    }

    @Override
    public boolean add(Schedule schedule) {
        return add(schedule, true);
    }

    /**
     * A row is created only when ScheduleList.add returns true, so the list and `fields` stay
     * aligned. i is read before fields.add, so it is the new row's position: with 2 rows the third
     * goes in at index 2, just ahead of createField.
     */
    private boolean add(Schedule schedule, boolean fireChange) {
        ScheduleList schedules = super.getValue();

        boolean updated = false;

        if (schedules.add(schedule)) {
            int i = fields.size();

            ScheduleField field = new ScheduleField(schedule);
            field.setTimeZone(timeZone);
            field.setAction(Action.DELETE);
            // A new row takes this field's current read-only state.
            field.setReadOnly(isReadOnly());

            // The delete action removes the row by its current value, going through
            // remove(Schedule) to find the row again.
            field.addActionListener((Button.ClickListener & Serializable)event -> remove((Schedule) field.getValue()));

            // This field listens to edits in each row; see valueChange.
            field.addValueChangeListener(this);

            fields.add(field);

            // insert before the create field, which always stays last
            content.addComponent(field, i);

            updated = true;

            if (fireChange) {
                fireValueChange(true);
            }
        }

        return updated;
    }

    /**
     * Uses the iterator so rows can be dropped while looping. Each row is detached, unhooked and
     * its schedule removed from the list. Schedules still left in the list afterwards had no row;
     * they are logged and cleared, so the list always ends empty.
     */
    private boolean removeAll(boolean fireChange) {
        boolean updated = false;

        Iterator<ScheduleField> fields = this.fields.iterator();
        while (fields.hasNext()) {
            ScheduleField field = fields.next();
            if (remove(field)) {
                updated = true;
            }

            // The row leaves `fields` even when its schedule was not found in the list.
            fields.remove();
        }

        ScheduleList schedules = super.getValue();

        if (schedules.size() > 0) {
            logger.error("{} unmapped schedule/s found", Integer.toString(schedules.size()));
            schedules.clear();
        }

        if (updated && fireChange) {
            fireValueChange(true);
        }

        return updated;
    }

    public boolean remove(Schedule schedule) {
        return remove(schedule, true);
    }

    /**
     * Finds the first row whose value equals the schedule. The loop breaks right after `fields` is
     * modified, so iteration never continues over the changed list. If the list did not hold the
     * value, the row is detached but stays in `fields`.
     */
    public boolean remove(Schedule schedule, boolean fireChange) {
        boolean updated = false;

        for (ScheduleField field : fields) {
            if (field.getValue().equals(schedule)) {
                updated = remove(field);

                if (updated) {
                    fields.remove(field);
                }

                break;
            }
        }

        if (updated && fireChange) {
            fireValueChange(true);
        }

        return updated;
    }

    /**
     * Detaches the row from the layout and from this listener, then removes its value from the
     * schedule list. It returns whether the list held that value. It does not touch `fields`; its
     * callers do that.
     */
    private boolean remove(ScheduleField field) {
        content.removeComponent(field);
        field.removeValueChangeListener(this);
        return super.getValue().remove(field.getValue());
    }

    public void clearCreate() {
        createField.setValue(null);
    }

    public boolean isEmpty() {
        return getValue().isEmpty();
    }

    /**
     * Read-only state is pushed to every row and to the create row. The create row is hidden only
     * when the field is read-only and has schedules, so an empty read-only field still shows it.
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        super.setReadOnly(readOnly);

        for (ScheduleField field : fields) {
            field.setReadOnly(readOnly);
        }

        createField.setReadOnly(readOnly);

        createField.setVisible(isEmpty() || !readOnly);
    }

    /**
     * Clears silently, then addAll fires once if anything was added. Replacing the value with an
     * empty list fires no event.
     */
    @Override
    public void setValue(ScheduleList value) {
        removeAll(false);
        addAll(value);
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // The row's index in `fields` matches its entry's index in the list because add and remove
        // keep both in step. The entry is replaced in place and a change is fired.
        ScheduleField field = (ScheduleField) event.getProperty();

        getValue().set(fields.indexOf(field), field.getValue());
        fireValueChange(true);
    }
}
