/*
 * Provides a Vaadin window for building a new schedule or editing an existing one, for each of
 * seven schedule types. The constructor binds the declarative design, fills every selector, and
 * registers each field with a SectionManager under the types that use it, so choosing a type shows
 * only that type's fields. When a schedule is supplied, setSchedule copies it into the fields
 * after initSchedule has filled in defaults. getValue reads the fields for the selected type back
 * into a new Schedule. valueChange keeps dependent fields consistent, such as the monthly position
 * and day selectors. The last chosen type is kept in the Vaadin session between windows.
 */
package com.melrelix.web.view.app.widgets;

import com.melrelix.core.City;
import com.melrelix.core.Configs;
import com.melrelix.core.Day;
import com.melrelix.core.Localise;
import com.melrelix.core.NumberUtils;
import com.melrelix.core.Period;
import com.melrelix.core.Time;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.schedule.CalendarSchedule;
import com.melrelix.core.schedule.CronSchedule;
import com.melrelix.core.schedule.DailySchedule;
import com.melrelix.core.schedule.DateSchedule;
import com.melrelix.core.schedule.MonthlySchedule;
import com.melrelix.core.schedule.RepeatSchedule;
import com.melrelix.core.schedule.Schedule;
import com.melrelix.core.schedule.SolarSchedule;
import com.melrelix.web.view.app.FormManager;
import com.melrelix.web.view.app.SectionManager;
import com.vaadin.annotations.DesignRoot;
import com.vaadin.server.ClientConnector;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.declarative.Design;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.shared.ui.combobox.FilteringMode;
import com.vaadin.v7.shared.ui.datefield.Resolution;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.DateField;

import java.io.Serializable;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The Schedule Window, a window for creating and modifying Schedule objects.
 */
