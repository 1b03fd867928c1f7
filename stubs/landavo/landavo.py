#!/usr/bin/env python3
"""Stand-in for a LandaVo media server (source types 1 and 2: app.landavo.LandaVoBackend and
LandaVoServerBackend), as the backend talks to it: every command is a form POST to /cs/ with the
fields `command` and `xml_param` (a request document of the landavo.* classes, namespace
http://www.dvblogic.com); the answer is <response><status_code>0</status_code><xml_result>…
</xml_result></response> whose xml_result holds the result document the app.config.* classes read
(status_code 1000: unknown command, 1001: bad request, 1002: no such object). Every answer is
computed from your data file, the clock and the request; schedules the app adds, changes or
removes (and recordings it removes) are written back to the data file, so use a copy.

Usage: python3 stubs/landavo/landavo.py DATA.json [PORT]   (listens on 127.0.0.1, port 8100)
In the app the source's host is http://127.0.0.1 and its port PORT.

Commands: get_server_info, get_channels, get_favorites, search_epg (epg_searcher: channels_ids,
start_time, end_time, program_id, keywords, requested_count), get_object (object_requester: the
recorded programmes), get_recordings (the timers the schedules make), get_schedules,
add_schedule (schedule with by_epg or manual), update_schedule, remove_schedule (schedule_id),
remove_recording (recording_id: skips that timer), remove_object (object_id: deletes a recorded
programme), play_channel (stream: answers channel_handle and the URL /stream/HANDLE, which serves
the channel's file until stop_stream), stop_stream (channel_handle), timeshift_seek
(channel_handle, type 1, offset in seconds, whence 0: from the stream's start, else from now:
/stream/HANDLE then serves a WAV file from that second on; other files from their start).
/recording/ID serves a recorded programme's file, /logos/NAME a channel's "logo" file (all with
byte ranges).

Data file (JSON; files relative to it; times are epoch seconds, "HH:MM" = today local time, or
"now+M"/"now-M" = M minutes from the stand-in's start; durations in seconds):
{
  "server": {"version": "7.1.0", "build": 21000, "install_id": "i1", "server_id": "s1"},
  "channels": [{"id": "c1", "name": "News One", "number": "1", "subnumber": 0, "type": 0,
                "logo": "", "file": "media/news1.ts"}],
  "favorites": [{"id": "f1", "name": "News", "channels": ["c1"]}],
  "epg": [{"id": "p1", "channel": "c1", "start": "now-30", "duration": 3600, "name": "News",
           "subname": "", "short_desc": "", "season": 1, "episode": 2, "image": ""}],
  "recorded": [{"id": "r1", "channel": "c1", "name": "Old Film", "start": 1700000000,
                "duration": 5400, "short_desc": "", "schedule_id": "s0", "schedule_name": "Films",
                "file": "media/old-film.ts"}],  (schedule_id and schedule_name: of the schedule that made it)
  "schedules": [{"id": "s1", "margine_before": 0, "margine_after": 0,
                 "by_epg": {"channel": "c1", "program": "p1", "repeat": false, "day_mask": 0},
                 "skipped": []},
                {"id": "s2", "manual": {"channel": "c1", "title": "Late", "start": "23:00",
                 "duration": 1800, "day_mask": 0}}]
}
A by_epg schedule records its programme (with "repeat", every programme of that name on the
channel); a manual one its time (with a day_mask, bit 0 Sunday … bit 6 Saturday, each such day of
the next week). `python3 stubs/xtream/media.py DATA.json` writes a test tone for each missing file.
"""
import datetime
import os
import sys
import time
import urllib.parse
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler
from xml.sax.saxutils import escape

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
from standin import LOCK, Data, port, secs, serve  # noqa: E402

NS = 'http://www.dvblogic.com'
DATA = {}
STARTED = int(time.time()) // 60 * 60
STREAMS = {}          # handle -> {"channel": id, "seek": seconds or None}
NEXT_HANDLE = [1]


