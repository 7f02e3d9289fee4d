/*
 * Edits a single ICalendar. It shows either a combo box over a shared IndexedContainer keyed by
 * URI, or a read-only name with an action button. Each container item holds the calendar under
 * ICALENDAR and a SORT key built from its name, and the container is re-sorted on every insert.
 * Choosing a calendar hides it from the shared container through a per-calendar Not filter; the
 * button removes that filter again and clears this field's value. Typed text is parsed as a URI
 * and becomes a new calendar entry, and setEditable swaps which view the panel holds.
 */
package com.melrelix.web.view.app.widgets;

import com.melrelix.core.Localise;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.messaging.message.calendar.ICalendar;
import com.melrelix.web.view.app.Notify;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.util.IndexedContainer;
import com.vaadin.v7.data.util.filter.Compare;
import com.vaadin.v7.data.util.filter.Not;
import com.vaadin.v7.ui.AbstractSelect;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.CustomField;
import com.vaadin.v7.ui.TextField;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.fortuna.ical4j.model.CalendarException;

public class ICalendarField extends CustomField<ICalendar>implements ActionField {
	public static enum Property {
		ICALENDAR,
		SORT,
	}
	private boolean editable = true;
	private Panel content;
	private HorizontalLayout staticField;
	private TextField staticName;
	private ActionButton actionButton;
	private ComboBox editableField;
	/**
	 * Static, so the same calendar always maps to one filter object across all fields; this lets
	 * showICalendar find and remove a filter that another field added. It is keyed by ICalendar,
	 * so it depends on that class's equals and hashCode.
	 */
	private static Map<ICalendar, Container.Filter> filters = new HashMap<>();
	public ICalendarField(IndexedContainer options) {
		this(null, options, true);
	}
	public ICalendarField(
			ICalendar icalendar, 
			IndexedContainer container,
			boolean editable
	) {
		setStyleName("bc-icalendar-field");
		content = new Panel();
		content.addStyleName("borderless");
		staticField = new HorizontalLayout();
		staticField.setWidth(100, Sizeable.Unit.PERCENTAGE);
		staticName = new TextField();
		staticName.setWidth(100, Sizeable.Unit.PERCENTAGE);
		staticName.setReadOnly(true);
		staticName.addStyleName("borderless");
		staticField.addComponent(staticName);
		staticField.setExpandRatio(staticName, 1);
		actionButton = new ActionButton(Action.DELETE);
		// The button makes the calendar given at construction selectable again in the combo box,
		// then clears the value and notifies listeners. ICalendarsField reacts to this change by
		// removing the row.
		actionButton.addClickListener((Button.ClickListener & Serializable) event -> {
			showICalendar((IndexedContainer) editableField.getContainerDataSource(), icalendar, true);
			setInternalValue(null);
			fireValueChange(true);
		});
		staticField.addComponent(actionButton);
		editableField = new ComboBox();
		editableField.addStyleName("borderless");
		editableField.setInputPrompt(Localise.format("Select icalendar or enter URL"));
		editableField.setWidth(100, Sizeable.Unit.PERCENTAGE);
		editableField.setTextInputAllowed(true);
		editableField.setNewItemsAllowed(true);
		editableField.setItemCaptionPropertyId(Property.ICALENDAR);
		editableField.setContainerDataSource(container);
		// Text that matches no item arrives here. It is parsed as a URI, a calendar built from it
		// is added unless that URI is already an item, and the URI is then selected, which runs
		// the value listener below. URI or calendar errors are reported to the user and leave the
		// selection unchanged.
		editableField.setNewItemHandler((AbstractSelect.NewItemHandler & Serializable) url -> {
			if (!StringUtils.isNullOrEmpty(url)) {
				try {
					URI uri = new URI(url);
					Container icalendarOptions = editableField.getContainerDataSource();
					if (!icalendarOptions.containsId(uri)) {
						addICalendar((IndexedContainer) icalendarOptions, new ICalendar(new ICalendarData(uri)));
					}
					editableField.select(uri);
				} catch (URISyntaxException e) {
					Notify.error(String.format("\"%s\" is not a valid URL", url));
				} catch (CalendarException e) {
					Notify.error(String.format("\"%s\" is not a valid iCalendar", url));
				}
			}
		});
		// Item ids are URIs, so the selected id is used to look up the ICalendar stored in that
		// item. A non-null choice is hidden from the container and reported, while clearing the
		// selection stores null without firing a change.
		editableField.addValueChangeListener((com.vaadin.v7.data.Property.ValueChangeListener & Serializable) event ->{
			ICalendar selected = null;
			URI uri = (URI)editableField.getValue();
			if (uri != null) {
				selected = (ICalendar)editableField.getContainerDataSource().getItem(uri).getItemProperty(Property.ICALENDAR).getValue();
			}
			setInternalValue(selected);
			if (selected != null) {
				showICalendar((IndexedContainer)editableField.getContainerDataSource(), selected, false);
				fireValueChange(true);
			}
		});
		setInternalValue(icalendar);
		// invert first so that setEditable always lays out the content
		this.editable = !editable;
		setEditable(editable);
	}
	public void setContainer(ICalendarContainer container) {
		editableField.setContainerDataSource(container);
	}
	public boolean isEditable() {
		return editable;
	}
	public void setEditable(boolean editable) {
		// Does nothing when the mode is unchanged. The static view copies the current value's name
		// and URI into the text field, briefly lifting read-only so that setValue is accepted.
		if (this.editable != editable) {
			this.editable = editable;
			if (editable) {
				content.setContent(editableField);
			}
			else {
				ICalendar icalendar = getValue();
				if (icalendar != null) {
					staticName.setReadOnly(false);
					staticName.setValue(icalendar.toString());
					staticName.setDescription(icalendar.getURI().toString());
					staticName.setReadOnly(true);
				}
				content.setContent(staticField);
			}
		}
	}
	@Override
	public void setReadOnly(boolean readOnly) {
		super.setReadOnly(readOnly);
		
		actionButton.setEnabled(!readOnly);
		editableField.setEnabled(!readOnly);
	}
	/**
	 * Returns whether the combo box reports the given object as selected after the select call.
	 */
	public boolean select(ICalendar icalendar) {
		editableField.select(icalendar);
		return editableField.isSelected(icalendar);
	}
	@Override
	protected Component initContent() {
		return content;
	}
	@Override
	public Class<? extends ICalendar> getType() {
		return ICalendar.class;
	}
	/**
	 * Builds a container with the two properties that addICalendar fills; a null collection yields
	 * an empty container.
	 */
	public static ICalendarContainer createContainer(Collection<ICalendar> icalendars) {
		ICalendarContainer container = new ICalendarContainer();
		container.addContainerProperty(Property.ICALENDAR, ICalendar.class, null);
		container.addContainerProperty(Property.SORT, String.class, null);
		if (icalendars != null) {
			for (ICalendar icalendar : icalendars) {
				addICalendar(container, icalendar);
			}
		}
		return container;
	}
	public static void addICalendar(IndexedContainer container, ICalendar icalendar) {
		URI uri = icalendar.getURI();
		// addItem returns null when the URI is already an item id, so a duplicate is neither
		// overwritten nor re-sorted.
		Item item = container.addItem(uri);
		if (item != null) {
			item.getItemProperty(Property.ICALENDAR).setValue(icalendar);
			item.getItemProperty(Property.SORT).setValue(TimeUtils.getMonthSortKey(icalendar.getName()));
			container.sort(new Object[] {Property.SORT}, new boolean[] {true});
		}
	}
	/**
	 * Makes sure the calendar is in the container, then shows it (show true) by removing its Not
	 * filter or hides it (show false) by adding one. The contains checks keep each filter present
	 * at most once.
	 */
	public static void showICalendar(IndexedContainer container, ICalendar icalendar, boolean show) {
		addICalendar(container, icalendar);
		Container.Filter filter = getFilter(icalendar);
		@SuppressWarnings("unchecked")
		Collection<Container.Filter> filters = (Collection<Container.Filter>) container.getContainerFilters();
		if (show) {
			if (filters.contains(filter)) {
				container.removeContainerFilter(filter);
			}
		}
		else {
			if (!filters.contains(filter)) {
				container.addContainerFilter(filter);
			}
		}
	}
	private static Container.Filter getFilter(ICalendar icalendar) {
		URI uri = icalendar.getURI();
		Container.Filter filter = filters.get(icalendar);
		if (filter == null) {
			// Passes every item except those whose ICALENDAR property equals this calendar.
			filter = new Not(new Compare.Equal(Property.ICALENDAR, icalendar));
			filters.put(icalendar, filter);
		}
		return filter;
	}
	/**
	 * Exposes the protected filterAll so that an owner can re-run filters whose result depends on
	 * outside state, as ICalendarsField does after its list grows.
	 */
	public static class ICalendarContainer extends IndexedContainer {
		public void filter() {
			filterAll();
		}	
	}
	@Override
	public Action getAction() {
		return actionButton.getAction();
	}
	@Override
	public void setAction(Action action) {
		actionButton.setAction(action);
	}
	@Override
	public void addActionListener(Button.ClickListener listener) {
		actionButton.addClickListener(listener);
	}
	@Override
	public void removeActionListener(Button.ClickListener listener) {
		actionButton.removeClickListener(listener);
	}
}
