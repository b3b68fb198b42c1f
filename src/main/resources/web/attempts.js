// Lists a job's attempts, newest last.
function showAttempts(parent, job) {
  table(parent, ['Attempt', 'Retry', 'State', 'Started', 'Finished', 'Duration', 'Message'],
    (job.attempts || []).map(a => [a.attempt_id, a.retry_index, a.state, time(a.started_at_ms), time(a.finished_at_ms),
      a.finished_at_ms > 0 ? duration(a.finished_at_ms - a.started_at_ms) : '',
      a.message || (a.failure && a.failure.message) || '']));
}