class Fail(Exception):
    def __init__(self, code):
        self.code = code


def when(value):
    return STARTED + 60 * int(value[3:] or 0) if str(value).startswith('now') else secs(value)


def text(node, name, default=None):
    for child in node:
        if child.tag.split('}')[-1] == name:
            return child.text if child.text is not None else ''
    return default


def child(node, name):
    return next((c for c in node if c.tag.split('}')[-1] == name), None)


def el(parent, name, value=None):
    e = ET.SubElement(parent, name)
    if value is not None:
        e.text = str(value).lower() if isinstance(value, bool) else str(value)
    return e


def doc(root):
    return ET.Element(root, {'xmlns': NS, 'xmlns:i': 'http://www.w3.org/2001/XMLSchema-instance'})


def channel(cid):
    return next((c for c in DATA.get('channels', []) if c['id'] == cid), None)


def program(parent, p, recording=None):
    e = el(parent, 'program')
    el(e, 'program_id', p['id'])
    el(e, 'name', p['name'])
    el(e, 'start_time', when(p['start']))
    el(e, 'duration', p['duration'])
    for key in ('subname', 'short_desc', 'image'):
        if p.get(key):
            el(e, key, p[key])
    if p.get('season'):
        el(e, 'season_num', p['season'])
    if p.get('episode'):
        el(e, 'episode_num', p['episode'])
    if recording is not None:
        el(e, 'is_record', True)
        el(e, 'is_repeat_record', recording)
    return e


def timers():
    """(recording id, schedule, channel id, programme, repeating) for every timer the schedules make."""
    now = time.time()
    for s in DATA.get('schedules', []):
        skipped = s.get('skipped', [])
        if 'by_epg' in s:
            rule = s['by_epg']
            first = next((p for p in DATA.get('epg', []) if p['id'] == rule['program']), None)
            if first is None:
                continue
            for p in DATA.get('epg', []):
                if p['channel'] == rule['channel'] and (p is first or rule.get('repeat') and p['name'] == first['name']) \
                        and when(p['start']) + p['duration'] > now and s['id'] + '-' + p['id'] not in skipped:
                    yield s['id'] + '-' + p['id'], s, rule['channel'], p, bool(rule.get('repeat'))
        elif 'manual' in s:
            rule = s['manual']
            start, mask = when(rule['start']), rule.get('day_mask', 0)
            days = [d for d in range(8) if mask & (1 << ((datetime.date.fromtimestamp(start).weekday() + 1 + d) % 7))] if mask else [0]
            for d in days:
                at = start + 86400 * d
                rid = '%s-%d' % (s['id'], at)
                if at + rule['duration'] > now and rid not in skipped:
                    yield rid, s, rule['channel'], {'id': rid, 'name': rule.get('title') or 'Manual recording',
                                                    'start': at, 'duration': rule['duration']}, bool(mask)


def get_server_info(req, base):
    r = doc('server_info')
    server = DATA.get('server', {})
    for key, default in (('build', 1), ('install_id', 'landavo-stand-in'), ('server_id', 'landavo-stand-in'), ('version', '1.0')):
        el(r, key, server.get(key, default))
    return r


def get_channels(req, base):
    r = doc('channels')
    for c in DATA.get('channels', []):
        e = el(r, 'channel')
        el(e, 'channel_id', c['id'])
        el(e, 'channel_landavo_id', c['id'])
        el(e, 'channel_name', c['name'])
        el(e, 'channel_number', c.get('number', ''))
        el(e, 'channel_subnumber', c.get('subnumber', 0))
        el(e, 'channel_type', c.get('type', 0))
        if c.get('logo'):
            el(e, 'channel_logo', c['logo'] if '://' in c['logo'] else base + 'logos/' + c['logo'])
    return r


def get_favorites(req, base):
    r = doc('favorites')
    for f in DATA.get('favorites', []):
        e = el(r, 'favorite')
        el(e, 'id', f['id'])
        el(e, 'name', f['name'])
        chans = el(e, 'channels')
        for cid in f.get('channels', []):
            el(chans, 'channel', cid)
    return r


