/*
 * Reports the modifier keys held down (Alt, Ctrl, Shift) to the server through the given
 * element's modifiersChanged, each time one of them changes (util/Modifiers.kt).
 */
window.bc_modifiers = function (element) {
  if (!element || element.__bcModifiers) {
    return;
  }
  element.__bcModifiers = true;
  var state = { alt: false, control: false, shift: false };
  var update = function (event) {
    var next = {
      alt: !!(event && event.altKey),
      control: !!(event && event.ctrlKey),
      shift: !!(event && event.shiftKey)
    };
    if (next.alt !== state.alt || next.control !== state.control || next.shift !== state.shift) {
      state = next;
      if (element.$server) {
        element.$server.modifiersChanged(next.alt, next.control, next.shift);
      }
    }
  };
  window.addEventListener('keydown', update, true);
  window.addEventListener('keyup', update, true);
  // Keys released while the window had no focus are not seen, so leaving it clears them.
  window.addEventListener('blur', function () { update(null); });
};
