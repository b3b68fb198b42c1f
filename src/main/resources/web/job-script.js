// Shows the job definition the Union ran and its execution policy.
function showScript(parent, job) {
  parent.replaceChildren();
  el(parent, 'h3', 'Job YAML');
  pre(parent, job.job_yaml);
  if (job.submitted_job_yaml && job.submitted_job_yaml !== job.job_yaml) {
    el(parent, 'h3', 'Submitted job YAML');
    pre(parent, job.submitted_job_yaml);
  }
  el(parent, 'h3', 'Execution policy');
  pre(parent, job.policy_yaml);
}
