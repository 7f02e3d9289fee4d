/*
 * CSS class names used by the web views, each being the "bc-" prefix followed by a fixed suffix;
 * for example, TIME_FIELD is "bc-time-field". The constants are compile-time strings with no
 * behaviour of their own.
 */
package com.melrelix.web.view.app;

public class Styles {

  /**
   * Changing the prefix renames every class below at once, so theme stylesheets that use these
   * names must change with it.
   */
  public static final String STYLE_PREFIX                    = "bc-";

  public static final String TIME_FIELD                      = STYLE_PREFIX + "time-field";
  public static final String HOUR                            = STYLE_PREFIX + "hour";
  public static final String MINUTE                          = STYLE_PREFIX + "minute";
  public static final String SECOND                          = STYLE_PREFIX + "second";

  public static final String ACTION_BUTTON                   = STYLE_PREFIX + "action-button";
  public static final String HAS_ACTION                      = STYLE_PREFIX + "has-action";

  /**
   * A String.format pattern rather than a finished class name: formatting it with "x" gives
   * "bc-action-x".
   */
  public static final String ACTION_STYLE_FORMAT             = STYLE_PREFIX + "action-%s";

  public static final String CONDITION_FIELD                 = STYLE_PREFIX + "condition-field";
  public static final String CONDITIONS_FIELD                = STYLE_PREFIX + "conditions-field";

  public static final String CRON_FIELD                      = STYLE_PREFIX + "cron-field";
  public static final String DAYS_FIELD                      = STYLE_PREFIX + "days-field";

  public static final String HELP_WINDOW                     = STYLE_PREFIX + "help-window";

  public static final String ICALENDAR_FIELD                 = STYLE_PREFIX + "icalendar-field";
  public static final String ICALENDARS_FIELD                = STYLE_PREFIX + "icalendars-field";

  public static final String PERIOD_FIELD                    = STYLE_PREFIX + "period-field";

  public static final String PROPERTY_FIELD                  = STYLE_PREFIX + "property-field";
  public static final String PROPERTY_DEFAULT                = STYLE_PREFIX + "property-default";
  public static final String PROPERTY_UNSET                  = STYLE_PREFIX + "property-unset";
  public static final String PROPERTIES_FIELD                = STYLE_PREFIX + "properties-field";

  public static final String NAME                            = STYLE_PREFIX + "name";
  public static final String VALUE                           = STYLE_PREFIX + "value";

  public static final String TYPE                            = STYLE_PREFIX + "type";
  public static final String SECRET                          = STYLE_PREFIX + "secret";
  public static final String SELECTED                        = STYLE_PREFIX + "selected";

  public static final String SCHEDULE_FIELD                  = STYLE_PREFIX + "schedule-field";
  public static final String SCHEDULES_FIELD                 = STYLE_PREFIX + "schedules-field";

  public static final String STATE_FIELD                     = STYLE_PREFIX + "state-field";
  public static final String CODE                            = STYLE_PREFIX + "code";
  public static final String MESSAGE                         = STYLE_PREFIX + "message";

  public static final String STATUS_LIST                     = STYLE_PREFIX + "status-list";

  public static final String INPUT_BUTTON_FIELD              = STYLE_PREFIX + "input-button";

  public static final String USER_HOST_FIELD                 = STYLE_PREFIX + "user-host-field";
  public static final String USER                            = STYLE_PREFIX + "user";
  public static final String AT                              = STYLE_PREFIX + "at";
  public static final String HOST                            = STYLE_PREFIX + "host";
  public static final String ALIASED                         = STYLE_PREFIX + "aliased";

  public static final String CLOSE                           = STYLE_PREFIX + "close";
  public static final String OPEN                            = STYLE_PREFIX + "open";
  public static final String NO_FOCUS                        = STYLE_PREFIX + "no-focus";
  public static final String STATE_ACTIVE                    = STYLE_PREFIX + "state-active";

  public static final String WIDGET_FOOTER                   = STYLE_PREFIX + "widget-footer";

  public static final String CHECKBOX                        = STYLE_PREFIX + "checkbox";
  public static final String NULL                            = STYLE_PREFIX + "null";
  public static final String TRUE                            = STYLE_PREFIX + "true";
  public static final String FALSE                           = STYLE_PREFIX + "false";

  public static final String JOB_MODE                        = STYLE_PREFIX + "job-mode";
  /**
   * These two carry no "job-mode" part, so their values are just "bc-bypass" and "bc-disabled".
   */
  public static final String JOB_MODE_BYPASS                 = STYLE_PREFIX + "bypass";
  public static final String JOB_MODE_DISABLED               = STYLE_PREFIX + "disabled";

  public static final String TRACE                           = STYLE_PREFIX + "trace";
  public static final String DEBUG                           = STYLE_PREFIX + "debug";
  public static final String INFO                            = STYLE_PREFIX + "info";
  public static final String WARN                            = STYLE_PREFIX + "warn";
  /**
   * LicenseWindow.createValueLabel uses this class, "bc-error", on the span around expired values.
   */
  public static final String ERROR                           = STYLE_PREFIX + "error";
  public static final String EXCEPTION                       = STYLE_PREFIX + "exception";
  public static final String FATAL                           = STYLE_PREFIX + "fatal";

  public static final String NESTED_CELL                     = STYLE_PREFIX + "nested-cell";

  /**
   * Also a format pattern: String.format with "x" gives "bc-result-x".
   */
  public static final String RESULT_STYLE_FORMAT             = STYLE_PREFIX + "result-%s";

  public static final String TERMINAL_INPUT                  = STYLE_PREFIX + "terminal-input";
  public static final String TERMINAL_OUTPUT                 = STYLE_PREFIX + "terminal-output";
  /**
   * Gives "bc-command", without the "terminal-" part of its neighbours.
   */
  public static final String TERMINAL_COMMAND                = STYLE_PREFIX + "command";

  public static final String TERMS_OF_SERVICE                = STYLE_PREFIX + "terms-of-service";

  public static final String TEXTFIELD_ERROR                 = STYLE_PREFIX + "textfield-error";

}
