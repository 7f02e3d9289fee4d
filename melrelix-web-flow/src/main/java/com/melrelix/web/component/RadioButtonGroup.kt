package com.melrelix.web.component

import com.vaadin.flow.component.HasSize

/**
 * Radio buttons whose group can be sized.
 */
class RadioButtonGroup<T> : com.vaadin.flow.component.radiobutton.RadioButtonGroup<T>(), HasSize
