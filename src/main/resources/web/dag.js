// Draws a job's steps and the dependencies between them.
const stepColors = { succeeded: '#52c41a', running: '#1677ff', failed: '#ff4d4f', cancelled: '#faad14', skipped: '#d9d9d9' };

function drawDag(container, job) {
  const ids = new Set(job.steps.map(s => s.id));
  const nodes = job.steps.map(s => ({
    id: s.id,
    data: { label: (s.title || s.id) + '\n' + s.operator + '\n' + s.state, color: stepColors[s.state] || '#bfbfbf' },
  }));
  const edges = [];
  job.steps.forEach(s => s.inputs.forEach(i => {
    if (ids.has(i.task)) {
      edges.push({ id: s.id + '/' + i.port, source: i.task, target: s.id, data: { label: i.output_port + ' → ' + i.port } });
    }
  }));
  const graph = new G6.Graph({
    container,
    autoFit: 'view',
    padding: 40,
    animation: false,
    data: { nodes, edges },
    node: {
      type: 'rect',
      style: { size: [150, 54], radius: 6, fill: d => d.data.color, labelText: d => d.data.label, labelPlacement: 'center' },
    },
    edge: { type: 'polyline', style: { endArrow: true, labelText: d => d.data.label } },
    layout: { type: 'antv-dagre', rankdir: 'LR', nodesep: 30, ranksep: 60 },
    behaviors: ['drag-canvas', 'zoom-canvas', 'drag-element'],
  });
  graph.render();
  return graph;
}