@DesignRoot
public class ScheduleWindow extends ValueWindow<Schedule>
    implements FormManager.ActionListener, Property.ValueChangeListener {

  /**
   * The caption of the Schedule Window.
   */
  private static final String WINDOW_TITLE = Localise.format("Schedule");

  /**
   * The FormManager for the Schedule Window.
   */
  private FormManager form = new FormManager();

  /**
   * The SectionManager, which shows the fields belonging to the selected schedule type.
   */
  private SectionManager sections = new SectionManager();

  /**
   * Holds Schedule.Type values with their labels as captions; its selection drives which section
   * is visible.
   */
  private ComboBox typeField;
  private PeriodField offsetField;
  private ComboBox calendarOffsetDirectionField;
  private ComboBox boundaryField;
  private CronField expressionField;
  private DaysField daysField;
  private DateField dateField;
  private ComboBox positionField;
  private com.vaadin.v7.ui.CheckBox lastField;
  private ComboBox dayField;
  private TimeField timeField;
  private PeriodField periodField;
  private DateField epochField;
  private ComboBox solarOffsetDirectionField;
  private ComboBox zenithField;
  private ComboBox eventField;
  private ComboBox cityField;
  private Button actionButton;
  private Button doneButton;

  /**
   * Set only by setSchedule. It stays null when no schedule was given, and the attach listener
   * then restores the type last chosen in the session instead.
   */
  private Schedule.Type defaultType = null;

  /**
   * The time zone applied to the schedule window.
   */
  private TimeZone timeZone;

  /**
   * A default city for use in SOLAR scheduling.
   */
  private City defaultCity;

  /**
   * True while a value change event on this window is being handled, otherwise false.
   */
  private boolean listenerActive = false;


  /**
   * The Constructor.
   */
  public ScheduleWindow(Schedule schedule, TimeZone timeZone, boolean create) {
    super(WINDOW_TITLE);

    // Binds the fields declared above to the components of the declarative design. Every later use
    // of those fields depends on this running first.
    Design.read(this);

    // Appearance
    center();
    setClosable(true);
    setDraggable(true);

    // Fields
    this.timeZone = timeZone;


    // May be null when no city matches the zone ID, which is why initSchedule sets the city only
    // when one was found.
    defaultCity = City.getCityByTimeZone(timeZone.getID());
    typeField.setNullSelectionAllowed(false);
    typeField.setTextInputAllowed(false);
    // The order of this array is the order in which the types appear in the selector.
    for (Schedule.Type type : new Schedule.Type[] {
        Schedule.Type.DAILY,
        Schedule.Type.MONTHLY,
        Schedule.Type.REPEAT,
        Schedule.Type.DATE,
        Schedule.Type.CALENDAR,
        Schedule.Type.SOLAR,
        Schedule.Type.CRON
    }) {
      typeField.addItem(type);
      typeField.setItemCaption(type, type.getLabel());
    }
    typeField.addValueChangeListener(this);
    offsetField.setMaxUnit(Period.Unit.HOUR);
    offsetField.setMinValue(0);
    // One offset field serves both CALENDAR and SOLAR, so getValue and setSchedule read and write
    // the same component for either type.
    sections.add(offsetField, Schedule.Type.CALENDAR, Schedule.Type.SOLAR);
    calendarOffsetDirectionField.setNullSelectionAllowed(false);
    calendarOffsetDirectionField.setNewItemsAllowed(false);
    calendarOffsetDirectionField.addItem(CalendarSchedule.Direction.BEFORE);
    calendarOffsetDirectionField.addItem(CalendarSchedule.Direction.AFTER);
    calendarOffsetDirectionField.addItem(CalendarSchedule.Direction.INSIDE);
    calendarOffsetDirectionField.addItem(CalendarSchedule.Direction.OUTSIDE);
    calendarOffsetDirectionField.addValueChangeListener(this);
    sections.add(calendarOffsetDirectionField, Schedule.Type.CALENDAR);
    boundaryField.setCaption(Localise.format("Event"));
    boundaryField.setNullSelectionAllowed(false);
    boundaryField.setNewItemsAllowed(false);
    boundaryField.addItem(CalendarSchedule.Boundary.START);
    boundaryField.addItem(CalendarSchedule.Boundary.END);
    boundaryField.addItem(CalendarSchedule.Boundary.BOTH);
    boundaryField.addValueChangeListener(this);
    sections.add(boundaryField, Schedule.Type.CALENDAR);
    solarOffsetDirectionField.setNullSelectionAllowed(false);
    solarOffsetDirectionField.setNewItemsAllowed(false);
    // TRUE stands for an offset before the solar event, matching isOffsetBefore as used in
    // setSchedule.
    solarOffsetDirectionField.addItem(Boolean.TRUE);
    solarOffsetDirectionField.setItemCaption(Boolean.TRUE, "Before");
    solarOffsetDirectionField.addItem(Boolean.FALSE);
    solarOffsetDirectionField.setItemCaption(Boolean.FALSE, "After");
    sections.add(solarOffsetDirectionField, Schedule.Type.SOLAR);
    zenithField.setNullSelectionAllowed(false);
    zenithField.setNewItemsAllowed(false);
    zenithField.addItem(SolarSchedule.Zenith.ASTRONOMICAL);
    zenithField.addItem(SolarSchedule.Zenith.CIVIL);
    zenithField.addItem(SolarSchedule.Zenith.NAUTICAL);
    zenithField.addItem(SolarSchedule.Zenith.OFFICIAL);
    sections.add(zenithField, Schedule.Type.SOLAR);
    eventField.setNullSelectionAllowed(false);
    eventField.setNewItemsAllowed(false);
    eventField.addItem(SolarSchedule.Event.SUNRISE);
    eventField.addItem(SolarSchedule.Event.SUNSET);
    sections.add(eventField, Schedule.Type.SOLAR);
    cityField.setCaption(Localise.format("In"));
    cityField.setNullSelectionAllowed(false);
    cityField.setNewItemsAllowed(false);
    cityField.setFilteringMode(FilteringMode.CONTAINS);
    for (City city : City.getValues()) {
      cityField.addItem(city);
    }
    sections.add(cityField, Schedule.Type.SOLAR);
    expressionField.setCaption(Localise.format("Expression"));
    sections.add(expressionField, Schedule.Type.CRON);
    daysField.setCaption(Localise.format("Every"));
    sections.add(daysField, Schedule.Type.DAILY);
    positionField.setCaption(Localise.format("On"));
    positionField.setTextInputAllowed(false);
    positionField.setNullSelectionAllowed(false);
    // The list is filled and set to 1 before the listener is added, so that initial setValue does
    // not run valueChange.
    initPositionField();
    positionField.addValueChangeListener(this);
    sections.add(positionField, Schedule.Type.MONTHLY);
    lastField.setCaption(Localise.format("Last"));
    lastField.addValueChangeListener(this);
    sections.add(lastField, Schedule.Type.MONTHLY);
    dayField.setTextInputAllowed(false);
    dayField.setNullSelectionAllowed(false);
    // As with the position field, the initial value is set before the listener is attached.
    initDayField();
    dayField.addValueChangeListener(this);
    sections.add(dayField, Schedule.Type.MONTHLY);
    timeField.setCaption(Localise.format("At"));
    sections.add(timeField, Schedule.Type.DAILY, Schedule.Type.MONTHLY);
    dateField.setCaption(Localise.format("At"));
    dateField.setResolution(Resolution.SECOND);
    dateField.setTimeZone(timeZone);
    // Keeps a one-off DATE schedule from being picked earlier than the moment the window was
    // built.
    dateField.setRangeStart(new Date());
    dateField.setDateFormat((String) Configs.get("melrelix.datetime.format"));
    sections.add(dateField, Schedule.Type.DATE);
    periodField.setCaption(Localise.format("Every"));
    periodField.setMaxUnit(Period.Unit.YEAR);
    sections.add(periodField, Schedule.Type.REPEAT);
    epochField.setCaption(Localise.format("From"));
    epochField.setResolution(Resolution.SECOND);
    epochField.setTimeZone(timeZone);
    // For REPEAT the epoch that counting starts from cannot be later than the moment the window
    // was built. It defaults to that moment.
    epochField.setRangeEnd(new Date());
    epochField.setValue(new Date(System.currentTimeMillis()));
    epochField.setDateFormat((String) Configs.get("melrelix.datetime.format"));
    sections.add(epochField, Schedule.Type.REPEAT);

    // Use Schedule if provided.
    initSchedule();
    if (schedule != null) {
      setSchedule(schedule);
    }

    // Form
    form = new FormManager(true, actionButton, doneButton);
    form.addField(typeField);
    form.addField(offsetField);
    form.addField(calendarOffsetDirectionField);
    form.addField(boundaryField);
    form.addField(expressionField);
    form.addField(daysField);
    form.addField(positionField);
    form.addField(lastField);
    form.addField(dayField);
    form.addField(dateField);
    form.addField(timeField);
    form.addField(periodField);
    form.addField(epochField);
    form.addField(solarOffsetDirectionField);
    form.addField(zenithField);
    form.addField(eventField);
    form.addField(cityField);
    form.addActionListener(this);
    // The create flag decides whether the action button creates a schedule or updates one.
    form.set(create ? FormManager.Mode.CREATE : FormManager.Mode.UPDATE, true);

    // Remember the type choice.
    addAttachListener((ClientConnector.AttachListener & Serializable) event -> {
      // Runs on attach, when getSession is available. In the constructor it may not be, and
      // valueChange checks for null there.
      VaadinSession session = getSession();
      if (defaultType == null) {
        Schedule.Type type = session.getAttribute(Schedule.Type.class);
        if (type != null) {
          setType(type);
        }
      } else {
        // An edited schedule's type is stored as the session's remembered choice.
        session.setAttribute(Schedule.Type.class, defaultType);
      }
    });
  }

  /**
   * Throws InvalidValueException when the form fails validation or a cron expression cannot be
   * parsed. Otherwise builds a new schedule from the fields of the selected type only.
   */
  @Override
  public Schedule getValue() {
    Schedule result = null;

    // Check validity of form.
    if (!form.isValid()) {
      throw new Validator.InvalidValueException("Invalid schedule");
    }

    // Schedule
    switch ((Schedule.Type) typeField.getValue()) {
      case CALENDAR:
        result = new CalendarSchedule(
            (CalendarSchedule.Boundary) boundaryField.getValue(),
            (CalendarSchedule.Direction) calendarOffsetDirectionField.getValue(),
            offsetField.getValue());
        break;
      // A ParseException from the cron expression is rethrown as a validation error, so callers
      // handle one exception type.
      case CRON:
        try {
          result = new CronSchedule(expressionField.getValue());
        } catch (ParseException e) {
          throw new Validator.InvalidValueException(e.getMessage());
        }
        break;
      case DAILY:
        DayList days = daysField.getValue();
        result = new DailySchedule(timeField.getValue(), days);
        break;
      case DATE:
        // The chosen Date is turned into a LocalDateTime in the window's time zone, the zone the
        // date field shows.
        result = new DateSchedule(TimeUtils.getLocalDateTime(dateField.getValue(), timeZone));
        break;
      // The position is encoded by how the checkbox and day are set. With last unticked, day DAILY
      // and position 15, dayOfMonth becomes 15 and position 1. With MONDAY and position 2,
      // position is 2 and dayOfMonth 0. With last ticked and position 2, position becomes -2.
      case MONTHLY:
        Day day = (Day) dayField.getValue();
        boolean last = lastField.getValue();
        int dayOfMonth = 0;
        int position;
        if (!last) {
          if ((day == Day.DAILY) || (day == Day.WEEKDAY)) {
            dayOfMonth = (Integer) positionField.getValue();
            position = 1;
          } else {
            position = (Integer) positionField.getValue();
          }
        } else {
          position = -((Integer) positionField.getValue());
        }
        result = new MonthlySchedule(
            timeField.getValue(), dayOfMonth, day, position, lastField.getValue());
        break;
      case REPEAT:
        result = new RepeatSchedule(
            periodField.getValue(),
            TimeUtils.getLocalDateTime(epochField.getValue(), timeZone));
        break;
      case SOLAR:
        result = new SolarSchedule(
            (SolarSchedule.Zenith) zenithField.getValue(),
            (SolarSchedule.Event) eventField.getValue(),
            (Boolean) solarOffsetDirectionField.getValue(),
            offsetField.getValue(),
            (City) cityField.getValue());
        break;
    }

    return result;
  }

  /**
   * Sets the ComboBox for the type of schedule selected.
   */
  private void setType(Schedule.Type type) {
    if (!type.equals(typeField.getValue())) {
      if (!typeField.isReadOnly()) {
        typeField.setValue(type);
      } else {
        typeField.setReadOnly(false);
        typeField.setValue(type);
        typeField.setReadOnly(true);
      }
      sections.show(type);
    }
  }

  /**
   * Initialises the schedule.
   */
  private void initSchedule() {
    setType(Schedule.Type.DAILY);
    offsetField.setValue(new Period(0, Period.Unit.SECOND));
    calendarOffsetDirectionField.setValue(CalendarSchedule.Direction.BEFORE);
    boundaryField.setValue(CalendarSchedule.Boundary.START);
    expressionField.setValue("");
    daysField.setValue(Day.DAILY);
    positionField.setValue("");
    lastField.setValue(false);
    dayField.setValue("");
    dateField.setValue(getMidnight());
    timeField.setValue(new Time());
    periodField.setValue(new Period(1, Period.Unit.HOUR));
    epochField.setValue(new Date());
    solarOffsetDirectionField.setValue(Boolean.TRUE);
    zenithField.setValue(SolarSchedule.Zenith.CIVIL);
    eventField.setValue(SolarSchedule.Event.SUNRISE);
    if (defaultCity != null) {
      cityField.setValue(defaultCity);
    }
  }

  /**
   * Gets the coming midnight as a date in the window's time zone.
   */
  private Date getMidnight() {
    return TimeUtils.getDate(
        LocalDateTime.now().withHour(0).withMinute(0).withSecond(0).plusDays(1),
        timeZone);
  }

  /**
   * Sets the type and the fields of the window from the given schedule.
   */
  public void setSchedule(Schedule schedule) {
    final Schedule.Type type = schedule.getType();
    defaultType = type;
    setType(type);

    switch (type) {
      case CALENDAR:
        CalendarSchedule calendarSchedule = (CalendarSchedule) schedule;
        offsetField.setValue(calendarSchedule.getOffset());
        calendarOffsetDirectionField.setValue(calendarSchedule.getOffsetDirection());
        boundaryField.setValue(calendarSchedule.getBoundary());
        break;
      case CRON:
        expressionField.setValue(((CronSchedule) schedule).getExpression());
        break;
      case DAILY:
        DailySchedule dailySchedule = (DailySchedule) schedule;
        // The days are passed as a raw collection to the multi-value days field.
        daysField.setValue((Collection) dailySchedule.getDays());
        timeField.setValue(dailySchedule.getTime());
        break;
      case DATE:
        // Converts the stored LocalDateTime back to a Date in the window's time zone, the reverse
        // of getValue.
        dateField.setValue(TimeUtils.getDate(((DateSchedule) schedule).getDateTime(), timeZone));
        break;
      case MONTHLY:
        MonthlySchedule monthlySchedule = (MonthlySchedule) schedule;
        // This reverses the negation applied in getValue, so a stored -2 shows as position 2 with
        // last ticked. A stored day of the month, e.g. "15th Day", is shown as position 15.
        int dayOfMonth = monthlySchedule.toJSON().optInt(MonthlySchedule.JSON_DAY_OF_MONTH);
        positionField.setValue(dayOfMonth > 0 ? dayOfMonth : Math.abs(monthlySchedule.getPosition()));
        lastField.setValue(monthlySchedule.isLast());
        dayField.setValue(monthlySchedule.getDay());
        timeField.setValue(monthlySchedule.getTime());
        break;
      case REPEAT:
        periodField.setValue(((RepeatSchedule) schedule).getPeriod());
        epochField.setValue(
            TimeUtils.getDate(((RepeatSchedule) schedule).getEpoch(), timeZone));
        break;
      case SOLAR:
        SolarSchedule solarSchedule = (SolarSchedule) schedule;
        solarOffsetDirectionField.setValue(solarSchedule.isOffsetBefore());
        offsetField.setValue(solarSchedule.getOffset());
        zenithField.setValue(solarSchedule.getZenith());
        eventField.setValue(solarSchedule.getEvent());
        cityField.setValue(solarSchedule.getCity());
        break;
    }
  }

  /**
   * Initialise the positionField.
   */
  private void initPositionField() {
    for (int i = 1; i < 32; i++) {
      positionField.addItem(i);
      positionField.setItemCaption(i, NumberUtils.getOrdinalHybrid(i));
    }
    positionField.setValue(1);
  }

  /**
   * Initialise the dayField.
   */
  private void initDayField() {
    // DAILY comes first and is captioned "Day", so with a position it reads as a day of the month,
    // e.g. "15th Day".
    List<Day> days = new ArrayList<>();
    days.add(Day.DAILY);
    days.add(Day.WEEKDAY);
    days.add(Day.MONDAY);
    days.add(Day.TUESDAY);
    days.add(Day.WEDNESDAY);
    days.add(Day.THURSDAY);
    days.add(Day.FRIDAY);
    days.add(Day.SATURDAY);
    days.add(Day.SUNDAY);
    for (Day day : days) {
      dayField.addItem(day);
      dayField.setItemCaption(day, (day != Day.DAILY) ? day.getName() : "Day");
    }
    dayField.setValue(Day.DAILY);
  }

  /**
   * Resets the positions offered by the position field to suit the selected day and the last flag:
   * up to 5 for a named weekday, up to 31 otherwise, and only 1 when last is selected for a weekday.
   * The caption of the first position is blank while last is selected.
   */
  private void updatePositionField() {
    // The selected position is kept where the new range allows it. A Tuesday with position 4,
    // switched to last, shrinks the list to one item, and 4 falls back to 1.
    boolean last = lastField.getValue();
    String firstCaption = null;

    // The currently selected position.
    int value = (Integer) positionField.getValue();

    // The desired size, i.e. the number of positions (days or weekdays) available for selection.
    int size;
    // A named weekday allows 5 positions, or 1 when last is ticked. WEEKDAY allows 31, or 1 with
    // last. DAILY allows 31.
    switch ((Day) dayField.getValue()) {
      case WEEKDAY:
        size = lastField.getValue() ? 1 : 31;
        break;
      case MONDAY:
      case TUESDAY:
      case WEDNESDAY:
      case THURSDAY:
      case FRIDAY:
      case SATURDAY:
      case SUNDAY:
        size = last ? 1 : 5;
        break;
      default:
        size = 31;
    }

    // If the size has changed.
    if (positionField.getItemIds().size() != size) {

      // The list is rebuilt only when its size changes. Otherwise the existing first caption is
      // read back, so the blank-or-ordinal check below still has a value.
      positionField.removeAllItems();
      for (int i = 1; i <= size; i++) {
        positionField.addItem(i);
        if (i == 1) {
          // While last is ticked the first item has an empty caption rather than "1st".
          firstCaption = last ? "" : NumberUtils.getOrdinalHybrid(i);
          positionField.setItemCaption(i, firstCaption);
        } else {
          positionField.setItemCaption(i, NumberUtils.getOrdinalHybrid(i));
        }
      }

      // Set the default position.
      // If the currently selected position is not available, default to 1.
      if (value > size) {
        value = 1;
      }
      positionField.setValue(value);

    } else {
      firstCaption = positionField.getItemCaption(1);
    }

    // If last is selected but position 1 does not have a blank caption.
    if (last && firstCaption.length() > 0) {
      positionField.setItemCaption(1, "");
    } else {
      if (!last && (firstCaption.length() < 1)) {
        positionField.setItemCaption(1, NumberUtils.getOrdinalHybrid(1));
      }
    }

    // If the currently selected position is no longer available, default to 1.
    if (value > size) {
      positionField.setValue(1);
    }
  }

  /**
   * If the position is greater than 1 and last is not selected, the weekday option is captioned
   * as the weekday closest to the selected day of the month.
   */
  private void updateDayField() {
    // Position 1, or last ticked, means the plain weekday option. Any higher position without
    // last, e.g. the 10th, reads as "or closest weekday".
    boolean closest = (Integer) positionField.getValue() > 1
        && (!lastField.getValue());
    String caption;

    Day day = Day.WEEKDAY;
    caption = dayField.getItemCaption(day);
    if (closest && caption.equals("Weekday")) {
      dayField.setItemCaption(day, "or closest weekday");
    } else {
      if (!closest && (!caption.equals("Weekday"))) {
        dayField.setItemCaption(day, "Weekday");
      }
    }
  }

  /**
   * CREATE and UPDATE fall through to the close branch: listeners are notified and then the window
   * closes. CANCEL and DONE only close.
   */
  @Override
  public void performAction(FormManager.Mode action) {
    switch (action) {
      case CREATE:
      case UPDATE:
        notifyListeners();
      case CANCEL:
      case DONE:
        close();
        break;
    }
  }

  /**
   * The listenerActive flag makes this handler ignore the change events its own updates cause.
   * Examples are setValue in updatePositionField or forcing the boundary to BOTH, which would
   * otherwise call back into it.
   */
  @Override
  public void valueChange(Property.ValueChangeEvent event) {
    // If currently active, exit immediately.

    if (listenerActive) {
      return;
    }

    listenerActive = true;

    Property field = event.getProperty();
    // Type
    if (field.equals(typeField)) {
      // The session is remembered here as well as on attach, so a type the user picks becomes the
      // default for the next window.
      Schedule.Type type = (Schedule.Type) typeField.getValue();
      sections.show(type);
      VaadinSession session = getSession();
      if (session != null) {
        session.setAttribute(Schedule.Type.class, type);
      }
    } else if (field.equals(calendarOffsetDirectionField)) {

      CalendarSchedule.Direction direction = (CalendarSchedule.Direction)
          field.getValue();

      // BEFORE and AFTER let the user choose a boundary. INSIDE and OUTSIDE force BOTH and disable
      // the selector.
      switch (direction) {
        case BEFORE:
        case AFTER:
          boundaryField.setEnabled(true);
          break;
        case INSIDE:
        case OUTSIDE:
          // Setting the value only when it differs avoids a needless change event.
          if (boundaryField.getValue() != CalendarSchedule.Boundary.BOTH) {
            boundaryField.setValue(CalendarSchedule.Boundary.BOTH);
          }
          boundaryField.setEnabled(false);
          break;
      }

    } else if (field.equals(lastField)) {
      // The day caption is updated before the position list, because ticking last changes both the
      // weekday caption and the size of the position list.
      updateDayField();
      updatePositionField();
    } else if (field.equals(positionField)) {
      updateDayField();
    } else if (field.equals(dayField)) {
      updatePositionField();
    }

    // Cleared at the end so the next user-driven change is handled.
    listenerActive = false;
  }

}
