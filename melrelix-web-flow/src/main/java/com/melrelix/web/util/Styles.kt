/*
 * Collects the CSS class names used by the UI code as compile-time constants. Nearly all carry the
 * bc- prefix, which keeps them apart from class names that come from elsewhere. A few entries are
 * not classes at all: one is a CSS property name and two are values for it. A stylesheet rule that
 * targets any of these classes has to use exactly the same string, so renaming a value here means
 * changing it in every rule too.
 */
package com.melrelix.web.util

object Styles {

    const val ACTION_DEFAULT = "bc-action-default"

    const val ACTION_DELETE = "bc-action-delete"

    const val ACTIONS = "bc-actions"

    const val ACTION_ICON = "bc-action-icon"

    const val ACTION_ICONS = "bc-action-icons"

    const val BUTTON = "bc-button"

    const val CALLOUT = "bc-callout"

    const val CITY = "bc-city"

    const val CLOSED = "bc-closed"

    const val CODE = "bc-code"

    const val COMMAND = "bc-command"

    const val CONTAINER = "bc-container"

    /**
     * CONT and CONTAINER are different strings, so swapping them changes which rules apply.
     */
    const val CONT = "bc-cont"

    const val CONTENT = "bc-content"

    const val COPYRIGHT = "bc-copyright"

    const val CRON = "bc-cron"

    const val DATE = "bc-date"

    const val DATE_TIME = "bc-date-time"

    const val DEFAULT = "bc-default"

    const val DESCRIPTION = "bc-description"

    const val DESKTOP_VIEW = "bc-desktop-view"

    const val DIALOG = "bc-dialog"

    const val DISABLED = "bc-disabled"

    const val EMPTY_LAYER = "bc-empty-layer"

    const val ERROR = "bc-error"

    /**
     * DragDrop.dragStart adds this class to matching drop targets and DragDrop.dragEnd removes it
     * again.
     */
    const val TARGET_ACTIVE = "bc-target-active"

    const val TARGET_SELECTED = "bc-target-selected"

    const val TRANSPARENT = "bc-transparent"

    const val EVENT = "bc-event"

    const val EVENT_LIST = "bc-event-list"

    const val EVENT_STATUS = "bc-event-status"

    const val EVENT_TYPE = "bc-event-type"

    const val EXCEPTION = "bc-exception"

    const val EXPLORER = "bc-explorer"

    const val FIRST = "bc-first"

    const val FLEX_FILL = "bc-flex-fill"

    const val FLEX_HORIZONTAL = "bc-flex-horizontal"

    const val FLEX_VERTICAL = "bc-flex-vertical"

    const val GRID = "bc-grid"

    const val GROUP_CONFIRM = "bc-group-confirm"

    const val GROUP_MODE = "bc-group-mode"

    const val HEADER = "bc-header"

    const val HELP = "bc-help"

    const val HELPER_TEXT = "bc-helper-text"

    const val HINT = "bc-hint"

    const val HISTORY = "bc-history"

    const val HOUR = "bc-hour"

    const val ICALENDAR_LIST = "bc-icalendar-list"

    const val ICON = "bc-icon"

    const val INPUT = "bc-input"

    const val INPUTS = "bc-inputs"

    const val JOB_MODE = "bc-job-mode"

    const val JOB_TYPE = "bc-job-type"

    const val LAST = "bc-last"

    const val LIST = "bc-list"

    const val LOGIN_VIEW = "bc-login-view"

    const val LOGO = "bc-logo"

    const val MAIN = "bc-main"

    const val MENU = "bc-menu"

    const val MESSAGE = "bc-message"

    const val MINUTE = "bc-minute"

    const val MORE = "bc-more"

    const val NAME = "bc-name"

    const val NAME_WRAPPER = "bc-name-wrapper"

    const val OUTPUT = "bc-output"

    const val PANEL = "bc-panel"

    const val PERIOD = "bc-period"

    const val PERIOD_UNIT = "bc-period-unit"

    const val PERIOD_VALUE = "bc-period-value"

    const val PROPERTIES = "bc-properties"

    const val PROPERTY = "bc-property"

    const val PROPERTY_ACTION = "bc-property-action"

    const val PROPERTY_LIST = "bc-property-list"

    const val PROPERTY_SECRET = "bc-property-secret"

    const val PROPERTY_TYPE = "bc-property-type"

    const val RESULT = "bc-result"

    /**
     * A format pattern rather than a class name; the $ is escaped so Kotlin does not read it as a
     * template, and String.format(RESULT_FORMAT, "ok") gives "bc-result-ok".
     */
    const val RESULT_FORMAT = "bc-result-%1\$s"

    const val SCHEDULE = "bc-schedule"

    const val SCHEDULE_EDITOR = "bc-schedule-editor"

    const val SCHEDULE_LIST = "bc-schedule-list"

    const val SCREEN_LOCK = "bc-screen-lock"

    const val SCROLL_VERTICAL = "bc-scroll-vertical"

    const val SECOND = "bc-second"

    const val SECONDARY = "bc-secondary"

    const val SELECT = "bc-select"

    const val SEPARATOR = "bc-separator"

    const val SMALLER = "bc-smaller"

    const val SOLAR = "bc-solar"

    const val SPACE_THIN = "bc-space-thin"

    /**
     * The class strings use short suffixes (xs, s, m, l, xl) that differ from the constant names,
     * and a stylesheet has to use the short forms.
     */
    const val SPACE_EXTRA_SMALL = "bc-space-xs"

    const val SPACE_SMALL = "bc-space-s"

    const val SPACE_MEDIUM = "bc-space-m"

    const val SPACE_LARGE = "bc-space-l"

    const val SPACE_EXTRA_LARGE = "bc-space-xl"

    /**
     * This one has no bc- prefix, so it matches a class defined outside this set of names.
     */
    const val SPIN = "fa-spin"

    /**
     * An incomplete class name; a state suffix must be appended, so STATE_PREFIX + "running" gives
     * "bc-state-running".
     */
    const val STATE_PREFIX = "bc-state-"

    const val TERMINAL = "bc-terminal"

    const val TEXT = "bc-text"

    const val TEXT_AREA = "bc-text-area"

    const val TIME = "bc-time"

    const val TITLE = "bc-title"

    const val TREE_ITEM = "bc-tree-item"

    const val UNSAVED = "bc-unsaved"

    const val UNSET = "bc-unset"

    const val USER_HOST_HOST = "bc-user-host-host"

    const val USER_HOST_USER = "bc-user-host-user"

    const val USER_HOST = "bc-user-host"

    const val VALUE_LIST = "bc-value-list"

    const val VALUE_WRAPPER = "bc-value-wrapper"

    const val VALUE = "bc-value"

    const val WARNING = "bc-warning"

    const val WINDOW = "bc-window"

    /**
     * A CSS property name, not a class; the two constants below are values for it.
     */
    const val Z_INDEX = "z-index"

    /**
     * Kept as a string so it can be used directly as a style value; 190 is below the screen-lock
     * value of 1000, so the screen lock stacks above.
     */
    const val Z_INDEX_LOGOUT = "190"

    const val Z_INDEX_SCREEN_LOCK = "1000"
}