def search_epg(req, base):
    ids_node = child(req, 'channels_ids')
    ids = [c.text for c in ids_node] if ids_node is not None else [c['id'] for c in DATA.get('channels', [])]
    start = int(text(req, 'start_time', '0') or 0)
    end = int(text(req, 'end_time', '-1') or -1)
    pid, keywords = text(req, 'program_id'), (text(req, 'keywords') or '').lower()
    count = int(text(req, 'requested_count', '-1') or -1)
    recorded = {(cid, p['id']): rep for _, _, cid, p, rep in timers()}
    r = doc('epg_searcher')
    for cid in ids:
        found = sorted((p for p in DATA.get('epg', []) if p['channel'] == cid
                        and when(p['start']) + p['duration'] > start and (end < 0 or when(p['start']) < end)
                        and (not pid or p['id'] == pid) and keywords in p['name'].lower()),
                       key=lambda p: when(p['start']))
        if count >= 0:
            found = found[:count]
        if found:
            e = el(r, 'channel_epg')
            el(e, 'channel_id', cid)
            epg = el(e, 'landavo_epg')
            for p in found:
                program(epg, p, recorded.get((cid, p['id'])))
    return r


def get_object(req, base):
    oid = text(req, 'object_id', '')
    r = doc('object')
    el(r, 'containers')
    items = el(r, 'items')
    found = [x for x in DATA.get('recorded', []) if oid in ('', x['id'])]
    for x in found:
        c = channel(x['channel']) or {}
        e = el(items, 'recorded_tv')
        el(e, 'object_id', x['id'])
        el(e, 'parent_id', 'recorded_tv')
        el(e, 'url', base + 'recording/' + urllib.parse.quote(x['id']))
        el(e, 'channel_id', x['channel'])
        el(e, 'channel_name', c.get('name', ''))
        el(e, 'schedule_id', x['schedule_id'])
        el(e, 'schedule_name', x['schedule_name'])
        el(e, 'can_be_deleted', True)
        el(e, 'state', 2)
        v = el(e, 'video_info')
        el(v, 'name', x['name'])
        el(v, 'start_time', when(x['start']))
        el(v, 'duration', x['duration'])
        if x.get('short_desc'):
            el(v, 'short_desc', x['short_desc'])
    el(r, 'actual_count', len(found))
    el(r, 'total_count', len(found))
    return r


def get_recordings(req, base):
    r = doc('recordings')
    for rid, s, cid, p, rep in timers():
        e = el(r, 'recording')
        el(e, 'recording_id', rid)
        el(e, 'schedule_id', s['id'])
        el(e, 'channel_id', cid)
        el(e, 'is_active', when(p['start']) <= time.time())
        program(e, p, rep)
    return r


def get_schedules(req, base):
    r = doc('schedules')
    for s in DATA.get('schedules', []):
        e = el(r, 'schedule')
        el(e, 'schedule_id', s['id'])
        el(e, 'margine_before', s.get('margine_before', 0))
        el(e, 'margine_after', s.get('margine_after', 0))
        el(e, 'priority', s.get('priority', 0))
        el(e, 'active', True)
        el(e, 'targets')
        if 'by_epg' in s:
            rule = s['by_epg']
            b = el(e, 'by_epg')
            el(b, 'channel_id', rule['channel'])
            el(b, 'program_id', rule['program'])
            el(b, 'repeat', bool(rule.get('repeat')))
            el(b, 'day_mask', rule.get('day_mask', 0))
            p = next((p for p in DATA.get('epg', []) if p['id'] == rule['program']), None)
            if p:
                program(b, p)
        else:
            rule = s['manual']
            m = el(e, 'manual')
            el(m, 'channel_id', rule['channel'])
            el(m, 'title', rule.get('title', ''))
            el(m, 'start_time', when(rule['start']))
            el(m, 'duration', rule['duration'])
            el(m, 'day_mask', rule.get('day_mask', 0))
            el(m, 'recordings_to_keep', 0)
    return r


