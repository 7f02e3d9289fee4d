// Stand-in for the DragDropLayouts add-on (fi.jasoft.dragdroplayouts), which no registry serves.
// Server side only: the client draws it as Vaadin's own TabSheet, so tabs are not dragged in the
// browser.
package fi.jasoft.dragdroplayouts;

import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.DropTarget;
import com.vaadin.event.dd.TargetDetails;
import com.vaadin.event.dd.TargetDetailsImpl;
import com.vaadin.shared.ui.dd.HorizontalDropLocation;
import com.vaadin.ui.TabSheet;

import fi.jasoft.dragdroplayouts.client.ui.LayoutDragMode;

import java.util.Map;

/**
 * A tab sheet whose tabs can be dragged and dropped.
 */
@SuppressWarnings("serial")
public class DDTabSheet extends TabSheet implements DropTarget {

	private LayoutDragMode dragMode;

	private DropHandler dropHandler;

	public DDTabSheet() {
		super();
	}

	public void setDragMode(LayoutDragMode dragMode) {
		this.dragMode = dragMode;
	}

	public LayoutDragMode getDragMode() {
		return dragMode;
	}

	public void setDropHandler(DropHandler dropHandler) {
		this.dropHandler = dropHandler;
	}

	@Override
	public DropHandler getDropHandler() {
		return dropHandler;
	}

	@Override
	public TargetDetails translateDropTargetDetails(Map<String, Object> clientVariables) {
		return new TabSheetTargetDetails(clientVariables);
	}

	/**
	 * Where on the tab sheet a component was dropped: over which tab, and on which side of it.
	 */
	public class TabSheetTargetDetails extends TargetDetailsImpl {

		public static final String OVER_INDEX = "index";
		public static final String DROP_LOCATION = "hdetail";

		protected TabSheetTargetDetails(Map<String, Object> rawDropData) {
			super(rawDropData, DDTabSheet.this);
		}

		/**
		 * @return the index of the tab the drop was over, -1 if none
		 */
		public int getOverIndex() {
			Object index = getData(OVER_INDEX);
			return index == null ? -1 : Integer.parseInt(index.toString());
		}

		/**
		 * @return the side of the tab the drop was on
		 */
		public HorizontalDropLocation getDropLocation() {
			Object location = getData(DROP_LOCATION);
			return location == null ? null : HorizontalDropLocation.valueOf(location.toString());
		}
	}
}
