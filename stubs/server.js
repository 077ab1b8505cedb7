// Stand-in for the chat backend. One loopback HTTP port serves the
// REST paths the widget calls, socket.io (Socket.IO v4 / Engine.IO v4), Centrifugo's unidirectional SSE
// endpoint (/connection/uni_sse, for sse_switch "1"), the OSS form upload and the uploaded files, and an
// operator interface under /_operator/ for tests and the example app.
// State (per license: plugin info, visitors, tokens, conversations with their messages, uploads) lives
// in memory. Start: node stubs/server.js --port 8790 --info stubs/widget-info.json  (prints LISTENING <port>)
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

const args = process.argv.slice(2);
const option = (name, fallback) => (args.includes(name) ? args[args.indexOf(name) + 1] : fallback);
const port = Number(option('--port', '8790'));
const infoFile = option('--info', path.join(__dirname, 'widget-info.json'));
const defaultInfo = JSON.parse(fs.readFileSync(infoFile, 'utf8'));

const state = {
  info: new Map(), // license -> plugin info data
  userIndex: new Map(), // license + "\n" + "u:<user_id>" | "g:<guest_id>" -> chat_user_id
  convs: new Map(), // chat_user_id -> conversation (user fields, messages, assignment, ...)
  tokens: new Map(), // token -> chat_user_id
  centrifugoTokens: new Map(), // Centrifugo connection token -> chat_user_id
  sseStreams: new Map(), // Centrifugo channel -> open uni_sse responses
  newest: new Map(), // license -> chat_user_id of its last create-user
  uploads: new Map(), // object key -> { license, bytes, type, name }
  seq: 0,
  nextUserId: 1000,
};

const now = () => Date.now();
const newToken = () => crypto.randomBytes(16).toString('hex');
const roomOf = (conv) => `${conv.license}:${conv.chat_user_id}`;
const channelOf = (conv) => `chat:${roomOf(conv)}`;
const sseFrame = (res, push) => res.write(`data: ${JSON.stringify(push)}\n\n`);

// A push to the visitor: socket.io room, and Centrifugo channel publication once sse-connect was called.
function push(conv, event, data) {
  io.to(roomOf(conv)).emit(event, JSON.stringify({ data }));
  if (!conv.sse_connected) return;
  for (const res of state.sseStreams.get(channelOf(conv)) || []) sseFrame(res, { channel: channelOf(conv), pub: { data: { event, data } } });
}

// Centrifugo uni_sse: connect command from cf_connect (GET) or the JSON body (POST); {} pings every 25 s.
function openSseStream(req, res, connect) {
  const conv = state.convs.get(state.centrifugoTokens.get(connect.token));
  if (!conv) return send(res, 401, { code: 401, msg: 'invalid token' });
  const channel = channelOf(conv);
  res.writeHead(200, { 'Content-Type': 'text/event-stream', 'Cache-Control': 'no-cache', Connection: 'keep-alive' });
  sseFrame(res, { connect: { client: crypto.randomUUID(), version: '0.0.0 stand-in', subs: { [channel]: {} }, ping: 25, session: crypto.randomUUID() } });
  if (!state.sseStreams.has(channel)) state.sseStreams.set(channel, new Set());
  state.sseStreams.get(channel).add(res);
  const ping = setInterval(() => res.write('data: {}\n\n'), 25000);
  res.on('close', () => {
    clearInterval(ping);
    state.sseStreams.get(channel).delete(res);
  });
}

function createConversation(license, chatUserId) {
  const id = chatUserId || String(++state.nextUserId);
  if (/^\d+$/.test(id)) state.nextUserId = Math.max(state.nextUserId, Number(id));
  const conv = {
    license, chat_user_id: id, user_id: '', guest_id: '', user_name: '', email: '', phone: '', data: {},
    created: now(), messages: [], assignment: null, human_service: false, sse_connected: false, events: [],
    queue: { status: '0', show_queue: 0, queue_count: 0 },
  };
  state.convs.set(id, conv);
  return conv;
}

// Conversation of a call: its token, else its chat_user_id (a token never seen is adopted for it).
function conversationOf(token, chatUserId, license) {
  const known = token && state.tokens.get(token);
  if (known) return state.convs.get(known);
  if (!chatUserId || chatUserId === '0') return null;
  const conv = state.convs.get(chatUserId) || createConversation(license || '', chatUserId);
  if (token) state.tokens.set(token, conv.chat_user_id);
  return conv;
}

