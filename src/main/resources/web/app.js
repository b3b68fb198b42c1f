const jobHeads = ['Job', 'State', 'Created', 'Preparation', 'Execution', 'Job id'];
const jobRow = j => [link('/job?id=' + encodeURIComponent(j.job_id), j.name || j.job_id), j.state,
  time(j.created_at_ms), duration(j.preparation_duration_ms), duration(j.execution_duration_ms), j.job_id];

function overview() {
  load('/api/overview').then(o => {
    byId('union').textContent = o.union_id;
    byId('summary').textContent = o.flight_uri + ' · ' + o.active_jobs + ' active, ' +
      o.succeeded_jobs + ' succeeded, ' + o.job_count + ' held (limit ' + o.job_limit + ')';
    table(byId('members'), ['Member', 'State', 'Identity', 'Observed'],
      o.members.map(m => [m.url, m.state, m.identity, time(m.observed_at_ms)]));
    table(byId('jobs'), jobHeads, o.jobs.map(jobRow));
  }).catch(fail);
}

const limit = 20;
let offset = 0;

function history() {
  load('/api/history?offset=' + offset + '&limit=' + limit).then(h => {
    table(byId('history'), jobHeads, h.jobs.map(jobRow));
    byId('newer').disabled = offset === 0;
    byId('older').disabled = h.jobs.length < limit;
  }).catch(fail);
}

byId('newer').addEventListener('click', () => { offset = Math.max(0, offset - limit); history(); });
byId('older').addEventListener('click', () => { offset += limit; history(); });
overview();
history();
setInterval(overview, 5000);
