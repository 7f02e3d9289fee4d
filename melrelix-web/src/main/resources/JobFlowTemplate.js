// Job flow graph (JobFlow): the server fills in the widget id (also the name of the global that
// holds the graph), the node array and the edge array, then changes the graph through
// <id>.nodes, <id>.edges, <id>.data and <id>.network. Text sent through String.format: a
// percent sign is written twice.
(function () {
	var id = 'jf1';
	var previous = window[id];
	if (previous && previous.network) {
		previous.network.destroy();
	}

	var nodes = new vis.DataSet(jf2);
	var edges = new vis.DataSet(jf3);
	var flow = { nodes: nodes, edges: edges, data: { nodes: nodes, edges: edges }, network: null };
	window[id] = flow;

	// node groups: <state>[_calendar][_scheduled]; a calendar draws the box rounder, a schedule
	// draws its border thicker
	var states = {
		success:  { background: '#00b96f', border: '#008f55', font: '#ffffff' },
		error:    { background: '#ff3f50', border: '#c7303e', font: '#ffffff' },
		active:   { background: '#197de1', border: '#1262b3', font: '#ffffff' },
		enabled:  { background: '#e6eef7', border: '#8da9c9', font: '#333333' },
		disabled: { background: '#f2f2f2', border: '#bbbbbb', font: '#999999' },
		bypass:   { background: '#fff1d6', border: '#e8a317', font: '#8a5f00' },
		missing:  { background: '#ffffff', border: '#ff3f50', font: '#ff3f50' }
	};
	function group(state, calendar, scheduled) {
		var colours = states[state];
		return {
			shape: 'box',
			shapeProperties: { borderRadius: calendar ? 12 : 2 },
			borderWidth: scheduled ? 3 : 1,
			color: {
				background: colours.background,
				border: colours.border,
				highlight: { background: colours.background, border: '#000000' }
			},
			font: { color: colours.font }
		};
	}
	var groups = {};
	Object.keys(states).forEach(function (state) {
		groups[state] = group(state, false, false);
		groups[state + '_calendar'] = group(state, true, false);
		groups[state + '_scheduled'] = group(state, false, true);
		groups[state + '_calendar_scheduled'] = group(state, true, true);
	});

	var host = document.getElementById(id);
	if (!host) {
		return;
	}
	var container = host.querySelector('.v-panel-content') || host;

	flow.network = new vis.Network(container, flow.data, {
		width: '100%%',
		height: '100%%',
		groups: groups,
		nodes: { shape: 'box', margin: 8 },
		edges: { arrows: 'to', color: { color: '#8da9c9', highlight: '#197de1' }, smooth: { type: 'cubicBezier' } },
		layout: { hierarchical: { direction: 'UD', sortMethod: 'directed', levelSeparation: 90 } },
		physics: false,
		interaction: { hover: true, selectConnectedEdges: false }
	});

	function send(tag, params) {
		var callback = window[id + '_event'];
		if (typeof callback === 'function') {
			callback(tag, { nodes: params.nodes, edges: params.edges });
		}
	}
	flow.network.on('selectNode', function (params) { send('selectNode', params); });
	flow.network.on('deselectNode', function (params) { send('deselectNode', params); });
	flow.network.on('selectEdge', function (params) {
		if (params.nodes.length === 0) {
			send('selectEdge', params);
		}
	});
})();
