// Stand-in for the DragDropLayouts add-on (fi.jasoft.dragdroplayouts), which no registry serves.
package fi.jasoft.dragdroplayouts.drophandlers;

import com.vaadin.event.Transferable;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptAll;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.shared.ui.dd.HorizontalDropLocation;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;

import fi.jasoft.dragdroplayouts.DDTabSheet;
import fi.jasoft.dragdroplayouts.events.LayoutBoundTransferable;

/**
 * Moves a tab dropped on a tab sheet: within the sheet it reorders the tabs, from another layout
 * it is handled by {@link #handleDropFromLayout(DragAndDropEvent)}.
 */
@SuppressWarnings("serial")
public class DefaultTabSheetDropHandler implements DropHandler {

	public DefaultTabSheetDropHandler() {
	}

	@Override
	public void drop(DragAndDropEvent event) {
		Transferable transferable = event.getTransferable();
		if (!(transferable instanceof LayoutBoundTransferable)) {
			return;
		}
		if (transferable.getSourceComponent() == event.getTargetDetails().getTarget()) {
			handleComponentReordering(event);
		} else {
			handleDropFromLayout(event);
		}
	}

	@Override
	public AcceptCriterion getAcceptCriterion() {
		return AcceptAll.get();
	}

	/**
	 * Moves the dragged tab to the place it was dropped in its own sheet.
	 */
	protected void handleComponentReordering(DragAndDropEvent event) {
		LayoutBoundTransferable transferable = (LayoutBoundTransferable) event.getTransferable();
		DDTabSheet.TabSheetTargetDetails details = (DDTabSheet.TabSheetTargetDetails) event.getTargetDetails();
		TabSheet tabSheet = (TabSheet) details.getTarget();
		Component c = transferable.getComponent();
		TabSheet.Tab tab = tabSheet.getTab(c);
		int idx = details.getOverIndex();
		if (tab == null || idx < 0) {
			return;
		}
		int position = details.getDropLocation() == HorizontalDropLocation.RIGHT ? idx + 1 : idx;
		if (tabSheet.getTabPosition(tab) < position) {
			position--;
		}
		tabSheet.setTabPosition(tab, position);
	}

	/**
	 * Adds a tab dragged from another layout; the default does nothing.
	 */
	protected void handleDropFromLayout(DragAndDropEvent event) {
	}
}
