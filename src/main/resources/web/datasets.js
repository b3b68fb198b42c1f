const source = new URLSearchParams(location.search).get('source');

load('/datasets/sources').then(d => {
  table(byId('sources'), ['Source', 'Identity'], d.sources.map(s =>
    [link('/datasets?source=' + encodeURIComponent(s.identity), s.url), s.identity]));
  if (!source) return;
  const s = d.sources.find(x => x.identity === source);
  byId('title').textContent = 'Datasets of ' + (s ? s.url : source);
  return load('/datasets/sources/' + encodeURIComponent(source)).then(m => {
    table(byId('datasets'), ['Name', 'URI', 'Description'], m.datasets.map(x => [x.name, x.uri, x.description]));
  });
}).catch(fail);
