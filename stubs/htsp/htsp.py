#!/usr/bin/env python3
"""Stand-in for a Tvheadend server's HTSP interface (binary HTSP over TCP), as app.ixvevik
(HtspConnection, HtspClient, HtspBackend, HtspFileInputStream) and the playback's subscription
data source (app.playback.ItemListFragment) talk to it. Every answer is computed from your data
file, the clock and the request; the timers and rules you make in the app change the data file (it
is rewritten after every change, so try the example on a copy of example.json).

Usage: python3 stubs/htsp/htsp.py DATA.json [PORT]   (listens on 127.0.0.1, port 9982 by default)
In the app a type-2048 source gives host htsp://127.0.0.1, port PORT, authentication on and a
username/password from DATA.json ("users" empty: no authentication asked).

Wire format: each message is a 4-byte big-endian length and a field map; a field is type (1 map,
2 s64 little-endian, 3 string, 4 bytes, 5 list), name length, 4-byte big-endian value length, name,
value. Methods answered (a request's "seq" comes back in its reply):
  hello (a fresh 32-byte challenge), authenticate (digest = SHA-1(password + challenge); a wrong
  one gets noaccess), enableAsyncMetadata (then tagAdd, channelAdd, dvrEntryAdd, autorecEntryAdd,
  timerecEntryAdd for everything, and initialSyncCompleted), getSysTime, getEvents (channelId,
  maxTime), addDvrEntry (eventId, or channelId/title/start/stop), updateDvrEntry, cancelDvrEntry,
  deleteDvrEntry, addAutorecEntry, updateAutorecEntry, deleteAutorecEntry, addTimerecEntry,
  updateTimerecEntry, deleteTimerecEntry (each change is sent to every connection with async
  metadata as a ...Add/Update/Delete message), subscribe / unsubscribe / subscriptionSpeed /
  subscriptionSeek (subscriptionStart, then the channel's stream file in muxpkt payloads at its
  byte rate, looping; a seek sends subscriptionSkip and goes on from that time; unsubscribe sends
  subscriptionStop), fileOpen ("dvrfile/ID": a recording's file, "imagecache/N": an image of
  "images") / fileRead / fileSeek / fileClose.

Data file (JSON; file paths relative to it; times are epoch seconds, "HH:MM" = today local time,
"YYYY-MM-DD HH:MM", or "+MIN"/"-MIN" = minutes from when the stand-in read the file; a stop
before its start means the next day; daysOfWeek: bit 0 Monday ... bit 6 Sunday):
{
  "server": {"name": "Tvheadend", "version": "4.3", "capabilities": ["timeshift"]},
  "users": [{"username": "demo", "password": "secret"}],
  "tags": [{"id": 1, "name": "News", "index": 1}],
  "channels": [{"id": 1, "number": "1", "name": "News One", "tags": [1], "icon": "imagecache/1",
                "stream": "media/news1.ts", "rate": 16000}],  (rate: bytes per second; a WAV
                                                 file's own rate by default, else 500000)
  "images": {"1": "media/logo.png"},
  "events": [{"id": 1001, "channel": 1, "start": "+0", "stop": "+60", "title": "News",
              "subtitle": "", "description": "", "contentType": 32, "seasonNumber": 1,
              "episodeNumber": 3, "image": ""}],
  "padding": {"startExtra": 2, "stopExtra": 5},               (minutes, for new timers)
  "dvr": [{"id": 1, "channel": 1, "eventId": 0, "title": "Old Film", "subtitle": "",
           "description": "", "start": "-180", "stop": "-90", "startExtra": 0, "stopExtra": 0,
           "enabled": true, "contentType": 16, "file": "media/film.ts", "autorecId": "",
           "timerecId": ""}],      (state: scheduled before its start, then recording, then
                                    completed with the entry's "file", else the channel's stream)
  "autorecs": [{"id": "a1", "name": "News", "title": "News", "channel": 1, "daysOfWeek": 127,
                "startExtra": 0, "stopExtra": 0, "enabled": true}],
  "timerecs": [{"id": "r1", "name": "Late", "title": "Late", "channel": 1, "daysOfWeek": 127,
                "start": "23:00", "stop": "23:30", "enabled": true}]     (start/stop: time of day)
}
Enabled autorec rules schedule the coming events of their channel (any, with channel 0) whose
title holds the rule's title, on their days; time rules schedule their next occurrence.
"""
import datetime
import hashlib
import os
import socket
import struct
import sys
import threading
import time
import uuid

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
from standin import LOCK, Data, port, secs  # noqa: E402

