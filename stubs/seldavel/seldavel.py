#!/usr/bin/env python3
"""Stand-in for a SeldaVel recording server (source type 32), as seldavel.SeldaVelBackend talks to
it: every call is GET /service?method=NAME&... answered by an <rsp stat="ok"> document of the shape
the classes in seldavel/xml read (stat="fail" with <err> otherwise). Every answer is computed from
your data file, the clock and the request; recordings the app schedules or deletes change the data
file (it is rewritten after each such call, so try it on a copy of example.json).

Usage: python3 stubs/seldavel/seldavel.py DATA.json [PORT]   (listens on 127.0.0.1, port 8866)
In the app the source's host is http://127.0.0.1, its port PORT, its PIN the data file's "pin".

Calls (method=): session.initiate (a new sid and salt), session.login&sid=&md5= (md5 of
":" + md5(PIN) + ":" + salt, hex), then with &sid= of a logged-in session: setting.list,
channel.groups, channel.list, channel.listings&channel_id=, recording.list&filter=ready|pending|all,
recording.save&channel_id=&name=&time_t=&duration= (seconds), recording.delete&recording_id=.
Streams (with &sid=): /live?channeloid=ID (the channel's "file"), /live?recording=ID (the
recording's "file", else its channel's).

Data file (JSON; files relative to it; times are epoch seconds, "YYYY-MM-DD HH:MM" or "HH:MM" =
today, local time; a stop before its start means the next day). A recording whose stop has passed
is "ready", one whose start is to come "pending", else "recording".
{
  "pin": "0000", "version": "6.1",
  "groups": [{"id": "1", "name": "News"}],
  "channels": [{"id": "7001", "number": 1, "minor": 0, "name": "News One", "file": "media/news1.ts"}],
  "listings": [{"id": "101", "channel": "7001", "start": "20:00", "stop": "21:00", "name": "News",
                "subtitle": "", "description": "", "genre": "News", "season": 1, "episode": 2}],
  "recordings": [{"id": "501", "channel": "7001", "start": "2024-01-01 20:00", "stop": "2024-01-01 21:00",
                  "name": "News", "subtitle": "", "desc": "", "file": "media/rec.ts"}]
}
"""
import datetime
import hashlib
import os
import secrets
import sys
import time
import urllib.parse
from xml.sax.saxutils import escape

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
from standin import LOCK, Data, Handler, port, serve, span  # noqa: E402

SALTS = {}      # sid -> salt, until the session logs in
SESSIONS = set()
DATA = {}


def md5(text):
    return hashlib.md5(text.encode('utf-8')).hexdigest()


def tags(fields):
    return ''.join('<%s>%s</%s>' % (t, escape(str(v).lower() if isinstance(v, bool) else str(v)), t)
                   for t, v in fields if v is not None)


def ok(body=''):
    return '<?xml version="1.0" encoding="UTF-8"?>\n<rsp stat="ok">%s</rsp>' % body


def fail(code, msg):
    return '<?xml version="1.0" encoding="UTF-8"?>\n<rsp stat="fail"><err code="%d" msg="%s"/></rsp>' % (code, escape(msg))


def channel(ident):
    return next((c for c in DATA['channels'] if str(c['id']) == str(ident)), None)


