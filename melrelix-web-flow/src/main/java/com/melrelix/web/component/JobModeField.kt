/*
 * Edits a Job.Mode with a radio group placed behind a lock toggle. The locked setter shows one of
 * the two lock icons and makes the group read-only while locked or disabled. A selection made by
 * the user updates the model value and then locks the group again. A value set from the server
 * arrives through setPresentationValue, maps null to DISABLED and also locks. Both paths apply
 * their UI changes inside UI.getCurrent().access, so a current UI is needed.
 */
package com.melrelix.web.component

import com.melrelix.core.job.Job
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.radiobutton.RadioButtonGroup
import com.vaadin.flow.data.renderer.TextRenderer

class JobModeField : CustomField<Job.Mode>() {

  private val layout = Div()
  private val modeField: RadioButtonGroup<Job.Mode>
  private val lockField: Div
  private val lockedIcon: Component
  private val unLockedIcon: Component
  private val helperTextField: HtmlText

  init {
    layout.addClassName("bc-job-mode")
    layout.addClassName("bc-flex-horizontal")
    layout.setWidthFull()
    add(layout)

    modeField = RadioButtonGroup<Job.Mode>()
    modeField.setItems(Job.Mode.values().asList())
    modeField.setRenderer(TextRenderer {
      it.label
    })
    // Copies the field's value at construction time into the radio group.
    modeField.value = value
    modeField.addValueChangeListener {
      // Only changes made by the user reach the model here; values set from the server go through
      // setPresentationValue and are not passed back as model changes.
      if (it.isFromClient) {
        setModelValue(it.value, true)
        locked = true
      }
    }
    layout.add(modeField)

    lockField = Div()
    lockedIcon = Icon.LOCK_CLOSED.asComponent()
    unLockedIcon = Icon.LOCK_OPEN.asComponent()
    // Unlocking is ignored while the field is disabled, so a disabled field cannot be made
    // editable.
    lockedIcon.element.addEventListener("click") {
      if (isEnabled) {
        locked = false
      }
    }
    unLockedIcon.element.addEventListener("click") {
      locked = true
    }
    lockField.add(lockedIcon, unLockedIcon)
    lockField.element.style.set("margin-left", "auto")
    layout.add(lockField)

    helperTextField = HtmlText()

    val container = Div()
    container.addClassName("bc-helper-text")
    // Hidden until setHelperText receives non-blank text.
    helperTextField.isVisible = false
    container.add(helperTextField)

    add(container)
  }

  // While locked, the mode selection is read-only until the lock icon is clicked
  var locked: Boolean = true
    set(value) {
      field = value
      UI.getCurrent().access {
        lockedIcon.isVisible = value
        unLockedIcon.isVisible = !value
        // Disabled overrides unlocked, so locked=false on a disabled field still leaves the group
        // read-only.
        modeField.isReadOnly = value || !isEnabled
      }
    }

  override fun setHelperText(helperText: String?) {
    if (!helperText.isNullOrBlank()) {
      helperTextField.setText(helperText)
      helperTextField.isVisible = true
    } else {
      helperTextField.isVisible = false
    }
  }

  override fun setPresentationValue(newPresentationValue: Job.Mode?) {
    UI.getCurrent().access {
      // A null model value is shown as DISABLED, so the radio group always has one selection.
      val mode = newPresentationValue ?: Job.Mode.DISABLED
      modeField.value = mode
      // Each value pushed from the server locks the field again, so a new value is never left open
      // for editing.
      locked = true
    }
  }

  /**
   * The model value is always whatever the radio group currently holds.
   */
  override fun generateModelValue(): Job.Mode {
    return modeField.value
  }
}
