// Draws the Union's members, the traffic between them and their result streams to the Union.
const memberColors = { approved: '#52c41a', unavailable: '#ff4d4f' };

function drawTopology(container, t) {
  const short = url => url.replace(/^dacp:\/\//, '');
  const nodes = t.members.map(m => ({
    id: m.identity,
    data: { label: short(m.url) + '\n' + m.state, color: memberColors[m.state] || '#bfbfbf' },
  }));
  nodes.push({ id: t.union.identity, data: { label: 'Union', color: '#1677ff' } });
  const edges = t.edges.map((e, i) => ({
    id: 'e' + i, source: e.source, target: e.target,
    data: { label: e.observed ? bytes(e.payload_bytes) : '', dash: 0 },
  })).concat(t.union_edges.map((e, i) => ({
    id: 'u' + i, source: e.source, target: e.target,
    data: { label: e.observed ? bytes(e.payload_bytes) : '', dash: 4 },
  })));
  const graph = new G6.Graph({
    container,
    autoFit: 'view',
    padding: 40,
    animation: false,
    data: { nodes, edges },
    node: { style: { size: 28, fill: d => d.data.color, labelText: d => d.data.label } },
    edge: { style: { endArrow: true, labelText: d => d.data.label, lineDash: d => [d.data.dash, d.data.dash] } },
    layout: { type: 'circular' },
    behaviors: ['drag-canvas', 'zoom-canvas', 'drag-element'],
  });
  graph.render();
  return graph;
}
