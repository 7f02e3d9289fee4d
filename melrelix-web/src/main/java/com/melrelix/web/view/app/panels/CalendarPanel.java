/*
 * Shows and edits a single calendar, covering its name, description, included and excluded
 * iCalendars, access rights, usage and refresh times across a Details tab and a Status tab.
 * setData wires the panel to NameData and registers cluster map listeners, which push changes back
 * through setValue or clear(null); the map listeners are removed when the UI detaches. setValue
 * fills the fields according to the user's ACL, and clear(Name) prepares the form for creating a
 * calendar in a group. performAction turns the FormManager's create, update and rename actions
 * into CalendarCommands sent through executeCommand, then reselects the saved name.
 */
package com.melrelix.web.view.app.panels;

import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.core.security.ACL;
import com.melrelix.messaging.message.CalendarCommand;
import com.melrelix.messaging.message.CommandMessage;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.messaging.message.calendar.ICalendar;
import com.melrelix.web.view.app.FormManager;
import com.melrelix.web.view.app.Notify;
import com.melrelix.web.view.app.SectionManager;
import com.melrelix.web.view.app.VaadinUtils;
import com.melrelix.web.view.app.data.NameData;
import com.melrelix.web.view.app.widgets.AclField;
import com.melrelix.web.view.app.widgets.ICalendarList;
import com.melrelix.web.view.app.widgets.ICalendarsField;
import com.melrelix.web.view.app.widgets.NameField;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;
import com.vaadin.annotations.DesignRoot;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.declarative.Design;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.OptionGroup;
import com.vaadin.v7.ui.TextField;

import java.io.Serializable;
import java.net.URI;

@DesignRoot
@SuppressWarnings("serial")
public class CalendarPanel extends AbstractPanel implements FormManager.ActionListener {
	
	public static final String NAME = "calendars"; 
	/**
	 * The single item of usedField; it is ticked when the shown calendar has any listeners.
	 */
	private static final String usedId = "";
	
	/**
	 * Null while creating or when nothing is shown; the map listeners check it before reacting.
	 */
	private Calendar calendar = null;
	/**
	 * Replaced in the constructor by a manager bound to the action and done buttons.
	 */
	private FormManager form = new FormManager();
	/**
	 * Records which tab each field and button row belongs to; show is called with the tab to
	 * display.
	 */
	private SectionManager sections = new SectionManager();
	/**
	 * Newest last-refreshed time across the calendar's iCalendars; -1 means none seen yet, so any
	 * real time replaces it.
	 */
	private long refreshed = -1L;
	
	private Layout emptyLayer;
	private Label emptyMessage;
	private Layout contentLayer;
	private NameField nameField;
	private TextField descriptionField;
	private TabSheet detailsField;
	private Label detailsTab;
	private Label statusTab;
	private ICalendarsField includesField;
	private ICalendarsField excludesField;
	private AclField accessField;
	private OptionGroup usedField;
	private TextField updatedField;
	private TextField refreshedField;
	private HorizontalLayout statusButtons;
	private Button commandButton;
	private HorizontalLayout detailsButtons;
	private Button actionButton;
	private Button doneButton;
	
