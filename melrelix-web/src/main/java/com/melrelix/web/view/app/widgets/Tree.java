/*
 * A typed wrapper over Vaadin's Tree that exposes the TreeGrid it is built around.
 */
package com.melrelix.web.view.app.widgets;

import com.vaadin.ui.TreeGrid;

@SuppressWarnings("serial")
public class Tree<T> extends com.vaadin.ui.Tree {
	@SuppressWarnings("unchecked")
	public TreeGrid<T> getTreeGrid() {
		return (TreeGrid<T>) super.getCompositionRoot();
	}
}
