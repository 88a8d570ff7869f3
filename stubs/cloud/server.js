'use strict';
/*
 * Stand-in for the outside servers the app calls over HTTPS (tests only; see README.md):
 * AWS DynamoDB, S3, Cognito Identity, STS, SNS, Lambda (us-east-1) and Twilio's SMS API.
 *
 * One TLS front on 127.0.0.1:443 answers every name listed in ./hosts (a certificate for those
 * names is made at each start, and imported into run/trust.jks for the JVM) and routes by the
 * Host header:
 *   dynamodb.*            -> dynalite, in memory (in-process, local port)
 *   *s3*.amazonaws.com    -> s3rver, bucket example-chatapplication (in-process, local port);
 *                            aws-chunked request bodies are decoded on the way in
 *   cognito-identity.*    -> GetId, GetOpenIdToken
 *   sts.*                 -> AssumeRoleWithWebIdentity (hands out S3RVER/S3RVER keys)
 *   sns.*                 -> endpoints, topics, subscriptions, Publish (kept per endpoint; an
 *                            endpoint ARN CreatePlatformEndpoint never made answers NotFound)
 *   lambda.*              -> the three functions the app calls, each doing its work:
 *                            StatusOnlineFunction {fromNumber, Registered} remembers Registered as
 *                            fromNumber's contacts and publishes {contact, contactArn} to each
 *                            listed user that has an arn; DynamoDBEntry {number, status} sets the
 *                            user's login_status and publishes {contactNumber, status}, and
 *                            updateProfileImage {number, profileImageUrl, thumbnailUrl} stores the
 *                            URLs and publishes {fromNumber, thumbnailURL, profileURL}, both to
 *                            the endpoints of the number's remembered contacts
 *   api.twilio.com        -> POST .../Accounts/SID/SMS/Messages (kept)
 * Anything else is logged to stderr and answered 404.
 *
 * An admin API on http://127.0.0.1:4599 (CLOUD_STUB_ADMIN_PORT) lets tests read what was kept:
 *   GET  /sns/messages?arn=ARN&after=N  messages delivered to endpoint ARN (all if no arn),
 *                                       skipping the first N; each has "message" = the GCM extra
 *                                       "default" the device would get
 *   GET  /sns/endpoints, GET /sns/topics
 *   GET  /twilio/messages?to=NUMBER&after=N
 *   GET  /lambda/invocations?name=FUNCTION&after=N
 *   POST /reset                          empty every store (tables and bucket made again)
 * Replies are JSON {"count": total, "items": [...]}.
 *
 * Prints one line "READY admin=... front=... truststore=... cacert=..." when all listen. Stops on
 * SIGTERM/SIGINT/SIGHUP, or when its standard input (if a pipe) closes.
 * Env: CLOUD_STUB_PORT (front, default 443), CLOUD_STUB_ADMIN_PORT (default 4599),
 * CLOUD_STUB_DEBUG=1 (log every request to stderr).
 */
const fs = require('fs');
const path = require('path');
const http = require('http');
const https = require('https');
const crypto = require('crypto');
const { execFileSync } = require('child_process');
const dynalite = require('dynalite');
const S3rver = require('s3rver');

const HERE = __dirname;
const RUN = path.join(HERE, 'run');
const FRONT_PORT = Number(process.env.CLOUD_STUB_PORT || 443);
const ADMIN_PORT = Number(process.env.CLOUD_STUB_ADMIN_PORT || 4599);
const REGION = 'us-east-1';
const ACCOUNT = '123456789012';
const BUCKET = 'example-chatapplication';
const ACCESS_KEY = 'S3RVER';
const SECRET_KEY = 'S3RVER';

const TABLES = [
  { TableName: 'user', keys: [['number', 'HASH']] },
  { TableName: 'group', keys: [['group_name', 'HASH'], ['member_number', 'RANGE']] },
  { TableName: 'user_device_map', keys: [['number', 'HASH']] },
];