def add_schedule(req, base):
    s = {'id': 's%d' % (max([0] + [int(x['id'][1:]) for x in DATA.get('schedules', []) if x['id'][1:].isdigit()]) + 1),
         'margine_before': int(text(req, 'margine_before', '0') or 0), 'margine_after': int(text(req, 'margine_after', '0') or 0)}
    by_epg, manual = child(req, 'by_epg'), child(req, 'manual')
    if by_epg is not None:
        pid, cid = text(by_epg, 'program_id'), text(by_epg, 'channel_id')
        if not any(p['id'] == pid and p['channel'] == cid for p in DATA.get('epg', [])):
            raise Fail(1002)
        s['by_epg'] = {'channel': cid, 'program': pid, 'repeat': text(by_epg, 'repeat') == 'true',
                       'day_mask': int(text(by_epg, 'day_mask', '0') or 0)}
    elif manual is not None:
        if channel(text(manual, 'channel_id')) is None:
            raise Fail(1002)
        s['manual'] = {'channel': text(manual, 'channel_id'), 'title': text(manual, 'title', ''),
                       'start': int(text(manual, 'start_time')), 'duration': int(text(manual, 'duration')),
                       'day_mask': int(text(manual, 'day_mask', '0') or 0)}
    else:
        raise Fail(1001)
    DATA.setdefault('schedules', []).append(s)
    Data.save()
    return None


def schedule(sid):
    s = next((s for s in DATA.get('schedules', []) if s['id'] == sid), None)
    if s is None:
        raise Fail(1002)
    return s


def update_schedule(req, base):
    s = schedule(text(req, 'schedule_id'))
    for key in ('margine_before', 'margine_after', 'priority'):
        if text(req, key) is not None:
            s[key] = int(text(req, key))
    if text(req, 'day_mask') is not None:
        s['by_epg' if 'by_epg' in s else 'manual']['day_mask'] = int(text(req, 'day_mask'))
    Data.save()
    return None


def remove_schedule(req, base):
    DATA['schedules'].remove(schedule(text(req, 'schedule_id')))
    Data.save()
    return None


def remove_recording(req, base):
    rid = text(req, 'recording_id')
    found = next((t for t in timers() if t[0] == rid), None)
    if found is None:
        raise Fail(1002)
    s = found[1]
    if sum(1 for t in timers() if t[1] is s) == 1 and not found[4]:
        DATA['schedules'].remove(s)
    else:
        s.setdefault('skipped', []).append(rid)
    Data.save()
    return None


def remove_object(req, base):
    oid = text(req, 'object_id')
    x = next((x for x in DATA.get('recorded', []) if x['id'] == oid), None)
    if x is None:
        raise Fail(1002)
    DATA['recorded'].remove(x)
    Data.save()
    return None


def play_channel(req, base):
    cid = text(req, 'channel_landavo_id')
    if channel(cid) is None or not channel(cid).get('file'):
        raise Fail(1002)
    handle = NEXT_HANDLE[0]
    NEXT_HANDLE[0] += 1
    STREAMS[handle] = {'channel': cid, 'client': text(req, 'client_id'), 'seek': None, 'started': time.time()}
    r = doc('stream')
    el(r, 'channel_handle', handle)
    el(r, 'url', '%sstream/%d' % (base, handle))
    return r


def stream_of(req):
    handle = int(text(req, 'channel_handle', '0') or 0)
    if handle not in STREAMS:
        raise Fail(1002)
    return handle


def stop_stream(req, base):
    del STREAMS[stream_of(req)]
    return None


def timeshift_seek(req, base):
    handle = stream_of(req)
    offset, whence = int(text(req, 'offset', '0')), int(text(req, 'whence', '0'))
    STREAMS[handle]['seek'] = max(0, offset if whence == 0 else int(time.time() - STREAMS[handle]['started']) + offset)
    return None


