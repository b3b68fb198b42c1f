const jobId = new URLSearchParams(location.search).get('id') || '';

load('/api/jobs/' + encodeURIComponent(jobId)).then(job => {
  document.title = 'DACP job ' + (job.name || job.job_id);
  byId('name').textContent = (job.name || '') + ' ' + job.job_id;
  const failure = job.failure ? job.failure.message || job.failure.code || JSON.stringify(job.failure) : '';
  table(byId('summary'), ['State', 'Owner', 'Created', 'Finished', 'Preparation', 'Execution', 'Retries', 'Failure'],
    [[job.state, job.owner, time(job.created_at_ms), time(job.finished_at_ms), duration(job.preparation_duration_ms),
      duration(job.execution_duration_ms), job.retry_count + ' / ' + job.max_retries, failure]]);
  table(byId('steps'), ['Step', 'Operator', 'State', 'Node', 'Inputs'], job.steps.map(s => [s.id, s.operator, s.state,
    s.node, s.inputs.map(i => i.port + ' ← ' + (i.task ? i.task + '.' + i.output_port : i.uri)).join(', ')]));
  showScript(byId('script'), job);
  showPlanning(byId('planning'), job);
  showSubJobs(byId('subjobs'), job);
  showAttempts(byId('attempts'), job);
  drawDag(byId('dag'), job);
}).catch(fail);
