/*
 * Gives a thin gap between components, as an empty span styled with Styles.SPACE_THIN.
 */
package com.melrelix.web.util

import com.vaadin.flow.component.Component
import com.vaadin.flow.component.html.Span

object Spacer {

    fun thin(): Component = Span().apply { addClassName(Styles.SPACE_THIN) }
}
