/*
 * Drop targets of the MelreLix console (util/DragDrop.kt). A text field that a name or property
 * is dropped on gets its new value from the server, so the browser must not insert the dragged
 * text itself.
 */
window.bc_drop = window.bc_drop || {
  /**
   * Prepares a drop target. Returns null once done; anything else (the element is not in the page
   * yet) makes the server try again when the element is attached.
   */
  initTarget: function (element) {
    if (!element || !element.isConnected) {
      return false;
    }
    if (!element.__bcDropTarget) {
      element.__bcDropTarget = true;
      element.addEventListener('drop', function (event) {
        event.preventDefault();
      }, true);
    }
    return null;
  }
};
