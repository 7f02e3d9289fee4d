/*
 * A time editor made of three two-digit text boxes for hours, minutes and seconds. setValue writes
 * the parts with listenerActive off, so the boxes' change events are ignored. When the user edits
 * a box, valueChange reads all three, wraps each into range, rewrites any box whose number is out
 * of range or a single digit, and updates the held Time. It fires a change only if all three boxes
 * are valid. A field-level validator fails whenever any box fails its own number validator.
 */
package com.melrelix.web.view.app.widgets;

import com.melrelix.core.Time;
import com.melrelix.web.view.app.validators.NumberValidator;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.ui.CustomField;
import com.vaadin.v7.ui.TextField;

@SuppressWarnings("serial")
public class TimeField extends CustomField<Time> {
    /**
     * Shared by all instances and built with a lower bound of 0.
     */
    private static final NumberValidator numberValidator = new NumberValidator(0);

    private HorizontalLayout content = null;

    private TextField hourField;
    private TextField minuteField;
    private TextField secondField;

    // suppresses handling of changes made by this field itself
    private boolean listenerActive = true;

    public TimeField() {
        this(new Time());
    }

    public TimeField(Time time) {
        // The boxes must exist before setValue writes into them.
        initContent();
        setValue(time);
    }

    @Override
    protected Component initContent() {
        if (content == null) {
            content = new HorizontalLayout();
            content.setStyleName("bc-time-field");
            content.setSpacing(false);

            hourField = new TextField();
            hourField.addStyleName("bc-hour");
            // This field is the value-change listener for all three boxes.
            hourField.addValueChangeListener(this);
            hourField.addValidator(numberValidator);
            hourField.setWidth(2.5F, Sizeable.Unit.EM);
            content.addComponent(hourField);

            minuteField = new TextField();
            minuteField.addStyleName("bc-minute");
            minuteField.addValueChangeListener(this);
            minuteField.addValidator(numberValidator);
            minuteField.setWidth(2.5F, Sizeable.Unit.EM);
            content.addComponent(minuteField);

            secondField = new TextField();
            secondField.addStyleName("bc-second");
            secondField.addValueChangeListener(this);
            secondField.addValidator(numberValidator);
            secondField.setWidth(2.5F, Sizeable.Unit.EM);
            content.addComponent(secondField);

            // The value passed in is ignored; the boxes' text is checked instead. Every box is
            // checked even after one fails, and then a single "Invalid time" error is raised.
            addValidator(new Validator() {
                @Override
                public void validate(Object value) throws InvalidValueException {
                    boolean valid = true;

                    try {
                        hourField.validate();
                    } catch (Validator.InvalidValueException e) {
                        valid = false;
                    }

                    try {
                        minuteField.validate();
                    } catch (Validator.InvalidValueException e) {
                        valid = false;
                    }

                    try {
                        secondField.validate();
                    } catch (Validator.InvalidValueException e) {
                        valid = false;
                    }

                    if (!valid) {
                        throw new Validator.InvalidValueException("Invalid time");
                    }
                }
            });
        }

        return content;
    }

    @Override
    public Class<? extends Time> getType() {
        return Time.class;
    }

    @Override
    public void focus() {
        hourField.focus();
    }

    @Override
    public void setValue(Time time) {
        setInternalValue(time);

        // Keeps valueChange from rebuilding the time from half-written boxes, such as a new hour
        // with the old minute.
        listenerActive = false;

        hourField.setValue(String.format("%02d", time.getHour()));
        minuteField.setValue(String.format("%02d", time.getMinute()));
        secondField.setValue(String.format("%02d", time.getSecond()));

        listenerActive = true;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        super.setReadOnly(readOnly);
        hourField.setReadOnly(readOnly);
        minuteField.setReadOnly(readOnly);
        secondField.setReadOnly(readOnly);
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (!listenerActive)
            return;

        // The held Time is updated through its setters as each box is read.
        Time time = getValue();

        boolean valid = true;

        if (hourField.isValid()) {
            int hour = Integer.parseInt(hourField.getValue());
            // Rewrites the text when it is out of range or a single digit: 25 becomes "01" with
            // hour 1, and 7 becomes "07". The listener is off so the rewrite does not re-enter
            // this method.
            if (hour != hour % 24 || hour < 10) {
                listenerActive = false;
                hourField.setValue(String.format("%02d", hour % 24));
                listenerActive = true;
            }
            time.setHour(hour % 24);
        } else {
            valid = false;
        }

        if (minuteField.isValid()) {
            int minute = Integer.parseInt(minuteField.getValue());
            // Same wrapping for minutes: 75 becomes "15".
            if (minute != minute % 60 || minute < 10) {
                listenerActive = false;
                minuteField.setValue(String.format("%02d", minute % 60));
                listenerActive = true;
            }
            time.setMinute(minute % 60);
        } else {
            valid = false;
        }

        if (secondField.isValid()) {
            int second = Integer.parseInt(secondField.getValue());
            // Same wrapping for seconds, modulo 60.
            if (second != second % 60 || second < 10) {
                listenerActive = false;
                secondField.setValue(String.format("%02d", second % 60));
                listenerActive = true;
            }
            time.setSecond(second % 60);
        } else {
            valid = false;
        }

        // When a box is invalid, the parts from valid boxes have already been set on the Time, but
        // no change event fires.
        if (valid) {
            setInternalValue(time);
            this.fireValueChange(true);
        }
    }
}
