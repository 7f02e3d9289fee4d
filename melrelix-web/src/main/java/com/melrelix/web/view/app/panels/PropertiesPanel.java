/*
 * Edits the property set of one group in a two-layer panel: an empty message, or a form with a job
 * mode choice, a job confirm checkbox and a list of properties. Selections from other panels and
 * Hazelcast entry events on the shared properties map both lead to setValue. setValue reloads the
 * fields and parses the ":job-mode" and ":job-confirm" entries into their own controls. On save,
 * performAction rebuilds the list from the fields, adds those entries back, and sends a
 * PropertyCommand that replaces the group's properties, or deletes them when the list is empty.
 * The `group` field holds the group being edited and is null in create mode or when nothing is
 * shown. setValue and clear use the data and validator that setData installs, so setData must run
 * first.
 */
package com.melrelix.web.view.app.panels;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.core.Result;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.JobConfirmValidator;
import com.melrelix.core.security.ACL;
import com.melrelix.messaging.message.PropertyCommand;
import com.melrelix.web.view.app.FormManager;
import com.melrelix.web.view.app.Notify;
import com.melrelix.web.view.app.SectionManager;
import com.melrelix.web.view.app.VaadinUtils;
import com.melrelix.web.view.app.data.NameData;
import com.melrelix.web.view.app.widgets.CheckBox;
import com.melrelix.web.view.app.widgets.NameField;
import com.melrelix.web.view.app.widgets.PropertiesField;
import com.melrelix.web.view.app.widgets.ResetField;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.EntryListener;
import com.hazelcast.core.MapEvent;
import com.vaadin.annotations.DesignRoot;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.declarative.Design;
import com.vaadin.v7.ui.OptionGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * A panel for property group editing.
 * 
 */
@DesignRoot
@SuppressWarnings("serial")
public class PropertiesPanel extends AbstractPanel implements FormManager.ActionListener {
    static final Logger logger = LogUtils.getLogger(PropertiesPanel.class);

    /**
     * This panel's name.
     */
    public static final String NAME = "properties";

    /**
     * Property types supported by the panel.
     */
    private static List<Property.Type> propertyTypes;
    static {
        // SYSTEM is left out so the properties editor is not offered that type; performAction
        // writes the SYSTEM entries itself from the job mode and job confirm controls.
        propertyTypes = new ArrayList<Property.Type>(Arrays.asList(Property
                .Type.values()));
        propertyTypes.remove(Property.Type.SYSTEM);
    }

    //
    // Fields created in code
    private FormManager form;
    /**
     * Collects the job mode, job confirm, properties and button widgets under the details tab so
     * they are shown together.
     */
    private SectionManager sections = new SectionManager();
    /**
     * Switches the update action's label to delete while the properties field is empty, once
     * enabled by setValue.
     */
    private PropertiesListener propertiesListener = new PropertiesListener();
    /**
     * Stays null until setData binds it to the connection's Hazelcast instance, and
     * updateEffectiveJobConfirm reads it, so the footer cannot be computed before then.
     */
    private JobConfirmValidator jobConfirmValidator = null;

    //
    // Fields rendered from .html definitions
    private Layout emptyLayer;
    private Label emptyMessage;
    private Layout contentLayer;
    private FormLayout formLayout;
    private NameField nameField;
    private TabSheet detailsField;
    private Label detailsTab;
    private ResetField<OptionGroup> jobModeField;
    /**
     * Built in code rather than from the design, then placed inside jobModeField as its value
     * widget.
     */
    private OptionGroup jobModeOptions = new OptionGroup();
    private CheckBox jobConfirmField;
    private PropertiesField propertiesField;
    private HorizontalLayout detailsButtons;
    private Button actionButton;
    private Button doneButton;

    /**
     * The group properties are selected for.
     */
    private Name group = null;

