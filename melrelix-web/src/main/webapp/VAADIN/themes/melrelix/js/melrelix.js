/*
 * MelreLix console: the page's half of the calls the server makes.
 *
 * The server registers bc.client.timezone, bc.client.heartbeat, bc.drop.handler and
 * <flow id>_event (Vaadin JavaScript.addFunction adds them to the objects made here), and it calls
 * bc.drag.started/ended, bc.drop.targets.set and bc.terminal.print, defined here.
 */
(function (window, document) {
	'use strict';

	var bc = window.bc = window.bc || {};

	// ------------------------------------------------------------------ client
	// The connection locks itself after a spell without activity; any use of the page (at most
	// one call a period) tells the server the user is still there.
	bc.client = bc.client || {};

	var HEARTBEAT_PERIOD = 30000;
	var lastHeartbeat = 0;

	function activity() {
		var now = Date.now();
		if (now - lastHeartbeat >= HEARTBEAT_PERIOD && typeof bc.client.heartbeat === 'function') {
			lastHeartbeat = now;
			bc.client.heartbeat();
		}
	}

	['mousedown', 'keydown', 'wheel', 'touchstart'].forEach(function (type) {
		document.addEventListener(type, activity, true);
	});

	// ------------------------------------------------------------------ drag and drop
	// A name dragged from the names tree is described by the server (bc.drag.source:
	// {type, value, payload: [{name, value}]}); drop targets are elements whose id the server
	// registered with bc.drop.targets.set(id, {enabled, types: [...], rules: [{name, include,
	// values: [...]}]}). A drop on a target that accepts the source calls bc.drop.handler.
	bc.drag = bc.drag || {};
	bc.drag.source = null;

	bc.drop = bc.drop || {};
	bc.drop.targets = new Map();

	var ALLOWED = 'bc-drop-allowed';
	var OVER = 'bc-drop-over';

	function payloadOf(source) {
		var payload = {};
		(source.payload || []).forEach(function (entry) {
			payload[entry.name] = String(entry.value);
		});
		return payload;
	}

	function accepts(data, source) {
		if (!data || !data.enabled || !source) {
			return false;
		}
		if (data.types && data.types.indexOf(source.type) < 0) {
			return false;
		}
		var payload = payloadOf(source);
		return (data.rules || []).every(function (rule) {
			var value = payload[rule.name];
			var listed = value !== undefined && rule.values.indexOf(value) >= 0;
			return rule.include ? listed : !listed;
		});
	}

	// the registered target an event happened in, if it accepts what is dragged
	function targetOf(event) {
		var element = event.target;
		while (element && element !== document) {
			if (element.id && bc.drop.targets.has(element.id)) {
				return accepts(bc.drop.targets.get(element.id), bc.drag.source) ? element : null;
			}
			element = element.parentNode;
		}
		return null;
	}

	function markTargets(mark) {
		bc.drop.targets.forEach(function (data, id) {
			var element = document.getElementById(id);
			if (element) {
				element.classList.remove(OVER);
				element.classList.toggle(ALLOWED, mark && accepts(data, bc.drag.source));
			}
		});
	}

	bc.drag.started = function () {
		markTargets(true);
	};

	bc.drag.ended = function () {
		bc.drag.source = null;
		markTargets(false);
	};

	bc.drop.targets.set = function (id, data) {
		Map.prototype.set.call(bc.drop.targets, id, data);
		if (bc.drag.source) {
			markTargets(true);
		}
		return bc.drop.targets;
	};

	document.addEventListener('dragover', function (event) {
		var target = targetOf(event);
		if (target) {
			event.preventDefault();
			event.dataTransfer.dropEffect = 'copy';
			target.classList.add(OVER);
		}
	}, true);

	document.addEventListener('dragleave', function (event) {
		var target = targetOf(event);
		if (target && !target.contains(event.relatedTarget)) {
			target.classList.remove(OVER);
		}
	}, true);

	document.addEventListener('drop', function (event) {
		var target = targetOf(event);
		if (target) {
			event.preventDefault();
			event.stopPropagation();
			target.classList.remove(OVER);
			if (typeof bc.drop.handler === 'function') {
				bc.drop.handler(target.id, {
					button: event.button,
					altKey: event.altKey,
					ctrlKey: event.ctrlKey,
					metaKey: event.metaKey,
					shiftKey: event.shiftKey
				});
			}
		}
	}, true);

	// ------------------------------------------------------------------ terminal
	// Adds the html to (or, with replace, puts it in place of) the output label's content and
	// scrolls the output to its last line.
	bc.terminal = bc.terminal || {};

	bc.terminal.print = function (id, html, replace) {
		var output = document.getElementById(id);
		if (!output) {
			return;
		}
		if (replace) {
			output.innerHTML = html;
		} else {
			output.insertAdjacentHTML('beforeend', html);
		}
		var scroller = output.parentNode;
		while (scroller && scroller !== document && !scroller.classList.contains('v-panel-content')) {
			scroller = scroller.parentNode;
		}
		if (scroller && scroller !== document) {
			scroller.scrollTop = scroller.scrollHeight;
			scroller.scrollLeft = 0;
		}
	};

})(window, document);