DATA = {}
LOADED = time.time()
CONNECTIONS = []


# ---- wire format ----

def enc_value(value):
    if isinstance(value, dict):
        return 1, b''.join(enc_field(k, v) for k, v in value.items())
    if isinstance(value, bool):
        value = int(value)
    if isinstance(value, int):
        if value < 0:
            return 2, struct.pack('<q', value)
        out = b''
        while value:
            out += bytes([value & 0xFF])
            value >>= 8
        return 2, out
    if isinstance(value, str):
        return 3, value.encode('utf-8')
    if isinstance(value, (bytes, bytearray)):
        return 4, bytes(value)
    if isinstance(value, list):
        return 5, b''.join(enc_field('', v) for v in value)
    raise TypeError(value)


def enc_field(name, value):
    kind, body = enc_value(value)
    name = name.encode('utf-8')
    return bytes([kind, len(name)]) + struct.pack('>I', len(body)) + name + body


def encode(msg):
    body = b''.join(enc_field(k, v) for k, v in msg.items() if v is not None)
    return struct.pack('>I', len(body)) + body


def decode(data):
    out, items, i = {}, [], 0
    while i + 6 <= len(data):
        kind, nlen = data[i], data[i + 1]
        vlen = struct.unpack('>I', data[i + 2:i + 6])[0]
        name = data[i + 6:i + 6 + nlen].decode('utf-8', 'replace')
        raw = data[i + 6 + nlen:i + 6 + nlen + vlen]
        i += 6 + nlen + vlen
        if kind == 1:
            value = decode(raw)[0]
        elif kind == 2:
            value = int.from_bytes(raw, 'little', signed=len(raw) == 8) if raw else 0
        elif kind == 3:
            value = raw.decode('utf-8', 'replace')
        elif kind == 5:
            value = decode(raw)[1]
        elif kind == 7:
            value = bool(raw and raw[0])
        else:
            value = raw
        out[name] = value
        items.append(value)
    return out, items


# ---- data ----

def when(value):
    """Epoch seconds of a data-file time."""
    if isinstance(value, str) and value.strip()[:1] in '+-':
        return int(LOADED + float(value) * 60)
    return secs(value)


def minutes_of_day(value):
    if isinstance(value, str) and ':' in value and value[:1] not in '+-':
        h, m = value.split(':')
        return int(h) * 60 + int(m)
    return int(value)


def load():
    global DATA
    DATA = Data.load(('tags', 'channels', 'events', 'dvr', 'autorecs', 'timerecs'))
    for item in DATA['events'] + DATA['dvr']:
        item['start'] = when(item['start'])
        item['stop'] = when(item['stop'])
        if item['stop'] < item['start']:
            item['stop'] += 86400
    for rule in DATA['timerecs']:
        rule['start'] = minutes_of_day(rule['start'])
        rule['stop'] = minutes_of_day(rule['stop'])
    apply_rules(save_after=False)
    Data.save()


def find(items, key):
    for item in items:
        if str(item.get('id')) == str(key):
            return item
    return None


def channel_msg(ch, method='channelAdd'):
    number = str(ch.get('number', '0'))
    major, _, minor = number.partition('.')
    now = time.time()
    current = [e for e in DATA['events'] if e['channel'] == ch['id'] and e['start'] <= now < e['stop']]
    return {'method': method, 'channelId': ch['id'], 'channelNumber': int(major or 0),
            'channelNumberMinor': int(minor) if minor else None, 'channelName': ch.get('name', ''),
            'channelIcon': ch.get('icon') or None, 'eventId': current[0]['id'] if current else None,
            'tags': [t for t in ch.get('tags', [])], 'services': [{'name': ch.get('name', ''), 'type': 'SDTV'}]}