def recording_xml(r, now):
    first, last = span(r)
    ch = channel(r['channel']) or {}
    status = 'ready' if last <= now else 'pending' if first > now else 'recording'
    fields = [('name', r['name']), ('subtitle', r.get('subtitle')), ('desc', r.get('desc')),
              ('status', status), ('quality', 'QUALITY_DEFAULT'), ('pre_padding', 0), ('post_padding', 0),
              ('start_time', datetime.datetime.fromtimestamp(first).strftime('%d/%m/%Y %H:%M')),
              ('start_time_ticks', first), ('duration', '%02d:%02d' % divmod((last - first) // 60, 60)),
              ('duration_seconds', last - first), ('id', r['id']), ('recurring', False),
              ('channel_id', r['channel']), ('channel', ch.get('name', '')),
              ('epg_event_oid', r.get('event')),
              ('red', False), ('green', False), ('yellow', False), ('blue', False)]
    return status, '<recording>%s</recording>' % tags(fields)


def service(method, q, now):
    """The reply to one call, and whether the data file changed."""
    if method == 'session.initiate':
        sid, salt = secrets.token_hex(8), secrets.token_hex(8)
        SALTS[sid] = salt
        return ok(tags([('sid', sid), ('salt', salt)])), False
    if method == 'session.login':
        salt = SALTS.pop(q.get('sid'), None)
        if salt is None or q.get('md5') != md5(':' + md5(str(DATA.get('pin', ''))) + ':' + salt):
            return fail(8, 'Login Failed'), False
        SESSIONS.add(q['sid'])
        return ok(tags([('sid', q['sid'])])), False
    if q.get('sid') not in SESSIONS:
        return fail(8, 'Invalid Session'), False
    if method == 'setting.list':
        return ok(tags([('TimeEpoch', now), ('SeldaVelVersion', DATA.get('version', '1.0')),
                        ('LiveTimeshift', False), ('SlipSeconds', 0), ('PostPadding', 0), ('PrePadding', 0)])), False
    if method == 'channel.groups':
        return ok('<groups>%s</groups>' % ''.join(
            '<channel>%s</channel>' % tags([('name', g['name']), ('id', g['id'])]) for g in DATA['groups'])), False
    if method == 'channel.list':
        return ok('<channels>%s</channels>' % ''.join('<channel>%s</channel>' % tags([
            ('formatted-number', '%d.%d' % (c['number'], c['minor']) if c.get('minor') else c['number']),
            ('number', c['number']), ('minor', c.get('minor', 0)), ('name', c['name']), ('id', c['id']),
            ('type', c.get('type', '0x1'))]) for c in DATA['channels'])), False
    if method == 'channel.listings':
        if channel(q.get('channel_id')) is None:
            return fail(5, 'Unknown channel'), False
        rows = sorted(((span(p), p) for p in DATA['listings'] if str(p['channel']) == q['channel_id']), key=lambda row: row[0])
        return ok('<listings>%s%s</listings>' % (tags([('channel_id', q['channel_id'])]), ''.join(
            '<l>%s</l>' % tags([('id', p['id']), ('name', p['name']), ('start', first), ('end', last),
                                ('subtitle', p.get('subtitle') or None), ('description', p.get('description') or None),
                                ('genre', p.get('genre') or None), ('season', p.get('season')),
                                ('episode', p.get('episode'))]) for (first, last), p in rows))), False
    if method == 'recording.list':
        wanted = q.get('filter', 'all')
        found = [recording_xml(r, now) for r in DATA['recordings']]
        return ok('<recordings>%s</recordings>' % ''.join(x for s, x in found if wanted in ('all', s))), False
    if method == 'recording.save':
        if channel(q.get('channel_id')) is None or not q.get('time_t', '').isdigit() or not q.get('duration', '').isdigit():
            return fail(5, 'Invalid parameters'), False
        first = int(q['time_t'])
        ident = str(max([int(r['id']) for r in DATA['recordings'] if str(r['id']).isdigit()] + [500]) + 1)
        DATA['recordings'].append({'id': ident, 'channel': q['channel_id'], 'start': first,
                                   'stop': first + int(q['duration']), 'name': q.get('name', '')})
        return ok(), True
    if method == 'recording.delete':
        kept = [r for r in DATA['recordings'] if str(r['id']) != q.get('recording_id')]
        if len(kept) == len(DATA['recordings']):
            return fail(5, 'Unknown recording'), False
        DATA['recordings'] = kept
        return ok(), True
    return fail(1, 'Unknown method'), False


class SeldaVel(Handler):
    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        q = {k: v[0] for k, v in urllib.parse.parse_qs(url.query, keep_blank_values=True).items()}
        with LOCK:
            if url.path == '/service':
                body, changed = service(q.get('method', ''), q, int(time.time()))
                if changed:
                    Data.save()
                return self.send(200, body)
            if url.path != '/live':
                return self.send(404, fail(1, 'Unknown path'))
            if q.get('sid') not in SESSIONS:
                return self.send(403, fail(8, 'Invalid Session'))
            item = channel(q['channeloid']) if 'channeloid' in q else next(
                (r for r in DATA['recordings'] if str(r['id']) == q.get('recording')), None)
            name = item and (item.get('file') or (channel(item.get('channel')) or {}).get('file'))
        self.send_file(Data.file(name))


if __name__ == '__main__':
    DATA = Data.load(('groups', 'channels', 'listings', 'recordings'))
    serve(SeldaVel, port(8866))
