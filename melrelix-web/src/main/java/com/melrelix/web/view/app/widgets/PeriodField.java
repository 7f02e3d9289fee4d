/*
 * Edits a Period as a text box for its whole-number value beside a combo box for its unit. Edits
 * in either child reach this field's valueChange, which rebuilds the Period, or sets null when the
 * number is empty or invalid, and then fires a change. setValue pushes a Period down into both
 * children with the listener switched off, so that the push does not feed back into the internal
 * value.
 */
package com.melrelix.web.view.app.widgets;

import com.melrelix.core.Localise;
import com.melrelix.core.Period;
import com.melrelix.web.view.app.validators.NumberValidator;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.CustomField;
import com.vaadin.v7.ui.TextField;

import java.io.Serializable;

public class PeriodField extends CustomField<Period> {

	private static final String VALUE_ERROR_STYLE = "v-textfield-error";

	private HorizontalLayout content = null;

	private TextField valueField;
	private ComboBox unitField;

	private Period.Unit minUnit = Period.Unit.SECOND;
	private Period.Unit maxUnit = Period.Unit.YEAR;

	private NumberValidator numberValidator;

	/**
	 * Set false only inside setValue, so that child changes caused by pushing a value down do not
	 * rebuild the internal value.
	 */
	private boolean listenerActive = true;

	public PeriodField() {
		this(new Period());
	}

	public PeriodField(Period period) {
		this(period, 1);
	}

	public PeriodField(Period period, int minimumValue) {
		// Must be created before initContent, which attaches it to the value box. initContent runs
		// here so that the child fields exist before setValue uses them.
		this.numberValidator = new NumberValidator(minimumValue);
		initContent();
		setValue(period);
	}

	@Override
	protected Component initContent() {

		// The null check means the layout is built only once, however often initContent is called.
		if (content == null) {
			setRequiredError(Localise.format("Duration cannot be empty"));

			content = new HorizontalLayout();
			content.setSpacing(false);
			content.setStyleName("bc-period-field");

			valueField = new TextField();
			valueField.setValidationVisible(false);
			valueField.addValidator(numberValidator);
			valueField.addValueChangeListener(this);
			valueField.setWidth(4f, Sizeable.Unit.EM);
			content.addComponent(valueField);

			unitField = new ComboBox();
			unitField.setTextInputAllowed(false);
			unitField.setNullSelectionAllowed(false);
			updateUnitFieldItems();
			unitField.select(Period.Unit.SECOND);
			unitField.setWidth(120f, Sizeable.Unit.PIXELS);
			unitField.addValueChangeListener(this);
			content.addComponent(unitField);

			// Checks only the value box: empty gives the required error, otherwise the box's own
			// validators decide. The error style is added or removed to mark the box.
			addValidator((Validator & Serializable)(value) -> {
				if (valueField.isEmpty()) {
					valueField.addStyleName(VALUE_ERROR_STYLE);
					throw new Validator.EmptyValueException(getRequiredError());
				} else {
					try {
						valueField.validate();
						valueField.removeStyleName(VALUE_ERROR_STYLE);
					} catch (Validator.InvalidValueException e) {
						valueField.addStyleName(VALUE_ERROR_STYLE);
						throw e;
					}
				}
			});
		}

		return content;

	}

	@Override
	public Class<? extends Period> getType() {
		return Period.class;
	}

	@Override
	public void focus() {
		valueField.focus();
	}

	public void setMinValue(int value) {
		numberValidator.setMinValue(value);
	}

	public void setMaxValue(int value) {
		numberValidator.setMaxValue(value);
	}

	// Field value handling

	@Override
	public void setValue(Period period) {
		setInternalValue(period);
        listenerActive = false; // disable listener
		if (period != null) {
			valueField.setValue(Integer.toString(period.getValue()));
			unitField.setValue(period.getUnit());
		} else {
			valueField.clear();
			unitField.clear();
		}
		updateUnitFieldItems();
		listenerActive = true;
	}

	public void setMinUnit(Period.Unit unit) {
		this.minUnit = unit;
		updateUnitFieldItems();
	}

	public void setMaxUnit(Period.Unit unit) {
		this.maxUnit = unit;
		updateUnitFieldItems();
	}

	private void updateUnitFieldItems() {
		Object currentUnit = unitField.getValue();
		unitField.removeAllItems();
		for (Period.Unit unit : Period.Unit.values()) {
			// A unit outside minUnit..maxUnit is still kept when it is the current selection. For
			// example, with both bounds set to HOUR and SECOND selected, the list holds SECOND and
			// HOUR.
			if ((unit == currentUnit) || ((unit.ordinal() >= minUnit.ordinal()) && (unit.ordinal() <= maxUnit.ordinal()))) {
				unitField.addItem(unit);
				unitField.setItemCaption(unit, Localise.format(unit.getLabel() + "s"));
			}
		}
		// With no prior selection, for example after clear, the lowest permitted unit is selected.
		unitField.select((currentUnit != null) ? currentUnit : minUnit);
	}

	// getting and setting the enabled and read only modes

	@Override
	public void setEnabled(boolean enabled) {
		// Read-only is dropped first, so a read-only field becomes editable when enabled is set.
		if (isReadOnly()) {
			setReadOnly(false);
		}
		super.setEnabled(enabled);
		valueField.setEnabled(enabled);
		unitField.setEnabled(enabled);
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		// pass changes down to the child fields.
		super.setReadOnly(readOnly);
		valueField.setReadOnly(readOnly);
		unitField.setReadOnly(readOnly);
	}

	@Override
	public boolean isEmpty() {
		// Always false, so emptiness is decided by the validator above, which looks at the value
		// box.
		return false;
	}

	// handle field changes and record them

	@Override
	public void valueChange(Property.ValueChangeEvent event) {
		if (listenerActive) {
			// isValid runs the number validator first, so parseInt only sees text that has passed
			// it.
			if ((valueField.isEmpty()) || (! valueField.isValid())) {
				setInternalValue(null);
			} else {
				setInternalValue(new Period(Integer.parseInt(valueField.getValue()), (Period.Unit)unitField.getValue()));
			}
			fireValueChange(true);
		}
	}

}
