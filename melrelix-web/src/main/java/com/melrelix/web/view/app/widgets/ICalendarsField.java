/*
 * Edits a list of ICalendar values as a column of read-only ICalendarField rows above one editable
 * ICalendarField used to add entries. All rows share one container, and this class is itself a
 * filter on it, so calendars already in the list drop out of the add box's choices. Picking a
 * calendar in the add box appends it, creates a row whose button removes it again, and clears the
 * add box. The backing list is reached through super.getValue, while the public getValue hands out
 * a duplicate.
 */
package com.melrelix.web.view.app.widgets;

import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.messaging.message.calendar.ICalendar;
import com.melrelix.web.view.app.data.NameData;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.CustomField;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ICalendarsField extends CustomField<ICalendarList> implements ListField<ICalendar>, Container.Filter {
	/**
	 * One row per listed calendar, used to find the component to drop on removal.
	 */
	private Map<ICalendar, ICalendarField> fields = new HashMap<>();
	private ICalendarField.ICalendarContainer container;
	private CssLayout content = null;
	private ICalendarField createField;
	public ICalendarsField() {
		// Stores an empty list directly, so add and remove have a list to work on before any value
		// is set.
		super.setValue(new ICalendarList());
		initContent();
	}
	@Override
	public Class<? extends ICalendarList> getType() {
		return ICalendarList.class;
	}
	@Override
	protected Component initContent() {
		if (content == null) {
			content = new CssLayout();
			content.addStyleName("bc-icalendars-field");
			container = ICalendarField.createContainer(null);
			container.addContainerFilter(this);
			createField = new ICalendarField(container);
			createField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
				add(createField.getValue(), true);
				// Re-applies this filter now that the list has grown, so the added calendar leaves
				// the choices; the add box is then reset.
				container.filter();
				createField.select(null);
			});
			content.addComponent(createField);
		}
		return content;
	}
	public void setData(NameData data) {
		for (ICalendarData icalendar : data.icalendars.values()) {
			ICalendarField.addICalendar(container, new ICalendar(icalendar));
		}
	}
	public boolean addAll(Collection<ICalendar> icalendars) {
		boolean updated = false;
		if (icalendars != null) {
			for (ICalendar icalendar : icalendars) {
				if (add(icalendar, true)) {
					updated = true;
				}
			}
			if (updated) {
				fireValueChange(true);
			}
		}
		return updated;
	}
	public boolean add(ICalendar icalendar) {
		return add(icalendar, true);
	}
	private boolean add(ICalendar icalendar, boolean fireChange) {
		ICalendarList icalendars = super.getValue();
		boolean updated = false;
		// A calendar already in the list is ignored, and the call returns false.
		if (!icalendars.contains(icalendar)) {
			icalendars.add(icalendar);
			URI uri = icalendar.getURI();
			if (!container.containsId(uri)) {
				ICalendarField.addICalendar(container, icalendar);
			}
			ICalendarField.showICalendar(container, icalendar, false);
			ICalendarField field = new ICalendarField(icalendar, container, false);
			// the static field only changes value when its delete action is used
			field.addValueChangeListener(new Property.ValueChangeListener() {
				@Override
				public void valueChange(Property.ValueChangeEvent event) {
					remove(icalendar);
				}
			});
			// With i rows already present, inserting at index i puts the new row just before the
			// add box, which stays last.
			int i = fields.size();
			fields.put(icalendar, field);
			content.addComponent(field, i);
			updated = true;
			if (fireChange) {
				fireValueChange(true);
			}
		}
		return updated;
	}
	private boolean removeAll(boolean fireChange) {
		boolean updated = false;
		for (ICalendar icalendar : new ICalendarList(super.getValue())) {
			if (remove(icalendar, false)) {
				updated = true;
			}
		}
		if (updated && fireChange) {
			fireValueChange(true);
		}
		return updated;
	}
	public boolean remove(ICalendar icalendar) {
		return remove(icalendar, true);
	}
	public boolean remove(ICalendar icalendar, boolean fireChange) {
		boolean updated = super.getValue().remove(icalendar);
		if (updated) {
			ICalendarField field = fields.remove(icalendar);
			if (field != null) {
				content.removeComponent(field);
			}
			if (fireChange) {
				fireValueChange(true);
			}
		}
		// Runs even when the calendar was not in the list, so it becomes selectable again either
		// way.
		ICalendarField.showICalendar(container, icalendar, true);
		return updated;
	}
	@Override
	public void setReadOnly(boolean readOnly) {
		super.setReadOnly(readOnly);
		for (ICalendarField field : fields.values()) {
			field.setReadOnly(readOnly);
		}
		createField.setVisible(!readOnly);
	}
	@Override
	public ICalendarList getValue() {
		return super.getValue().duplicate();
	}
	@Override
	public void setValue(ICalendarList value) {
		// The clearing step fires no change; addAll fires one only if something was added.
		removeAll(false);
		addAll(value);
		createField.select(null);
	}
	@Override
	public boolean passesFilter(Object itemId, Item item) throws UnsupportedOperationException {
		ICalendar value = (ICalendar)item.getItemProperty(ICalendarField.Property.ICALENDAR).getValue();
		// An item passes while its calendar is absent from the list; getValue duplicates the list
		// on every call.
		return !getValue().contains(value);
	}
	@Override
	public boolean appliesToProperty(Object propertyId) {
		return true;
	}
}
