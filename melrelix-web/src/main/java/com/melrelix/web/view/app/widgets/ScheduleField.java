/*
 * Edits a Schedule through a full-width button whose caption shows the schedule's definition in
 * the field's time zone, prefixed by its kind. Clicking the button opens a modal ScheduleWindow,
 * and the schedule it reports becomes the new value. A second action button starts hidden to the
 * right; setAction sets its action, and when that action is ADD it shows only while the value is
 * valid. A failed validation marks the layout with an error style until a later validation passes.
 */
package com.melrelix.web.view.app.widgets;

import com.melrelix.core.schedule.CalendarSchedule;
import com.melrelix.core.schedule.CronSchedule;
import com.melrelix.core.schedule.Schedule;
import com.melrelix.web.view.app.VaadinUtils;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.ui.CustomField;

import java.io.Serializable;
import java.util.TimeZone;

public class ScheduleField extends CustomField<Schedule> implements ActionField {

    private TimeZone timeZone = TimeZone.getDefault();

    private HorizontalLayout content = null;
    private Button scheduleButton;

    /**
     * Starts as UNDEF; ADD tells the schedule window it is adding and makes valueChange tie the
     * action button's visibility to validity.
     */
    private Action action = Action.UNDEF;
    private ActionButton actionButton;

    private boolean listenerActive = true;

    public ScheduleField() {
        this(null);
    }

    public ScheduleField(Schedule schedule) {


        // The layout and both buttons must exist before setValue, because updating the caption
        // writes to scheduleButton.
        initContent();
        setValue(schedule);
    }

    protected Component initContent() {
        // Built only once, so later framework calls get the same layout back.
        if (content == null) {
            content = new HorizontalLayout();
            content.addStyleName("bc-schedule-field");
            content.setWidth(100, Sizeable.Unit.PERCENTAGE);

            content.setSpacing(false);

            scheduleButton = new Button();
            scheduleButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
            scheduleButton.addClickListener((Button.ClickListener & Serializable)event->ScheduleField.this.click());

            content.addComponent(scheduleButton);
            content.setExpandRatio(scheduleButton, 1f);

            actionButton = new ActionButton(action);
            actionButton.setVisible(false);
            content.addComponent(actionButton);

        }
        return content;
    }

    @Override
    public Class<? extends Schedule> getType() {
        return Schedule.class;
    }

    @Override
    public void setValue(Schedule schedule) {

        setInternalValue(schedule);

        updateCaption();
    }

    private void updateCaption() {
        VaadinUtils.update(this.getUI(),()->{
            Schedule schedule = getInternalValue();
            if (schedule != null) {
                // For example, a cron schedule gets the caption "Cron - " followed by its
                // definition, and a null value clears the caption.
                if (schedule instanceof CalendarSchedule)
                    scheduleButton.setCaption("Calendar - "+ schedule.getDefinition(timeZone));
                else
                if (schedule instanceof CronSchedule)
                    scheduleButton.setCaption("Cron - "+schedule.getDefinition(timeZone));
                else
                    scheduleButton.setCaption(schedule.getDefinition(timeZone));
            } else
                scheduleButton.setCaption("");
        });
    }

    @Override
    public void setReadOnly(boolean readOnly) {

        super.setReadOnly(readOnly);

        scheduleButton.setEnabled(!readOnly);
        actionButton.setEnabled(!readOnly);
    }

    public void setTimeZone(TimeZone timeZone) {

        // The definition text depends on the zone, so the caption is rebuilt.
        this.timeZone = timeZone;

        updateCaption();
    }

    public void click() {

        ScheduleWindow window = new ScheduleWindow(getValue(), timeZone, action == Action.ADD);

        // The window's result replaces the value, and a change event is fired so listeners learn
        // of the edit.
        window.addListener(listenerSchedule -> {

            setValue((Schedule) listenerSchedule);
            fireValueChange(true);

        });

        window.setModal(true);
        getUI().addWindow(window);
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;

        actionButton.setAction(action);

    }

    public void addActionListener(Button.ClickListener listener) {
        actionButton.addClickListener(listener);
    }

    public void removeActionListener(Button.ClickListener listener) {
        actionButton.removeClickListener(listener);
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // Passes the change on to this field's own listeners while listenerActive is set.
        if (listenerActive )
            fireValueChange(true);
        if (action == Action.ADD)
            actionButton.setVisible(isValid());
    }

    public void validate()
            throws Validator.InvalidValueException {

        // On failure the error style is added and the exception rethrown, so the style is removed
        // only after a validation that passes.
        try {
            super.validate();
        } catch (Validator.InvalidValueException e) {
            content.addStyleName("bc-error");
            throw e;
        }

        content.removeStyleName("bc-error");

    }

}