def tag_msg(tag, method='tagAdd'):
    return {'method': method, 'tagId': tag['id'], 'tagName': tag.get('name', ''),
            'tagIndex': tag.get('index', 0),
            'members': [c['id'] for c in DATA['channels'] if tag['id'] in c.get('tags', [])]}


def entry_file(entry):
    if entry.get('file'):
        return Data.file(entry['file'])
    ch = find(DATA['channels'], entry.get('channel'))
    return Data.file(ch.get('stream')) if ch else None


def entry_state(entry):
    now = time.time()
    start = entry['start'] - 60 * entry.get('startExtra', 0)
    stop = entry['stop'] + 60 * entry.get('stopExtra', 0)
    if now < start:
        return 'scheduled'
    path = entry_file(entry)
    has_file = bool(path) and os.path.isfile(path) and entry.get('enabled', True)
    if now < stop:
        return 'recording' if has_file else 'missed'
    return 'completed' if has_file else 'missed'


def dvr_msg(entry, method='dvrEntryAdd'):
    state = entry_state(entry)
    msg = {'method': method, 'id': entry['id'], 'channel': entry.get('channel'),
           'eventId': entry.get('eventId') or None, 'title': entry.get('title', ''),
           'subtitle': entry.get('subtitle', ''), 'description': entry.get('description', ''),
           'summary': entry.get('summary', ''), 'start': entry['start'], 'stop': entry['stop'],
           'startExtra': entry.get('startExtra', 0), 'stopExtra': entry.get('stopExtra', 0),
           'enabled': 1 if entry.get('enabled', True) else 0, 'state': state,
           'contentType': entry.get('contentType'), 'image': entry.get('image') or None,
           'autorecId': entry.get('autorecId') or None, 'timerecId': entry.get('timerecId') or None}
    if state in ('recording', 'completed'):
        path = entry_file(entry)
        msg['path'] = path
        msg['dataSize'] = os.path.getsize(path)
    return msg


def rule_msg(rule, method):
    msg = {'method': method, 'id': rule['id'], 'enabled': 1 if rule.get('enabled', True) else 0,
           'name': rule.get('name', ''), 'title': rule.get('title', ''), 'channel': rule.get('channel'),
           'daysOfWeek': rule.get('daysOfWeek', 127)}
    for key in ('startExtra', 'stopExtra', 'start', 'stop'):
        if key in rule:
            msg[key] = rule[key]
    return msg


def event_msg(ev):
    msg = {'eventId': ev['id'], 'channelId': ev['channel'], 'start': ev['start'], 'stop': ev['stop'],
           'title': ev.get('title', '')}
    for key in ('subtitle', 'summary', 'description', 'contentType', 'seasonNumber', 'episodeNumber',
                'image', 'ageRating', 'starRating'):
        if ev.get(key) not in (None, ''):
            msg[key] = ev[key]
    return msg


def broadcast(msg):
    for conn in list(CONNECTIONS):
        if conn.async_enabled:
            conn.send(msg)


def next_dvr_id():
    return max([e['id'] for e in DATA['dvr']] + [0]) + 1


def new_entry(channel, title, start, stop, **extra):
    padding = DATA.get('padding', {})
    entry = {'id': next_dvr_id(), 'channel': channel, 'title': title, 'start': start, 'stop': stop,
             'startExtra': padding.get('startExtra', 0), 'stopExtra': padding.get('stopExtra', 0),
             'enabled': True}
    entry.update({k: v for k, v in extra.items() if v is not None})
    DATA['dvr'].append(entry)
    broadcast(dvr_msg(entry))
    return entry


def on_day(mask, moment):
    return mask in (0, None) or bool(mask & (1 << datetime.datetime.fromtimestamp(moment).weekday()))