// The license's conversation named by chat_user_id, else the one of its last create-user.
function operatorConversation(license, chatUserId) {
  if (chatUserId) {
    const conv = state.convs.get(String(chatUserId));
    return conv && (!license || conv.license === license) ? conv : null;
  }
  return state.convs.get(state.newest.get(license || '')) || null;
}

function storeVisitorMessage(conv, send) {
  const cMid = (send.client_expand_info && send.client_expand_info.c_m_id) || '';
  const known = cMid && conv.messages.find((m) => m.sender_type === '1' && m.client_expand_info.c_m_id === cMid);
  if (known) return known;
  const message = {
    sequence_id: String(++state.seq), sender_type: '1', msg_type: String(send.msg_type),
    content: { msg: typeof send.message === 'string' ? send.message : JSON.stringify(send.message) },
    send_time: now(), chat_user_id: conv.chat_user_id, is_withdraw: '0', read_time: 0,
    client_expand_info: { c_m_id: cMid },
  };
  conv.messages.push(message);
  return message;
}

function agentReply(conv, body) {
  const agent = conv.assignment || {};
  const message = {
    sequence_id: String(++state.seq), sender_type: '2', msg_type: String(body.msg_type || '1'),
    content: { msg: String(body.text) }, send_time: now(), chat_user_id: conv.chat_user_id,
    sender_name: body.sender_name || agent.nickname || '', sender_avatar: body.sender_avatar || agent.avatar || '',
    is_withdraw: '0', read_time: 0,
  };
  conv.messages.push(message);
  push(conv, 'receive-message', message);
  return message;
}

function assign(conv, body) {
  conv.assignment = { sys_user_id: String(body.sys_user_id), nickname: String(body.nickname || ''), avatar: String(body.avatar || '') };
  const notice = {
    notice_type: Number(body.notice_type || 1), push_time: now(),
    notice: { chat_user_id: conv.chat_user_id, ...conv.assignment, sys_user_avatar: conv.assignment.avatar },
  };
  push(conv, 'sdk-receive-notice', notice);
  return notice;
}

// Realtime events, shared by socket.io and POST /chat/chat-msg/event; returns the answer object.
function handleEvent(conv, event, payload, via) {
  conv.events.push({ event, payload, via, time: now() });
  switch (event) {
    case 'send-message':
      return { code: 0, data: { message: storeVisitorMessage(conv, payload) } };
    case 'read-message': {
      const upTo = payload.sequence_id ? Number(payload.sequence_id) : Infinity;
      for (const m of conv.messages) {
        if (m.sender_type !== '1' && !m.read_time && Number(m.sequence_id) <= upTo) m.read_time = now();
      }
      return { code: 0, data: {} };
    }
    case 'human-service':
      conv.human_service = true;
      return { code: 0, data: {} };
    case 'like':
    case 'evalution': {
      // Stored on the message it names; a rating of an unknown message is refused.
      const m = conv.messages.find((x) => String(x.sequence_id) === String(payload.sequence_id));
      if (m && event === 'like') m.like_result = String(payload.like_result ?? '');
      if (m && event === 'evalution') m.evalution = { score: Number(payload.score), comment: String(payload.comment ?? '') };
      return { code: 0, data: event === 'like' ? {} : { error_code: m ? 0 : 1 } };
    }
    default: // open-frame, stream-stop, join-room, leave-room: logged only
      return { code: 0, data: {} };
  }
}

// Lists: direction_type "1" = older than sequence_id, "2" = newer; ascending sequence order.
function listMessages(conv, p, unreadOnly) {
  let list = conv ? conv.messages : [];
  if (unreadOnly) list = list.filter((m) => m.sender_type !== '1' && !m.read_time);
  if (p.sequence_id) {
    const cursor = Number(p.sequence_id);
    list = list.filter((m) => (p.direction_type === '2' ? Number(m.sequence_id) > cursor : Number(m.sequence_id) < cursor));
  }
  const limit = Number(p.limit || 0);
  if (limit > 0) list = p.direction_type === '2' && p.sequence_id ? list.slice(0, limit) : list.slice(-limit);
  return list;
}

function createUser(p) {
  const license = p.plugin_id || '';
  const ident = p.user_id ? `u:${p.user_id}` : p.guest_id ? `g:${p.guest_id}` : '';
  const knownId = ident && state.userIndex.get(`${license}\n${ident}`);
  const conv = knownId ? state.convs.get(knownId) : createConversation(license);
  if (ident) state.userIndex.set(`${license}\n${ident}`, conv.chat_user_id);
  for (const key of ['user_id', 'guest_id', 'user_name', 'email', 'phone', 'app_token', 'source_url', 'ua', 'language']) {
    if (p[key]) conv[key] = p[key];
  }
  if (p.data) conv.data = JSON.parse(Buffer.from(p.data, 'base64').toString('utf8'));
  const token = newToken();
  state.tokens.set(token, conv.chat_user_id);
  state.newest.set(license, conv.chat_user_id);
  return { token, is_new_user: knownId ? '0' : '1', chat_user_id: conv.chat_user_id };
}

