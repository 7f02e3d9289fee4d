/*
 * Lets the user pick days of the week as a DayList. The controls are a row of three range options
 * (daily, weekdays, weekends) above seven day checkboxes on a 5x3 grid. The constructor builds the
 * grid through initContent before calling setValue, because setValue writes straight into the
 * checkboxes and the range group. setValue clears every control and then ticks the boxes for each
 * consolidated day with listenerActive off, so the field's own valueChange ignores those writes.
 * User edits arrive in valueChange: a range choice rewrites the checkboxes, while a checkbox
 * toggle recomputes the consolidated list and selects the matching range option or none.
 */
package com.melrelix.web.view.app.widgets;

import com.melrelix.core.Day;
import com.melrelix.core.Localise;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.CheckBox;
import com.vaadin.v7.ui.CustomField;
import com.vaadin.v7.ui.OptionGroup;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class DaysField extends CustomField<DayList> {
	private GridLayout content = null;
	private CheckBox mondayCheckBox, tuesdayCheckBox, wednesdayCheckBox,
			thursdayCheckBox, fridayCheckBox, saturdayCheckBox, sundayCheckBox;
	private OptionGroup rangeGroup;
	/**
	 * Groups of checkboxes used to tick or clear a whole range at once; dailyFields is the union
	 * of the other two and is filled at the end of initContent.
	 */
	private Collection<CheckBox> weekdayFields = new HashSet<>();
	private Collection<CheckBox> weekendFields = new HashSet<>();
	private Collection<CheckBox> dailyFields = new HashSet<>();
	/**
	 * This field listens to every child control, so the flag is cleared while the code itself sets
	 * child values; the resulting change events are then ignored instead of being treated as user
	 * edits.
	 */
	private boolean listenerActive = true;
	public DaysField() {
		this(new DayList());
	}
	public DaysField(Collection<Day> days) {
		initContent();
		setValue(days);
	}
	@Override
	public Class<? extends DayList> getType() {
		return DayList.class;
	}
	@Override
	public Component initContent() {
		// Guarded so the layout and child controls are built only once; the constructor calls this
		// before setValue, and any later call returns the same grid.
		if (content == null) {
			content = new GridLayout(5, 3);
			content.setSpacing(true);
			content.addStyleName("bc-days-field");
			rangeGroup = new OptionGroup();
			rangeGroup.setStyleName("horizontal");
			rangeGroup.addValueChangeListener(this);
			rangeGroup.addItem(Day.DAILY);
			rangeGroup.setItemCaption(Day.DAILY, Localise.format("Daily"));
			rangeGroup.addItem(Day.WEEKDAY);
			rangeGroup.setItemCaption(Day.WEEKDAY,
					Localise.format("Weekdays"));
			rangeGroup.addItem(Day.WEEKEND);
			rangeGroup.setItemCaption(Day.WEEKEND,
					Localise.format("Weekends"));
			// The range group spans columns 0 to 4 of row 0, the weekday boxes fill row 1, and the
			// weekend boxes take the first two cells of row 2.
			content.addComponent(rangeGroup, 0, 0, 4, 0);
			mondayCheckBox = new CheckBox(Localise.format("Mon"));
			mondayCheckBox.addValueChangeListener(this);
			weekdayFields.add(mondayCheckBox);
			content.addComponent(mondayCheckBox, 0, 1);
			tuesdayCheckBox = new CheckBox(Localise.format("Tue"));
			tuesdayCheckBox.addValueChangeListener(this);
			weekdayFields.add(tuesdayCheckBox);
			content.addComponent(tuesdayCheckBox, 1, 1);
			wednesdayCheckBox = new CheckBox(Localise.format("Wed"));
			wednesdayCheckBox.addValueChangeListener(this);
			weekdayFields.add(wednesdayCheckBox);
			content.addComponent(wednesdayCheckBox, 2, 1);
			thursdayCheckBox = new CheckBox(Localise.format("Thu"));
			thursdayCheckBox.addValueChangeListener(this);
			weekdayFields.add(thursdayCheckBox);
			content.addComponent(thursdayCheckBox, 3, 1);
			fridayCheckBox = new CheckBox(Localise.format("Fri"));
			fridayCheckBox.addValueChangeListener(this);
			weekdayFields.add(fridayCheckBox);
			content.addComponent(fridayCheckBox, 4, 1);
			saturdayCheckBox = new CheckBox(Localise.format("Sat"));
			saturdayCheckBox.addValueChangeListener(this);
			weekendFields.add(saturdayCheckBox);
			content.addComponent(saturdayCheckBox, 0, 2);
			sundayCheckBox = new CheckBox(Localise.format("Sun"));
			sundayCheckBox.addValueChangeListener(this);
			weekendFields.add(sundayCheckBox);
			content.addComponent(sundayCheckBox, 1, 2);
			dailyFields.addAll(weekdayFields);
			dailyFields.addAll(weekendFields);
		}
		return content;
	}
	@Override
	public void setReadOnly(boolean readOnly) {
		super.setReadOnly(readOnly);
		
		// The range group and every checkbox follow the field's read-only state, so neither kind
		// of control can be changed while the field is read-only.
		rangeGroup.setReadOnly(readOnly);
		for (AbstractField<Boolean> field : dailyFields) {
			field.setReadOnly(readOnly);
		}
	}
	@SuppressWarnings("unchecked")
	@Override
	public void setValue(DayList value) {
		// suppress listener while the checkboxes and range group are synchronised
		listenerActive = false;
		// Start from a blank state so that days absent from the new value end up unticked.
		rangeGroup.setValue(null);
		for (AbstractField<Boolean> field : dailyFields) {
			field.setValue(null);
		}
		// Each entry is either a single day, which ticks one box, or a range, which ticks its
		// whole group and selects the matching range option.
		for (Day day : Day.consolidateDays(value)) {
			switch (day) {
			case MONDAY:
				mondayCheckBox.setValue(true);
				break;
			case TUESDAY:
				tuesdayCheckBox.setValue(true);
				break;
			case WEDNESDAY:
				wednesdayCheckBox.setValue(true);
				break;
			case THURSDAY:
				thursdayCheckBox.setValue(true);
				break;
			case FRIDAY:
				fridayCheckBox.setValue(true);
				break;
			case SATURDAY:
				saturdayCheckBox.setValue(true);
				break;
			case SUNDAY:
				sundayCheckBox.setValue(true);
				break;
			case DAILY:
				for (@SuppressWarnings("rawtypes") AbstractField field : dailyFields) {
					field.setValue(true);
				}
				rangeGroup.setValue(Day.DAILY);
				break;
			case WEEKDAY:
				for (@SuppressWarnings("rawtypes") AbstractField field : weekdayFields) {
					field.setValue(true);
				}
				rangeGroup.setValue(Day.WEEKDAY);
				break;
			case WEEKEND:
				for (@SuppressWarnings("rawtypes") AbstractField field : weekendFields) {
					field.setValue(true);
				}
				rangeGroup.setValue(Day.WEEKEND);
				break;
			}
		}
		// Re-enabled so later user edits are handled again; setInternalValue stores the list
		// without going through the child listeners.
		listenerActive = true;
		setInternalValue(value);
	}
	/**
	 * Wraps a single day in a set before passing it on, so WEEKEND becomes {WEEKEND}.
	 */
	public void setValue(Day value) {
		Set<Day> days = new HashSet<>();
		days.add(value);
		setValue(days);
	}
	public void setValue(Collection<Day> value) {
		// A null collection becomes an empty DayList, which leaves every box unticked.
		setValue(value != null ? new DayList(value) : new DayList());
	}
	@SuppressWarnings("unchecked")
	@Override
	public void valueChange(Property.ValueChangeEvent event) {
		// Skips events raised by this class's own programmatic updates.
		if (!listenerActive) return;
		DayList days = getValue();
		Property property = event.getProperty();
		// A range option replaces the whole selection: the list is cleared and then holds only the
		// range day, while the boxes are set to match with the listener off.
		if (property.equals(rangeGroup)) {
			listenerActive = false;
			days.clear();
			Day day = (Day) property.getValue();
			switch ((Day) property.getValue()) {
			case DAILY: {
					for (CheckBox field : dailyFields) {
						field.setValue(true);
					}
					days.add(Day.DAILY);
				}
				break;
			case WEEKDAY: {
					for (CheckBox field : weekdayFields) {
						field.setValue(true);
					}
					// WEEKDAY and WEEKEND must also untick the other group, whereas DAILY ticks
					// every box and so needs no clearing.
					for (CheckBox field : weekendFields) {
						field.setValue(false);
					}
					days.add(Day.WEEKDAY);
				}
				break;
			case WEEKEND: {
					for (CheckBox field : weekendFields) {
						field.setValue(true);
					}
					for (CheckBox field : weekdayFields) {
						field.setValue(false);
					}
					days.add(Day.WEEKEND);
				}
				break;
			
			default:
				break;
			}
			listenerActive = true;
		}
		else {
			// A checkbox toggle works on single days: the stored value is expanded, the toggled
			// day is added or removed, and the result is consolidated again.
			days = new DayList(Day.expandDays(days));
			Day day = null;
			CheckBox field = (CheckBox) property;
			if (field.equals(mondayCheckBox)) {
				day = Day.MONDAY;
			}
			else if (field.equals(tuesdayCheckBox)) {
				day = Day.TUESDAY;
			}
			else if (field.equals(wednesdayCheckBox)) {
				day = Day.WEDNESDAY;
			}
			else if (field.equals(thursdayCheckBox)) {
				day = Day.THURSDAY;
			}
			else if (field.equals(fridayCheckBox)) {
				day = Day.FRIDAY;
			}
			else if (field.equals(saturdayCheckBox)) {
				day = Day.SATURDAY;
			}
			else {
				day = Day.SUNDAY;
			}
			if (field.getValue()) {
				days.add(day);
			}
			else {
				days.remove(day);
			}
			days = new DayList(Day.consolidateDays(days));
			// The listener is off so that setting the range group does not run the range branch,
			// which would clear the list and rewrite the boxes.
			listenerActive = false;
			// A range option is selected only when the consolidated list has exactly one entry and
			// that entry is DAILY, WEEKDAY or WEEKEND. A single plain day such as MONDAY, or any
			// two entries, clears the option.
			if (days.size() == 1) {
				day = days.first();
				if (day == Day.DAILY || day == Day.WEEKDAY || day == Day.WEEKEND ) {
					rangeGroup.setValue(day);
				}
				else {
					rangeGroup.setValue(null);
				}
			}
			else {
				rangeGroup.setValue(null);
			}
			listenerActive = true;
		}
		// Both branches store the new list and notify listeners.
		setInternalValue(days);
		fireValueChange(true);
	}
}