def apply_rules(save_after=True):
    """Schedules what the enabled autorec and time rules ask for and is not scheduled yet."""
    now = time.time()
    changed = False
    for rule in DATA['autorecs']:
        if not rule.get('enabled', True):
            continue
        for ev in DATA['events']:
            if ev['start'] <= now or (rule.get('channel') and ev['channel'] != rule['channel']):
                continue
            if rule.get('title', '').lower() not in ev.get('title', '').lower():
                continue
            if not on_day(rule.get('daysOfWeek', 127), ev['start']):
                continue
            if any(e.get('eventId') == ev['id'] for e in DATA['dvr']):
                continue
            new_entry(ev['channel'], ev.get('title', ''), ev['start'], ev['stop'], eventId=ev['id'],
                      autorecId=rule['id'], startExtra=rule.get('startExtra'),
                      stopExtra=rule.get('stopExtra'), contentType=ev.get('contentType'),
                      description=ev.get('description'))
            changed = True
    for rule in DATA['timerecs']:
        if not rule.get('enabled', True) or any(e.get('timerecId') == rule['id'] and e['stop'] > now
                                                for e in DATA['dvr']):
            continue
        midnight = datetime.datetime.combine(datetime.date.today(), datetime.time()).timestamp()
        for day in range(8):
            start = int(midnight + day * 86400 + rule['start'] * 60)
            stop = int(midnight + day * 86400 + rule['stop'] * 60)
            if stop <= start:
                stop += 86400
            if stop > now and on_day(rule.get('daysOfWeek', 127), start):
                new_entry(rule.get('channel'), rule.get('title') or rule.get('name', ''), start, stop,
                          timerecId=rule['id'], startExtra=0, stopExtra=0)
                changed = True
                break
    if changed and save_after:
        Data.save()


# ---- subscriptions ----