    /**
     * Constructs a panel for property group editing.
     */
    public PropertiesPanel() {
        // Binds the design's components to the fields above by name, so every later line that
        // touches those fields depends on this call running first.
        Design.read(this);

        setCaption(Localise.format("Properties"));
        setIcon(FontAwesome.CODE);

        addLayer(emptyLayer);
        emptyMessage.setValue(Localise.format("Select or create group "
                + "properties using the jobs/calendar panel."));

        addLayer(contentLayer);

        //
        // Configure the name field that identifies a property group.
        nameField.setCaption(Localise.format("Group"));
        nameField.setDefaultType(NameData.Type.PROPERTY);
        nameField.setType(NameData.Type.PROPERTY);
        nameField.setReadOnly(true);

        detailsField.getTab(detailsTab).setCaption(Localise.format("Details"));

        //
        // Configure the job mode options.
        jobModeField.setCaption(Localise.format("Job mode"));
        jobModeOptions.addStyleName("horizontal");
        // ENABLED is left out because it is the default: a cleared choice (null) stands for
        // ENABLED, and performAction writes no ":job-mode" entry for it.
        for (Job.Mode option : Job.Mode.values()) {
            if (option != Job.Mode.ENABLED) {
                jobModeOptions.addItem(option);
                jobModeOptions.setItemCaption(option, Localise
                        .format(option.getLabel()));
            }
        }
        jobModeField.setValueField(jobModeOptions);
        jobModeField.setResetButtonLabel(Localise.format("clear"));
        sections.add(jobModeField, detailsTab);
        
        //
        // Configure the job confirm fields.
        jobConfirmField.setCaption(Localise.format("Job confirm"));
        // Null means the group has no setting of its own and inherits one, which the footer then
        // describes.
        jobConfirmField.setNullable(true);
        jobConfirmField.setDescription(Localise.format("Require confirmation "
                + "before starting/killing job"));
        // Every change refreshes the footer, so clearing the box shows the inherited value at
        // once.
        jobConfirmField.addValueChangeListener(
                new com.vaadin.v7.data.Property.ValueChangeListener() {            
            public void valueChange(com.vaadin.v7.data.Property.ValueChangeEvent event) {
                updateEffectiveJobConfirm((Boolean)event.getProperty()
                        .getValue());
            }
        });
        sections.add(jobConfirmField, detailsTab);

        //
        // Configure the properties field.
        propertiesField.setCaption(Localise.format("Properties"));
        propertiesField.addValueChangeListener(propertiesListener);
        sections.add(propertiesField, detailsTab);

        sections.add(detailsButtons, detailsTab);

        //
        // Create the form management for handling panel events.
        form = new FormManager(false, actionButton, doneButton);
        //
        // Register the form fields.
        form.addField(nameField, true);
        // The name identifies the group being edited, so it is registered but kept read-only.
        form.addReadOnlyField(nameField);
        form.addField(jobModeOptions);
        form.addField(jobConfirmField);
        form.addShadowField(jobModeField);
        form.addField(propertiesField);
        // The form stays read-only until setValue or clear switches it into EDIT or CREATE mode.
        form.setReadOnly(true);

        //
        // This panel handles the form action events.
        form.addActionListener(this);
        sections.show(detailsTab);
    }

    /**
     * Gets the name used to reference the panel.
     */
    public String getName() {
        return NAME;
    }

    @Override
    public void attach() {
        super.attach();
    }

