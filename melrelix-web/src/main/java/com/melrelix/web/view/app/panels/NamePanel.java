/*
 * Shows names in a tree and turns menu clicks into add, duplicate and delete actions for jobs,
 * calendars, properties and groups. The constructor builds the menu from the declarative design,
 * and every menu command acts on whatever data.getSelected() returns at click time. setData
 * attaches the shared NameData and subscribes to job and job-status updates. nameSelected enables
 * or disables each item by the selected name's kind and WRITE permissions, and it reruns when the
 * selected name changes in those maps. Duplicates and deletes go out through executeCommand as
 * command messages, while adds are passed to registered AddListeners along with the target group.
 */
package com.melrelix.web.view.app.panels;

import static com.melrelix.core.Localise.format;
import static com.melrelix.core.Name.ROOT;
import static com.melrelix.core.NameUtils.getDisplayName;

import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.job.Job;
import com.melrelix.core.security.ACL.Permission;
import com.melrelix.messaging.message.CalendarCommand;
import com.melrelix.messaging.message.CommandMessage;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.message.PropertyCommand;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.messaging.proto.ProtoCalendar;
import com.melrelix.messaging.proto.ProtoJob;
import com.melrelix.messaging.proto.ProtoJob.Job.Builder;
import com.melrelix.web.ConfirmDialog;
import com.melrelix.web.ui.DragAndDrop;
import com.melrelix.web.ui.DragAndDrop.GridDragSource;
import com.melrelix.web.view.app.Notify;
import com.melrelix.web.view.app.VaadinUtils;
import com.melrelix.web.view.app.data.NameData;
import com.melrelix.web.view.app.data.NameData.SelectListener;
import com.melrelix.web.view.app.data.NameData.Type;
import com.melrelix.web.view.app.widgets.Tree;
import com.google.protobuf.InvalidProtocolBufferException;
import com.hazelcast.map.listener.EntryUpdatedListener;
import com.vaadin.annotations.DesignRoot;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.MenuBar.Command;
import com.vaadin.ui.Window;
import com.vaadin.ui.declarative.Design;
import com.vaadin.v7.ui.TextField;

import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/**
 * Name browser panel - select names from a tree view
 */ 
    
@DesignRoot
public class NamePanel extends AbstractPanel implements SelectListener  { 
    final static Logger logger = LogUtils.getLogger(NamePanel.class); 
    public static final String NAME = "names";
    public static final String MESSAGE_STYLE = "h3";

    /**
     * Group 1 captures the base name before a "_copy" or "_copy_<digits>" suffix, so copying a
     * copy does not stack suffixes.
     */
    private static final Pattern nameCopyPattern = Pattern.compile(format("^(.+)_copy(_\\d+)?$"));
    /**
     * The first copy of a name is tried with this format, and later copies add a counter through
     * nameCopiesFormat.
     */
    private static final String nameCopyFormat = format("%s_copy");
    private static final String nameCopiesFormat = format("%s_copy_%d");
    /**
     * A HashSet, so registering the same listener twice still notifies it only once.
     */
    private Set<AddListener> addListeners = new HashSet<AddListener>();
    
    private TextField searchField;
    private Tree<Name> nameTree;
    private MenuBar addRemoveMenu;
    private GridDragSource<Name> dragSource;
    private MenuBar.MenuItem addMenu;
    private MenuBar.MenuItem addCalendarItem;
    private MenuBar.MenuItem addJobItem;
    private MenuBar.MenuItem addPropertiesItem;
    private MenuBar.MenuItem duplicateButton;
    private MenuBar.MenuItem deleteButton;

