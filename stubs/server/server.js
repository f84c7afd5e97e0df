// Stand-in for the school communication server (not the real one): it serves the app's settings,
// feeds, strings, content, logins and sponsored banners from data.json, and keeps registrations,
// push ids, logins and the ad log in memory. Node.js with no packages: node server.js [port]
const http = require('http');
const fs = require('fs');
const path = require('path');
const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const port = Number(process.argv[2] || process.env.PORT || 8086);

const registrations = {}; // uuid -> {feed, pushId, serial}
const logins = {};        // uuid -> {feed, username}
const adUsers = {};       // device + ':' + clientId -> userId
const log = [];           // impressions ('i') and clicks ('c')
let nextAdUser = 1;

const feed = (id) => data.feeds.find((f) => f.identifier === id);
const logo = (row) => Object.assign({}, row, { logo: row.logo && fs.readFileSync(path.join(__dirname, 'images', row.logo)).toString('base64') });

function handle(req, url, body) {
  const q = Object.fromEntries(url.searchParams);
  const base = 'http://' + req.headers.host + '/';
  switch (url.pathname) {
    case '/settings':
      if (q.feed) return [200, { settings: data.settings.filter((s) => s.id === Number(q.feed)).map(logo) }];
      if (Number(q.version) === data.version) return [200, { upToDate: true }];
      return [200, { version: data.version, settings: data.settings.map(logo), strings: data.strings,
        feeds: data.feeds.map((f) => Object.assign({ imageURL: base + 'images/' + f.image }, f)) }];
    case '/login': {
      const user = data.users.find((u) => u.feed === body.feed && u.username === body.username && u.password === body.password);
      if (!user) return [401, { error: 'wrong user name or password' }];
      logins[body.uuid] = { feed: body.feed, username: user.username };
      return [200, { name: user.name, email: user.email }];
    }
    case '/register': {
      const f = feed(body.feed);
      if (!f) return [404, { error: 'no such feed' }];
      if (f.secure && !(logins[body.uuid] && logins[body.uuid].feed === f.identifier)) return [403, { error: 'login required' }];
      registrations[body.uuid] = { feed: f.identifier, pushId: body.pushId, serial: 0 };
      return [200, { serial: 0 }];
    }
    case '/deregister':
      if (!registrations[body.uuid]) return [404, { error: 'not registered' }];
      delete registrations[body.uuid];
      return [200, {}];
    case '/user':
      for (const f of body.feeds) if (registrations[f.uuid]) registrations[f.uuid].pushId = body.pushId;
      return [200, {}];
    case '/content': {
      const reg = registrations[q.uuid];
      if (!reg || reg.feed !== Number(q.feed)) return [403, { error: 'not registered' }];
      const items = data.content.filter((c) => c.feed === reg.feed && c.serial > Number(q.serial));
      reg.serial = items.reduce((s, c) => Math.max(s, c.serial), Number(q.serial));
      return [200, { serial: reg.serial, items }];
    }
    case '/ads': {
      const banners = (data.banners[q.type] || []).map((b) => Object.assign({ adUrl: base + 'images/' + b.fileName, adLogUrl: base + 'log' }, b));
      const users = banners.map((b) => {
        const key = q.device + ':' + b.clientId;
        adUsers[key] = adUsers[key] || nextAdUser++;
        return { clientId: b.clientId, userId: adUsers[key] };
      });
      return [200, { banners, users }];
    }
    case '/log':
      log.push(q);
      return [200, {}];
    case '/state':
      return [200, { registrations, logins, log }];
  }
  return [404, { error: 'not found' }];
}

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  if (url.pathname.startsWith('/images/')) {
    const file = path.join(__dirname, 'images', path.basename(url.pathname));
    if (!fs.existsSync(file)) { res.writeHead(404); return res.end(); }
    res.writeHead(200, { 'Content-Type': file.endsWith('.gif') ? 'image/gif' : 'image/png' });
    return res.end(fs.readFileSync(file));
  }
  let text = '';
  req.on('data', (chunk) => { text += chunk; });
  req.on('end', () => {
    let status, answer;
    try {
      [status, answer] = handle(req, url, text ? JSON.parse(text) : {});
    } catch (e) {
      [status, answer] = [400, { error: String(e) }];
    }
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(answer));
  });
}).listen(port, '127.0.0.1', () => console.log('school server stand-in on http://127.0.0.1:' + port + '/'));