    @Override
    public void setData(final NameData data) {
        super.setData(data);

        nameField.setData(data);
        // Must be set before any call to updateEffectiveJobConfirm, which reads it.
        jobConfirmValidator = JobConfirmValidator.getInstance(
                data.getConnection().getHazelcast());

        //
        // PropertiesPanel needs to respond to selection changes from
        // other panels. Only property events are pertinent.
        data.addListener(name -> {
            // Ignores null, names that are not properties, and a reselection of the group already
            // shown, so a repeated event does not reload the form.
            if (name != null && data.isProperty(name) && (group == null
                    || !group.equals(name))) {
                VaadinUtils.update(data.getUI(), () -> setValue(name));
            }
        });

        //
        // PropertiesPanel needs to respond to edits of the group
        // properties made elsewhere.
        final String propertiesListenerId = data.properties.addEntryListener(
                new EntryListener<Name, Property>() {
            // Each handler reacts only to the group on screen; Hazelcast calls it on its own
            // threads, so screen changes go through VaadinUtils.update with the panel's UI.
            public void entryAdded(EntryEvent<Name, Property> event) {
                if (event.getKey().equals(group)) {
                    VaadinUtils.update(data.getUI(), 
                            () -> setValue(group));
                }
            }

            public void entryEvicted(EntryEvent<Name, Property> event) {
                if (event.getKey().equals(group)) {
                    logger.error("properties map unexpectedly cleared");
                    VaadinUtils.update(data.getUI(), 
                            () -> setValue(null));
                }
            }

            public void entryRemoved(EntryEvent<Name, Property> event) {
                if (event.getKey().equals(group)) {
                    // An empty properties field means the group now has no entries, as after a
                    // save that sent DELETE, so the panel is emptied; otherwise the group is
                    // reloaded.
                    if (propertiesField.getValue(false).isEmpty()) {
                        VaadinUtils.update(data.getUI(), () -> {
                            form.reset();
                            clear(null);
                        });
                    } else {
                        if (event.getKey().equals(group)) {
                            VaadinUtils.update(data.getUI(), 
                                    () -> setValue(group));
                        }
                    }
                }
            }

            // setValue on the same group only marks the form stale while it is being edited, so
            // remote updates do not overwrite a user's edits.
            public void entryUpdated(EntryEvent<Name, Property> event) {
                if (event.getKey().equals(group)) {
                    VaadinUtils.update(data.getUI(), 
                            () -> setValue(group));
                }
            }

            // Whole-map events only log; the form keeps its values.
            public void mapCleared(MapEvent event) {
                logger.error("properties map unexpectedly cleared");
            }

            public void mapEvicted(MapEvent event) {
                logger.error("properties map unexpectedly evicted");
            }
        }, false);
        // The entry listener is registered with includeValue false, so events carry only the key,
        // which is all the handlers compare. It is removed when the UI detaches.
        data.getUI().addDetachListener(event ->
                data.properties.removeEntryListener(propertiesListenerId));

        // Starts on the empty layer; with a null name clear changes nothing else.
        clear(null);
    }

    /**
     * Gets the group whose properties are being displayed. If null is 
     * returned the section is empty.
     */
    public Name getValue() {
        return group;
    }

    /**
     * Sets the group name to display, and then renders field Property details
     * to screen.
     *
     * @param group the name of the group.
     */
    public void setValue(Name group) {
        //
        // Don't reset if the group hasn't changed.
        if (group != null && group.equals(this.group)) {
            // Same group: while the form is editable, the edits are kept and the form is only
            // marked stale so that DONE or REVERT reloads it. A read-only form falls through and
            // reloads now.
            if (!form.isReadOnly()) {
                form.setStale(true);
                return;
            }
        } else {
            // Another group or null is refused while there are unsaved edits; unsavedChanges shows
            // the error.
            if (unsavedChanges(true)) {
                return;
            }
            if (group == null) {
                this.group = null;
                clear(null);
                return;
            }
        }

        showLayer(contentLayer);
        // group is set before the ACL check, so even without READ access it records which group
        // was asked for.
        this.group = group;

        ACL acl = data.getConnection().getACLValidator().getACLs(group);
        if (!acl.hasPermission(ACL.Permission.READ)) {
            clear();
            return;
        }

        nameField.setMode(NameField.Mode.UPDATE);
        nameField.setSelf(group);
        setValue(nameField, group, NameData.Type.PROPERTY);

        //
        // Load the group properties.
        propertiesField.setTypes(propertyTypes);
        propertiesField.setDefaultProperties(new PropertyDefaults(
                data.getConnection(), getTimeZone(), group).getProperties());
        // Secret values are shown only to users with WRITE permission on the group.
        propertiesField.setShowSecrets(acl.hasPermission(ACL.Permission.WRITE));
        // Copies the stored collection so the parsing below and the field work on a local list.
        List<Property> properties = new ArrayList<>(data.properties.get(group));
        setValue(propertiesField, properties);

        //
        // Parse the system types.
        Job.Mode jobMode = Job.Mode.ENABLED;
        Boolean jobConfirm = null;
        // If several ":job-mode" entries exist, the last one that parses wins. The value is
        // uppercased before lookup, so stored case does not matter, and a name that matches no
        // constant leaves the previous mode with a warning.
        for (Property property : properties) {
            String name = property.getName();
            if (name.equals(":job-mode")) {
                try {
                    jobMode = Job.Mode.valueOf(property.getValue().
                            toUpperCase());
                } catch (IllegalArgumentException e) {
                    //
                    // Invalid mode, use the default.
                    Localise.logWarn(logger, "Ignoring invalid job mode - %s",
                            property.getValue());
                }
            }
            // An UNSET-typed entry leaves jobConfirm null (inherit); any value other than
            // "enabled" gives false.
            if (name.equals(":job-confirm") && property.getType() 
                    != Property.Type.UNSET) {
                try {
                    jobConfirm = "enabled".equals(property.getValue());
                } catch (IllegalArgumentException e) {
                    // Do nothing
                }
            }
        }
        // ENABLED is shown as no choice, matching the options, which leave it out.
        if (jobMode != Job.Mode.ENABLED) {
            setValue(jobModeOptions, jobMode);
        } else {
            setValue(jobModeOptions, (Object)null);
        }
        setValue(jobConfirmField, jobConfirm);
        updateEffectiveJobConfirm(jobConfirmField.getValue());

        //
        // Show the edit form.
        form.set(FormManager.Mode.EDIT, acl.hasPermission(ACL.Permission.WRITE));
        form.setStale(false);
        // Enabled only after the fields are loaded, so the listener's starting emptiness reflects
        // the stored properties.
        propertiesListener.enable();
    }