    public NamePanel() {
        // Binds the design's components to the fields with matching names, so it must run before
        // any of those fields is touched below.
        Design.read(this);
 
        setCaption(format("Jobs/Calendars"));
        setIcon(FontAwesome.HOME);
        
        // set up search box
        searchField.setEnabled(false);
        searchField.setInputPrompt(format("Search ..."));
        
        // The caption is empty so only the icon shows; the item stays disabled until nameSelected
        // judges a selection.
        addMenu = addRemoveMenu.addItem("", FontAwesome.FILE_O, null);
        addMenu.setStyleName("icon-only");
        addMenu.setEnabled(false);
        addMenu.setDescription(format("Add calendar/job/properties"));
        
        // Each command reads the selection when clicked, not when built, so one menu serves every
        // selected name.
        addJobItem = addMenu.addItem(format("Job"), FontAwesome.TASKS, 
                (Command & Serializable) e -> addJob(data.getSelected()));
        addCalendarItem = addMenu.addItem(format("Calendar"), FontAwesome.CALENDAR, 
                (Command & Serializable) e -> addCalendar(data.getSelected()));
        addPropertiesItem = addMenu.addItem(format("Properties"), FontAwesome.CODE,
                (Command & Serializable) e -> addProperties(data.getSelected()));

        duplicateButton = addRemoveMenu.addItem("", FontAwesome.CLONE, null);
        duplicateButton.setStyleName("icon-only");
        duplicateButton.setCommand((Command & Serializable) e -> duplicate(data.getSelected()));
        
        deleteButton = addRemoveMenu.addItem("", FontAwesome.TRASH_O, null);
        deleteButton.setStyleName("icon-only");
        deleteButton.setEnabled(false);
        deleteButton.setCommand((Command & Serializable) e -> delete(data.getSelected()));
        
        initDragSource();
    }

    private void initDragSource() {
        // The listener sets one boolean payload per name type for the dragged name, so a drop
        // target can tell what kind of name it received.
        dragSource = DragAndDrop.getGridDragSource(nameTree.getTreeGrid());
        dragSource.setListener((Name name) -> {
            dragSource.setPayload(Type.ACL.toString(), data.isACL(name));
            dragSource.setPayload(Type.CALENDAR.toString(), data.isCalendar(name));
            dragSource.setPayload(Type.GROUP.toString(), data.isGroup(name));
            dragSource.setPayload(Type.JOB.toString(), data.isJob(name));
            dragSource.setPayload(Type.PROPERTY.toString(), data.isProperty(name));
        });
    }

    public String getName() { return NAME; }
    
    /**
     * The Hazelcast listeners are registered with includeValue false, because only the updated key
     * matters; the refresh happens only if that key is still the selected name.
     */
    public void setData(NameData data) {
        super.setData(data);
        data.setTree(nameTree);
        data.addListener(this);
        final String jobsListenerId = data.jobs.addEntryListener((EntryUpdatedListener) event -> { 
            // The entry event does not arrive on a request for this UI, so the refresh is handed
            // to VaadinUtils.update with the session's UI.
            VaadinUtils.update(data.getUI(), () -> {
                Name name = (Name) event.getKey();
                if (name.equals(data.getSelected())) nameSelected(name);
            });
        }, false);
        final String jobStatusesListenerId = data.jobStatuses.addEntryListener((EntryUpdatedListener) event -> {
            VaadinUtils.update(data.getUI(), () -> {
                Name name = (Name) event.getKey();
                if (name.equals(data.getSelected())) nameSelected(name);
            });
        }, false);
        // Removes both map listeners by their ids when the UI detaches, so map updates no longer
        // reach a panel that is gone.
        data.getUI().addDetachListener(event -> {
            data.jobs.removeEntryListener(jobsListenerId);
            data.jobStatuses.removeEntryListener(jobStatusesListenerId);
        });
    }
    
