/*
 * The job flow graph of the MelreLix console (component/JobFlow.kt), drawn with vis.js 4.16.1
 * (js/vis-4.16.1.melrelix.js). Nodes are jobs, edges the conditions between them; a node's group
 * gives its state (disabled, bypass, active, enabled, success, error, missing), with "_calendar"
 * when the job has a calendar and "_scheduled" when it has schedules.
 */
window.bc_jobFlow = window.bc_jobFlow || (function () {
  var colors = {
    disabled: { background: '#E0E0E0', border: '#9E9E9E', font: '#616161' },
    bypass: { background: '#FFF3C4', border: '#E0B000', font: '#5C4A00' },
    active: { background: '#CCE5FF', border: '#1676F3', font: '#0B3D80' },
    enabled: { background: '#FFFFFF', border: '#1676F3', font: '#1A1A1A' },
    success: { background: '#D5F5E6', border: '#00B96F', font: '#00522F' },
    error: { background: '#FFE0E3', border: '#FF3F50', font: '#8A0010' },
    missing: { background: '#FFFFFF', border: '#FF3F50', font: '#8A0010' }
  };

  var groups = {};
  Object.keys(colors).forEach(function (name) {
    var color = colors[name];
    [['', {}], ['_calendar', { borderDashes: [6, 3] }], ['_scheduled', { borderRadius: 12 }],
      ['_calendar_scheduled', { borderDashes: [6, 3], borderRadius: 12 }]].forEach(function (suffix) {
      groups[name + suffix[0]] = {
        color: {
          background: color.background, border: color.border,
          highlight: { background: color.background, border: '#000000' },
          hover: { background: color.background, border: '#000000' }
        },
        font: { color: color.font },
        borderWidth: suffix[0] === '' ? 1 : 2,
        shapeProperties: suffix[1]
      };
    });
  });

  return {
    /**
     * Draws an empty or given graph in the container; returns the data sets and the network, so
     * the server can change them. Selections are sent to the container's server side.
     */
    createNetwork: function (containerId, nodes, edges) {
      var container = document.getElementById(containerId);
      var data = { nodes: new vis.DataSet(nodes), edges: new vis.DataSet(edges) };
      var options = {
        groups: groups,
        nodes: { shape: 'box', font: { face: 'Roboto, sans-serif', size: 14 } },
        edges: { arrows: 'to', color: { color: '#808080' }, smooth: { type: 'cubicBezier', forceDirection: 'horizontal' } },
        layout: { hierarchical: { direction: 'LR', sortMethod: 'directed', levelSeparation: 180 } },
        physics: false,
        interaction: { hover: true, tooltipDelay: 300 }
      };
      var network = new vis.Network(container, data, options);
      var send = function (event, params) {
        if (container.$server) {
          container.$server.handleEvent(event, params);
        }
      };
      network.on('selectNode', function (params) { send('selectNode', params.nodes); });
      network.on('deselectNode', function (params) { send('deselectNode', params.nodes); });
      network.on('selectEdge', function (params) {
        // Selecting a node also selects its edges; only an edge picked on its own counts.
        if (params.nodes.length === 0) {
          send('selectEdge', params.edges);
        }
      });
      return { data: data, network: network };
    }
  };
})();
