// Shared by every page: durations and times, element building and JSON loading.
function duration(ms) {
  if (typeof ms !== 'number' || ms < 0) return '';
  if (ms < 1000) return ms + ' ms';
  const s = ms / 1000;
  if (s < 60) return s.toFixed(1) + ' s';
  const m = Math.floor(s / 60);
  if (m < 60) return m + ' min ' + Math.floor(s % 60) + ' s';
  return Math.floor(m / 60) + ' h ' + (m % 60) + ' min';
}

function time(ms) {
  return ms > 0 ? new Date(ms).toLocaleString() : '';
}

function bytes(n) {
  if (!(n > 0)) return '0 B';
  const u = ['B', 'KiB', 'MiB', 'GiB', 'TiB'];
  const i = Math.min(u.length - 1, Math.floor(Math.log(n) / Math.log(1024)));
  return (i ? (n / 1024 ** i).toFixed(1) : n) + ' ' + u[i];
}

function byId(id) {
  return document.getElementById(id);
}

function el(parent, tag, text, cls) {
  const e = document.createElement(tag);
  if (text != null) e.textContent = text;
  if (cls) e.className = cls;
  if (parent) parent.appendChild(e);
  return e;
}

function link(href, text) {
  const a = el(null, 'a', text);
  a.href = href;
  return a;
}

// Replaces parent's content with a table; a cell is a string, a number or an element.
function table(parent, heads, rows) {
  parent.replaceChildren();
  if (!rows.length) return el(parent, 'p', 'None.', 'muted');
  const t = el(parent, 'table');
  const h = el(t, 'tr');
  heads.forEach(x => el(h, 'th', x));
  rows.forEach(r => {
    const tr = el(t, 'tr');
    r.forEach(c => {
      const td = el(tr, 'td');
      if (c instanceof Node) td.appendChild(c);
      else td.textContent = c == null ? '' : String(c);
    });
  });
  return t;
}

function pre(parent, text) {
  return el(parent, 'pre', text || '');
}

function load(url) {
  return fetch(url).then(r => r.json().then(j => {
    if (!r.ok) throw new Error(j.error || 'HTTP ' + r.status);
    return j;
  }));
}

function fail(e) {
  el(byId('main'), 'p', String(e && e.message || e), 'error');
}