    public void reselect() { nameTree.select(data.getSelected()); }
    
    
    /**
     * A null selection disables add, duplicate and delete. Otherwise the branches go property,
     * group, job, calendar, then any other name, and each returns after setting its items.
     */
    public void nameSelected(Name name) {
        if (name == null) {
            addMenu.setEnabled(false);
            duplicateButton.setEnabled(false);
            deleteButton.setEnabled(false);
            return;
        } else {
            boolean canWrite = data.hasPermission(name, Permission.WRITE);
            // For a name where isRootGroup is true, the permission is checked on ROOT instead of
            // on getGroup().
            boolean canWriteGroup = data.hasPermission(
                    name.isRootGroup() ? ROOT : name.getGroup(), Permission.WRITE); 

            if (data.isProperty(name)) {
                // The duplicate button is not touched here, so it keeps whatever state the
                // previous selection left.
                addMenu.setEnabled(canWrite);
                deleteButton.setEnabled(canWrite);
                deleteButton.setDescription(format("Delete properties"));
                return;
            }
            if (data.isGroup(name)) {
                if (data.isGroupVisible(name)) data.showGroup(name);
                addMenu.setEnabled(canWrite);
                // A group holds at most one properties entry, so Properties is offered only while
                // none exists for it.
                addPropertiesItem.setEnabled(!data.properties.containsKey(name));
                duplicateButton.setEnabled(false);
                // A group can be deleted only when the user can write it and it holds nothing.
                if (!canWrite || !data.isGroupEmpty(name)) deleteButton.setEnabled(false);
                else                                       deleteButton.setEnabled(true); 
                deleteButton.setDescription(format("Delete group"));
                return;
            } 
            
            addPropertiesItem.setEnabled(false);
            if (data.isJob(name)) {
                addMenu.setEnabled(canWriteGroup);
                duplicateButton.setEnabled(canWriteGroup);
                duplicateButton.setDescription(format("Duplicate job"));
                // A job that is not DISABLED cannot be deleted, even by a user with WRITE.
                if (data.jobs.get(name).getMode() != Job.Mode.DISABLED)
                    deleteButton.setEnabled(false);
                else 
                    deleteButton.setEnabled(canWrite); 
                deleteButton.setDescription(format("Delete job"));
                return;
            } else if (data.isCalendar(name)) {
                addMenu.setEnabled(canWriteGroup);
                duplicateButton.setEnabled(canWriteGroup);
                duplicateButton.setDescription(format("Duplicate calendar"));
                // A calendar can be deleted only when its listener set from calendarListeners is
                // empty; get(name) must return a set for every calendar name.
                deleteButton.setEnabled(canWrite && data.calendarListeners.get(name).size() < 1);
                deleteButton.setDescription(format("Delete calendar"));
            } else {
                addMenu.setEnabled(canWriteGroup);
                deleteButton.setEnabled(false);
                deleteButton.setDescription("");
            }
        }
    }
      
    private void addCalendar(Name name) {
        if (name == null) return;
        boolean group = data.isGroup(name);
        // When a job or calendar is selected, the selection moves to its group and the new item is
        // added there. The target is ROOT when isRootGroup is true.
        if (!group) data.select(name.getGroup());
        notifyAddListeners(Type.CALENDAR, group ? name : name.isRootGroup() ? ROOT : name.getGroup());
    }
    
    private void addJob(Name name) {
        if (name == null) return;
        boolean group = data.isGroup(name);
        if (!group) data.select(name.getGroup());
        notifyAddListeners(Type.JOB, group ? name : name.isRootGroup() ? ROOT : name.getGroup());
    }
    
    private void addProperties(Name name) {
        // Same conditions that nameSelected uses to enable the Properties item, checked again when
        // the command runs.
        if (name == null || !data.isGroup(name) || data.properties.containsKey(name)) return;
        notifyAddListeners(Type.PROPERTY, name);
    }