function parseMultipart(body, contentType) {
  const boundary = Buffer.from(`--${/boundary="?([^";]+)"?/.exec(contentType)[1]}`);
  const parts = {};
  let start = body.indexOf(boundary);
  while (start >= 0) {
    const next = body.indexOf(boundary, start + boundary.length);
    if (next < 0) break;
    const part = body.subarray(start + boundary.length + 2, next - 2); // skip CRLF after delimiter and before next
    const split = part.indexOf('\r\n\r\n');
    const head = part.subarray(0, split).toString('utf8');
    const name = /name="([^"]*)"/.exec(head)[1];
    const filename = /filename="([^"]*)"/.exec(head);
    const type = /content-type:\s*([^\r\n]+)/i.exec(head);
    parts[name] = { data: part.subarray(split + 4), filename: filename && filename[1], type: type && type[1] };
    start = next;
  }
  return parts;
}

// Query keys plus form or JSON body keys (body wins).
function paramsOf(url, body, contentType) {
  const p = Object.fromEntries(url.searchParams);
  if (!body.length) return p;
  if (contentType.startsWith('application/json')) return { ...p, ...JSON.parse(body.toString('utf8')) };
  if (contentType.startsWith('application/x-www-form-urlencoded')) {
    return { ...p, ...Object.fromEntries(new URLSearchParams(body.toString('utf8'))) };
  }
  return p;
}

function send(res, status, json) {
  const text = JSON.stringify(json);
  res.writeHead(status, { 'Content-Type': 'application/json', 'Content-Length': Buffer.byteLength(text) });
  res.end(text);
}
const ok = (res, data) => send(res, 200, { code: 0, data });
const notFound = (res, msg) => send(res, 404, { code: 404, msg: msg || 'not found' });

