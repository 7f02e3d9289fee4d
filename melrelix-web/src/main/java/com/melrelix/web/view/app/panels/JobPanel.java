/*
 * Backs the Vaadin job editor panel. It shows one job from the shared jobs map, lets the user
 * create, edit, rename, enable or run it, and lists its recent run history. The constructor binds
 * the declarative design's fields, tags each with the job types whose section shows it, and
 * registers them with a FormManager. setData must run next: it connects the validators, the
 * Hazelcast entry listeners and the licensed type list. setValue loads a job into the fields,
 * clear resets them from property defaults for a new job, and getFormJob rebuilds a Job from them
 * so performAction can send it as a command.
 */
package com.melrelix.web.view.app.panels;

import com.melrelix.cli.CommandExecutor;
import com.melrelix.core.Configs;
import com.melrelix.core.FileUtils;
import com.melrelix.core.License;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Period;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.core.Result;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.job.CalendarUpdateJob;
import com.melrelix.core.job.Command;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Condition;
import com.melrelix.core.job.ConsolidatedStatus;
import com.melrelix.core.job.ContainerJob;
import com.melrelix.core.job.CustomJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.JobConfirmValidator;
import com.melrelix.core.job.JobMode;
import com.melrelix.core.job.JobModeValidator;
import com.melrelix.core.job.MailJob;
import com.melrelix.core.job.SQLJob;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.StatusConsolidator;
import com.melrelix.core.job.TriggerJob;
import com.melrelix.core.job.URLJob;
import com.melrelix.core.job.VariableFormatter;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.HostACLValidator;
import com.melrelix.core.security.UserACLValidator;
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.message.JobControl;
import com.melrelix.messaging.message.JobHistoryQuery;
import com.melrelix.messaging.message.LicenseQuery;
import com.melrelix.messaging.message.ResultMessage;
import com.melrelix.web.ConfirmDialog;
import com.melrelix.web.ui.DragAndDrop;
import com.melrelix.web.view.app.FormManager;
import com.melrelix.web.view.app.Notify;
import com.melrelix.web.view.app.SectionManager;
import com.melrelix.web.view.app.VaadinUtils;
import com.melrelix.web.view.app.data.NameData;
import com.melrelix.web.view.app.validators.CommandValidator;
import com.melrelix.web.view.app.validators.MailValidator;
import com.melrelix.web.view.app.widgets.AclField;
import com.melrelix.web.view.app.widgets.CheckBox;
import com.melrelix.web.view.app.widgets.ConditionsField;
import com.melrelix.web.view.app.widgets.LockedField;
import com.melrelix.web.view.app.widgets.NameField;
import com.melrelix.web.view.app.widgets.PeriodField;
import com.melrelix.web.view.app.widgets.PropertiesField;
import com.melrelix.web.view.app.widgets.PropertyList;
import com.melrelix.web.view.app.widgets.SchedulesField;
import com.melrelix.web.view.app.widgets.UrlField;
import com.melrelix.web.view.app.widgets.UserHostField;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;
import com.vaadin.annotations.DesignRoot;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Window;
import com.vaadin.ui.declarative.Design;
import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.data.util.IndexedContainer;
import com.vaadin.v7.event.ItemClickEvent;
import com.vaadin.v7.shared.ui.combobox.FilteringMode;
import com.vaadin.v7.ui.AbstractSelect;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.OptionGroup;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.TextArea;
import com.vaadin.v7.ui.TextField;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;

import org.apache.logging.log4j.Logger;

/**
 * Design.read in the constructor fills the component fields declared below from the matching
 * design file, so their names are tied to that design and they are null until it runs.
 */
@SuppressWarnings("serial")
@DesignRoot
public class JobPanel extends AbstractPanel implements FormManager.ActionListener {

   static final Logger logger = LogUtils.getLogger(JobPanel.class);

   public static final String NAME = "jobs";

   public static final String PROPERTY_STATUS = "Status";
   public static final String PROPERTY_DESCRIPTION = "Description";
   /**
    * The largest number of consolidated statuses that one "show more" click adds to the history
    * table. Older ones in the same week-long query are left for the next click.
    */
   public static final int HISTORY_PAGE_SIZE = 10;
   public static final String MESSAGE_STYLE = "h3";

   /**
    * A zero-second delay used for every job that is not a trigger job. setValue hands the field a
    * duplicate, so the field never holds this shared constant itself.
    */
   private static final Period defaultDelay = new Period(0, Period.Unit.SECOND);

   /**
    * Filled once in setData from the license or the fixed fallback list. Its order is the order of
    * the type combo box, and clear picks a default type from it.
    */
   private List<Job.Type> licensedTypes = new ArrayList<>();

   /**
    * Optional. When set, it supplies the panel's time zone and receives the job time zone each
    * time getFormJob builds a job.
    */
   private CommandExecutor commandExecutor = null;

   /**
    * The job shown in the form. It is null while the form holds a new, unsaved job or the empty
    * layer is shown.
    */
   private Job job = null;
   /**
    * The last status passed to setJobStatus, including statuses added as history.
    * updateCommandButton reads it to choose between play and stop.
    */
   private Status status = null;

   private FormManager form = new FormManager();
   private SectionManager sections = new SectionManager();

   /**
    * Set only for operating-system users. clear uses it to prefill the user of a new command job
    * when the defaults give none.
    */
   private String userName = null;
   /**
    * The timestamp of the oldest history row loaded so far. A value of 0 or less makes
    * loadStatusHistory query back from the current time.
    */
   private long historyStart = -1;
   /**
    * Mirrors whether the form is editable. performAction sets it to false only on EDIT, and
    * scheduleTriggerUpdate applies the schedule/trigger exclusivity only while it is false.
    */
   private boolean readOnly = true;

   private UserACLValidator aclValidator = null;
   private JobConfirmValidator jobConfirmValidator = null;
   private JobModeValidator jobModeValidator = null;

   /**
    * Backs the history table. Item ids are Long: an inactive status uses its timestamp, and -1
    * marks the "show more" row kept at the bottom.
    */
   private IndexedContainer statusData = new IndexedContainer();

   private Set<StatusListener> statusListeners = new HashSet<>();

   private Layout emptyLayer;
   private Label emptyMessage;
   private Layout contentLayer;
   private FormLayout formLayout;
   private NameField nameField;
   private TextField descriptionField;
   private LockedField<OptionGroup> modeField;
   /**
    * Wrapped by modeField in the constructor, so mode values are read and written here and not on
    * modeField.
    */
   private OptionGroup modeOptions = new OptionGroup();
   private CheckBox confirmField;
   private TabSheet detailsField;
   private Label detailsTab;
   private Label statusTab;
   private ComboBox typeField;
   private PropertiesField propertiesField;
   private ComboBox timeZoneField;
   private SchedulesField schedulesField;
   private NameField calendarField;
   private DragAndDrop.DropTarget<NameField> calendarFieldTarget;
   private ConditionsField conditionsField;
   private ConditionsField triggersField;
   private TextField imageField;
   private TextField userField;
   private UserHostField userHostField;
   private TextField commandField;
   private TextArea inputField;
   private TextField recipientField;
   private TextField subjectField;
   private TextArea messageField;
   private PeriodField delayField;
   private UrlField urlField;
   private OptionGroup methodField;
   private TextField outputField;
   private AclField accessField;
   private TextField statefield;
   private Table statusField;
   private HorizontalLayout statusButtons;
   private Button commandButton;
   private HorizontalLayout detailsButtons;
   private Button actionButton;
   private Button doneButton;

