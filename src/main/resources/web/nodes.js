load('/api/topology').then(t => {
  byId('summary').textContent = 'Traffic of the ' + t.job_count + ' most recent jobs (latest attempt), as of ' +
    time(t.at_ms) + '. Union ' + t.union.identity;
  const names = {};
  t.members.forEach(m => { names[m.identity] = m.url; });
  names[t.union.identity] = 'Union';
  table(byId('members'), ['Member', 'State', 'Identity', 'Jobs', 'Observed'], t.members.map(m =>
    [m.url, m.state, m.identity, t.participation[m.identity], time(m.observed_at_ms)]));
  table(byId('edges'), ['From', 'To', 'Payload', 'Observed', 'Active samples'],
    t.edges.concat(t.union_edges).map(e => [names[e.source], names[e.target], bytes(e.payload_bytes),
      e.observed ? 'yes' : 'no', e.samples.filter(s => s.active).length]));
  drawTopology(byId('graph'), t);
}).catch(fail);
