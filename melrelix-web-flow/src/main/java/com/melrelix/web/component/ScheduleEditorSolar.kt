/*
 * Builds a solar-schedule editor inside a Vaadin form, with selects for offset, before/after
 * direction, zenith, sun event and city, plus a help table of zenith definitions that a help icon
 * shows and hides. Each field's value-change listener calls updateValue(). generateModelValue
 * builds a ScheduleBean from the current selections and sets the city helper text to the next fire
 * time. setPresentationValue pushes a bean back into the fields, and isEmpty compares the fields
 * with defaultBean. The chosen city is kept in lastCity and defaultBean, so a cleared editor
 * starts from the last city used.
 */
package com.melrelix.web.component

import com.melrelix.core.City
import com.melrelix.core.Period
import com.melrelix.core.TimeUtils
import com.melrelix.core.schedule.Schedule.Type
import com.melrelix.core.schedule.SolarSchedule.Event
import com.melrelix.core.schedule.SolarSchedule.Zenith
import com.melrelix.web.data.ScheduleBean
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.select.Select
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import java.util.Date

@Suppress("UNUSED_PARAMETER")
class ScheduleEditorSolar(form: FormLayout) : ScheduleEditor.Editor(ScheduleBean(Type.SOLAR)) {

  /**
   * Holds the defaults that isEmpty compares against and that clearing restores; its solarCity
   * follows the last city loaded in setPresentationValue.
   */
  private val defaultBean = ScheduleBean(Type.SOLAR).apply {
    solarCity = lastCity
  }
  private val offsetField: PeriodField
  private val offsetItem: FormLayout.FormItem
  private val offsetDirectionField: Select<Boolean>
  private val offsetDirectionItem: FormLayout.FormItem
  private val zenithField: Select<Zenith>
  private val zenithItem: FormLayout.FormItem
  private val helpIcon: Component
  private var zenithWrapper: Div
  private val eventItem: FormLayout.FormItem
  private val eventField: Select<Event>
  private val cityField: Select<City>
  private val cityItem: FormLayout.FormItem
  private val helpItem: FormLayout.FormItem
  private val helpField: Div

  /**
   * Shows or hides the field items together, but hides the help table in every case, so it comes
   * back only when the help icon is clicked again.
   */
  override fun setVisible(visible: Boolean) {
    super.setVisible(visible)
    offsetItem.isVisible = visible
    offsetDirectionItem.isVisible = visible
    zenithItem.isVisible = visible
    eventItem.isVisible = visible
    cityItem.isVisible = visible
    helpItem.isVisible = false
  }

  /**
   * Returns true only when all five fields equal the defaults. Because defaultBean.solarCity
   * follows loaded beans, a city loaded from a bean counts as the default.
   */
  override fun isEmpty(): Boolean {
    return offsetField.value == defaultBean.solarOffset
      && offsetDirectionField.value == defaultBean.solarOffsetDirection
      && zenithField.value == defaultBean.solarZenith
      && eventField.value == defaultBean.solarEvent
      && cityField.value == defaultBean.solarCity
  }

  /**
   * Passes only when value is non-null and all five fields are non-null. A null value makes let
   * yield null, and this gives an error with an empty message.
   */
  override fun apply(value: ScheduleBean?, context: ValueContext?): ValidationResult {
    return value?.let {
      offsetField.value != null && offsetDirectionField.value != null && zenithField.value != null && eventField.value != null && cityField.value != null
    }.run {
      if (this == true) ValidationResult.ok() else ValidationResult.error("")
    }
  }

  /**
   * With a null bean, four fields are cleared, but the city is reset to defaultBean.solarCity
   * instead of being emptied.
   */
  override fun setPresentationValue(value: ScheduleBean?) {
    value?.also {
      offsetField.value = it.solarOffset
      offsetDirectionField.value = it.solarOffsetDirection
      zenithField.value = it.solarZenith
      eventField.value = it.solarEvent
      cityField.value = it.solarCity
      it.solarCity?.let { city -> defaultBean.solarCity = city }
    } ?: let {
      offsetField.clear()
      offsetDirectionField.clear()
      zenithField.clear()
      eventField.clear()
      cityField.value = defaultBean.solarCity
    }
  }