   public JobPanel() {
      // Must come first, because every component field used below is assigned by this call.
      Design.read(this);

      setCaption(Localise.format("Job"));
      setIcon(FontAwesome.TASKS);
      addLayer(emptyLayer);
      emptyMessage.setValue(Localise.format("Select or create a job using the jobs/calendar panel."));

      addLayer(contentLayer);

      nameField.setCaption(Localise.format("Name"));
      nameField.setDefaultType(NameData.Type.JOB);
      nameField.setType(NameData.Type.JOB);
      nameField.setRequired(true);
      // Passes each typed name to both condition fields as their own job name, so conditions can
      // be set against it. A null name leaves them unchanged.
      nameField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
         Name name = nameField.getName();
         if (name != null) {
            conditionsField.setSelf(name);
            triggersField.setSelf(name);
         }
      });

      descriptionField.setCaption(Localise.format("Description"));
      descriptionField.setInputPrompt(Localise.format("enter description"));

      modeField.setCaption(Localise.format("Mode"));
      modeField.setValueField(modeOptions);
      modeOptions.addStyleName("horizontal");
      modeOptions.setNullSelectionAllowed(false);
      for (Job.Mode mode : Job.Mode.values()) {
         modeOptions.addItem(mode);
         modeOptions.setItemCaption(mode, Localise.format(mode.getLabel()));
      }
      // Fires for any change of the selected option. updateJobMode does nothing when the option
      // equals the job's current mode, so loading a job's own mode sends no command.
      modeField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> updateJobMode());

      detailsField.getTab(statusTab).setCaption(Localise.format("Status"));
      detailsField.getTab(detailsTab).setCaption(Localise.format("Details"));
      // Switching to the details tab shows the sections tagged with the current type. Switching to
      // the status tab shows the sections tagged with statusTab.
      detailsField.addSelectedTabChangeListener((TabSheet.SelectedTabChangeListener & Serializable) event -> {
         if (detailsField.getSelectedTab() == detailsTab) {
            Job.Type jobType = (Job.Type) typeField.getValue();
            sections.show(jobType);
         } else {
            sections.show(statusTab);
         }
      });

      typeField.setCaption(Localise.format("Type"));
      typeField.setNullSelectionAllowed(false);
      typeField.setTextInputAllowed(false);
      // Runs inside VaadinUtils.update because data is only available after setData. It relabels
      // the input area as "Input" or "SQL" and points the output prompt at the user log or the
      // general log setting.
      typeField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> VaadinUtils.update(data.getUI(), () -> {
         Job.Type jobType = (Job.Type) typeField.getValue();

         if (jobType == Job.Type.COMMAND) {
            inputField.setCaption(Localise.format("Input"));
            outputField.setInputPrompt((String) Configs.get("melrelix.file.log.user"));
         } else if (jobType == Job.Type.SQL) {
            inputField.setCaption(Localise.format("SQL"));
            outputField.setInputPrompt((String) Configs.get("melrelix.file.log"));
         } else {
            outputField.setInputPrompt((String) Configs.get("melrelix.file.log"));
         }

         // Sections change only when the details tab is visible. Otherwise the new type is shown
         // the next time that tab is selected.
         if (detailsField.getSelectedTab() == detailsTab) {
            sections.show(jobType);
            propertiesField.setTypes(Job.getPropertyTypes(jobType));
         }

         // Only an editable form is told of the change, so a type set programmatically while
         // reading a job does not count as an edit.
         if (!form.isReadOnly()) {
            form.valueChange(null);
         }
      }));

      // SectionManager links a component to keys (job types or statusTab). sections.show(key) then
      // displays the components linked to that key, so the type combo appears for every type.
      sections.add(typeField, (Object[]) Job.Type.values());

      imageField.setCaption(Localise.format("Image"));
      imageField.setRequired(true);
      sections.add(imageField, Job.Type.CONTAINER);

      userField.setCaption(Localise.format("User"));
      sections.add(userField, Job.Type.CONTAINER);

      userHostField.setCaption(Localise.format("User/host"));
      userHostField.setRequired(true);
      userHostField.setInputPrompts(Localise.format("user"), Localise.format("host"));
      sections.add(userHostField, Job.Type.COMMAND);

      commandField.setCaption(Localise.format("Command"));
      commandField.setRequired(true);
      commandField.addValidator(new CommandValidator());
      sections.add(commandField, Job.Type.COMMAND, Job.Type.CONTAINER);

      inputField.setCaption(Localise.format("Input"));
      sections.add(inputField, Job.Type.COMMAND, Job.Type.SQL);

      recipientField.setCaption(Localise.format("Email"));
      recipientField.setInputPrompt(Localise.format("user@example.com"));
      recipientField.setRequired(true);
      recipientField.addValidator(new MailValidator());
      sections.add(recipientField, Job.Type.MAIL);

      subjectField.setCaption(Localise.format("Subject"));
      sections.add(subjectField, Job.Type.MAIL);

      messageField.setCaption(Localise.format("Message"));
      sections.add(messageField, Job.Type.MAIL);

      delayField.setCaption(Localise.format("Delay"));
      delayField.setRequired(true);
      delayField.setMinValue(0);
      sections.add(delayField, Job.Type.TRIGGER);

      urlField.setCaption(Localise.format("URL"));
      urlField.setInputPrompt(Localise.format("enter URL"));
      urlField.setRequired(true);
      urlField.addValidator(new UrlField.URIValidator());
      // Moves any query string from the typed URL into the properties list and leaves the bare URL
      // in the field.
      urlField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
         URI uri = urlField.getURI();
         if (uri == null) {
            return;
         }

         String query = NetUtils.getQuery(uri);
         if (query == null) {
            return;
         }

         // Writing the query-free URL back fires this listener again, but the second pass finds no
         // query and returns at the check above, so there is no loop.
         String value = NetUtils.decodeBraces(NetUtils.stripQuery(uri).toString());
         VaadinUtils.update(data.getUI(), () -> {
            setValue(urlField, value);

            Map<String, String> parameters = NetUtils.parseQuery(query);
            if (!parameters.isEmpty()) {
               for (String name : parameters.keySet()) {
                  // Each query parameter becomes a PARAMETER property named after it. The last
                  // constructor flag is true only for "password". If a property with that name
                  // already exists, add returns false and it is updated instead.
                  com.melrelix.core.Property property = new com.melrelix.core.Property(name,
                          parameters.get(name), com.melrelix.core.Property.Type.PARAMETER, name.equals("password"));
                  if (!propertiesField.add(property)) {
                     propertiesField.update(property);
                  }
               }
               // Marks the form changed once, after all parameters are merged, and only when the
               // query held at least one parameter.
               form.valueChange(null);
            }
         });
      });
      sections.add(urlField, Job.Type.SQL, Job.Type.URL);

      methodField.setCaption(Localise.format("Method"));
      methodField.setNullSelectionAllowed(false);
      for (URLJob.Method method : URLJob.Method.values()) {
         methodField.addItem(method);
         methodField.setItemCaption(method, method.getLabel());
      }
      sections.add(methodField, Job.Type.URL);

      outputField.setCaption(Localise.format("Output"));
      outputField.setInputPrompt((String) Configs.get("melrelix.file.log"));
      outputField.addValidator(new OutputFileValidator());
      // Focusing an empty, editable output field copies the prompt (the default log path) in, so
      // the user can edit it and need not retype it.
      outputField.addFocusListener((FieldEvents.FocusListener & Serializable) event -> {
         if (!outputField.isReadOnly() && outputField.isEmpty()) {
            outputField.setValue(outputField.getInputPrompt());
         }
      });
      // Leaving the field with the prompt text unchanged empties it again, so getFormJob sets no
      // explicit output for an untouched default.
      outputField.addBlurListener((FieldEvents.BlurListener & Serializable) event -> {
         if (!outputField.isReadOnly() && outputField.getValue().equals(outputField.getInputPrompt())) {
            outputField.clear();
         }
      });
      sections.add(outputField, Job.Type.COMMAND, Job.Type.SQL, Job.Type.URL);

      timeZoneField.setCaption(Localise.format("Timezone"));
      timeZoneField.setNullSelectionAllowed(false);
      timeZoneField.setFilteringMode(FilteringMode.CONTAINS);
      // Fills the combo from the sorted static set of all platform time-zone IDs, built when the
      // class is initialised.
      for (String timeZone : timeZones) {
         timeZoneField.addItem(timeZone);
      }
      timeZoneField.setValue(TimeZone.getDefault());
      // Keeps schedule times shown in the zone the user picks for the job.
      timeZoneField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
         schedulesField.setTimeZone(TimeZone.getTimeZone((String) timeZoneField.getValue()));
      });
      sections.add(timeZoneField, (Object[]) Job.Type.values());

      schedulesField.setCaption(Localise.format("Schedules"));
      schedulesField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> scheduleTriggerUpdate());
      sections.add(schedulesField, (Object[]) Job.Type.values());

      calendarField.setCaption(Localise.format("Calendar"));
      calendarField.setInputPrompt(Localise.format("enter name"));
      calendarField.setMode(NameField.Mode.SELECT);
      calendarField.setType(NameData.Type.CALENDAR);
      calendarFieldTarget = DragAndDrop.getDropTarget(calendarField);
      calendarFieldTarget.addType(Name.class);
      calendarFieldTarget.addRule(NameData.Type.CALENDAR.toString(), "true");
      // Accepts only dropped Name objects that pass the calendar rule. A drop fills the field with
      // that calendar's name.
      calendarFieldTarget.setListener((obj, event) -> calendarField.setName((Name) obj));

      conditionsField.setCaption(Localise.format("Conditions"));
      // Condition type ALL here and ANY for triggers below. updateConditions uses the same type to
      // route a job's conditions back to the right field.
      conditionsField.setConditionType(Condition.Type.ALL);
      sections.add(conditionsField, (Object[]) Job.Type.values());

      triggersField.setCaption(Localise.format("Triggers"));
      triggersField.setConditionType(Condition.Type.ANY);
      triggersField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> scheduleTriggerUpdate());
      sections.add(triggersField, (Object[]) Job.Type.values());

      propertiesField.setCaption(Localise.format("Properties"));
      sections.add(propertiesField, (Object[]) Job.Type.values());
      // Trigger jobs carry no properties. getFormJob likewise skips the properties when it builds
      // a TriggerJob.
      sections.remove(propertiesField, Job.Type.TRIGGER);

      // A nullable box has three states: null means the job has no setting of its own. The
      // listener refreshes the footer that shows the effective setting in that case.
      confirmField.setNullable(true);
      confirmField.setCaption(Localise.format("Confirm"));
      confirmField.setDescription(Localise.format("Require confirmation before starting/killing job"));
      confirmField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> updateEffectiveJobConfirm((Boolean) event.getProperty().getValue()));
      sections.add(confirmField, (Object[]) Job.Type.values());

      accessField.setCaption(Localise.format("Access"));
      // Not registered with the form below. setValue fills it from the ACL validator, and
      // getFormJob never reads it.
      accessField.setItems(ACL.Permission.READ, ACL.Permission.EXECUTE, ACL.Permission.ENABLE, ACL.Permission.WRITE);
      sections.add(accessField, statusTab);

      statefield.setCaption(Localise.format("State"));
      statefield.setReadOnly(true);
      sections.add(statefield, statusTab);

      statusData.addContainerProperty(PROPERTY_STATUS, Status.class, null);
      statusData.addContainerProperty(PROPERTY_DESCRIPTION, String.class, null);
      statusField.setCaption(Localise.format("History"));
      statusField.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
      statusField.setContainerDataSource(statusData);
      statusField.setVisibleColumns(PROPERTY_DESCRIPTION);
      statusField.setSelectable(true);
      statusField.setNullSelectionAllowed(false);
      statusField.addStyleName("bc-status-list");
      statusField.addStyleName("bc-no-focus");
      statusField.addStyleName("no-stripes");
      // Gives each history row a class from its result label, lowercased. For example, a label
      // "Failed" yields "bc-result-failed". The "show more" row gets its own class.
      statusField.setCellStyleGenerator((Table.CellStyleGenerator & Serializable) (source, itemId, propertyId) -> {
         if (PROPERTY_DESCRIPTION.equals(propertyId)) {
            // The -1 id is the "show more" row. Every real row is keyed by a non-negative
            // timestamp.
            if ((long) itemId < 0) {
               return "show-more";
            }

            Status status = (Status) statusData.getItem(itemId).getItemProperty(PROPERTY_STATUS).getValue();
            if (status != null) {
               return String.format("bc-result-%s", status.getResult().getLabel().toLowerCase());
            } else {
               logger.error("unexpected null status when styling row - {}", itemId.toString());
            }
         }
         return null;
      });
      statusField.setItemDescriptionGenerator((AbstractSelect.ItemDescriptionGenerator & Serializable) (source, itemId, propertyId) -> {
         if (PROPERTY_DESCRIPTION.equals(propertyId)) {
            if ((long) itemId < 0) {
               return Localise.format("Show more ");
            }

            Status status = (Status) statusData.getItem(itemId).getItemProperty(PROPERTY_STATUS).getValue();
            if (status != null) {
               String message = status.getMessage();
               // The tooltip gives the full time in the job's own time zone, then the exit value
               // in brackets and the message. The row text uses the panel's time zone.
               return String.format("%s<br>(%d) %s", TimeUtils.format(status.getTimestamp(), job.getTimeZone(), true),
                       status.getExitValue(), message != null ? message : "");
            } else {
               logger.error("unexpected null status when generating description");
            }
         }
         return null;
      });
      // Each selection change, including programmatic selects from setJobStatus, passes the
      // selected status, or null, to every StatusListener.
      statusField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
         Object itemId = statusField.getValue();
         Status status = itemId != null ? (Status) statusField.getItem(itemId).getItemProperty(PROPERTY_STATUS).getValue() : null;
         for (StatusListener listener : statusListeners) {
            listener.updated(status);
         }
      });
      // A click on a real row reports it through selected(). A click on the "show more" row loads
      // one more page of history.
      statusField.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) event -> {
         if ((long) event.getItemId() >= 0) {
            Status status = (Status) event.getItem().getItemProperty(PROPERTY_STATUS).getValue();
            for (StatusListener listener : statusListeners) {
               listener.selected(status);
            }
         } else {
            VaadinUtils.update(data.getUI(), () -> loadStatusHistory());
         }
      });
      sections.add(statusField, statusTab);

      commandButton.setIcon(FontAwesome.PLAY);
      commandButton.addClickListener((Button.ClickListener & Serializable) event -> {
         // Reads the status at click time to decide between starting and killing.
         Name name = job.getName();
         Status status = data.jobStatuses.get(name);
         boolean running = status != null && status.isActive();

         //
         // Start without confirmation unless the job requires it; killing always asks.
         //
         if (!running && !jobConfirmValidator.getJobConfirm(job).isConfirm()) {
            // Starts at once. The shift-key state is passed as the third JobControl argument.
            executeCommand(new JobControl(name, Job.Action.START, event.isShiftKey()));
         } else {
            ConfirmDialog confirm = new ConfirmDialog();
            confirm.setCaption(Localise.format("%1$s job %2$s", !running ? "Start" : "Kill", name.toString()));
            confirm.setConfirm(!running ? "Start" : "Kill");
            confirm.setCancelPrimary(true);
            // The status is read again when the dialog closes, because the job may have started or
            // stopped while it was open. A start is sent only if the job is still idle, a kill
            // only if it is still active.
            confirm.addCloseListener((Window.CloseListener & Serializable) e -> {
               if (confirm.isConfirmed()) {
                  if (!running) {
                     Status current = data.jobStatuses.get(name);
                     if (current == null || current.isInactive()) {
                        executeCommand(new JobControl(name, Job.Action.START, event.isShiftKey()));
                     }
                  } else {
                     if (data.jobStatuses.get(name).isActive()) {
                        executeCommand(new JobControl(name, Job.Action.KILL));
                     }
                  }
               }
            });

            getUI().addWindow(confirm);
         }
      });
      sections.add(statusButtons, statusTab);

      // The save/done buttons are tied to every type key, so they show whenever the details tab is
      // shown and never with the status tab.
      sections.add(detailsButtons, (Object[]) Job.Type.values());

      //
      // Register all the fields set up above with the form.
      //
      form = new FormManager(false, actionButton, doneButton);
      // Replaces the default FormManager created with the field, now bound to the action and done
      // buttons. Only the fields added here are tracked for changes.
      form.addField(nameField, true);
      form.addField(descriptionField);
      form.addField(timeZoneField);
      form.addField(schedulesField);
      form.addField(calendarField);
      form.addField(conditionsField);
      form.addField(triggersField);
      form.addField(typeField);
      form.addField(imageField);
      form.addField(userField);
      form.addField(commandField);
      form.addField(userHostField);
      form.addField(inputField);
      form.addField(recipientField);
      form.addField(subjectField);
      form.addField(messageField);
      form.addField(delayField);
      form.addField(urlField);
      form.addField(methodField);
      form.addField(outputField);
      form.addField(propertiesField);
      form.addField(confirmField);
      // Read-only until setValue or clear puts the form into EDIT or CREATE mode.
      form.setReadOnly(true);

      form.addActionListener(this);
   }

   @Override
   public String getName() {
      return NAME;
   }

   @Override
   public void attach() {
      super.attach();
      // Shows again the sections that match the tab selected when the panel was attached.
      if (detailsField.getSelectedTab() == detailsTab) {
         sections.show(typeField.getValue());
      } else {
         sections.show(statusTab);
      }
   }

   @Override
   public void setData(NameData data) {
      // The superclass call comes first, because everything below reads data and its connection.
      super.setData(data);
      nameField.setData(data);
      calendarField.setData(data);
      conditionsField.setData(data);
      triggersField.setData(data);

      CommandConnection connection = data.getConnection();
      HazelcastInstance hazelcast = connection.getHazelcast();
      aclValidator = connection.getACLValidator();
      jobConfirmValidator = JobConfirmValidator.getInstance(hazelcast);
      jobModeValidator = JobModeValidator.getInstance(hazelcast);

      // Called with the name whose mode changed. A match on the job's own name, or on a name that
      // contains it, refreshes the effective mode.
      final JobModeValidator.JobModeListener jobModeListener = name -> {
         if (job != null) {
            Name n = job.getName();
            if (n != null && (name.equals(n) || name.contains(n))) {
               updateEffectiveJobMode(n);
            }
         }
      };
      jobModeValidator.addActionListener(jobModeListener);

      // Reacts to a job selected elsewhere in the UI. Re-selecting the job already shown is
      // ignored, so it is not reloaded and unsaved edits are not lost.
      data.addListener(name -> {
         if (name != null && data.isJob(name)) {
            if (job == null || !job.getName().equals(name)) {
               VaadinUtils.update(data.getUI(), () -> setValue(data.jobs.get(name)));
            }
         }
      });

      // Registered with includeValue false, so the event carries no value and the job is read
      // again from the map.
      final String jobsUpdatedListenerId = data.jobs.addEntryListener((EntryUpdatedListener<Name, Job>) event -> {
         Name name = event.getKey();
         if (job != null && job.getName().equals(name)) {
            VaadinUtils.update(data.getUI(), () -> setValue(data.jobs.get(name)));
         }
      }, false);

      // When the shown job is removed, the form resets and every StatusListener receives null.
      final String jobsRemovedListenerId = data.jobs.addEntryListener((EntryRemovedListener<Name, Job>) event -> {
         Name name = event.getKey();
         if (job != null && job.getName().equals(name)) {
            VaadinUtils.update(data.getUI(), () -> {
               clear(null);
               for (StatusListener listener : statusListeners) {
                  listener.updated(null);
               }
            });
         }
      }, false);

      // Added and updated status entries are handled alike. The status is re-read and skipped if
      // it is gone by the time the UI update runs.
      final String jobStatusesAddedListenerId = data.jobStatuses.addEntryListener((EntryAddedListener<Name, Status>) event -> {
         Name name = event.getKey();
         if (job != null && job.getName().equals(name)) {
            VaadinUtils.update(data.getUI(), () -> {
               Status status = data.jobStatuses.get(name);
               if (status != null) {
                  setJobStatus(status);
               }
            });
         }
      }, false);

      final String jobStatusesUpdatedListenerId = data.jobStatuses.addEntryListener((EntryUpdatedListener<Name, Status>) event -> {
         Name name = event.getKey();
         if (job != null && job.getName().equals(name)) {
            VaadinUtils.update(data.getUI(), () -> {
               Status status = data.jobStatuses.get(name);
               if (status != null) {
                  setJobStatus(status);
               }
            });
         }
      }, false);
      // Unregisters all four map listeners and the mode listener when the UI detaches, so the
      // shared maps stop calling back into this panel.
      data.getUI().addDetachListener(event -> {
         jobModeValidator.removeActionListener(jobModeListener);
         data.jobs.removeEntryListener(jobsUpdatedListenerId);
         data.jobs.removeEntryListener(jobsRemovedListenerId);
         data.jobStatuses.removeEntryListener(jobStatusesAddedListenerId);
         data.jobStatuses.removeEntryListener(jobStatusesUpdatedListenerId);
      });

      User user = data.getConnection().getUser();
      if (user.isOsUser()) {
         userName = user.getName();
      }

      //
      // Use the user's license, or query the server for its license if the user has none.
      //
      License license = user.getLicense();
      if (license == null) {
         // Without a license on the user, the panel asks the server for its license over the
         // connection. A failed reply leaves license null and the fallback list below is used.
         @SuppressWarnings("unchecked")
         ResultMessage response = data.getConnection().sendReceive(new LicenseQuery(LicenseQuery.Type.SERVER));
         if (response.getResult().wasSuccess()) {
            license = ((LicenseQuery.Response) response).getLicense();
         }
      }

      if (license != null) {
         // Each license flag defaults to true when absent, so a license turns off only the types
         // it names. Custom jobs also need the early-access config flag.
         if (license.getBooleanProperty("commandJobs", true)) {
            licensedTypes.add(Job.Type.COMMAND);
         }
         if (license.getBooleanProperty("containerJobs", true)) {
            licensedTypes.add(Job.Type.CONTAINER);
         }
         if (license.getBooleanProperty("customJobs", true) && (boolean) Configs.get("MELRELIX_EARLY_ACCESS")) {
            licensedTypes.add(Job.Type.CUSTOM);
         }
         if (license.getBooleanProperty("messageJobs", true)) {
            licensedTypes.add(Job.Type.MAIL);
         }
         if (license.getBooleanProperty("sqlJobs", true)) {
            licensedTypes.add(Job.Type.SQL);
         }
         if (license.getBooleanProperty("triggerJobs", true)) {
            licensedTypes.add(Job.Type.TRIGGER);
         }
         if (license.getBooleanProperty("urlJobs", true)) {
            licensedTypes.add(Job.Type.URL);
         }
      } else {
         // With no license at all, a fixed list is used. SQL is not offered in it, and custom jobs
         // depend on the "eap" setting.
         licensedTypes.add(Job.Type.COMMAND);
         licensedTypes.add(Job.Type.CONTAINER);
         if ((boolean) Configs.get("eap")) {
            licensedTypes.add(Job.Type.CUSTOM);
         }
         licensedTypes.add(Job.Type.MAIL);
         licensedTypes.add(Job.Type.TRIGGER);
         licensedTypes.add(Job.Type.URL);
      }

      // A user license without the jobOutput flag disables the output field for every job type.
      if (license != null && license.getType() == License.Type.USER && !license.getBooleanProperty("jobOutput")) {
         sections.disable(outputField);
      }

      //
      // Check user/host permissions and, if configured, that the host name resolves.
      //
      userHostField.addValidator(new UserHostValidator());
      if ((boolean) Configs.get("melrelix.check.hosts.exist")) {
         userHostField.addValidator(new HostValidator());
      }
      urlField.addValidator(new UrlValidator());
      // Resets the form for a new job at the root, now that validators, listeners and licensed
      // types are in place.
      clear(null);
   }

   private PropertyDefaults getDefaultProperties(Name name) {
      // The defaults depend on the connection, the panel's time zone and the job's name, so new
      // and existing jobs get location-specific defaults.
      return new PropertyDefaults(data.getConnection(), getTimeZone(), name);
   }

   public void setCommandExecutor(CommandExecutor commandExecutor) {
      this.commandExecutor = commandExecutor;
   }

   @Override
   public TimeZone getTimeZone() {
      // A command executor, when present, decides the time zone used for timestamps in this panel.
      return commandExecutor != null ? commandExecutor.getTimeZone() : super.getTimeZone();
   }

   public void addStatusListener(StatusListener listener) {
      statusListeners.add(listener);
   }

   public void removeStatusListener(StatusListener listener) {
      statusListeners.remove(listener);
   }

   public Job getValue() {
      return job;
   }

   public void setValue(Job job) {
      // The same job arrives again. In read mode it is reloaded below. While editing, the form is
      // only marked stale and the user's edits stay.
      if (job != null && job.equals(this.job)) {
         if (form.isReadOnly()) {
            // form is in read mode - refresh the displayed job below
         } else {
            form.setStale(true);
            return;
         }
      } else {
         // check for unsaved changes - if changed, return without updating
         if (unsavedChanges(true)) {
            return;
         } else if (job == null) {
            this.job = null;
            clear(null);
            return;
         } else if (this.job == null) {
            showLayer(contentLayer);
         }
      }

      // The new job is recorded before the permission check, so this.job refers to it even when
      // the check below clears the form.
      this.job = job;
      Job.Type type = job.getType();
      Name name = job.getName();

      //
      // Early exit if no read/execute permission.
      //
      ACL acl = aclValidator.getACLs(name);
      // A job whose ACL fails this READ/EXECUTE check is not displayed.
      if (!acl.hasPermission(ACL.Permission.READ, ACL.Permission.EXECUTE)) {
         clear();
         return;
      }

      nameField.setMode(NameField.Mode.UPDATE);
      nameField.setSelf(name);

      setValue(nameField, name);
      setValue(descriptionField, job.getDescription());
      setValue(modeOptions, job.getMode());
      // The ENABLED option is greyed out for a job that cannot be enabled. The current mode still
      // shows.
      modeOptions.setItemEnabled(Job.Mode.ENABLED, job.canEnable());
      updateEffectiveJobMode(name);

      // SYSTEM sets the box from the "enabled" value. UNSET unchecks it. A missing property gives
      // null (no own setting). Other property types leave the box unchanged.
      com.melrelix.core.Property property = job.getProperty(":job-confirm");
      if (property != null) {
         com.melrelix.core.Property.Type propertyType = property.getType();
         if (propertyType == com.melrelix.core.Property.Type.SYSTEM) {
            setValue(confirmField, "enabled".equals(property.getValue()));
         } else if (propertyType == com.melrelix.core.Property.Type.UNSET) {
            setValue(confirmField, false);
         }
      } else {
         setValue(confirmField, null);
      }

      updateEffectiveJobConfirm(confirmField.getValue());

      URL output = job.getOutput();
      // Only the URL's path is shown. getFormJob adds the "file:" scheme back when building the
      // job.
      setValue(outputField, output != null ? output.getPath() : null);

      propertiesField.setTypes(job.getPropertyTypes());
      propertiesField.setDefaultProperties(getDefaultProperties(name).getProperties());
      // Secret property values are revealed only to users with WRITE permission on the job.
      propertiesField.setShowSecrets(acl.hasPermission(ACL.Permission.WRITE));
      setValue(propertiesField, job.getProperties());

      setValue(timeZoneField, job.getTimeZone().getID());
      schedulesField.setTimeZone(job.getTimeZone());
      setValue(schedulesField, job.getSchedules());
      setValue(calendarField, job.getCalendar());

      updateConditions(job.getConditions());

      Name group = name.getGroup();
      conditionsField.setDefaultGroup(group);
      conditionsField.setSelf(name);
      triggersField.setDefaultGroup(group);
      triggersField.setSelf(name);

      setJobTypes(type);

      if (type == Job.Type.COMMAND || type == Job.Type.CONTAINER) {
         CommandJob cjob = (CommandJob) job;

         if (type == Job.Type.COMMAND) {
            setValue(userHostField, new UserHostField.UserHost(cjob.getUserName(), cjob.getHostName()));
         } else {
            //noinspection ConstantConditions
            setValue(imageField, ((ContainerJob) job).getImageName());
            setValue(userField, cjob.getUserName());
         }

         Command command = cjob.getCommand();
         if (command != null) {
            //noinspection ConstantConditions
            setValue(commandField, command.getCommand());
            if (command.hasInput()) {
               setValue(inputField, StringUtils.join("\n", command.getInput()));
            } else {
               clearValue(inputField);
            }
         } else {
            clearValue(commandField);
            clearValue(inputField);
         }
      } else {
         clearValue(imageField);
         clearValue(userField);
         clearValue(userHostField);
         clearValue(commandField);

         // SQL keeps the input area, because the SQL branch below fills it with the statements.
         if (type != Job.Type.SQL) {
            clearValue(inputField);
         }
      }

      if (type == Job.Type.MAIL) {
         MailJob mJob = (MailJob) job;
         //noinspection ConstantConditions
         setValue(recipientField, mJob.getRecipient());
         setValue(subjectField, mJob.getSubject());
         setValue(messageField, mJob.getMessage());
      } else {
         clearValue(recipientField);
         clearValue(subjectField);
         clearValue(messageField);
      }

      if (type == Job.Type.TRIGGER) {
         TriggerJob tJob = (TriggerJob) job;
         setValue(delayField, tJob.getDelay());
      } else {
         // Non-trigger jobs still get a delay value, so the required delay field is not empty if
         // the type is switched to TRIGGER.
         setValue(delayField, defaultDelay.duplicate());
      }

      if (type == Job.Type.SQL) {
         SQLJob sJob = (SQLJob) job;

         //noinspection ConstantConditions
         URI url = sJob.getURL();
         // A URL that cannot be shown in the field is logged and reported to the user. The field
         // is then cleared, and the rest of the job still loads.
         try {
            setValue(urlField, url);
         } catch (Exception e) {
            logger.error("unexpected exception converting {} to a URI", url, e);
            Notify.error(String.format("Could not convert %s to a URI - %s", url, e.getMessage()));
            clearValue(urlField);
         }

         if (sJob.hasSQL()) {
            setValue(inputField, StringUtils.join("\n", sJob.getSQL()));
         } else {
            clearValue(inputField);
         }
      } else if (type == Job.Type.URL) {
         URLJob uJob = (URLJob) job;

         //noinspection ConstantConditions
         URL url = uJob.getURL();
         try {
            setValue(urlField, url);
         } catch (Exception e) {
            logger.error("unexpected exception converting {} to a URI", url, e);
            Notify.error(String.format("Could not convert %s to a URI - %s", url, e.getMessage()));
            clearValue(urlField);
         }

         setValue(methodField, uJob.getMethod());
      } else {
         clearValue(urlField);
      }

      accessField.setValue(data.getConnection().getACLValidator().getACLs(name));

      // Loads the history and then sets tabs and form mode. updateTabs comes last because it
      // clears the stale flag and picks EDIT access from the job's mode and ACL.
      initJobStatus();
      updateTabs();
   }

   private void updateConditions(Collection<Condition> conditions) {
      // Both fields are emptied first. Each ALL condition then goes to conditionsField, and every
      // other type goes to triggersField.
      clearValue(conditionsField);
      clearValue(triggersField);
      for (Condition condition : conditions) {
         if (condition.getType() == Condition.Type.ALL) {
            addValue(conditionsField, condition);
         } else {
            addValue(triggersField, condition);
         }
      }
   }

   private void updateTabs() {
      //
      // The details tab is only available with read permission.
      //
      ACL acl = data.getConnection().getACLValidator().getACLs(job.getName());

      if (acl.hasPermission(ACL.Permission.READ)) {
         // The details tab is available only with READ. Without it, the panel is forced onto the
         // status tab.
         detailsField.getTab(detailsTab).setEnabled(true);

         //
         // Refresh the details display only if its tab is selected.
         //
         if (detailsField.getSelectedTab() == detailsTab) {
            sections.show(typeField.getValue());
         }
      } else {
         detailsField.getTab(detailsTab).setEnabled(false);
         detailsField.setSelectedTab(statusTab);
         sections.show(statusTab);
      }

      form.setFocusField(descriptionField);
      // Editing is offered only for a job that is not ENABLED and only to users with WRITE.
      // modeField follows ENABLE permission separately.
      form.set(FormManager.Mode.EDIT, job.getMode() != Job.Mode.ENABLED && acl.hasPermission(ACL.Permission.WRITE));
      form.setStale(false);

      modeField.setEnabled(data.hasPermission(job.getName(), ACL.Permission.ENABLE));
   }

   @Override
   public void clear(Name group) {
      // Clearing is refused, with an error shown, while the form holds unsaved changes. The same
      // guard also blocks setValue(null).
      if (unsavedChanges(true)) {
         return;
      }

      // A child name under the group, or under root, so PropertyDefaults can resolve defaults for
      // that location. The template jobs below are built from those defaults.
      Name name = Name.parse(group != null ? group : Name.ROOT, "dummy");
      PropertyDefaults defaults = getDefaultProperties(name);

      CommandJob cJob = new CommandJob(name, defaults);
      // An operating-system user's own name fills an empty default user for new command jobs.
      if (StringUtils.isNullOrEmpty(cJob.getUserName()) && userName != null) {
         cJob.setUserName(userName);
      }

      ContainerJob dJob = new ContainerJob(name, defaults);
      MailJob mJob = new MailJob(name, defaults);
      SQLJob sJob = new SQLJob(name, defaults);
      TriggerJob tJob = new TriggerJob(name, defaults);
      URLJob uJob = new URLJob(name, defaults);

      nameField.setMode(NameField.Mode.CREATE);
      setValue(nameField, group != null ? group : Name.ROOT, NameData.Type.GROUP);
      setValue(descriptionField, cJob.getDescription());
      setValue(modeOptions, Job.Mode.DISABLED);

      // Keeps the type already selected unless it is null or internal. Then it takes the licensed
      // type with the lowest ordinal. For example, licensed ordinals 4, 1, 6 give the ordinal-1
      // type. An internal type already below them all is kept.
      Job.Type defaultType = (Job.Type) typeField.getValue();
      if (defaultType == null || defaultType.isInternal()) {
         for (Job.Type type : licensedTypes) {
            if (defaultType == null || type.ordinal() < defaultType.ordinal()) {
               defaultType = type;
            }
         }
      }

      setJobTypes(defaultType);

      clearValue(propertiesField);
      propertiesField.setTypes(Job.getPropertyTypes(defaultType));
      propertiesField.setDefaultProperties(defaults.getProperties());
      // A new job's secrets are always shown, since the user is typing them.
      propertiesField.setShowSecrets(true);
      propertiesField.setValue(new PropertyList());

      setValue(confirmField, null);
      updateEffectiveJobConfirm(null);

      setValue(timeZoneField, cJob.getTimeZone().getID());
      clearValue(schedulesField);
      schedulesField.setTimeZone(cJob.getTimeZone());
      setValue(calendarField, cJob.getCalendar());

      clearValue(conditionsField);
      conditionsField.setDefaultGroup(group);
      clearValue(triggersField);
      triggersField.setDefaultGroup(group);

      setValue(imageField, dJob.getImageName());
      setValue(userField, dJob.getUserName());
      setValue(userHostField, new UserHostField.UserHost(cJob.getUserName(), cJob.getHostName()));
      Command command = cJob.getCommand();
      setValue(commandField, command != null ? command.getCommand() : "");
      clearValue(inputField);

      setValue(recipientField, mJob.getRecipient());
      setValue(subjectField, mJob.getSubject());
      setValue(messageField, mJob.getMessage());
      setValue(delayField, tJob.getDelay());

      // The URL field is preset only when the default type uses it. The method is preset only if
      // the defaults carry a template value for it.
      if (defaultType == Job.Type.SQL) {
         setValue(urlField, sJob.getURL());
      } else if (defaultType == Job.Type.URL) {
         setValue(urlField, uJob.getURL());
         if (defaults.hasTemplateValue("method")) {
            setValue(methodField, uJob.getMethod());
         }
      }

      URL output = cJob.getOutput();
      setValue(outputField, output != null ? output.getPath() : null);

      // The new-job form opens on the details tab, with the name focused, only for a given group
      // the user may write to. Otherwise the empty layer is shown.
      if (group != null && data.hasPermission(group, ACL.Permission.WRITE)) {
         form.setFocusField(nameField);
         form.set(FormManager.Mode.CREATE, true);
         form.updateButtons(false, false);
         detailsField.setSelectedTab(detailsTab);
         sections.show(defaultType);
         showLayer(contentLayer);
      } else {
         form.set(FormManager.Mode.CREATE, false);
         showLayer(emptyLayer);
      }

      // The job is cleared only at the end, after the fields above are reset. The mode control
      // stays off until a saved job is loaded.
      job = null;
      modeField.setEnabled(false);
   }

   private void updateEffectiveJobConfirm(Boolean value) {
      // The footer shows the inherited confirm setting only when the job has no setting of its
      // own. It is blank for new jobs and for explicit true or false.
      confirmField.setFooter(value == null && job != null ? jobConfirmValidator.getJobConfirmMessage(job.getName()) : "");
   }

   private void updateJobMode() {
      Job.Mode currentMode = job.getMode();
      Job.Mode newMode = (Job.Mode) modeOptions.getValue();
      if (currentMode == newMode) {
         return;
      }

      Name name = job.getName();
      JobControl command = new JobControl(name, newMode);
      // Sends the mode change at once as a JobControl, separately from the form's save.
      Result result = executeCommand(command, false).getResult();

      if (!result.wasSuccess()) {
         Notify.error(Localise.format("Could not %s job %s", Localise.format(command.getMode().getLabel()), result.getMessage()));
         // On failure, the previous mode is restored. The option group is made writable first if
         // needed. That restore fires the listener again, which returns early because the modes
         // now match.
         if (modeOptions.isReadOnly()) {
            modeOptions.setReadOnly(false); // allow the previous mode to be restored
         }
         modeOptions.setValue(currentMode);
         return;
      }

      //
      // Show the details tab for a disabled job and the status tab otherwise.
      //
      if (newMode == Job.Mode.DISABLED) {
         if (detailsField.getSelectedTab() != detailsTab) {
            detailsField.setSelectedTab(detailsTab);
         }
      } else {
         if (detailsField.getSelectedTab() != statusTab) {
            detailsField.setSelectedTab(statusTab);
         }
      }

      updateEffectiveJobMode(name);
   }

   private void updateEffectiveJobMode(Name name) {
      // Read before the UI update, so the footer, button and state field use one consistent
      // effective mode.
      JobMode jobMode = jobModeValidator.getMode(name);
      VaadinUtils.update(data.getUI(), () -> {
         // The footer appears only when a group imposes the effective mode.
         modeField.setFooter(jobMode.getGroup() != null ? getEffectiveJobModeMessage(jobMode) : null);
         updateCommandButton(name);
         setJobState(data.jobStatuses.get(name));
      });
   }

   private String getEffectiveJobModeMessage(JobMode jobMode) {
      Name group = jobMode.getGroup();
      // Formatted as HTML with bold mode and group, for use in both the footer and the command
      // button tooltip.
      return group != null ?
              Localise.format("Effective mode is <b>%1$s</b> set at <b>%2$s</b>", jobMode.getMode().getLabel(),
                      group.toString()) : "";
   }

   private void setJobTypes(Job.Type type) {
      // The combo may be read-only while viewing a job. It is made writable only for this update,
      // then restored.
      boolean readOnly = typeField.isReadOnly();
      if (readOnly) {
         typeField.setReadOnly(false);
      }

      // An internal type is shown alone, so it cannot be switched to a user type. The list is
      // rebuilt only if that type is missing.
      if (type.isInternal()) {
         if (!typeField.containsId(type)) {
            typeField.removeAllItems();
            typeField.addItem(type);
            typeField.setItemCaption(type, type.getLabel());
         }
      } else {
         // A size mismatch means the list holds something else, such as a single internal type.
         // For example, 1 item against 6 licensed types forces a rebuild to the licensed list.
         if (typeField.getItemIds().size() != licensedTypes.size()) {
            typeField.removeAllItems();
            for (Job.Type t : licensedTypes) {
               typeField.addItem(t);
               typeField.setItemCaption(t, t.getLabel());
            }
         }
         // A job whose type is not licensed can still be displayed: its type is added as an extra
         // item.
         if (!typeField.containsId(type)) {
            typeField.addItem(type);
            typeField.setItemCaption(type, type.getLabel());
         }
      }
      typeField.setValue(type);

      if (readOnly) {
         typeField.setReadOnly(true);
      }
   }

   private void initJobStatus() {
      statusData.removeAllItems();
      // The "show more" row is added only when the status service property is "true". Without it,
      // no history beyond the current status can be loaded.
      if (Boolean.valueOf(getProperty("melrelix.status.service"))) {
         statusData.addItem(-1L);
      }

      statusField.setPageLength(statusData.size());
      Status status = data.jobStatuses.get(job.getName());
      // For an inactive current status, this keeps its timestamp, so the first history page ends
      // just before it and does not repeat it. An active or missing status gives -1, and history
      // is queried back from now.
      historyStart = status != null ? setJobStatus(status) : -1L;
   }

   private void loadStatusHistory() {
      Name name = job.getName();

      // Queries a one-week window ending just before the oldest shown row. For example,
      // historyStart 5000 gives end 4999 and start 4999 minus a week in milliseconds.
      long endTimestamp = historyStart > 0 ? historyStart - 1 : System.currentTimeMillis();
      long startTimestamp = endTimestamp - Period.Unit.WEEK.getMilliseconds(1);

      JobHistoryQuery.Response response = (JobHistoryQuery.Response) executeCommand(new JobHistoryQuery(name,
              startTimestamp, endTimestamp), false);
      if (response.getResult().wasSuccess()) {
         // Raw statuses are consolidated first. The page limit and indices below apply to the
         // consolidated list.
         List<ConsolidatedStatus> statuses = StatusConsolidator.consolidate(response.getStatuses());

         int start = 0;
         int end = statuses.size();
         // Keeps only the last page of the list. For example, 25 consolidated statuses give start
         // 15 and entries 15 to 24. An empty result removes the "show more" row, so nothing more
         // can be requested.
         if (end > JobPanel.HISTORY_PAGE_SIZE) {
            start = end - JobPanel.HISTORY_PAGE_SIZE;
         } else if (end == 0) {
            statusData.removeItem(-1L);
            statusField.setPageLength(statusData.size());
            return;
         }

         // insert each status just above the last (show more) row
         long id = -1;
         // The position is fixed at the index of the "show more" row. Each later status is
         // inserted at that same index, above the ones inserted before it, and the "show more" row
         // stays last.
         int position = statusData.size() - 1;
         for (Status status : statuses.subList(start, end)) {
            id = setJobStatus(status, position);
         }

         // Selects the last status added, if any was added. setJobStatus returns -1 for active or
         // duplicate statuses.
         if (id >= 0) {
            statusField.select(id);
         }

         // the next page of history ends just before the oldest status loaded here
         historyStart = statuses.get(start).getTimestamp();
      }
   }

   private long setJobStatus(Status status) {
      // Inserts at the top of the list and selects the new row. That selection notifies
      // StatusListeners through the table's value listener.
      long id = setJobStatus(status, 0);
      if (id >= 0) { // active status returns -1
         statusField.select(id);
      }

      return id;
   }

   private long setJobStatus(Status status, int position) {
      this.status = status;

      long id;
      if (status.isInactive()) {
         // Inactive statuses are keyed by their timestamp.
         id = status.getTimestamp();

         // IndexedContainer returns null when the id already exists, so a status with a timestamp
         // already listed is not added twice and -1 is returned.
         Item item = statusData.addItemAt(position, id);
         if (item != null) {
            item.getItemProperty(PROPERTY_STATUS).setValue(status);
            item.getItemProperty(PROPERTY_DESCRIPTION).setValue(String.format("%s - %s", TimeUtils.format(status.getTimestamp(),
                    getTimeZone()), Localise.format(status.getResult().getLabel())));
         } else {
            return -1;
         }

         statusField.setPageLength(statusData.size());
         statefield.removeStyleName("bc-state-active");
      } else {
         // An active status is not added to the history. It only sets the active style on the
         // state field.
         id = -1;

         statefield.addStyleName("bc-state-active");
      }

      updateCommandButton(status.getName());

      //
      // Only a status added at the top of the list updates the state field.
      //
      if (position == 0) {
         // Only a status added at the top is the current one. Older statuses inserted as history
         // leave the state field alone.
         setJobState(status);
      }

      return id;
   }

   private void updateCommandButton(Name name) {
      // An inactive or missing status shows play. Play is enabled only with EXECUTE permission and
      // an effective mode other than DISABLED, with a tooltip naming the group that disabled it.
      // An active status shows stop and needs only EXECUTE.
      boolean inactive = status == null || status.isInactive();
      boolean enabled = data.hasPermission(name, ACL.Permission.EXECUTE);
      String tooltip = "";

      if (inactive) {
         commandButton.setIcon(FontAwesome.PLAY);

         if (enabled) {
            JobMode jobMode = jobModeValidator.getMode(name);
            enabled = jobMode.getMode() != Job.Mode.DISABLED;
            commandButton.setEnabled(jobMode.getMode() != Job.Mode.DISABLED);

            if (!enabled && jobMode.getGroup() != null) {
               tooltip = getEffectiveJobModeMessage(jobMode);
            }
         }
      } else {
         commandButton.setIcon(FontAwesome.STOP);
      }

      commandButton.setEnabled(enabled);
      commandButton.setDescription(tooltip, ContentMode.HTML);
   }

   private void setJobState(Status status) {
      // The field is read-only for users, so it is made writable only while the value and tooltip
      // are set.
      statefield.setReadOnly(false);
      if (status == null) {
         statefield.setValue(Status.State.UNKNOWN.getLabel());
         return;
      }

      if (status.isInactive()) {
         // use the mode set by a group, if any
         JobMode jobMode = jobModeValidator.getMode(status.getName());
         if (jobMode.getGroup() != null) {
            status.setMode(jobMode.getMode());
         }
      }

      long time = status.getNextExecution();
      // An idle job with a next run time shows it next to its state label in the panel's zone,
      // with the full time in the job's zone as tooltip. An active job shows when it started.
      if (status.isInactive() && time >= 0) {
         statefield.setValue(status.getState().getLabel() + " for " + TimeUtils.format(time, getTimeZone()));
         statefield.setDescription(TimeUtils.format(time, job.getTimeZone(), true));
      } else {
         statefield.setValue(status.getState().getLabel());
         if (status.isActive()) {
            statefield.setDescription(Localise.format("Started %s", TimeUtils.format(status.getStartTimestamp(), getTimeZone())));
         } else {
            statefield.setDescription("");
         }
      }

      statefield.setReadOnly(true);
   }

   private boolean unsavedChanges(boolean showMessage) {
      // Delegates to the form's change tracking. The caller decides whether the user sees an
      // error.
      boolean changed = form.isChanged();
      if (changed && showMessage) {
         Notify.error("Job contains unsaved changes");
      }

      return changed;
   }

   //
   // Updates from our form.
   //
   @Override
   public void performAction(FormManager.Mode action) {
      // Every action except EDIT leaves the form read-only, and the container of the status tab is
      // enabled again. EDIT reverses both below.
      readOnly = true;
      statusTab.getParent().setEnabled(true);

      Job value = getFormJob();
      Name name = value.getName();

      Result result;
      JobCommand command;

      try {
         switch (action) {
         case CREATE:
            command = new JobCommand(value, JobCommand.Action.CREATE);
            result = executeCommand(command, false).getResult();
            if (result.wasSuccess()) {
               modeField.setEnabled(data.hasPermission(name, ACL.Permission.ENABLE));
            }
            break;
         case UPDATE:
            command = new JobCommand(value, JobCommand.Action.UPDATE);
            result = executeCommand(command, false).getResult();
            if (result.wasSuccess()) {
               modeField.setEnabled(data.hasPermission(name, ACL.Permission.ENABLE));
            }
            break;
         case RENAME:
            // Rename creates the job under the new name first and deletes the old name only if
            // that create succeeded. A failed delete is reported through the error path below.
            command = new JobCommand(value, JobCommand.Action.CREATE);
            result = executeCommand(command, false).getResult();
            if (result.wasSuccess()) {
               command = new JobCommand(job.getName(), JobCommand.Action.DELETE);
               result = executeCommand(command, false).getResult();
            }

            if (result.wasSuccess()) {
               form.update();
               modeField.setEnabled(data.hasPermission(name, ACL.Permission.ENABLE));
            }
            break;
         case CANCEL:
            // Cancel switches to CREATE and then clears, so the form leaves editing before clear
            // checks for unsaved changes.
            form.set(FormManager.Mode.CREATE, true);
            clear(null);
            return;
         case DONE:
         case REVERT:
            modeField.setEnabled(data.hasPermission(name, ACL.Permission.ENABLE));
            // After Done or Revert, the job is reloaded from the map only if it changed while the
            // form was being edited.
            if (form.isStale()) {
               setValue(data.jobs.get(name));
            }
            return;
         case EDIT:
            // EDIT disables the status side while editing, turns off the mode control and falls
            // through to the default return.
            statusTab.getParent().setEnabled(false);

            readOnly = false;
            modeField.setEnabled(false);
         default:
            return;
         }
      } finally {
         // Runs on every path, including the early returns, so schedule and trigger locking always
         // follows the new readOnly value.
         scheduleTriggerUpdate();
      }

      if (result.wasSuccess()) {
         // Marked stale so the map update caused by this save reloads the job once the form is
         // back in read mode.
         form.setStale(true);

         updateConditions(value.getConditions());

         // wait for the job to be added, which will trigger a select and then switch the form to edit mode
         VaadinUtils.update(getUI(), () -> {
            form.set(FormManager.Mode.EDIT, true);
            if (!name.equals(data.getSelected())) {
               data.select(name);
            }
         }, 100L);

      } else {
         Notify.error(Localise.format("Could not %s job %s", command.getAction().toString().toLowerCase(), command.getName()
                 .toString()), result.getMessage());
      }
   }

   //
   // Builds a job of the selected type from the form fields.
   //
   public Job getFormJob() {
      CommandJob cJob = null;
      ContainerJob dJob = null;
      CustomJob cuJob = null;
      MailJob mJob = null;
      SQLJob sJob = null;
      TriggerJob tJob = null;
      URLJob uJob = null;
      CalendarUpdateJob cuUpdateJob = null;

      Job.Type jobType = (Job.Type) typeField.getValue();
      // Builds a job of the selected type. Only the local for that type gets a value, and the
      // chain below picks it.
      switch (jobType) {
      case CUSTOM:
         cuJob = new CustomJob(nameField.getName());
         break;
      case CONTAINER:
         dJob = new ContainerJob(nameField.getName());
         dJob.setImageName(imageField.getValue());
         if (!userField.isEmpty()) {
            dJob.setUserName(userField.getValue());
         }

         // fall thru
      case COMMAND:
         // CONTAINER falls through to here with cJob set to the container job, so both types share
         // the command and input handling.
         cJob = jobType == Job.Type.COMMAND ? new CommandJob(nameField.getName()) : dJob;

         if (jobType == Job.Type.COMMAND && !userHostField.isEmpty()) {
            cJob.setUserName(userHostField.getUserName());
            cJob.setHostName(userHostField.getHostName());
         }

         Command command = new Command(Job.Action.START);
         boolean hasCommand = false;
         if (!commandField.isEmpty()) {
            command.setCommand(commandField.getValue());
            hasCommand = true;
         }
         String s = inputField.getValue();
         if (s != null && !s.trim().isEmpty()) {
            // The input is split into one entry per line. For example, "a\nb" gives ["a", "b"].
            command.setInput(inputField.getValue().split("\\n"));
            hasCommand = true;
         }

         // A command is attached only if a command line or non-blank input was given. Otherwise
         // the job has none.
         if (hasCommand) {
            cJob.setCommand(command);
         }
         break;
      case MAIL:
         mJob = new MailJob(nameField.getName());
         mJob.setRecipient(recipientField.getValue());
         mJob.setSubject(subjectField.getValue());
         mJob.setMessage(messageField.getValue());
         break;
      case TRIGGER:
         tJob = new TriggerJob(nameField.getName());
         tJob.setDelay(delayField.getValue());
         break;
      case SQL:
         sJob = new SQLJob(nameField.getName());
         sJob.setURL(urlField.getURI());
         String sql = inputField.getValue();
         if (sql != null && !sql.trim().isEmpty()) {
            sJob.setSQL(inputField.getValue().split("\\n"));
         }
         break;
      case URL:
         uJob = new URLJob(nameField.getName());
         uJob.setURL(urlField.getURL());
         Object obj = methodField.getValue();
         if (obj instanceof URLJob.Method) {
            uJob.setMethod((URLJob.Method) obj);
         }

         break;
      case CALENDAR_UPDATE:
         cuUpdateJob = new CalendarUpdateJob();
         cuUpdateJob.clearSchedules(); // start without any schedules
         break;
      default:
         Notify.error("Unsupported job type - " + typeField.getValue());
         return null;
      }

      // The first non-null job local wins. For a container job, cJob and dJob are the same object.
      Job job = cJob != null ? cJob : dJob != null ? dJob : cuJob != null ? cuJob : mJob != null ? mJob : sJob != null ? sJob : tJob != null ? tJob : uJob != null ? uJob : cuUpdateJob;

      job.setMode((Job.Mode) modeOptions.getValue());

      Boolean confirm = confirmField.getValue();
      // A ":job-confirm" SYSTEM property is written only for an explicit choice. A null box adds
      // none, so the job keeps inheriting.
      if (confirm != null) {
         job.setProperty(new com.melrelix.core.Property(":job-confirm",
                 confirm ? "enabled" : "disabled",
                 com.melrelix.core.Property.Type.SYSTEM, false));
      }

      job.setDescription(descriptionField.getValue());
      job.setTimeZone(TimeZone.getTimeZone((String) timeZoneField.getValue()));
      if (commandExecutor != null) {
         // Each build pushes the form's time zone to the command executor.
         commandExecutor.setJobTimeZone(job.getTimeZone());  // keep the command executor's job time zone in step with the form
      }

      if (!calendarField.isEmpty()) {
         job.setCalendar(calendarField.getName());
      }

      job.addSchedules(schedulesField.getValue());
      job.addConditions(conditionsField.getValue());

      // Trigger conditions from triggersField are added to the job with Condition.Type.ALL passed
      // as the type argument.
      for (Condition condition : triggersField.getValue()) {
         job.addCondition(condition, Condition.Type.ALL);
      }

      String output = outputField.getValue();
      if (!StringUtils.isNullOrEmpty(output)) {
         try {
            // The path is stored as a file URL. For example, "/var/log/job.out" becomes
            // "file:/var/log/job.out". A malformed value is only logged, and the job is built
            // without output.
            job.setOutput(new URL("file:" + output));
         } catch (MalformedURLException e) {
            logger.error("unexpected exception converting {} to a url", output, e);
         }
      }

      // trigger jobs have no properties
      if (tJob == null) {
         // Properties are skipped for trigger jobs, matching the properties section removed for
         // TRIGGER in the constructor.
         for (com.melrelix.core.Property property : propertiesField.getValue(false)) {
            job.setProperty(property);
         }
      }

      return job;
   }

   //
   // A job may have schedules or triggers but not both. Once one is set, the other
   // is made read-only until the filled one is emptied.
   //
   private void scheduleTriggerUpdate() {
      // Outside editing, only the hints are cleared. While editing, a non-empty schedules field
      // locks the triggers field and the reverse. For example, adding one schedule makes triggers
      // read-only until the schedule is removed.
      if (readOnly) {
         schedulesField.setDescription("");
         triggersField.setDescription("");
      } else {
         if (!schedulesField.isEmpty()) {
            triggersField.setReadOnly(true);
         } else if (!triggersField.isEmpty()) {
            schedulesField.setReadOnly(true);
         } else {
            schedulesField.setReadOnly(false);
            triggersField.setReadOnly(false);
         }

         if (!schedulesField.isEmpty()) {
            schedulesField.setDescription("");
            triggersField.setDescription(Localise.format("Job has a schedule"));
         } else if (!triggersField.isEmpty()) {
            schedulesField.setDescription(Localise.format("Job has a trigger"));
            triggersField.setDescription("");
         }
      }
   }

   //
   // Verifies that the host name resolves locally.
   //
   private class HostValidator implements Validator {
      @Override
      public void validate(Object value) throws InvalidValueException {
         String hostName = userHostField.getHostName();
         if (!StringUtils.isNullOrEmpty(hostName)) {
            // Echo hosts skip the lookup. Any other name must resolve through
            // InetAddress.getByName, or the user/host field is rejected.
            if (!NetUtils.isEchoHost(hostName)) {
               try {
                  InetAddress.getByName(hostName);
               } catch (UnknownHostException e) {
                  throw new UserHostField.UserHostException(Localise.format("Unknown host: " + hostName), true, false);
               }
            }
         }
      }
   }

   /**
    * Holds the connection's user and the host ACL validator, captured when the validator is built,
    * for the permission checks of its subclasses.
    */
   private abstract class BaseUserHostValidator implements Validator {
      protected User user;
      protected HostACLValidator validator;

      protected BaseUserHostValidator() {
         CommandConnection connection = data.getConnection();

         user = connection.getUser();
         validator = HostACLValidator.getInstance(connection.getHazelcast());
      }

      public User getUser() {
         return user;
      }

      //
      // Returns true if both user/host is not empty and false if one of those is blank.
      //
      protected boolean validate(String userName, String hostName) {
         if (!StringUtils.isNullOrEmpty(userName)) {
            if (!StringUtils.isNullOrEmpty(hostName)) {
               if (!validator.hasPermission(user, userName, hostName)) {
                  throw new InvalidValueException(Localise.format(
                          "Insufficient permission to execute jobs as %s on %s", userName, hostName));
               }
               return true;
            } else {
               if (!validator.hasUserPermission(user, userName)) {
                  throw new InvalidValueException(Localise.format("Insufficient permission to execute jobs as %s",
                          userName));
               }
            }
         } else {
            if (!validator.hasHostPermission(user, hostName)) {
               throw new InvalidValueException(Localise.format("Insufficient permission to execute jobs on %s",
                       hostName));
            }
         }

         return false;
      }
   }

   private class UserHostValidator extends BaseUserHostValidator {
      private UserHostValidator() {
         super();
      }

      @Override
      public void validate(Object value) throws InvalidValueException {
         UserHostField.UserHost userHost = (UserHostField.UserHost) value;

         String userName = userHost.getUserName();
         String hostName = userHost.getHostName();
         // Read-only fields and entries with both parts empty are not checked. Otherwise the same
         // three permission cases apply as in BaseUserHostValidator, but they throw
         // UserHostException with per-case flags.
         if (userHostField.isReadOnly() || (StringUtils.isNullOrEmpty(userName) && StringUtils.isNullOrEmpty(hostName))) {
            return;
         }

         if (!StringUtils.isNullOrEmpty(userName)) {
            if (!StringUtils.isNullOrEmpty(hostName)) {
               if (!validator.hasPermission(user, userName, hostName)) {
                  throw new UserHostField.UserHostException(Localise.format("Insufficient permission to execute jobs as %s on %s",
                          userName, hostName), false, false);
               }
            } else {
               if (!validator.hasUserPermission(user, userName)) {
                  throw new UserHostField.UserHostException(Localise.format("Insufficient permission to execute jobs as %s", userName), false, true);
               }
            }
         } else {
            if (!validator.hasHostPermission(user, hostName)) {
               throw new UserHostField.UserHostException(Localise.format("Insufficient permission to execute jobs on %s", hostName), false, true);
            }
         }
      }
   }

   private class UrlValidator extends BaseUserHostValidator {
      private UrlValidator() {
         super();
      }

      @Override
      public void validate(Object value) throws InvalidValueException {
         // Only SQL and URL types are checked. An empty value, or any other type, passes.
         if (value == null) {
            return;
         }

         Job.Type jobType = (Job.Type) typeField.getValue();

         if (jobType == Job.Type.SQL) {
            try {
               // SQL URLs may contain brace variables. Those are encoded first, so only the rest
               // of the string must parse as a URI.
               new URI(NetUtils.encodeBraces((String) value));
            } catch (URISyntaxException e) {
               throw new InvalidValueException(Localise.format("Invalid URL"));
            }
         } else if (jobType == Job.Type.URL) {
            try {
               URL url = new URL((String) value);
               // For URL jobs, the user name from the URL's user info and the host are checked
               // against the user's execution permissions.
               String userInfo = url.getUserInfo();
               validate(userInfo != null ? userInfo.split(":", 2)[0] : null, url.getHost());
            } catch (MalformedURLException e) {
               throw new InvalidValueException(Localise.format("Invalid URL"));
            }
         }
      }
   }

   private class OutputFileValidator implements Validator {

      @Override
      public void validate(Object value) throws InvalidValueException {
         if (StringUtils.isNullOrEmpty(value)) {
            return;
         }

         String s = (String) value;
         Matcher m = VariableFormatter.variablePattern.matcher(s);
         // A variable reference at the very start is replaced before the checks. "dir.tmp" becomes
         // the temporary directory. Any other name uses a matching job property's value. An
         // unmatched name leaves the text unchanged.
         if (m.find() && m.start() == 0) {
            String name = m.group(1);
            if (!name.equals("dir.tmp")) {
               for (com.melrelix.core.Property property : propertiesField.getValue(true)) {
                  if (property.getName().equals(name)) {
                     s = property.getValue() + s.substring(m.end());
                     break;
                  }
               }
            } else {
               s = FileUtils.temporaryDirectory + s.substring(m.end());
            }
         }

         // After substitution, the path must be absolute and must form a valid "file:" URL, just
         // as getFormJob builds it.
         if (!FileUtils.isAbsolute(s)) {
            throw new InvalidValueException(Localise.format("Output file must be absolute"));
         } else {
            try {
               new URL("file:" + s);
            } catch (MalformedURLException e) {
               throw new InvalidValueException(Localise.format("Invalid output file"));
            }
         }
      }
   }

   /**
    * selected fires when a history row is clicked. updated fires when the selected row changes, or
    * with null when the shown job is removed.
    */
   public interface StatusListener {

      void selected(Status status);

      void updated(Status status);
   }

   /**
    * A sorted set of every time-zone ID the platform offers, filled once when the class is
    * initialised, so the time zone combo lists them alphabetically.
    */
   private static Set<String> timeZones = new TreeSet<>();

   static {
      Collections.addAll(timeZones, TimeZone.getAvailableIDs());
   }
}