COMMANDS = {f.__name__: f for f in (get_server_info, get_channels, get_favorites, search_epg, get_object,
                                    get_recordings, get_schedules, add_schedule, update_schedule,
                                    remove_schedule, remove_recording, remove_object, play_channel,
                                    stop_stream, timeshift_seek)}


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def reply(self, code, body, kind='text/xml; charset=utf-8', headers=()):
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Accept-Ranges', 'bytes')
        for name, value in headers:
            self.send_header(name, value)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        length = int(self.headers.get('Content-Length', 0))
        form = urllib.parse.parse_qs(self.rfile.read(length).decode('utf-8'), keep_blank_values=True)
        if self.path.split('?')[0] != '/cs/':
            return self.reply(404, b'not found')
        command, param = form.get('command', [''])[0], form.get('xml_param', [''])[0]
        base = 'http://%s/' % self.headers.get('Host', '127.0.0.1')
        result, status = None, 0
        try:
            if command not in COMMANDS:
                raise Fail(1000)
            try:
                req = ET.fromstring(param) if param else ET.Element('none')
            except ET.ParseError:
                raise Fail(1001)
            with LOCK:
                out = COMMANDS[command](req, base)
            result = ET.tostring(out, encoding='unicode') if out is not None else None
        except Fail as e:
            status = e.code
        except (KeyError, ValueError, TypeError):
            status = 1001
        sys.stderr.write('command %s -> %d\n' % (command, status))
        body = '<?xml version="1.0" encoding="utf-8"?><response xmlns="%s"><status_code>%d</status_code>%s</response>' % (
            NS, status, '<xml_result>%s</xml_result>' % escape(result) if result else '')
        self.reply(200, body.encode('utf-8'))

    def do_GET(self):
        parts = self.path.split('?')[0].strip('/').split('/')
        with LOCK:
            if len(parts) == 2 and parts[0] == 'stream' and parts[1].isdigit() and int(parts[1]) in STREAMS:
                s = STREAMS[int(parts[1])]
                name, seek = channel(s['channel'])['file'], s['seek']
            elif len(parts) == 2 and parts[0] == 'recording':
                x = next((x for x in DATA.get('recorded', []) if x['id'] == urllib.parse.unquote(parts[1])), None)
                name, seek = (x or {}).get('file'), None
            else:
                name, seek = (parts[1] if len(parts) == 2 and parts[0] == 'logos' else None), None
        path = Data.file(name)
        if not path or not os.path.isfile(path):
            return self.reply(404, b'not found', 'text/plain')
        with open(path, 'rb') as f:
            body = f.read()
        if seek and body[:4] == b'RIFF' and len(body) > 44:
            # a WAV file (canonical 44-byte header) from that second on, at its byte rate
            rate, align = int.from_bytes(body[28:32], 'little'), int.from_bytes(body[32:34], 'little') or 1
            body = body[:44] + body[44 + min(len(body) - 44, seek * rate // align * align):]
        kind, size = 'video/mp2t' if path.endswith('.ts') else 'application/octet-stream', len(body)
        try:
            if not self.headers.get('Range', '').startswith('bytes='):
                return self.reply(200, body, kind)
            lo, _, hi = self.headers['Range'][6:].split(',')[0].partition('-')
            first, last = (int(lo), min(size - 1, int(hi) if hi else size - 1)) if lo else (max(0, size - int(hi)), size - 1)
            if first >= size:
                return self.reply(416, b'', kind, [('Content-Range', 'bytes */%d' % size)])
            self.reply(206, body[first:last + 1], kind, [('Content-Range', 'bytes %d-%d/%d' % (first, last, size))])
        except (BrokenPipeError, ConnectionResetError):
            pass

    def log_message(self, fmt, *args):
        sys.stderr.write('%s %s\n' % (self.log_date_time_string(), fmt % args))


def main():
    global DATA
    DATA = Data.load(())
    sys.stderr.write('LandaVo stand-in on http://127.0.0.1:%d/\n' % port(8100))
    serve(Handler, port(8100))


if __name__ == '__main__':
    main()
