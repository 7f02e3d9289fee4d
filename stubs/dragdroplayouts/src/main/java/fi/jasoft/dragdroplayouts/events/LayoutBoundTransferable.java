// Stand-in for the DragDropLayouts add-on (fi.jasoft.dragdroplayouts), which no registry serves.
package fi.jasoft.dragdroplayouts.events;

import com.vaadin.event.TransferableImpl;
import com.vaadin.ui.Component;

import java.util.Map;

/**
 * What is dragged out of a layout: the dragged component and the layout it came from.
 */
@SuppressWarnings("serial")
public class LayoutBoundTransferable extends TransferableImpl {

	public static final String COMPONENT = "component";

	public LayoutBoundTransferable(Component sourceComponent, Map<String, Object> rawVariables) {
		super(sourceComponent, rawVariables);
	}

	/**
	 * @return the dragged component
	 */
	public Component getComponent() {
		return (Component) getData(COMPONENT);
	}
}