	/**
	 * Design.read must come first because it populates the component fields used below.
	 */
	public CalendarPanel () {
		
		Design.read(this);
		setCaption(Localise.format("Calendar"));
		setIcon(FontAwesome.CALENDAR);
		addLayer(emptyLayer);
		emptyMessage.setValue(Localise.format("Select or create a calendar using the jobs/calendars panel."));
		addLayer(contentLayer);
		
		nameField.setCaption(Localise.format("Name"));
		nameField.setDefaultType(NameData.Type.CALENDAR);
		nameField.setType(NameData.Type.CALENDAR);
		nameField.setRequired(true);
		descriptionField.setCaption(Localise.format("Description"));
		descriptionField.setInputPrompt(Localise.format("Enter description"));
		descriptionField.setNullRepresentation("");
		
		detailsField.getTab(statusTab).setCaption(Localise.format("Status"));
		detailsField.getTab(detailsTab).setCaption(Localise.format("Details"));
		// Switching tabs shows the sections registered for the newly selected tab.
		detailsField.addSelectedTabChangeListener((TabSheet.SelectedTabChangeListener & Serializable) event -> sections.show(detailsField.getSelectedTab()));
		
		includesField.setCaption(Localise.format("Includes"));
		// Keeps the two lists disjoint: whatever is in includes is removed from excludes, and the
		// excludes listener does the reverse; adding a calendar to includes while it sits in
		// excludes drops it from excludes.
		includesField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
			for (ICalendar icalendar : includesField.getValue()) {
  				excludesField.remove(icalendar);
  			}
		});
		sections.add(includesField, detailsTab);
		
		excludesField.setCaption(Localise.format("Excludes"));
		excludesField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
			for (ICalendar icalendar : excludesField.getValue()) {
  				includesField.remove(icalendar);
  			}
		});
		sections.add(excludesField, detailsTab);
		
		accessField.setCaption(Localise.format("Access"));
		accessField.setItems(ACL.Permission.READ, ACL.Permission.EXECUTE, ACL.Permission.WRITE);
		sections.add(accessField, statusTab);
		
		usedField.setCaption(Localise.format("In use"));
		usedField.setMultiSelect(true);
		usedField.addItem(usedId);
		// Read-only to the user; select lifts the flag when the panel ticks the item.
		usedField.setReadOnly(true);
		sections.add(usedField, statusTab);
		
		updatedField.setCaption(Localise.format("Updated"));
		updatedField.setReadOnly(true);
		sections.add(updatedField, statusTab);
		
		refreshedField.setCaption(Localise.format("Refreshed"));
		refreshedField.setReadOnly(true);
		sections.add(refreshedField, statusTab);
		
		commandButton.setIcon(FontAwesome.REFRESH);
		commandButton.addClickListener((Button.ClickListener & Serializable) event -> {
			executeCommand(new CalendarCommand(calendar.getName(), CalendarCommand.Action.REFRESH));
		});
		sections.add(statusButtons, statusTab);
		sections.add(detailsButtons, detailsTab);
		
		// Only these four fields belong to the form, while access, usage and times are set by the
		// panel directly; the form starts read-only and reports its actions to performAction.
		form = new FormManager(false, actionButton, doneButton);
		form.addField(nameField, true);
		form.addField(descriptionField);
		form.addField(includesField);
		form.addField(excludesField);
		form.setReadOnly(true);
		form.addActionListener(this);
	}
	
	@Override
	public void attach() {
		
		// Shows the selected tab's sections again each time the panel is attached.
		super.attach();
		sections.show(detailsField.getSelectedTab());
	}
	
	/**
	 * Must run before the panel is used, since the fields and listeners rely on data; it ends with
	 * clear(null), which shows the empty layer until something is selected.
	 */
	@Override
	public void setData(NameData data) {
		
		super.setData(data);
		nameField.setData(data);
		includesField.setData(data);
		excludesField.setData(data);
		
// update listeners
		data.addListener(name -> {
			if (data.isCalendar(name)) {
				VaadinUtils.update(data.getUI(), () -> setValue(data.calendars.get(name)));
			}
		});
		// Map updates reload the panel only for the name now in the name field; the returned id is
		// kept so the listener can be removed on detach.
		final String calendarsUpdatedListenerId = data.calendars.addEntryListener((EntryUpdatedListener)event -> {
			Name name = (Name)event.getKey();
			if (name.equals(nameField.getName())) {
				VaadinUtils.update(data.getUI(), () -> setValue(data.calendars.get(name)));
			}
		}, false);
		// Removal of the shown calendar resets the panel through clear(null).
		final String calendarsRemovedListenerId = data.calendars.addEntryListener((EntryRemovedListener)event -> {
			Name name = (Name)event.getKey();
			if (calendar != null && calendar.getName().equals(name)) {
				VaadinUtils.update(data.getUI(), () -> clear(null));
			}
		}, false);
		// For an updated iCalendar that the shown calendar's includesCalendar accepts, only a
		// newer refresh time moves refreshed and the Refreshed field; with refreshed at 1000, an
		// event at 1500 updates the field and a later one at 1200 is ignored.
		final String icalendarsListenerId = data.icalendars.addEntryListener((EntryUpdatedListener)event -> {
			URI uri = (URI)event.getKey();
			if (calendar != null && calendar.includesCalendar(uri)) {
				long lastRefreshed = data.icalendars.get(uri).getLastRefreshed();
				if (lastRefreshed > refreshed) {
					refreshed = lastRefreshed;
					VaadinUtils.update(data.getUI(), () -> setValue(refreshedField, TimeUtils.format(refreshed, getTimeZone())));
				}
			}
		}, false);
		// All three map listeners are removed when the UI detaches, so they stop touching this
		// panel.
		data.getUI().addDetachListener(event -> {
			data.calendars.removeEntryListener(calendarsUpdatedListenerId);
			data.calendars.removeEntryListener(calendarsRemovedListenerId);
			data.icalendars.removeEntryListener(icalendarsListenerId);
		});
		clear(null);
	}
	
	public Calendar getValue() {
		return calendar;
	}
	
	public void setValue(Calendar calendar) {
		
		// same calendar while editing only marks the form stale, otherwise check for unsaved changes
		if (calendar != null && calendar.equals(this.calendar)) {
			if (!form.isReadOnly()) {
				form.setStale(true);
				return;
			}
		} else {
			// A different calendar, or null, is refused while the form has unsaved edits, and the
			// current calendar stays shown with an error.
			if (unsavedChanges(true)) {
				return;
			}
			if (calendar == null) {
				this.calendar = null;
				clear();
				return;
			}
			// Coming from the empty state, the content layer must be made visible.
			if (this.calendar == null) {
				showLayer(contentLayer);
			}
		}
		this.calendar = calendar;
		Name name = calendar.getName();
		
		// Fields are filled only if the ACL's hasPermission check for the READ, EXECUTE pair
		// passes; otherwise the panel is cleared.
		ACL acl = data.getConnection().getACLValidator().getACLs(name);
		if (acl.hasPermission(ACL.Permission.READ, ACL.Permission.EXECUTE)) {
			
			nameField.setMode(NameField.Mode.UPDATE);
			nameField.setSelf(name);
			setValue(nameField, name, NameData.Type.CALENDAR);
			
			setValue(descriptionField, calendar.getDescription());
			
			// One list is reused: it is filled for includes, cleared, and then refilled for
			// excludes.
			ICalendarList icalendars = new ICalendarList();
			for (URI uri : calendar.getInclusiveCalendars()) {
				ICalendar icalendar = new ICalendar(data.icalendars.get(uri));
				icalendars.add(icalendar);
				// refreshed only rises, so it ends as the newest refresh time among all included
				// and excluded calendars.
				refreshed = Long.max(refreshed, icalendar.getLastRefreshed());
			}
			setValue(includesField, icalendars);
			
			icalendars.clear();
			for (URI uri : calendar.getExclusiveCalendars()) {
				ICalendar icalendar = new ICalendar(data.icalendars.get(uri));
				icalendars.add(icalendar);
				refreshed = Long.max(refreshed, icalendar.getLastRefreshed());
			}
			setValue(excludesField, icalendars);
			
			accessField.setValue(data.getConnection().getACLValidator().getACLs(name));
			
			select(usedField, data.calendarListeners.get(name).size() > 0 ? usedId : null);
			setValue(updatedField, TimeUtils.format(calendar.getLastUpdated(), getTimeZone()));
			setValue(refreshedField, TimeUtils.format(refreshed, getTimeZone()));
			
			// Without READ the Details tab is disabled and the Status tab shown, so the refresh
			// button can still be reached.
			if (acl.hasPermission(ACL.Permission.READ)) {
				detailsField.getTab(detailsTab).setEnabled(true);
			} else {
				detailsField.getTab(detailsTab).setEnabled(false);
				sections.show(statusTab);
			}
			commandButton.setEnabled(acl.hasPermission(ACL.Permission.EXECUTE));
			
			form.setFocusField(descriptionField);
			// Editing is enabled only with WRITE permission.
			form.set(FormManager.Mode.EDIT, acl.hasPermission(ACL.Permission.WRITE));
			
		} else {
			clear();
		}
	}
	
	@Override
	public String getName() {
		
		return NAME;
	}

	@Override
	public void clear(Name group) {
		
		if (unsavedChanges(true)) {
			return;
		}
		
		nameField.setMode(NameField.Mode.CREATE);
		setValue(nameField, (group != null ? group : Name.ROOT), NameData.Type.GROUP);
		clearValue(descriptionField);
		clearValue(includesField);
		clearValue(excludesField);
		clearValue(updatedField);
		
		if (group != null && data.hasPermission(group, ACL.Permission.WRITE)) {

			form.setFocusField(nameField);
			form.set(FormManager.Mode.CREATE, true);
			detailsField.setSelectedTab(detailsTab);
			sections.show(detailsTab);
			showLayer(contentLayer);
			
		} else {
			form.set(FormManager.Mode.CREATE, false);
			showLayer(emptyLayer);
		}
		// Reset at the end so that the map listeners stop matching the old calendar and the next
		// setValue restarts the refresh maximum.
		calendar = null;
		refreshed = -1L;
	}
	
	private boolean unsavedChanges(boolean showMessage) {
		
		boolean changed = form.isChanged();
		if (changed && showMessage) {
			Notify.error("Calendar contains unsaved changes");
		}
		return changed;
	}
	
	// FormManager.ActionListener;
	@Override
	public void performAction(FormManager.Mode action) {
		
		CalendarCommand command = null;
		Result result = null;
		// The EDIT case disables this tab container, so every later action enables it again first.
		statusTab.getParent().setEnabled(true);
	
		switch (action) {
		case CREATE:
			command = new CalendarCommand(getCalendarValue(), CalendarCommand.Action.CREATE);
			result = executeCommand(command, false).getResult();
			break;
		case UPDATE:
			command = new CalendarCommand(getCalendarValue(), CalendarCommand.Action.UPDATE);
			result = executeCommand(command, false).getResult();
			break;
		// A rename is a create under the new name followed by a delete of the old one; the delete
		// runs only if the create succeeded.
		case RENAME:
			command = new CalendarCommand(getCalendarValue(), CalendarCommand.Action.CREATE);
			result = executeCommand(command, false).getResult();
			if (result.wasSuccess()) {
				command = new CalendarCommand(calendar.getName(), CalendarCommand.Action.DELETE);
				result = executeCommand(command, false).getResult();
			}
			if (result.wasSuccess()) {
				form.update();
			}
			break;
		// Sets the form mode, then returns the panel to its empty state; no command is sent.
		case CANCEL:
			form.set(FormManager.Mode.CREATE, true);
			clear(null);
			return;
		case DONE:
		// Map updates during editing only mark the form stale, so the stored calendar is reloaded
		// here.
		case REVERT:
			if (form.isStale()) {
				setValue(data.calendars.get(calendar.getName()));
			}
			return;
		case EDIT:
			// Disabled until the next action enables it again.
			statusTab.getParent().setEnabled(false);
			return;
		default:
			return;
		}
		
		// update form
		if (result.wasSuccess()) {
			form.setStale(false);
			// The 100 ms delay lets the cluster map change arrive before the selection moves to
			// the saved name, which is taken now because the old name's removal clears the form.
			Name name = nameField.getName();
			VaadinUtils.update(getUI(), () -> {
				form.set(FormManager.Mode.EDIT, true);
				if (!name.equals(data.getSelected())) {
					data.select(name);
				}
			}, 100L);
		} else {
			// The action name is lower-cased, so a failed update reads "Could not update calendar"
			// followed by the name.
			Notify.error(Localise.format("Could not %s calendar %s", command.getAction().toString().toLowerCase(), command.getName().toString()), result.getMessage());
		}
	}
	
	/**
	 * Builds a new Calendar from the form fields only; an empty description is left unset, and
	 * access and status values are not included.
	 */
	public com.melrelix.messaging.message.calendar.Calendar getCalendarValue() {
		
		com.melrelix.messaging.message.calendar.Calendar calendar = new com.melrelix.messaging.message.calendar.Calendar(nameField.getName());
		String description = descriptionField.getValue();
		if (!StringUtils.isNullOrEmpty(description)) {
			calendar.setDescription(description);
		}
		for (ICalendar icalendar : includesField.getValue()) {
			calendar.addInclusiveCalendar(icalendar.getURI());
		}
		for (ICalendar icalendar : excludesField.getValue()) {
			calendar.addExclusiveCalendar(icalendar.getURI());
		}
		return calendar;
	}
}