  override fun generateModelValue(): ScheduleBean {
    val value = ScheduleBean(
      type = Type.SOLAR,
      solarOffset = offsetField.value,
      solarOffsetDirection = offsetDirectionField.value,
      solarZenith = zenithField.value,
      solarEvent = eventField.value,
      solarCity = cityField.value
    )
    // If the bean yields a schedule, the helper text shows its next fire time after now, formatted
    // in Intl.timeZone. Otherwise the text is blanked.
    value.schedule?.let { schedule ->
      cityField.helperText = Intl.format("Next execution: %1\$s", TimeUtils.format(schedule.trigger.getFireTimeAfter(Date()), Intl.timeZone))
    } ?: let {
      cityField.helperText = ""
    }
    return value
  }

  init {
    // The offset accepts units from SECOND to HOUR and starts from the default offset.
    offsetField = PeriodField(Period.Unit.SECOND, Period.Unit.HOUR, defaultBean.solarOffset).apply { addValueChangeListener { updateValue() } }
    offsetItem = form.addFormItem(offsetField, "")
    offsetDirectionField = Select<Boolean>().apply {
      placeholder = Intl.format("Before/After")
      // true is shown as Before and false as After.
      setItems(true, false)
      setTextRenderer { if (it) Intl.format("Before") else Intl.format("After") }
      value = defaultBean.solarOffsetDirection
      addValueChangeListener { updateValue() }
    }
    offsetDirectionItem = form.addFormItem(offsetDirectionField, "")
    zenithField = Select<Zenith>().apply {
      placeholder = Intl.format("Zenith")
      setItems(Zenith.values().asList())
      value = defaultBean.solarZenith
      addValueChangeListener { updateValue() }
    }
    helpIcon = Icon.HELP.asComponent().apply {
      element.apply {
        classList.add("bc-button")
        classList.add("bc-help")
        // Toggle the zenith help table and the icon style
        addEventListener("click") { _ ->
          val show = !helpItem.isVisible
          // Exactly one of far and fas is set: far while the table is shown, fas while it is
          // hidden.
          classList.set("far", show)
          classList.set("fas", !show)
          helpItem.isVisible = show
        }
      }
    }
    // Puts the zenith select and its help icon together in one form item.
    zenithWrapper = Div().apply {
      add(zenithField)
      add(helpIcon)
    }
    zenithItem = form.addFormItem(zenithWrapper, "")
    // Unlike the other selects, no initial value is set here, so it stays empty until a user picks
    // one or a bean is loaded.
    eventField = Select<Event>().apply {
      placeholder = Intl.format("Sunrise/Sunset")
      setItems(Event.values().asList())
      addValueChangeListener { updateValue() }
    }
    eventItem = form.addFormItem(eventField, "")
    cityField = Select<City>().apply {
      addClassName("bc-city")
      setItems(City.getValues())
      value = lastCity
      addValueChangeListener {
        // Records the chosen city before updateValue, so later defaults start from it.
        lastCity = cityField.value
        updateValue()
      }
    }
    cityItem = form.addFormItem(cityField, Intl.format("In"))
    helpField = Div().apply {
      addClassName("bc-solar")
      // Entries are added as name/description pairs in the order Astronomical, Civil, Nautical,
      // Official. Descriptions pass html = true because they contain the &deg; entity.
      add(Div().apply {
        addClassName("bc-grid")
        add(createHelpEntry(Intl.format("Astronomical"), true))
        add(createHelpEntry(Intl.format("Center of sun is 18&deg; below the horizon"), html = true))
        add(createHelpEntry(Intl.format("Civil"), true))
        add(createHelpEntry(Intl.format("Center of sun is 6&deg; below the horizon"), html = true))
        add(createHelpEntry(Intl.format("Nautical"), true))
        add(createHelpEntry(Intl.format("Center of sun is 12&deg; below the horizon"), html = true))
        add(createHelpEntry(Intl.format("Official"), true))
        add(createHelpEntry(Intl.format("Center of sun is 50' below the horizon"), html = true))
      })
    }
    helpItem = form.addFormItem(helpField, "")
    // Starts hidden; only the help icon's click listener shows it.
    helpItem.isVisible = false
  }
}