    /**
     * Strips any copy suffix, then tries base_copy, base_copy_1, base_copy_2 and so on until
     * data.exists is false. For example, copying "a_copy" when "a_copy" already exists produces
     * "a_copy_1".
     */
    private void duplicate(Name name) {
        if (name == null) return;
        
        Name duplicateName = null;
        String s = name.toString();
        Matcher m = nameCopyPattern.matcher(s);
        if (m.matches()) s = m.group(1);
        try {
            int i = 0;
            duplicateName = new Name(
                    String.format(nameCopyFormat, s));
            while (data.exists(duplicateName))
                duplicateName = new Name(
                        String.format(nameCopiesFormat, s, ++i));
        } catch (URISyntaxException e) {
            logger.error("unexpected name exception", e);
            Notify.error(format("Illegal name - %s", s));
            return;
        }

        if (data.isJob(name)) {
            Builder builder = data.jobs.get(name).toProto();
            builder.setName(duplicateName.toProto());
            // The copied job is forced to DISABLED, whatever the source job's mode.
            builder.setMode(ProtoJob.Job.Mode.DISABLED);
            try {
                // Rebuilds the Job by serialising the edited builder and parsing the bytes back,
                // which yields a separate Job carrying the new name.
                executeCommand(new JobCommand(Job.parseFromProto(
                        builder.build().toByteArray()), JobCommand.Action.CREATE));
            } catch (InvalidProtocolBufferException e) {
                logger.error("unexpected exception", e);
                Notify.error(format("Unexpected error copying job: %s", e.getMessage()));
            } 
        } else if (data.isCalendar(name)) {
            // A calendar copy only gets the new name; everything else comes from the source
            // calendar's proto.
            ProtoCalendar.Calendar.Builder builder = data.calendars.get(name).toProto(); 
            builder.setName(duplicateName.toProto());
            try {
                executeCommand(new CalendarCommand(new Calendar().fromProto(
                        builder.build().toByteArray()), CalendarCommand.Action.CREATE));
            } catch (InvalidProtocolBufferException e) {
                logger.error("unexpected exception", e);
                Notify.error(format("Unexpected error copying job: %s", e.getMessage()));
            } 
        } else                       
            duplicateName = null;
        
        if (duplicateName != null) {
            // Copied into a final local so the lambda can capture it. Selection runs through
            // VaadinUtils.update after the create command has been sent.
            Name n = duplicateName;
            VaadinUtils.update(data.getUI(), () -> data.select(n));
        }
    }
    
    /**
     * The delete command is built before the dialog opens and sent only if the user confirms. A
     * non-empty group or an unknown kind returns without showing the dialog.
     */
    private void delete(Name name) {
        if (name == null) return;
        CommandMessage command;
        ConfirmDialog confirm = new ConfirmDialog();
        confirm.setCaption(format("Confirm"));
        confirm.setConfirm("Delete");
        // Makes Cancel the primary choice, so a default action does not delete anything.
        confirm.setCancelPrimary(true);

        if (data.isJob(name)) {
            command = deleteJob(name);
            confirm.setMessage(format("Deleting job %s", getDisplayName(name)), MESSAGE_STYLE);
        } else if (data.isCalendar(name)){
            command = deleteCalendar(name);
            confirm.setMessage(format("Deleting calendar %s", getDisplayName(name)), MESSAGE_STYLE);
        } else if (data.isProperty(name)) {
            command = deleteProperties(name);
            confirm.setMessage(format("Deleting %s properties", getDisplayName(name)), MESSAGE_STYLE);
        } else if (data.isGroup(name) && data.isGroupEmpty(name)) {
            // No group command exists here, so confirming just refreshes the data through
            // refreshAll.
            command = null;
            confirm.setMessage(format("Deleting group %s", getDisplayName(name)), MESSAGE_STYLE);
        } else return;
                            
        confirm.addCloseListener((Window.CloseListener & Serializable) e -> {
            // The listener fires on every close, so isConfirmed separates Delete from Cancel or
            // dismissal.
            if (confirm.isConfirmed()) {   
                if (command != null) executeCommand(command);
                else                 data.refreshAll();
            }
        });
        getUI().addWindow(confirm);
    }
    
    private CommandMessage<CalendarCommand> deleteCalendar(Name name) {
        return new CalendarCommand(name, CalendarCommand.Action.DELETE);
    }
    
    private CommandMessage<JobCommand> deleteJob(Name name) {
        return new JobCommand(name, JobCommand.Action.DELETE);
    }
    
    private CommandMessage<PropertyCommand> deleteProperties(Name name) {
        return new PropertyCommand(name ,PropertyCommand.Action.DELETE);
    }
    
    /**
     * Receives the kind of entry to create and the group it should go under. The group is ROOT
     * when the selected name's isRootGroup is true.
     */
    public interface AddListener {    
        public void addName(Type type, Name group);
    }
    
    public void addListener(AddListener listener) { addListeners.add(listener); }
    
    public void removeListener(AddListener listener) { addListeners.remove(listener); }
    
    private void notifyAddListeners(Type type, Name group) {
        // Iterates over a snapshot copy, so a listener may add or remove listeners during
        // notification without breaking the loop.
        for (AddListener listener : new CopyOnWriteArraySet<AddListener>(addListeners))
            listener.addName(type, group);
    }
}