const log = (...a) => process.stderr.write('[cloud-stub] ' + a.join(' ') + '\n');
const uuid = () => crypto.randomUUID();
const esc = (s) => String(s == null ? '' : s).replace(/[<>&'"]/g,
  (c) => ({ '<': '&lt;', '>': '&gt;', '&': '&amp;', "'": '&apos;', '"': '&quot;' }[c]));

// ---------------------------------------------------------------- certificate and trust store
function makeCert() {
  fs.mkdirSync(RUN, { recursive: true });
  const names = fs.readFileSync(path.join(HERE, 'hosts'), 'utf8').split('\n')
    .map((l) => l.replace(/#.*/, '').trim().split(/\s+/).slice(1)).flat().filter(Boolean);
  const key = path.join(RUN, 'key.pem');
  const cert = path.join(RUN, 'cert.pem');
  const jks = path.join(RUN, 'trust.jks');
  execFileSync('openssl', ['req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '2',
    '-keyout', key, '-out', cert, '-subj', '/CN=localhost',
    '-addext', 'subjectAltName=' + [...new Set(names)].map((n) => 'DNS:' + n).join(',')],
  { stdio: ['ignore', 'ignore', 'pipe'] });
  fs.rmSync(jks, { force: true });
  execFileSync('keytool', ['-importcert', '-noprompt', '-alias', 'cloud-stub', '-file', cert,
    '-keystore', jks, '-storetype', 'JKS', '-storepass', 'changeit'],
  { stdio: ['ignore', 'ignore', 'pipe'] });
  return { key: fs.readFileSync(key), cert: fs.readFileSync(cert), jks, certPath: cert };
}

// ---------------------------------------------------------------- helpers
function readBody(req) {
  return new Promise((resolve, reject) => {
    const parts = [];
    req.on('data', (c) => parts.push(c));
    req.on('end', () => resolve(Buffer.concat(parts)));
    req.on('error', reject);
  });
}

function send(res, status, type, body, headers = {}) {
  res.writeHead(status, { 'content-type': type, 'content-length': Buffer.byteLength(body),
    'x-amzn-requestid': uuid(), ...headers });
  res.end(body);
}

const sendJson = (res, status, obj, type = 'application/json', headers) =>
  send(res, status, type, JSON.stringify(obj), headers);

function queryParams(req, body) {
  const p = new URLSearchParams(new URL(req.url, 'http://x').search);
  if (body.length) new URLSearchParams(body.toString('utf8')).forEach((v, k) => p.set(k, v));
  return p;
}

/** Decodes an aws-chunked body ("hex[;chunk-signature=..]\r\n data \r\n" ... "0..\r\n[trailers]\r\n"). */
function decodeAwsChunked(buf) {
  const out = [];
  let i = 0;
  while (i < buf.length) {
    const eol = buf.indexOf('\r\n', i);
    if (eol < 0) break;
    const size = parseInt(buf.slice(i, eol).toString('latin1').split(';')[0], 16);
    if (!size) break;
    out.push(buf.slice(eol + 2, eol + 2 + size));
    i = eol + 2 + size + 2;
  }
  return Buffer.concat(out);
}

function proxy(req, res, body, port, headers, extraReplyHeaders = {}) {
  const up = http.request({ host: '127.0.0.1', port, method: req.method, path: req.url, headers,
    agent: false }, (r) => {
    const headers = { ...r.headers, ...extraReplyHeaders };
    delete headers.connection;
    delete headers['keep-alive'];
    res.writeHead(r.statusCode, headers);
    r.pipe(res);
  });
  up.on('error', (e) => { log('proxy error', req.headers.host, e.message); send(res, 502, 'text/plain', e.message); });
  up.end(body);
}

// ---------------------------------------------------------------- DynamoDB (dynalite)
let ddbServer = null;
let ddbPort = 0;

function ddb(target, payload) {
  const body = JSON.stringify(payload);
  const date = new Date().toISOString().replace(/[-:]|\.\d+/g, '');
  return new Promise((resolve, reject) => {
    const r = http.request({ host: '127.0.0.1', port: ddbPort, method: 'POST', path: '/', agent: false,
      headers: { 'content-type': 'application/x-amz-json-1.0', 'x-amz-target': 'DynamoDB_20120810.' + target,
        'x-amz-date': date, 'content-length': Buffer.byteLength(body),
        authorization: `AWS4-HMAC-SHA256 Credential=${ACCESS_KEY}/${date.slice(0, 8)}/${REGION}/dynamodb/aws4_request, SignedHeaders=host;x-amz-date, Signature=00` } },
    (resp) => readBody(resp).then((b) => {
      const j = b.length ? JSON.parse(b.toString()) : {};
      if (resp.statusCode >= 400) { const e = new Error(j.message || j.__type); e.type = j.__type; reject(e); } else resolve(j);
    }, reject));
    r.on('error', reject);
    r.end(body);
  });
}

async function startDynamo() {
  const server = dynalite({ createTableMs: 0, deleteTableMs: 0, updateTableMs: 0 });
  await new Promise((ok) => server.listen(0, '127.0.0.1', ok));
  const old = ddbServer;
  ddbServer = server;
  ddbPort = server.address().port;
  if (old) old.close();
  for (const t of TABLES) {
    await ddb('CreateTable', { TableName: t.TableName,
      AttributeDefinitions: t.keys.map(([n]) => ({ AttributeName: n, AttributeType: 'S' })),
      KeySchema: t.keys.map(([n, k]) => ({ AttributeName: n, KeyType: k })),
      ProvisionedThroughput: { ReadCapacityUnits: 5, WriteCapacityUnits: 5 } });
  }
}

/** Sets attributes of an existing user item; a missing user is left absent. */
async function updateUser(number, attrs) {
  const names = {}; const values = {}; const sets = [];
  Object.entries(attrs).forEach(([k, v], i) => {
    if (v == null) return;
    names['#a' + i] = k; values[':v' + i] = { S: String(v) }; sets.push(`#a${i} = :v${i}`);
  });
  if (!sets.length || !number) return false;
  try {
    await ddb('UpdateItem', { TableName: 'user', Key: { number: { S: String(number) } },
      UpdateExpression: 'SET ' + sets.join(', '), ConditionExpression: 'attribute_exists(#k)',
      ExpressionAttributeNames: { ...names, '#k': 'number' }, ExpressionAttributeValues: values });
    return true;
  } catch (e) {
    if (!/ConditionalCheckFailed/.test(e.type)) throw e;
    return false;
  }
}

// ---------------------------------------------------------------- S3 (s3rver)
let s3 = null;
let s3Port = 0;

async function startS3() {
  const dir = path.join(RUN, 's3');
  fs.rmSync(dir, { recursive: true, force: true });
  s3 = new S3rver({ address: '127.0.0.1', port: 0, silent: true, directory: dir,
    configureBuckets: [{ name: BUCKET, configs: [] }] });
  s3Port = (await s3.run()).port;
}

function handleS3(req, res, body) {
  const headers = { ...req.headers };
  if (/^STREAMING-/.test(headers['x-amz-content-sha256'] || '')) {
    body = decodeAwsChunked(body);
    headers['x-amz-content-sha256'] = 'UNSIGNED-PAYLOAD';
    delete headers['x-amz-decoded-content-length'];
    delete headers['x-amz-trailer'];
    const enc = (headers['content-encoding'] || '').split(',').map((s) => s.trim())
      .filter((s) => s && s !== 'aws-chunked');
    if (enc.length) headers['content-encoding'] = enc.join(','); else delete headers['content-encoding'];
  }
  delete headers['transfer-encoding'];
  headers['content-length'] = String(body.length);
  proxy(req, res, body, s3Port, headers, { 'x-amz-bucket-region': REGION });
}

// ---------------------------------------------------------------- Cognito Identity, STS
const expiry = () => new Date(Date.now() + 3600 * 1000);

function handleCognito(req, res, body) {
  const op = String(req.headers['x-amz-target'] || '').split('.').pop();
  const p = body.length ? JSON.parse(body.toString()) : {};
  const type = 'application/x-amz-json-1.1';
  const id = p.IdentityId || `${REGION}:${uuid()}`;
  if (op === 'GetId') return sendJson(res, 200, { IdentityId: id }, type);
  if (op === 'GetOpenIdToken') return sendJson(res, 200, { IdentityId: id, Token: 'token-' + id }, type);
  log('cognito: unknown target', op);
  sendJson(res, 400, { __type: 'InvalidParameterException', message: 'unsupported ' + op }, type);
}

function handleSts(req, res, body) {
  const p = queryParams(req, body);
  if (p.get('Action') !== 'AssumeRoleWithWebIdentity') {
    log('sts: unknown action', p.get('Action'));
    return send(res, 400, 'text/xml', `<ErrorResponse><Error><Type>Sender</Type><Code>InvalidAction</Code><Message>unsupported</Message></Error><RequestId>${uuid()}</RequestId></ErrorResponse>`);
  }
  const role = p.get('RoleArn') || '';
  const sess = p.get('RoleSessionName') || 'session';
  send(res, 200, 'text/xml', `<AssumeRoleWithWebIdentityResponse xmlns="https://sts.amazonaws.com/doc/2011-06-15/">
<AssumeRoleWithWebIdentityResult>
<SubjectFromWebIdentityToken>${esc(p.get('WebIdentityToken'))}</SubjectFromWebIdentityToken>
<Audience>${REGION}:pool</Audience>
<AssumedRoleUser><Arn>${esc(role.replace(':iam:', ':sts:').replace(':role/', ':assumed-role/'))}/${esc(sess)}</Arn><AssumedRoleId>AROASTUB:${esc(sess)}</AssumedRoleId></AssumedRoleUser>
<Credentials><SessionToken>session-${uuid()}</SessionToken><SecretAccessKey>${SECRET_KEY}</SecretAccessKey><Expiration>${expiry().toISOString()}</Expiration><AccessKeyId>${ACCESS_KEY}</AccessKeyId></Credentials>
<Provider>cognito-identity.amazonaws.com</Provider>
</AssumeRoleWithWebIdentityResult>
<ResponseMetadata><RequestId>${uuid()}</RequestId></ResponseMetadata>
</AssumeRoleWithWebIdentityResponse>`);
}

// ---------------------------------------------------------------- SNS
let sns;
function resetSns() {
  sns = { endpoints: new Map(), byToken: new Map(), topics: new Map(), deliveries: [] };
}

function entries(p, prefix) {
  const m = {};
  for (let i = 1; p.has(`${prefix}.entry.${i}.key`); i++) m[p.get(`${prefix}.entry.${i}.key`)] = p.get(`${prefix}.entry.${i}.value`);
  return m;
}

function snsReply(res, action, result) {
  send(res, 200, 'text/xml', `<${action}Response xmlns="http://sns.amazonaws.com/doc/2010-03-31/">`
    + `<${action}Result>${result}</${action}Result>`
    + `<ResponseMetadata><RequestId>${uuid()}</RequestId></ResponseMetadata></${action}Response>`);
}

function snsError(res, status, code, message) {
  send(res, status, 'text/xml', `<ErrorResponse xmlns="http://sns.amazonaws.com/doc/2010-03-31/"><Error><Type>Sender</Type>`
    + `<Code>${code}</Code><Message>${esc(message)}</Message></Error><RequestId>${uuid()}</RequestId></ErrorResponse>`);
}

function topicOf(arn) {
  if (!sns.topics.has(arn)) sns.topics.set(arn, { arn, subscriptions: new Map() });
  return sns.topics.get(arn);
}

function deliver(arn, messageId, message, subject, topicArn) {
  sns.deliveries.push({ arn, messageId, message, topicArn: topicArn || null, subject,
    time: new Date().toISOString() });
}

/** Publishes a plain message to an endpoint; answers null, or [status, code, message] of the error. */
function publishToEndpoint(arn, messageId, message, subject) {
  const ep = sns.endpoints.get(arn);
  if (!ep) return [404, 'NotFound', 'Endpoint does not exist'];
  if (ep.attributes.Enabled === 'false') return [400, 'EndpointDisabled', 'Endpoint is disabled'];
  deliver(arn, messageId, message, subject, null);
  return null;
}

function handleSns(req, res, body) {
  const p = queryParams(req, body);
  const action = p.get('Action');
  const attrXml = (a) => Object.entries(a).map(([k, v]) => `<entry><key>${esc(k)}</key><value>${esc(v)}</value></entry>`).join('');
  switch (action) {
    case 'CreatePlatformEndpoint': {
      const token = p.get('Token');
      if (!token) return snsError(res, 400, 'InvalidParameter', 'Invalid parameter: Token');
      let ep = sns.endpoints.get(sns.byToken.get(token));
      if (!ep) {
        const app = (p.get('PlatformApplicationArn') || `arn:aws:sns:${REGION}:${ACCOUNT}:app/GCM/app`).split(':app/')[1] || 'GCM/app';
        const arn = `arn:aws:sns:${REGION}:${ACCOUNT}:endpoint/${app}/` + uuid();
        ep = { arn, attributes: { Enabled: 'true', Token: token } };
        sns.endpoints.set(arn, ep);
        sns.byToken.set(token, arn);
      }
      if (p.get('CustomUserData') != null) ep.attributes.CustomUserData = p.get('CustomUserData');
      Object.assign(ep.attributes, entries(p, 'Attributes'));
      return snsReply(res, action, `<EndpointArn>${esc(ep.arn)}</EndpointArn>`);
    }
    case 'GetEndpointAttributes': {
      const ep = sns.endpoints.get(p.get('EndpointArn'));
      if (!ep) return snsError(res, 404, 'NotFound', 'Endpoint does not exist');
      return snsReply(res, action, `<Attributes>${attrXml(ep.attributes)}</Attributes>`);
    }
    case 'SetEndpointAttributes': {
      const ep = sns.endpoints.get(p.get('EndpointArn'));
      if (!ep) return snsError(res, 404, 'NotFound', 'Endpoint does not exist');
      const a = entries(p, 'Attributes');
      if (a.Token && a.Token !== ep.attributes.Token) {
        sns.byToken.delete(ep.attributes.Token);
        sns.byToken.set(a.Token, ep.arn);
      }
      Object.assign(ep.attributes, a);
      return snsReply(res, action, '');
    }
    case 'CreateTopic': {
      const name = p.get('Name');
      if (!name) return snsError(res, 400, 'InvalidParameter', 'Invalid parameter: Name');
      return snsReply(res, action, `<TopicArn>${esc(topicOf(`arn:aws:sns:${REGION}:${ACCOUNT}:${name}`).arn)}</TopicArn>`);
    }
    case 'Subscribe': {
      const topic = topicOf(p.get('TopicArn'));
      const endpoint = p.get('Endpoint');
      let sub = [...topic.subscriptions.values()].find((s) => s.endpoint === endpoint);
      if (!sub) {
        sub = { arn: topic.arn + ':' + uuid(), endpoint, protocol: p.get('Protocol') };
        topic.subscriptions.set(sub.arn, sub);
      }
      return snsReply(res, action, `<SubscriptionArn>${esc(sub.arn)}</SubscriptionArn>`);
    }
    case 'Publish': {
      const messageId = uuid();
      const text = p.get('Message');
      if (p.get('TargetArn')) {
        const error = publishToEndpoint(p.get('TargetArn'), messageId, text, p.get('Subject'));
        if (error) return snsError(res, ...error);
      } else if (p.get('TopicArn')) {
        const topic = topicOf(p.get('TopicArn'));
        for (const s of topic.subscriptions.values()) {
          const ep = sns.endpoints.get(s.endpoint);
          if (!ep || ep.attributes.Enabled !== 'false') deliver(s.endpoint, messageId, text, p.get('Subject'), topic.arn);
        }
      } else {
        return snsError(res, 400, 'InvalidParameter', 'Invalid parameter: TopicArn or TargetArn');
      }
      return snsReply(res, action, `<MessageId>${messageId}</MessageId>`);
    }
    default:
      log('sns: unknown action', action);
      return snsError(res, 400, 'InvalidAction', 'unsupported action ' + action);
  }
}

// ---------------------------------------------------------------- Lambda
let invocations = [];
let contacts = new Map(); // fromNumber -> the numbers its last StatusOnlineFunction listed

/** The arn of a number's user item, or undefined. */
async function arnOf(number) {
  const item = (await ddb('GetItem', { TableName: 'user', Key: { number: { S: String(number) } } })).Item;
  return item && item.arn && item.arn.S;
}

/** Publishes a packet as a plain message to the endpoint of each given number's user item. */
async function publishTo(numbers, packet) {
  for (const number of numbers) {
    const arn = await arnOf(number);
    if (arn) publishToEndpoint(arn, uuid(), JSON.stringify(packet), null);
  }
}

// Field names are those of the app's request classes (helper/DataEntryInfo, StatusInfo, ProfileImageInfo).
const FUNCTIONS = {
  async StatusOnlineFunction(p) {
    const registered = p.Registered || [];
    contacts.set(p.fromNumber, registered);
    const contactArn = await arnOf(p.fromNumber);
    if (contactArn) await publishTo(registered, { contact: p.fromNumber, contactArn });
    return 'OK';
  },
  async DynamoDBEntry(p) {
    const found = await updateUser(p.number, { login_status: p.status });
    await publishTo(contacts.get(p.number) || [], { contactNumber: p.number, status: p.status });
    return found ? 'OK' : 'NO_USER';
  },
  async updateProfileImage(p) {
    const found = await updateUser(p.number, { profile_image_uri: p.profileImageUrl, thumbnailURL: p.thumbnailUrl });
    await publishTo(contacts.get(p.number) || [], { fromNumber: p.number, thumbnailURL: p.thumbnailUrl, profileURL: p.profileImageUrl });
    return found ? 'OK' : 'NO_USER';
  },
};

async function handleLambda(req, res, body) {
  const m = /^\/2015-03-31\/functions\/([^/]+)\/invocations/.exec(req.url);
  const name = m && decodeURIComponent(m[1]).split(':').pop();
  if (!m || !FUNCTIONS[name]) {
    log('lambda: unknown', req.method, req.url);
    return sendJson(res, 404, { Type: 'User', message: 'Function not found: ' + name }, 'application/json',
      { 'x-amzn-errortype': 'ResourceNotFoundException' });
  }
  let payload = null;
  try { payload = body.length ? JSON.parse(body.toString()) : null; } catch (e) { payload = body.toString(); }
  const result = await FUNCTIONS[name](payload || {});
  invocations.push({ name, payload, result, time: new Date().toISOString() });
  sendJson(res, 200, result, 'application/json', { 'x-amz-executed-version': '$LATEST' });
}

// ---------------------------------------------------------------- Twilio
let sms = [];

function handleTwilio(req, res, body) {
  const m = /^\/2010-04-01\/Accounts\/([^/]+)\/SMS\/Messages(?:\?|$)/.exec(req.url);
  if (!m || req.method !== 'POST') {
    log('twilio: unknown', req.method, req.url);
    return send(res, 404, 'text/plain', 'not found');
  }
  const auth = /^Basic (.+)$/.exec(req.headers.authorization || '');
  if (!auth) {
    return send(res, 401, 'application/xml', '<TwilioResponse><RestException><Code>20003</Code><Message>Authenticate</Message><Status>401</Status></RestException></TwilioResponse>');
  }
  const p = queryParams(req, body);
  const msg = { sid: 'SM' + crypto.randomBytes(16).toString('hex'), account_sid: m[1],
    auth_user: Buffer.from(auth[1], 'base64').toString().split(':')[0],
    to: p.get('To'), from: p.get('From'), body: p.get('Body'), status: 'queued',
    date_created: new Date().toUTCString() };
  sms.push(msg);
  const uri = `/2010-04-01/Accounts/${m[1]}/SMS/Messages/${msg.sid}`;
  send(res, 201, 'application/xml', `<?xml version="1.0" encoding="UTF-8"?>\n<TwilioResponse><SMSMessage><Sid>${msg.sid}</Sid>`
    + `<DateCreated>${msg.date_created}</DateCreated><AccountSid>${esc(m[1])}</AccountSid><To>${esc(msg.to)}</To>`
    + `<From>${esc(msg.from)}</From><Body>${esc(msg.body)}</Body><Status>queued</Status><Uri>${esc(uri)}</Uri></SMSMessage></TwilioResponse>`);
}

// ---------------------------------------------------------------- front
async function front(req, res) {
  const host = String(req.headers.host || '').replace(/:\d+$/, '').toLowerCase();
  if (process.env.CLOUD_STUB_DEBUG) log(req.method, host, req.url, req.headers['x-amz-target'] || '', req.headers['x-amz-content-sha256'] || '');
  try {
    const body = await readBody(req);
    if (/^dynamodb\./.test(host)) {
      const headers = { ...req.headers, 'content-length': String(body.length) };
      delete headers['transfer-encoding'];
      return proxy(req, res, body, ddbPort, headers);
    }
    if (/(^|\.)s3([-.][a-z0-9-]+)?\.amazonaws\.com$/.test(host)) return handleS3(req, res, body);
    if (/^cognito-identity\./.test(host)) return handleCognito(req, res, body);
    if (/^sts\./.test(host)) return handleSts(req, res, body);
    if (/^sns\./.test(host)) return handleSns(req, res, body);
    if (/^lambda\./.test(host)) return await handleLambda(req, res, body);
    if (host === 'api.twilio.com') return handleTwilio(req, res, body);
    log('no route for', req.method, host, req.url);
    send(res, 404, 'text/plain', 'no stand-in for ' + host);
  } catch (e) {
    log('error on', req.method, host, req.url, e.stack);
    if (!res.headersSent) send(res, 500, 'text/plain', String(e.message));
  }
}

// ---------------------------------------------------------------- admin API
function list(res, items, q) {
  const after = Number(q.get('after') || 0);
  sendJson(res, 200, { count: items.length, items: items.slice(after) });
}

async function admin(req, res) {
  const u = new URL(req.url, 'http://x');
  const q = u.searchParams;
  try {
    switch (u.pathname) {
      case '/sns/messages':
        return list(res, sns.deliveries.filter((d) => !q.get('arn') || d.arn === q.get('arn')), q);
      case '/sns/endpoints':
        return list(res, [...sns.endpoints.values()], q);
      case '/sns/topics':
        return list(res, [...sns.topics.values()].map((t) => ({ arn: t.arn, subscriptions: [...t.subscriptions.values()] })), q);
      case '/twilio/messages':
        return list(res, sms.filter((s) => !q.get('to') || s.to === q.get('to')), q);
      case '/lambda/invocations':
        return list(res, invocations.filter((i) => !q.get('name') || i.name === q.get('name')), q);
      case '/reset':
        resetSns(); sms = []; invocations = []; contacts = new Map();
        await startDynamo();
        s3.reset(); await s3.configureBuckets();
        return sendJson(res, 200, { reset: true });
      default:
        return send(res, 404, 'text/plain', 'unknown admin path');
    }
  } catch (e) {
    log('admin error', e.stack);
    send(res, 500, 'text/plain', String(e.message));
  }
}

// ---------------------------------------------------------------- start / stop
async function main() {
  const tls = makeCert();
  resetSns();
  await startDynamo();
  await startS3();
  const frontServer = https.createServer({ key: tls.key, cert: tls.cert }, front);
  frontServer.keepAliveTimeout = 30000;
  const adminServer = http.createServer(admin);
  await new Promise((ok, ko) => frontServer.once('error', ko).listen(FRONT_PORT, '127.0.0.1', ok));
  await new Promise((ok, ko) => adminServer.once('error', ko).listen(ADMIN_PORT, '127.0.0.1', ok));

  const stop = (why) => {
    log('stopping:', why);
    for (const s of [frontServer, adminServer, ddbServer]) { try { s.close(); s.closeAllConnections && s.closeAllConnections(); } catch (e) { /* closing */ } }
    try { s3.close(); } catch (e) { /* closing */ }
    process.exit(0);
  };
  for (const sig of ['SIGTERM', 'SIGINT', 'SIGHUP']) process.on(sig, () => stop(sig));
  let stdinPipe = false;
  try { const st = fs.fstatSync(0); stdinPipe = st.isFIFO() || st.isSocket(); } catch (e) { /* no stdin */ }
  if (stdinPipe) {
    process.stdin.on('end', () => stop('stdin closed')).on('close', () => stop('stdin closed')).resume();
  }
  process.stdout.write(`READY admin=http://127.0.0.1:${ADMIN_PORT} front=https://127.0.0.1:${FRONT_PORT}`
    + ` truststore=${tls.jks} cacert=${tls.certPath}\n`);
}

main().catch((e) => { log('failed to start:', e.stack || e); process.exit(1); });