    /**
     * No group selected, clear the panel.
     */
    @Override
    public void clear(Name group) {
        // Refused while there are unsaved edits, as in setValue.
        if (unsavedChanges(true)) {
            return;
        }

        // With null only the layer changes; the fields and this.group keep their values.
        if (group == null) {
            //
            // Group was not previously selected, leave
            // the empty layer in place.
            showLayer(emptyLayer);
            return;
        }

        // Create mode is prefilled with the given name and any properties already stored for it.
        nameField.setMode(NameField.Mode.CREATE);
        setValue(nameField, group, NameData.Type.PROPERTY);
        setValue(jobModeOptions, (Object)null);
        setValue(jobConfirmField, (Object)null);
        updateEffectiveJobConfirm(null);
        propertiesField.setDefaultProperties(new PropertyDefaults(
                data.getConnection(), getTimeZone(), group).getProperties());

        // Disabled before the field is loaded so the load does not toggle the action label.
        propertiesListener.disable();
        setValue(propertiesField, data.properties.get(group));

        // Without WRITE the form is read-only and the empty layer stays visible.
        if (data.hasPermission(group, ACL.Permission.WRITE)) {
            form.setFocusField(propertiesField);
            form.set(FormManager.Mode.CREATE, true);
            detailsField.setSelectedTab(detailsTab);
            showLayer(contentLayer);
        } else {
            form.set(FormManager.Mode.CREATE, false);
            showLayer(emptyLayer);
        }

        // A null group marks create mode, so performAction and updateEffectiveJobConfirm take the
        // group from the name field.
        this.group = null;
    }

    private void updateEffectiveJobConfirm(Boolean value) {
        // The footer shows the inherited setting only when this group leaves the field unset; a
        // group not yet saved (create mode) is the one in the name field.
        jobConfirmField.setFooter(value == null 
                ? jobConfirmValidator.getJobConfirmMessage((group != null ? group : nameField.getName()).getGroup())
                : "");
    }

    /**
     * Reports whether the panel has unsaved changes.
     *
     * @param showMessage true to display an error message, and false
     * to suppress the error message.
     * @return true if the panel has unsaved changes; otherwise, returns false.
     */
    private boolean unsavedChanges(boolean showMessage) {
        boolean changed = form.isChanged();
        if (changed && showMessage) {
            Notify.error("Group properties contain unsaved changes");
        }
        return changed;
    }

    //
    //---------------------------------------------------------------------
    // FormManager.ActionListener interface
    //---------------------------------------------------------------------
    //