class Subscription(threading.Thread):
    def __init__(self, conn, sid, channel, path, rate):
        super().__init__(daemon=True)
        self.conn, self.sid, self.channel, self.path, self.rate = conn, sid, channel, path, rate
        self.offset = 0
        self.speed = 100
        self.stopped = False
        self.cond = threading.Condition()

    def seek(self, time_us, absolute):
        with self.cond:
            target = time_us * self.rate // 1000000 + (0 if absolute else self.offset)
            self.offset = max(0, min(target, os.path.getsize(self.path)))
            self.conn.send({'method': 'subscriptionSkip', 'subscriptionId': self.sid,
                            'time': self.offset * 1000000 // self.rate, 'absolute': 1})

    def run(self):
        chunk = max(188, (self.rate // 10) // 188 * 188)
        with open(self.path, 'rb') as f:
            while not self.stopped:
                with self.cond:
                    if self.speed <= 0:
                        self.cond.wait(0.2)
                        continue
                    f.seek(self.offset)
                    data = f.read(chunk)
                    if not data:
                        self.offset = 0
                        continue
                    pts = self.offset * 1000000 // self.rate
                    self.offset += len(data)
                    speed = self.speed
                self.conn.send({'method': 'muxpkt', 'subscriptionId': self.sid, 'stream': 1,
                                'frametype': ord('I'), 'pts': pts, 'dts': pts,
                                'duration': len(data) * 1000000 // self.rate, 'payload': data})
                time.sleep(len(data) / self.rate * 100 / speed)


def stream_rate(path, channel):
    if channel.get('rate'):
        return int(channel['rate'])
    with open(path, 'rb') as f:
        head = f.read(32)
    if head[:4] == b'RIFF' and head[8:12] == b'WAVE':
        return struct.unpack('<I', head[28:32])[0]
    return 500000


# ---- connections ----

class Connection(threading.Thread):
    def __init__(self, sock):
        super().__init__(daemon=True)
        self.sock = sock
        self.wlock = threading.Lock()
        self.challenge = b''
        self.user = None
        self.async_enabled = False
        self.subs = {}
        self.files = {}

    def send(self, msg):
        try:
            with self.wlock:
                self.sock.sendall(encode(msg))
        except OSError:
            pass

    def recv(self, n):
        buf = b''
        while len(buf) < n:
            part = self.sock.recv(n - len(buf))
            if not part:
                raise EOFError
            buf += part
        return buf

    def run(self):
        CONNECTIONS.append(self)
        try:
            while True:
                length = struct.unpack('>I', self.recv(4))[0]
                msg = decode(self.recv(length))[0]
                method = msg.get('method', '')
                handler = getattr(self, 'm_' + method, None)
                users = DATA.get('users', [])
                if handler is None:
                    reply = {'error': 'Invalid method'}
                elif users and self.user is None and method not in ('hello', 'authenticate'):
                    reply = {'noaccess': 1, 'error': 'Access denied'}
                else:
                    with LOCK:
                        reply = handler(msg)
                if reply is False:  # answered by the handler itself
                    continue
                print('htsp:', method, {k: v for k, v in msg.items() if k not in ('method', 'digest')},
                      '->', reply.get('error', 'ok') if reply else 'ok', flush=True)
                reply = dict(reply or {})
                if 'seq' in msg:
                    reply['seq'] = msg['seq']
                self.send(reply)
                if method == 'enableAsyncMetadata' and self.async_enabled:
                    with LOCK:
                        self.initial_sync()
        except (EOFError, OSError):
            pass
        finally:
            for sub in self.subs.values():
                sub.stopped = True
            CONNECTIONS.remove(self)
            self.sock.close()

    def initial_sync(self):
        for tag in DATA['tags']:
            self.send(tag_msg(tag))
        for ch in DATA['channels']:
            self.send(channel_msg(ch))
        for entry in DATA['dvr']:
            self.send(dvr_msg(entry))
        for rule in DATA['autorecs']:
            self.send(rule_msg(rule, 'autorecEntryAdd'))
        for rule in DATA['timerecs']:
            self.send(rule_msg(rule, 'timerecEntryAdd'))
        self.send({'method': 'initialSyncCompleted'})

    # -- session --
    def m_hello(self, msg):
        self.challenge = os.urandom(32)
        server = DATA.get('server', {})
        return {'htspversion': min(34, msg.get('htspversion', 34)), 'servername': server.get('name', 'Tvheadend'),
                'serverversion': server.get('version', '4.3'), 'servercapability': server.get('capabilities', []),
                'challenge': self.challenge, 'webroot': ''}

    def m_authenticate(self, msg):
        for user in DATA.get('users', []):
            digest = hashlib.sha1(user['password'].encode('utf-8') + self.challenge).digest()
            if user['username'] == msg.get('username') and msg.get('digest') == digest:
                self.user = user['username']
                return {}
        return {'noaccess': 1}

    def m_enableAsyncMetadata(self, msg):
        self.async_enabled = True
        return {}

    def m_getSysTime(self, msg):
        offset = int(datetime.datetime.now().astimezone().utcoffset().total_seconds() // 60)
        return {'time': int(time.time()), 'timezone': -offset, 'gmtoffset': offset}

    def m_getEvents(self, msg):
        now = time.time()
        events = [e for e in DATA['events'] if e['stop'] > now
                  and ('channelId' not in msg or e['channel'] == msg['channelId'])
                  and ('maxTime' not in msg or e['start'] <= msg['maxTime'])]
        events.sort(key=lambda e: e['start'])
        return {'events': [event_msg(e) for e in events]}

    # -- timers --
    def m_addDvrEntry(self, msg):
        if msg.get('eventId'):
            ev = find(DATA['events'], msg['eventId'])
            if ev is None:
                return {'success': 0, 'error': 'Event does not exist'}
            entry = new_entry(ev['channel'], ev.get('title', ''), ev['start'], ev['stop'], eventId=ev['id'],
                              subtitle=ev.get('subtitle'), description=ev.get('description'),
                              contentType=ev.get('contentType'), image=ev.get('image'))
        else:
            if find(DATA['channels'], msg.get('channelId')) is None or 'start' not in msg or 'stop' not in msg:
                return {'success': 0, 'error': 'Channel does not exist' if 'start' in msg else 'Invalid arguments'}
            entry = new_entry(msg['channelId'], msg.get('title', ''), msg['start'], msg['stop'],
                              description=msg.get('description'), startExtra=msg.get('startExtra'),
                              stopExtra=msg.get('stopExtra'))
        Data.save()
        return {'success': 1, 'id': entry['id']}

    def m_updateDvrEntry(self, msg):
        entry = find(DATA['dvr'], msg.get('id'))
        if entry is None:
            return {'success': 0, 'error': 'User does not have access'}
        for key in ('title', 'subtitle', 'description', 'start', 'stop', 'startExtra', 'stopExtra'):
            if key in msg:
                entry[key] = msg[key]
        if 'enabled' in msg:
            entry['enabled'] = bool(msg['enabled'])
        Data.save()
        broadcast(dvr_msg(entry, 'dvrEntryUpdate'))
        return {'success': 1}

    def m_cancelDvrEntry(self, msg):
        entry = find(DATA['dvr'], msg.get('id'))
        if entry is None:
            return {'success': 0, 'error': 'User does not have access'}
        if entry_state(entry) == 'recording':
            entry['stop'], entry['stopExtra'] = int(time.time()), 0
            broadcast(dvr_msg(entry, 'dvrEntryUpdate'))
        else:
            DATA['dvr'].remove(entry)
            broadcast({'method': 'dvrEntryDelete', 'id': entry['id']})
        Data.save()
        return {'success': 1}

    def m_deleteDvrEntry(self, msg):
        entry = find(DATA['dvr'], msg.get('id'))
        if entry is None:
            return {'success': 0, 'error': 'User does not have access'}
        DATA['dvr'].remove(entry)
        Data.save()
        broadcast({'method': 'dvrEntryDelete', 'id': entry['id']})
        return {'success': 1}

    def add_rule(self, msg, kind):
        if find(DATA['channels'], msg.get('channelId')) is None and msg.get('channelId'):
            return {'success': 0, 'error': 'Channel does not exist'}
        rule = {'id': uuid.uuid4().hex, 'enabled': True, 'name': msg.get('name', ''),
                'title': msg.get('title', ''), 'channel': msg.get('channelId', 0),
                'daysOfWeek': msg.get('daysOfWeek', 127)}
        for key in ('startExtra', 'stopExtra', 'start', 'stop'):
            if key in msg:
                rule[key] = msg[key]
        if kind == 'timerec' and ('start' not in rule or 'stop' not in rule):
            return {'success': 0, 'error': 'Invalid arguments'}
        DATA[kind + 's'].append(rule)
        broadcast(rule_msg(rule, kind + 'EntryAdd'))
        apply_rules(save_after=False)
        Data.save()
        return {'success': 1, 'id': rule['id']}

    def update_rule(self, msg, kind):
        rule = find(DATA[kind + 's'], msg.get('id'))
        if rule is None:
            return {'success': 0, 'error': 'User does not have access'}
        for key in ('name', 'title', 'daysOfWeek', 'startExtra', 'stopExtra', 'start', 'stop'):
            if key in msg:
                rule[key] = msg[key]
        if 'channelId' in msg:
            rule['channel'] = msg['channelId']
        if 'enabled' in msg:
            rule['enabled'] = bool(msg['enabled'])
        broadcast(rule_msg(rule, kind + 'EntryUpdate'))
        apply_rules(save_after=False)
        Data.save()
        return {'success': 1}

    def delete_rule(self, msg, kind):
        rule = find(DATA[kind + 's'], msg.get('id'))
        if rule is None:
            return {'success': 0, 'error': 'User does not have access'}
        DATA[kind + 's'].remove(rule)
        for entry in [e for e in DATA['dvr'] if e.get(kind + 'Id') == rule['id'] and entry_state(e) == 'scheduled']:
            DATA['dvr'].remove(entry)
            broadcast({'method': 'dvrEntryDelete', 'id': entry['id']})
        broadcast({'method': kind + 'EntryDelete', 'id': rule['id']})
        Data.save()
        return {'success': 1}

    def m_addAutorecEntry(self, msg):
        return self.add_rule(msg, 'autorec')

    def m_updateAutorecEntry(self, msg):
        return self.update_rule(msg, 'autorec')

    def m_deleteAutorecEntry(self, msg):
        return self.delete_rule(msg, 'autorec')

    def m_addTimerecEntry(self, msg):
        return self.add_rule(msg, 'timerec')

    def m_updateTimerecEntry(self, msg):
        return self.update_rule(msg, 'timerec')

    def m_deleteTimerecEntry(self, msg):
        return self.delete_rule(msg, 'timerec')

    # -- streaming --
    def m_subscribe(self, msg):
        ch = find(DATA['channels'], msg.get('channelId'))
        sid = msg.get('subscriptionId')
        if ch is None or sid is None:
            return {'error': 'Channel does not exist' if sid is not None else 'Invalid arguments'}
        path = Data.file(ch.get('stream'))
        if not path or not os.path.isfile(path):
            return {'error': 'No stream file for this channel'}
        sub = Subscription(self, sid, ch, path, stream_rate(path, ch))
        self.subs[sid] = sub
        reply = {}
        timeshift = 'timeshift' in DATA.get('server', {}).get('capabilities', [])
        if timeshift and msg.get('timeshiftPeriod'):
            reply['timeshiftPeriod'] = msg['timeshiftPeriod']
        self.send(dict(reply, seq=msg.get('seq')))
        self.send({'method': 'subscriptionStart', 'subscriptionId': sid,
                   'streams': [{'index': 1, 'type': 'MPEGTS' if path.endswith('.ts') else 'FILE'}],
                   'sourceinfo': {'service': ch.get('name', ''), 'mux': os.path.basename(path)}})
        print('htsp: subscribe', sid, 'to', ch.get('name'), '->', path, flush=True)
        sub.start()
        return False

    def m_unsubscribe(self, msg):
        sub = self.subs.pop(msg.get('subscriptionId'), None)
        if sub is None:
            return {'error': 'Subscription does not exist'}
        sub.stopped = True
        self.send({'method': 'subscriptionStop', 'subscriptionId': sub.sid, 'status': 'OK'})
        return {}

    def m_subscriptionSpeed(self, msg):
        sub = self.subs.get(msg.get('subscriptionId'))
        if sub is None:
            return {'error': 'Subscription does not exist'}
        with sub.cond:
            sub.speed = msg.get('speed', 100)
            sub.cond.notify_all()
        return {}

    def m_subscriptionSeek(self, msg):
        sub = self.subs.get(msg.get('subscriptionId'))
        if sub is None or 'time' not in msg:
            return {'error': 'Subscription does not exist' if sub is None else 'Invalid arguments'}
        sub.seek(msg['time'], msg.get('absolute', 0))
        return {}

    # -- files --
    def m_fileOpen(self, msg):
        name = msg.get('file', '')
        path = None
        if name.startswith('dvrfile/'):
            entry = find(DATA['dvr'], name[8:])
            if entry is not None and entry_state(entry) in ('recording', 'completed'):
                path = entry_file(entry)
        elif name.startswith('imagecache/'):
            path = Data.file(DATA.get('images', {}).get(name[11:]))
        if not path or not os.path.isfile(path):
            return {'error': 'Unknown file'}
        fid = max(list(self.files) + [0]) + 1
        self.files[fid] = open(path, 'rb')
        return {'id': fid, 'size': os.path.getsize(path), 'mtime': int(os.path.getmtime(path))}

    def m_fileRead(self, msg):
        f = self.files.get(msg.get('id'))
        if f is None:
            return {'error': 'Unknown file'}
        return {'data': f.read(msg.get('size', 65536))}

    def m_fileSeek(self, msg):
        f = self.files.get(msg.get('id'))
        if f is None:
            return {'error': 'Unknown file'}
        whence = {'SEEK_SET': 0, 'SEEK_CUR': 1, 'SEEK_END': 2}.get(msg.get('whence', 'SEEK_SET'), 0)
        return {'offset': f.seek(msg.get('offset', 0), whence)}

    def m_fileClose(self, msg):
        f = self.files.pop(msg.get('id'), None)
        if f is None:
            return {'error': 'Unknown file'}
        f.close()
        return {}

    def m_fileStat(self, msg):
        f = self.files.get(msg.get('id'))
        return {'error': 'Unknown file'} if f is None else {'size': os.fstat(f.fileno()).st_size}


def main():
    load()
    server = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind(('127.0.0.1', port(9982)))
    server.listen(8)
    print('HTSP stand-in on 127.0.0.1:%d with %s' % (port(9982), Data.path), flush=True)

    def rules():
        while True:
            time.sleep(60)
            with LOCK:
                apply_rules()
    threading.Thread(target=rules, daemon=True).start()
    while True:
        sock, _ = server.accept()
        Connection(sock).start()


if __name__ == '__main__':
    main()
