// Stand-in for the DragDropLayouts add-on (fi.jasoft.dragdroplayouts), which no registry serves.
package fi.jasoft.dragdroplayouts.client.ui;

/**
 * How a layout's children may be dragged.
 */
public enum LayoutDragMode {
	/** The dragged component is shown as a copy while it is dragged. */
	CLONE
}