function route(req, res, body) {
  const url = new URL(req.url, 'http://127.0.0.1');
  const contentType = req.headers['content-type'] || '';
  const key = `${req.method} ${url.pathname}`;
  if (req.method === 'POST' && url.pathname === '/oss') {
    const parts = parseMultipart(body, contentType);
    const objectKey = parts.key.data.toString('utf8');
    const license = (/^plugin\/([^/]+)\//.exec(objectKey) || [])[1] || '';
    state.uploads.set(objectKey, { license, bytes: parts.file.data, type: parts.file.type, name: parts.file.filename });
    res.writeHead(204);
    return res.end();
  }
  if (req.method === 'GET' && url.pathname.startsWith('/oss/')) {
    const upload = state.uploads.get(decodeURIComponent(url.pathname.slice('/oss/'.length)));
    if (!upload) return notFound(res);
    res.writeHead(200, { 'Content-Type': upload.type || 'application/octet-stream', 'Content-Length': upload.bytes.length });
    return res.end(upload.bytes);
  }
  const p = paramsOf(url, body, contentType);
  const conv = () => conversationOf(p.login_token, p.chat_user_id, p.plugin_id);
  switch (key) {
    case 'GET /plugin/info':
      return ok(res, state.info.get(p.plugin_id || '') || defaultInfo);
    case 'POST /chat/msg-user/create-user':
      return ok(res, createUser(p));
    case 'POST /chat/msg-user/update-user': {
      const c = conversationOf(p.token, p.chat_user_id, p.plugin_id);
      if (c && p.email) c.email = p.email;
      return ok(res, {});
    }
    case 'GET /user/assign-info': {
      const c = conv();
      return ok(res, (c && c.assignment) || {});
    }
    case 'GET /user/plugin-queue-status': {
      const c = conv();
      return ok(res, c ? c.queue : { status: '0', show_queue: 0, queue_count: 0 });
    }
    case 'GET /chat/chat-msg/unread-msg-list-v2':
      return ok(res, { messages: listMessages(conv(), p, true) });
    case 'GET /chat/chat-msg/recent-msg-list-v2':
      return ok(res, { messages: listMessages(conv(), p, false) });
    case 'POST /chat/chat-msg/event': {
      const c = conv();
      if (!c) return send(res, 200, { code: 401, msg: 'unknown conversation' });
      return send(res, 200, handleEvent(c, p.event, typeof p.data === 'string' ? JSON.parse(p.data) : p.data || {}, 'http'));
    }
    case 'POST /chat/chat-msg/send-message': {
      const c = conv();
      if (!c) return send(res, 200, { code: 401, msg: 'unknown conversation' });
      const nested = typeof p.data === 'string' ? JSON.parse(p.data) : p.data;
      return send(res, 200, handleEvent(c, 'send-message', nested && typeof nested === 'object' ? nested : p, 'http-send'));
    }
    case 'POST /chat/chat-msg/centrifugo-token':
    case 'POST /chat/chat-msg/sse-connect':
    case 'POST /chat/chat-msg/sse-disconnect': {
      const c = conv();
      if (!c) return send(res, 200, { code: 401, msg: 'unknown conversation' });
      c.events.push({ event: url.pathname.slice('/chat/chat-msg/'.length), payload: p, via: 'http', time: now() });
      if (key.endsWith('/sse-connect') || key.endsWith('/sse-disconnect')) {
        c.sse_connected = key.endsWith('/sse-connect');
        return ok(res, {});
      }
      const token = newToken();
      state.centrifugoTokens.set(token, c.chat_user_id);
      return ok(res, { token, channels: [channelOf(c)] });
    }
    case 'GET /connection/uni_sse':
    case 'POST /connection/uni_sse':
      return openSseStream(req, res, req.method === 'GET' ? JSON.parse(p.cf_connect || '{}') : p);
    case 'POST /chat/chat-auto/trigger':
    case 'POST /chat/chat-auto/user/trigger': {
      const c = conv();
      if (c) {
        c.events.push({ event: url.pathname.slice(1), payload: p, via: 'http', time: now() });
        const data = p.data && /^\s*\{/.test(p.data) ? JSON.parse(p.data) : {};
        if (data.email) c.email = data.email;
      }
      return ok(res, {});
    }
    case 'POST /sys/company/plugin/get-oss-config':
      return ok(res, {
        path: `${String(p.module_path || `plugin/${p.plugin_id}`).replace(/\/$/, '')}/`, dews: '3',
        sts_config: { access_key_id: 'x', access_key_secret: 'x', expiration: '2099-12-31T00:00:00Z', security_token: 'x' },
      });
    // Operator interface (never called by the widget).
    case 'POST /_operator/reply':
    case 'POST /_operator/assign': {
      const c = operatorConversation(p.license, p.chat_user_id);
      if (!c) return notFound(res, 'no such conversation');
      if (key === 'POST /_operator/reply') return ok(res, agentReply(c, p));
      return ok(res, assign(c, p));
    }
    case 'PUT /_operator/plugin-info':
      state.info.set(p.license || '', JSON.parse(body.toString('utf8')));
      return ok(res, state.info.get(p.license || ''));
    case 'GET /_operator/messages':
    case 'GET /_operator/conversation': {
      const c = operatorConversation(p.license, p.chat_user_id);
      if (!c) return notFound(res, 'no such conversation');
      if (key === 'GET /_operator/messages') return ok(res, { chat_user_id: c.chat_user_id, messages: c.messages });
      return ok(res, c);
    }
    default:
      return notFound(res);
  }
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (chunk) => chunks.push(chunk));
  req.on('end', () => {
    try {
      route(req, res, Buffer.concat(chunks));
    } catch (error) {
      console.error(`${req.method} ${req.url}: ${error.stack}`);
      send(res, 400, { code: 400, msg: String(error.message) });
    }
  });
});

const io = new Server(server);
io.on('connection', (socket) => {
  const q = socket.handshake.query;
  const conv = conversationOf(q.login_token, q.chat_user_id, q.plugin_id);
  if (conv) socket.join(roomOf(conv));
  socket.onAny((event, payload, ...rest) => {
    const ack = typeof rest[rest.length - 1] === 'function' ? rest[rest.length - 1] : () => {};
    if (!conv) return ack(JSON.stringify({ code: 401, msg: 'socket not bound to a conversation' }));
    let data = {};
    try {
      data = typeof payload === 'string' ? JSON.parse(payload) : payload || {};
    } catch (error) {
      return ack(JSON.stringify({ code: 400, msg: String(error.message) }));
    }
    if (event === 'join-room') socket.join(roomOf(conv));
    if (event === 'leave-room') socket.leave(roomOf(conv));
    ack(JSON.stringify(handleEvent(conv, event, data, 'socket')));
  });
});

server.listen(port, '127.0.0.1', () => console.log(`LISTENING ${server.address().port}`));
// Test helpers start it with --watch-stdin so it ends with the JVM that started it.
if (args.includes('--watch-stdin')) process.stdin.on('end', () => process.exit(0)).resume();
process.on('SIGTERM', () => process.exit(0));
