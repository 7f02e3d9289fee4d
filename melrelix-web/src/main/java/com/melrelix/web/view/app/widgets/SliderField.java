/*
 * An integer input made of a slider and a text box that mirror each other. The slider's range
 * comes from a ladder of Threshold bands; the band is the first whose max is above the value, and
 * its step size sets how values are rounded. When either control leaves the current band, the band
 * and the slider maximum are switched. The value is then rounded up to a multiple of the step,
 * stored as the internal value and pushed to the other control. Each listener first compares with
 * the internal value, so the two controls do not keep re-handling each other's updates.
 */
package com.melrelix.web.view.app.widgets;

import com.melrelix.web.view.app.validators.NumberValidator;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.CustomField;
import com.vaadin.v7.ui.Slider;
import com.vaadin.v7.ui.TextField;

import java.io.Serializable;

@SuppressWarnings("serial")
public class SliderField extends CustomField<Integer> {
    /**
     * Value bands, each with an inclusive min, an exclusive max and the step used to round values
     * inside it.
     */
    private enum Threshold {
        TINY(0, 10, 1),
        SMALL(10, 100, 5),
        MEDIUM(100, 1000, 25),
        LARGE(1000, 10000, 100),
        LARGER(10000, 100000, 5000);

        private int minValue;
        private int maxValue;
        private int stepSize;

        Threshold(int minValue, int maxValue, int stepSize) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.stepSize = stepSize;
        }

        public int getStepSize() {
            return stepSize;
        }

        public int getMaxValue() {
            return maxValue;
        }

        // rounds the value up to the next multiple of the step size
        public int getValue(int value) {
            // Example: in MEDIUM (step 25), 130 becomes (130/25+1)*25 = 150, while 125 stays as it
            // is.
            if (value % stepSize != 0)
            	value = (value / stepSize + 1) * stepSize;
            return value;
        }
        
        /**
         * Bands are scanned in declaration order, so 50 gives SMALL and 100 gives MEDIUM. Anything
         * at 100000 or above falls back to LARGER.
         */
        public static Threshold getThreshold (int value) {
        	for (Threshold threshold : Threshold.values()) {
            	if (value < threshold.maxValue)
            		return threshold;
            }
        	return LARGER;
        }
    }

    /**
     * Shared by all instances and built with the bounds 0 and LARGER's max.
     */
    public static NumberValidator validator = new NumberValidator(0, Threshold.LARGER.maxValue);

    private HorizontalLayout content = null;

    private Slider sliderField;
    private TextField valueField;

    private Threshold threshold = Threshold.TINY;

    /**
     * maxValue only picks the starting band, and the slider spans the whole band. For example, 250
     * gives MEDIUM, so the slider runs from 0 to 1000.
     */
    public SliderField(int maxValue) {
        setInternalValue(0);

        content = new HorizontalLayout();
        content.setSizeFull();
        content.setSpacing(true);

        threshold = Threshold.getThreshold(maxValue);

        sliderField = new Slider(0, threshold.getMaxValue());
        sliderField.setValue(0d);
        sliderField.setWidth(100, Sizeable.Unit.PERCENTAGE);

        sliderField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
        	final int value = (int)(double) sliderField.getValue();
            
            // Returns when the value is already stored, which ends the echo when the text listener
            // sets the slider.
            if (getInternalValue() == value)
            		return;
            	
            	// The band max is exclusive here. Dragging to 1000 in MEDIUM moves to LARGE and
            	// widens the slider to 10000.
            	if (value < threshold.minValue || value >= threshold.maxValue) {
            		threshold = Threshold.getThreshold(value);
            		sliderField.setMax(threshold.maxValue);
            	}
            	
            	final int i = threshold.getValue(value);
            	setInternalValue(i);
            	// Moving the slider to the rounded position fires this listener again, but that
            	// call returns at the equality check.
            	if (i != value)
            		sliderField.setValue((double) i);
            
            	valueField.setValue(Integer.toString(i));
        });

        content.addComponent(sliderField);
        content.setExpandRatio(sliderField, 1);

        valueField = new TextField();
        valueField.setValue("0");
        valueField.setWidth(4, Sizeable.Unit.EM);
        valueField.addValidator(validator);
        valueField.addStyleName("align-right");
        valueField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
        	// Invalid text is ignored, and the previous value stays in place.
        	if (! valueField.isValid())
        		return;
        	
        	final int value = Integer.valueOf(valueField.getValue());
        	if (getInternalValue() == value) 
        		return;
        	
        	// Unlike the slider check, a typed value equal to the band's max stays in the current
        	// band; for example, 1000 in MEDIUM.
        	if (value < threshold.minValue || value > threshold.maxValue) {
        		threshold = Threshold.getThreshold(value);
        		sliderField.setMax(threshold.maxValue);
        	}
        	
        	final int i = threshold.getValue(value);
        	setInternalValue(i);
        	if (i != value)
        		valueField.setValue(Integer.toString(i));
        	
        	sliderField.setValue((double) i);
        	
        });

        content.addComponent(valueField);
    }

    @Override
    public void setValue(Integer value) {
        // Switches the band first so the slider can take the value. The internal value and
        // rounding are left to the controls' listeners, which run when the slider and text are
        // set.
        if (value < threshold.minValue || value > threshold.maxValue) {
            threshold = Threshold.getThreshold(value);
            sliderField.setMax(threshold.maxValue);
        }
        sliderField.setValue((double) value);
        valueField.setValue(value.toString());
    }

    @Override
    protected Component initContent() {
        return content;
    }

    @Override
    public Class<? extends Integer> getType() {
        return Integer.class;
    }
}
