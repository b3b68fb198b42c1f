// Shows how the Union planned a job: the planning report, where each step went and the sub-jobs.
function showPlanning(parent, job) {
  parent.replaceChildren();
  el(parent, 'h3', 'Placement decisions');
  table(el(parent, 'div'), ['Step', 'Node', 'Reason', 'Requested source', 'Resolved source'],
    (job.placement_decisions || []).map(d => [d.step, d.node, d.reason, d.requested_source, d.resolved_source]));
  el(parent, 'h3', 'Planning report');
  pre(parent, JSON.stringify(job.planning || {}, null, 2));
}

function showSubJobs(parent, job) {
  table(parent, ['Node', 'State', 'Steps', 'Definition'], (job.sub_jobs || []).map(s => {
    const node = /^https?:\/\//.test(s.web_url || '') ? link(s.web_url, s.node) : s.node;
    let definition = '';
    if (s.definition_yaml) {
      definition = el(null, 'details');
      el(definition, 'summary', 'YAML');
      pre(definition, s.definition_yaml);
    }
    return [node, s.state, s.steps.join(', '), definition];
  }));
}
