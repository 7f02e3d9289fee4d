/*
 * Shows one job status: its name, time span, result code or kill source, triggers, and the head
 * and tail of its captured output. setValue fills the summary fields and, when a status service is
 * configured, replaces a raw status with the first consolidated one from a history query. Output
 * is fetched by setOutput only while the panel is visible; otherwise the output areas are hidden,
 * and setPanelVisible fetches the output when the panel is shown. The status field keeps the last
 * status passed in, which is used to skip repeated updates and to load output later. Every field
 * is read-only, so each write is wrapped in a setReadOnly(false)/setReadOnly(true) pair.
 */
package com.melrelix.web.view.app.panels;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.job.ConsolidatedStatus;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Output;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.StatusConsolidator;
import com.melrelix.core.job.Trigger;
import com.melrelix.messaging.message.JobHistoryQuery;
import com.melrelix.messaging.message.JobOutputQuery;
import com.melrelix.messaging.message.ResultMessage;
import com.melrelix.web.view.app.data.NameData;
import com.vaadin.annotations.DesignRoot;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.declarative.Design;
import com.vaadin.v7.ui.TextField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.apache.logging.log4j.Logger;

/**
 * Displays job output for a status
 * 
 */
//----------------------------------------------------------------------
@DesignRoot
@SuppressWarnings("serial")
public class JobOutputPanel extends AbstractPanel
//----------------------------------------------------------------------
{

  //--------------------------------------------------------------------
  // Constants
  //--------------------------------------------------------------------

  static final Logger logger = LogUtils.getLogger(JobOutputPanel.class);

  public static final String NAME = "jobOutput";

  //--------------------------------------------------------------------
  // Attributes
  //--------------------------------------------------------------------

  private Status status = null;
  // Page
  private Layout          emptyLayer;
  private Label           emptyMessage;

  private Layout          contentLayer;

  private TextField       nameField;
  private TextField       timeField;
  private HorizontalLayout resultField;
  private TextField       codeField;
  private TextField       messageField;
  private TextField       triggerField;
  private TextArea        headField;
  private Label           snipField;
  private TextArea        tailField;
  // Style
  private String          resultStyle = "";

  //--------------------------------------------------------------------
  // Constructors
  //--------------------------------------------------------------------

  public JobOutputPanel()
  //------------------------------------------------------
  {
    // Binds the design members by name; it must run before any field is touched.
    Design.read(this);
    setCaption(Localise.format("Job Output"));
    setIcon(FontAwesome.UPLOAD);
    addLayer(emptyLayer);
    emptyMessage.setValue(Localise.format("Select a job using the jobs/calendars panel."));
    addLayer(contentLayer);

    nameField.setCaption(Localise.format("Name"));
    timeField.setCaption(Localise.format("Time"));
    resultField.addStyleName("bc-state-field");
    codeField.addStyleName("bc-code");
    messageField.addStyleName("bc-message");
    triggerField.setCaption(Localise.format("Started by"));
    snipField.setValue(Localise.format("..."));
    snipField.addStyleName("align-center");
    // Vaadin 7 text fields show the text "null" for a null value by default, so a missing message
    // is shown blank instead.
    messageField.setNullRepresentation("");
  }

  //--------------------------------------------------------------------
  // Methods
  //--------------------------------------------------------------------

  @Override
  public String getName()
  //------------------------------------------------------
  {
    return NAME;
  }

  //--------------------------------------------------------------------

  @Override
  public void setData(NameData data)
  //------------------------------------------------------
  {
    super.setData(data);
  }

  //--------------------------------------------------------------------

  @Override
  public void setPanelVisible(boolean visible)
  //------------------------------------------------------
  {
    super.setPanelVisible(visible);
    // Output is loaded lazily: only when the panel becomes visible with a remembered status that
    // reports output.
    if (visible && status != null) {
      if (status.hasOutput()) {
        setOutput();
      }
    }
  }

  public void setValue(Status status)
  //------------------------------------------------------
  {
    // Clearing forgets the remembered status, so the next non-null status is always shown and not
    // taken as unchanged.
    if (status == null) {
      this.status = null;
      showLayer(emptyLayer);
      return;
    }
    // The first status after the empty state switches to the content layer. After that, a status
    // with the same timestamp and name as the current one returns early, with no history or output
    // query.
    if (this.status == null)
      showLayer(contentLayer);
    else if (status.getTimestamp() == this.status.getTimestamp()
             && status.getName().equals(this.status.getName()))
      return; // no change
    // The raw status is remembered, and the result is read from it before any consolidation. So
    // the result label and colour, and setOutput's name and timestamp, come from the raw status
    // even when the fields below use the consolidated one.
    this.status = status;
    Status.Result result = status.getResult();
    Name name = status.getName();
    TimeZone userTimeZone = getTimeZone();
    TimeZone timeZone = null;
    // Tooltips use the job's own time zone when the job is known in data.jobs; otherwise they fall
    // back to the user's zone.
    Job job = data.jobs.get(name);
    if (job != null)
      timeZone = job.getTimeZone();
    else
      timeZone = userTimeZone;

    // Use status purged of intermediate attempts
    if (!(status instanceof ConsolidatedStatus)
        && hasStatusService()) {
      // Asks for the job's history between this status's start and end timestamps, so
      // consolidation covers just this run's attempts.
      ResultMessage response = executeCommand(new JobHistoryQuery(name,
          status.getStartTimestamp(),
          status.getTimestamp()), false);
      // On a null or failed response the raw status is kept and a warning is logged.
      if (response != null && response.getResult().wasSuccess()) {
        // Take the first consolidated status
        List<ConsolidatedStatus> statuses = StatusConsolidator.consolidate(((JobHistoryQuery.Response) response).getStatuses());
        // If consolidation yields nothing, the raw status is used.
        if (statuses.size() > 0)
          status = statuses.get(0);
      } else
        logger.warn("unexpected error - {}", response != null ? response.getResult().toString() : null);
    }

    nameField.setReadOnly(false);
    nameField.setValue(name.toString());
    nameField.setReadOnly(true);

    long runTime = status.getRunTime();
    long startTimestamp = status.getStartTimestamp();
    long endTimestamp = status.getTimestamp();
    // A positive run time shows a start-to-end range. Otherwise only the start timestamp is shown,
    // in both the field and its tooltip.
    if (runTime > 0) {
      String startTime;
      // When start and end fall on the same day in the user's zone, only the start's time is
      // shown, since the end already carries the date.
      if (TimeUtils.isSameDay(startTimestamp, endTimestamp, userTimeZone))
        startTime = TimeUtils.formatTime(startTimestamp, userTimeZone);
      else
        startTime = TimeUtils.format(startTimestamp, userTimeZone);
      timeField.setReadOnly(false);
      timeField.setValue(Localise.format("%s to %s", startTime,
          TimeUtils.format(endTimestamp, userTimeZone)));
      // The tooltip is HTML, with both ends in the job's zone on one line and the duration on a
      // second line after the br tag.
      timeField.setDescription(String.format("%s - %s<br>time: %s",
          TimeUtils.format(startTimestamp, timeZone, true),
          TimeUtils.format(endTimestamp, timeZone, true),
          TimeUtils.formatDuration(runTime, true)),
          ContentMode.HTML);
      timeField.setReadOnly(true);
    } else {
      timeField.setReadOnly(false);
      timeField.setValue(TimeUtils.format(startTimestamp, userTimeZone));
      timeField.setDescription(TimeUtils.format(startTimestamp, timeZone, true));
      timeField.setReadOnly(true);
    }

    List<Trigger> triggers;
    // A consolidated status carries its whole trigger list; a raw status gives a list of zero or
    // one trigger.
    if (status instanceof ConsolidatedStatus)
      triggers = ((ConsolidatedStatus) status).getTriggers();
    else {
      triggers = new ArrayList<>();
      if (status.hasTrigger())
        triggers.add(status.getTrigger());
    }

    codeField.setReadOnly(false);
    messageField.setReadOnly(false);
    // Non-killed results show the exit code and the first line of the message.
    if (result != Status.Result.KILLED) {
      resultField.setCaption(Localise.format(result.getLabel()));
      String code = Integer.toString(status.getExitValue());
      codeField.setValue(code);
      // The code field is at least two columns wide: "0" gets 2 and "127" gets 3.
      codeField.setColumns(code.length() > 1 ? code.length() : 2);
      codeField.setVisible(true);
      String message = status.getMessage();
      messageField.setValue(message != null ? message.split("\\n")[0] : "");
    } else {
      resultField.setCaption(Localise.format("Killed by"));
      codeField.setVisible(false);
      // For a killed job the message shows the last trigger's text, and only when there are at
      // least two triggers. With fewer, the message field is not written here.
      int i = triggers.size() - 1;
      if (i > 0)
        messageField.setValue(triggers.get(i).getText());
    }
    messageField.setReadOnly(true);
    codeField.setReadOnly(true);

    triggerField.setReadOnly(false);
    // The first trigger is taken as what started the job; with no triggers the field is cleared.
    if (!triggers.isEmpty())
      triggerField.setValue(triggers.get(0).getText());
    else
      triggerField.clear();
    triggerField.setReadOnly(true);

    // The colour class comes from the lower-cased result label and is swapped only when it
    // changes, so the previous class is removed before the new one is added.
    String style = String.format("bc-result-%s", result.getLabel().toLowerCase());
    if (!style.equals(resultStyle)) {
      codeField.removeStyleName(resultStyle);
      messageField.removeStyleName(resultStyle);
      resultStyle = style;
      codeField.addStyleName(resultStyle);
      messageField.addStyleName(resultStyle);
    }
    // While hidden, the output areas are hidden rather than filled, so output from an earlier
    // status is not left on screen.
    if (isPanelVisible())
      setOutput();
    else {
      headField.setVisible(false);
      snipField.setVisible(false);
      tailField.setVisible(false);
    }
    showLayer(contentLayer);
  }

  //--------------------------------------------------------------------

  private void setOutput()
  //------------------------------------------------------
  {
    // Uses the remembered raw status, not any consolidated one from setValue.
    Name name = status.getName();
    long timestamp = status.getTimestamp();
    Output output = null;
    if (status.hasOutput()) {
      // A failed output query becomes a one-line output holding the error message, so the failure
      // is shown in the head area.
      JobOutputQuery.Response response = (JobOutputQuery.Response) executeCommand(
          new JobOutputQuery(name, timestamp), false, true);
      if (response.getResult().wasSuccess())
        output = response.getOutput();
      else {
        // Show error message
        output = new Output.Builder().addLine(response.getResult().getMessage()).build();
      }
    } else if (status.getResult() == Status.Result.EXCEPTION) {
      // Apparently no one to give us output so try message
      String message = status.getMessage();
      // An EXCEPTION status with no stored output shows its message lines as the head, with an
      // empty tail.
      if (message != null)
        output = new Output(Arrays.asList(status.getMessage().split("\\n")),
            new ArrayList<String>(), false);
    }
    if (output != null) {
      List<String> lines = output.getHead();
      if (!lines.isEmpty()) {
        headField.setReadOnly(false);
        headField.setValue(StringUtils.join("\n", lines));
        headField.setReadOnly(true);
        headField.setVisible(true);
      } else
        headField.setVisible(false);
      // Set tail or snip
      if (output.hasTail()) {
        headField.addStyleName("bc-open");
        tailField.addStyleName("bc-close");
        snipField.setVisible(true);
      } else
        snipField.setVisible(false);

      lines = output.getTail();
      if (!lines.isEmpty()) {
        tailField.setReadOnly(false);
        tailField.setValue(StringUtils.join("\n", lines));
        // Moving the cursor to the end scrolls the tail area to the last line.
        tailField.setCursorPosition(tailField.getValue().length());
        tailField.setReadOnly(true);
        tailField.setVisible(true);
      } else
        tailField.setVisible(false);
    } else {
      // When the status reports output but no status service is set, a hint replaces the output;
      // in every other case with no output, all three areas are hidden.
      if (status.hasOutput()
          && !hasStatusService()) {
        headField.setReadOnly(false);
        headField.setValue(Localise.format("Define a status service to see job output."));
        headField.setReadOnly(true);
        headField.setVisible(true);
        snipField.setVisible(false);
        tailField.setVisible(false);
      } else {
        headField.setVisible(false);
        snipField.setVisible(false);
        tailField.setVisible(false);
      }
    }

  }

  //--------------------------------------------------------------------

  private boolean hasStatusService()
  //------------------------------------------------------
  {
    // Boolean.valueOf is true only for "true" in any letter case, so a missing property or any
    // other value means no status service.
    return Boolean.valueOf(getProperty("melrelix.status.service"));
  }

}