    public void performAction(FormManager.Mode action) {
        // CREATE and UPDATE share one path; g is the edited group, or in create mode the name
        // typed in the name field.
        List<Property> properties = new ArrayList<>();
        switch (action) {
        case CREATE:
        case UPDATE:
            Name g = (group != null) ? group : nameField.getName();
            for (Property property : propertiesField.getValue(false)) {
                // Any ":job-mode" entry in the list field is dropped because jobModeOptions is the
                // source for it; each kept entry is stamped with g.
                if (!property.getName().equals(":job-mode")) {
                    properties.add(property.setGroup(g));
                }
            }
            Job.Mode jobMode = (Job.Mode)jobModeOptions.getValue();
            // Null stands for ENABLED and writes nothing. Other modes are stored in lower case,
            // which the uppercasing parse in setValue reads back.
            if (jobMode != null) {
                properties.add(new Property(":job-mode", jobMode.toString()
                        .toLowerCase(), Property.Type.SYSTEM, false)
                        .setGroup(g));
            }
            
            Boolean jobConfirm = jobConfirmField.getValue();
            // Null means inherit and writes nothing; true and false become "enabled" and
            // "disabled", matching the parse in setValue.
            if (jobConfirm != null) {
                properties.add(new Property(":job-confirm"
                        , jobConfirm ? "enabled" : "disabled"
                        , Property.Type.SYSTEM, false)
                        .setGroup(g));
            }

            // Example: all list entries removed, no job mode, job confirm cleared gives an empty
            // list and a DELETE; one job mode alone gives a REPLACE with that single entry.
            PropertyCommand command = new PropertyCommand(g, properties,
                    properties.isEmpty() ? PropertyCommand.Action.DELETE
                        : PropertyCommand.Action.REPLACE);
            Result result = executeCommand(command, false).getResult();
            if (result.wasSuccess()) {
                // The name is read now, before the deferred update runs. Selecting it fires the
                // data listener, which loads the saved group through setValue.
                form.setStale(false);
                Name name = nameField.getName();
                VaadinUtils.update(getUI(), () -> {
                    form.set(FormManager.Mode.EDIT, true);
                    if (!name.equals(data.getSelected())) {
                        data.select(name);
                    }
                }, 100);
            } else if (properties.isEmpty() || properties.size() > 1) {
                Notify.error(Localise.format("Could not %1$s %2$s properties"
                        , command.getAction().toString().toLowerCase()
                        , command.getGroup().toString())
                        , result.getMessage());
            } else {
                Notify.error(Localise.format("Could not %1$s %2$s property %3$s"
                        , command.getAction().toString().toLowerCase()
                        , command.getGroup().toString()
                        , properties.get(0).getName())
                        , result.getMessage());
            }
            break;
        case CANCEL:
            // Cancel returns to create mode and then shows the empty layer.
            form.set(FormManager.Mode.CREATE, true);
            clear(null);
            break;
        case DONE:
        case REVERT:
            // Reloads only if a change to the group arrived while it was being edited.
            if (form.isStale()) {
                setValue(group);
            }
            break;             
        }
    }

    /**
     * Tracks whether the properties field is empty and labels the update action as delete while it
     * is, in line with performAction choosing DELETE for an empty list.
     */
    private class PropertiesListener implements com.vaadin.v7.data.Property.ValueChangeListener {
        private boolean enabled = false;
        private boolean empty = true;

        public void enable() {
            enabled = true;
            // Records the loaded state as the baseline for later transitions.
            empty = propertiesField.getValue(false).isEmpty();
        }

        public void disable() {
            //
            // Update if the field originally contains properties, before any changes.
            form.setLabel(FormManager.Mode.UPDATE);
            enabled = false;
        }

        public void valueChange(com.vaadin.v7.data.Property.ValueChangeEvent event) {
            // Acts only on a change of emptiness. Example: loaded with two entries (empty false);
            // removing both flips empty to true and the label to delete; adding one flips it back
            // to update.
            if (enabled && empty 
                    != propertiesField.getValue(false).isEmpty()) {
                empty = !empty;
                form.setLabel(FormManager.Mode.UPDATE, empty 
                        ? FormManager.Mode.DELETE.getLabel()
                        : FormManager.Mode.UPDATE.getLabel(), false);
            }
        }
    }

}
