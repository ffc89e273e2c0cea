// Stand-in for the workbench back end, which can't be had here: a small working REST server that
// serves the endpoints ApiService declares, computing every answer from seed.json.
// Run: node stubs/server.js   (port from PORT, default 8080; listens on localhost only)
'use strict';
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');

const DAY = 86400000;
const startOfDay = (t) => { const d = new Date(t); d.setHours(0, 0, 0, 0); return d.getTime(); };
const iso = (t) => { const d = new Date(t - new Date(t).getTimezoneOffset() * 60000); return d.toISOString().slice(0, 19); };
// Seed dates are written "@-N HH:MM" (N days from today), so today's figures stay today's.
function resolveDates(v) {
  if (typeof v === 'string' && v.startsWith('@')) {
    const [, n, hh, mm] = v.match(/^@([-+]?\d+) (\d\d):(\d\d)$/);
    return iso(startOfDay(Date.now()) + Number(n) * DAY + (Number(hh) * 60 + Number(mm)) * 60000);
  }
  if (Array.isArray(v)) return v.map(resolveDates);
  if (v && typeof v === 'object') return Object.fromEntries(Object.entries(v).map(([k, x]) => [k, resolveDates(x)]));
  return v;
}
const db = resolveDates(JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8')));
const time = (s) => new Date(s).getTime();
const tokens = new Map(); // token -> { userId, kind }

class HttpError extends Error { constructor(status, code, message) { super(message); this.status = status; this.code = code; } }
const sum = (list, f) => list.reduce((a, x) => a + f(x), 0);
const count = (list, f) => list.filter(f).length;
const today = () => startOfDay(Date.now());
const isToday = (s) => time(s) >= today() && time(s) < today() + DAY;
const withinDays = (s, n) => time(s) >= today() - (n - 1) * DAY;
const thisMonth = (s) => { const d = new Date(s), n = new Date(); return d.getFullYear() === n.getFullYear() && d.getMonth() === n.getMonth(); };
const byNewest = (a, b) => time(b.createdAt) - time(a.createdAt);
function page(list, q) {
  const p = Math.max(1, Number(q.get('page') || 1)), size = Math.max(1, Number(q.get('size') || 20));
  return { list: list.slice((p - 1) * size, p * size), total: list.length };
}
function need(user, code) {
  if (!user.permissionCodes.includes(code)) throw new HttpError(403, 'forbidden', `没有权限（需要 ${code}）`);
}
const issue = (userId, kind) => { const t = crypto.randomBytes(24).toString('hex'); tokens.set(t, { userId, kind }); return t; };
const profile = (u) => ({ id: u.id, account: u.account, nickname: u.nickname, permissionCodes: u.permissionCodes });
const requestRow = (r) => ({ ...r, account: db.users.find((u) => u.id === r.userId).account });
const paid = (o) => o.status !== 'UNPAID' && o.status !== 'CANCELLED';

function crmWorkbench(u) {
  const mine = (list) => list.filter((x) => x.owner === u.account);
  const customers = mine(db.crm.customers).sort(byNewest);
  const opps = mine(db.crm.opportunities);
  const todos = mine(db.crm.todos).map((t) => ({
    ...t, due: time(t.nextTime) < today() ? 'OVERDUE' : isToday(t.nextTime) ? 'TODAY' : 'UPCOMING',
  })).filter((t) => time(t.nextTime) < today() + 8 * DAY).sort((a, b) => time(a.nextTime) - time(b.nextTime));
  const active = opps.filter((o) => o.status === 'ACTIVE');
  return {
    stats: {
      customers: customers.length,
      weekNew: count(customers, (c) => withinDays(c.createdAt, 7)),
      following: count(customers, (c) => c.status === 'FOLLOWING'),
      deal: count(customers, (c) => c.status === 'DEAL'),
      oppActive: active.length,
      oppAmount: sum(active, (o) => o.amount),
      winAmount: sum(opps.filter((o) => o.status === 'WON'), (o) => o.amount),
      overdue: count(todos, (t) => t.due === 'OVERDUE'),
      today: count(todos, (t) => t.due === 'TODAY'),
      upcoming: count(todos, (t) => t.due === 'UPCOMING'),
    },
    todos,
    opportunities: active,
    customers,
    followUps: mine(db.crm.followUps).sort(byNewest),
  };
}

function adminDashboard(days) {
  const users = db.users;
  const roles = [...new Set(users.map((u) => u.role))];
  return {
    totals: {
      totalUsers: users.length,
      disabledUsers: count(users, (u) => u.status === 'DISABLED'),
      activeUsers: count(users, (u) => u.status === 'ACTIVE'),
      monthActiveUsers: count(users, (u) => withinDays(u.lastActiveAt, 30)),
      todayRegistrations: count(users, (u) => isToday(u.createdAt)),
      weekRegistrations: count(users, (u) => withinDays(u.createdAt, 7)),
    },
    roleDistribution: roles.map((name) => ({ name, count: count(users, (u) => u.role === name) })),
    trend: Array.from({ length: days }, (_, i) => {
      const from = today() - (days - 1 - i) * DAY;
      return { date: iso(from).slice(0, 10), registrations: count(users, (u) => time(u.createdAt) >= from && time(u.createdAt) < from + DAY) };
    }),
  };
}

function omsDashboard() {
  const o = db.oms.orders;
  const styles = new Map();
  for (const x of o.filter(paid)) {
    const s = styles.get(x.styleNo) || { styleNo: x.styleNo, name: (db.oms.products.find((p) => p.styleNo === x.styleNo) || {}).name || x.styleNo, qty: 0, amount: 0 };
    s.qty += x.qty; s.amount += x.amount; styles.set(x.styleNo, s);
  }
  const todays = o.filter((x) => paid(x) && isToday(x.createdAt));
  return {
    orders: {
      total: o.length,
      unpaid: count(o, (x) => x.status === 'UNPAID'),
      toShip: count(o, (x) => x.status === 'TO_SHIP'),
      done: count(o, (x) => x.status === 'DONE'),
      cancelled: count(o, (x) => x.status === 'CANCELLED'),
      afterSale: count(o, (x) => x.status === 'AFTER_SALE'),
    },
    sales: {
      todayOrderCount: todays.length,
      todayQty: sum(todays, (x) => x.qty),
      todayAmount: sum(todays, (x) => x.amount),
      monthAmount: sum(o.filter((x) => paid(x) && thisMonth(x.createdAt)), (x) => x.amount),
      totalAmount: sum(o.filter(paid), (x) => x.amount),
    },
    topStyles: [...styles.values()].sort((a, b) => b.qty - a.qty).slice(0, 5),
  };
}

const has = (q, name) => q.get(name) !== null && q.get(name) !== '';
const routes = {
  'GET /api/auth/me': (u) => profile(u),
  'GET /api/crm/workbench': (u) => { need(u, 'crm:read'); return crmWorkbench(u); },
  'GET /api/nickname-requests/mine/latest': (u) => db.nicknameRequests.filter((r) => r.userId === u.id).sort(byNewest)[0] || null,
  'GET /api/nickname-requests/mine': (u, q) => page(db.nicknameRequests.filter((r) => r.userId === u.id).sort(byNewest).map(requestRow), q),
  'GET /api/nickname-requests': (u, q) => {
    need(u, 'nickname:review');
    return page(db.nicknameRequests.filter((r) => !has(q, 'status') || r.status === q.get('status')).sort(byNewest).map(requestRow), q);
  },
  'GET /api/nickname-requests/pending-count': (u) => { need(u, 'nickname:review'); return { count: count(db.nicknameRequests, (r) => r.status === 'PENDING') }; },
  'GET /api/admin/dashboard': (u, q) => { need(u, 'dashboard:view'); return adminDashboard(Math.min(90, Math.max(1, Number(q.get('days') || 14)))); },
  'GET /api/tms/dashboard': () => {
    const { orders, vehicles, drivers } = db.tms;
    return {
      totalOrders: orders.length,
      pendingOrders: count(orders, (x) => x.status === 'PENDING'),
      inTransitOrders: count(orders, (x) => x.status === 'IN_TRANSIT'),
      completedOrders: count(orders, (x) => x.status === 'COMPLETED'),
      totalVehicles: vehicles.length,
      activeVehicles: count(vehicles, (x) => x.status === 'ACTIVE'),
      idleVehicles: count(vehicles, (x) => x.status === 'IDLE'),
      totalDrivers: drivers.length,
      onDutyDrivers: count(drivers, (x) => x.status === 'ON_DUTY'),
      offDutyDrivers: count(drivers, (x) => x.status === 'OFF_DUTY'),
    };
  },
  'GET /api/tms/orders': () => db.tms.orders,
  'GET /api/tms/vehicles': () => db.tms.vehicles,
  'GET /api/tms/drivers': () => db.tms.drivers,
  'GET /api/wms/dashboard': () => {
    const { warehouses, inventory, stockRecords: rec } = db.wms;
    const qty = (type, when) => sum(rec.filter((r) => r.type === type && when(r.createdAt)), (r) => r.quantity);
    return {
      totalWarehouses: warehouses.length,
      totalSku: new Set(inventory.map((i) => i.sku)).size,
      totalInventory: sum(inventory, (i) => i.quantity),
      lowStockCount: count(inventory, (i) => i.quantity < i.safetyStock),
      inboundToday: qty('INBOUND', isToday),
      outboundToday: qty('OUTBOUND', isToday),
      monthInbound: qty('INBOUND', thisMonth),
      monthOutbound: qty('OUTBOUND', thisMonth),
    };
  },
  'GET /api/wms/warehouses': () => db.wms.warehouses,
  'GET /api/wms/inventory': () => db.wms.inventory,
  'GET /api/wms/stock-records': () => [...db.wms.stockRecords].sort(byNewest),
  'GET /api/oms/dashboard': () => omsDashboard(),
  'GET /api/oms/orders': (u, q) => {
    const kw = q.get('keyword') || '';
    return page(db.oms.orders.filter((o) => (!kw || o.orderNo.includes(kw) || o.customerName.includes(kw))
      && (!has(q, 'status') || o.status === q.get('status')) && (!has(q, 'channel') || o.channel === q.get('channel'))).sort(byNewest), q);
  },
  'GET /api/oms/products': (u, q) => {
    const kw = q.get('keyword') || '';
    return page(db.oms.products.filter((p) => (!kw || p.name.includes(kw) || p.styleNo.includes(kw))
      && (!has(q, 'status') || p.status === q.get('status'))), q);
  },
};

function handle(req, body) {
  const url = new URL(req.url, 'http://localhost');
  const key = `${req.method} ${url.pathname}`;
  if (key === 'POST /api/auth/login') {
    const { account, password } = JSON.parse(body || '{}');
    const u = db.users.find((x) => x.account === account && x.password === password);
    if (!u) throw new HttpError(401, 'bad_credentials', '账号或密码错误');
    if (u.status === 'DISABLED') throw new HttpError(403, 'disabled', '账号已停用');
    return { accessToken: issue(u.id, 'access'), refreshToken: issue(u.id, 'refresh') };
  }
  const bearer = (req.headers.authorization || '').replace(/^Bearer /, '');
  if (key === 'POST /api/auth/logout') {
    const refresh = body ? JSON.parse(body).refreshToken : undefined;
    for (const t of [bearer, refresh]) if (t) tokens.delete(t);
    return null;
  }
  const session = tokens.get(bearer);
  if (!session || session.kind !== 'access') throw new HttpError(401, 'unauthorized', '登录已过期，请重新登录');
  const user = db.users.find((x) => x.id === session.userId);
  const detail = req.method === 'GET' && url.pathname.match(/^\/api\/oms\/orders\/(\d+)$/);
  if (detail) {
    const order = db.oms.orders.find((o) => o.id === Number(detail[1]));
    if (!order) throw new HttpError(404, 'not_found', '订单不存在');
    return order;
  }
  if (!routes[key]) throw new HttpError(404, 'not_found', `没有这个接口：${key}`);
  return routes[key](user, url.searchParams);
}

const server = http.createServer((req, res) => {
  let body = '';
  req.on('data', (c) => { body += c; });
  req.on('end', () => {
    let status = 200, out;
    try { out = handle(req, body); } catch (e) {
      status = e.status || 500; out = { code: e.code || 'server_error', message: e.message };
    }
    if (out === null) { res.writeHead(204); res.end(); return; }
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(out));
  });
});
const port = Number(process.env.PORT || 8080);
server.listen(port, 'localhost', () => console.log(`stub server on http://localhost:${port}/`));
