#!/usr/bin/env python3
"""Stand-in for a WelvaZa recording service (source type 4), answering the calls of
app.welvaza.WelvaZaBackend with the XML its nested classes read. Nothing of the service but the
client holder (app/welvaza/ItemCache) and its port is in the tree, so the calls are those the
backend makes. Every answer is computed from your data file, the clock and the request; timers and
recordings the app adds or deletes change the data file (it is rewritten after each such call, so
try it on a copy of example.json).

Usage: python3 stubs/welvaza/welvaza.py DATA.json [PORT]   (listens on 127.0.0.1, port 8089)
In the app the source's host is http://127.0.0.1 and its port PORT.

Answers (GET): /api/version.html, /api/getchannellist.html[?logo=1] (channels in their groups),
/api/epg.html?lvl=2&channel=EPGID, /api/timerlist.html, /api/timeradd.html?ch=ID&dor=DAY&start=MIN&stop=MIN&title=&enable=
(DAY counted from 1899-12-30, minutes of that day), /api/timerdelete.html?id=, /api/recordings.html,
/api/recdelete.html?recid=; a channel's "logo" file at its own path; streams /upnp/channelstream/ID.ts (the channel's "file") and
/upnp/recordings/ID.ts (the recording's "file"); each request is logged.

Data file (JSON; files relative to it; times are epoch seconds, "YYYY-MM-DD HH:MM" or "HH:MM" =
today, local time; a stop before its start means the next day):
{
  "version": "3.0",
  "channels": [{"id": "101", "nr": 1, "name": "News One", "epgid": "9001", "group": "News",
                "logo": "", "file": "media/news1.ts"}],
  "epg": [{"id": "1", "channel": "101", "start": "20:00", "stop": "21:00", "title": "News",
           "event": "", "description": ""}],
  "timers": [{"id": "1", "channel": "101", "start": "22:00", "stop": "23:00", "title": "Late news", "enabled": true}],
  "recordings": [{"id": "1", "channel": "101", "start": "2024-01-01 20:00", "stop": "2024-01-01 21:00",
                  "title": "News", "desc": "", "file": "media/rec.ts"}]
}
"""
import datetime
import os
import sys
import urllib.parse
from xml.sax.saxutils import escape, quoteattr

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
from standin import LOCK, Data, Handler, port, serve, span  # noqa: E402

DATA = {}
DAY_ZERO = datetime.date(1899, 12, 30)


def stamp(seconds):
    return datetime.datetime.fromtimestamp(seconds).astimezone().strftime('%Y%m%d%H%M%S %z')


def attrs(**values):
    return ''.join(' %s=%s' % (k, quoteattr(str(v))) for k, v in values.items())


def channel(ident):
    return next((c for c in DATA['channels'] if str(c['id']) == str(ident)), None)


def channel_list(logos):
    groups = []
    for c in DATA['channels']:
        if c.get('group', '') not in groups:
            groups.append(c.get('group', ''))
    return '<channels><root>%s</root></channels>' % ''.join('<group%s>%s</group>' % (attrs(name=g), ''.join(
        '<channel%s>%s</channel>' % (attrs(nr=c['nr'], name=c['name'], ID=c['id'], EPGID=c.get('epgid', c['id'])),
                                     '<logo>%s</logo>' % escape(c['logo']) if logos and c.get('logo') else '')
        for c in DATA['channels'] if c.get('group', '') == g)) for g in groups)


def epg(epg_id):
    ids = [str(c['id']) for c in DATA['channels'] if str(c.get('epgid', c['id'])) == epg_id]
    rows = sorted(((span(p), p) for p in DATA['epg'] if str(p['channel']) in ids), key=lambda row: row[0])
    return '<epg>%s</epg>' % ''.join('<programme%s><eventid>%s</eventid><titles><title>%s</title></titles>%s%s</programme>' % (
        attrs(start=stamp(first), stop=stamp(last)), escape(str(p['id'])), escape(p['title']),
        '<events><event>%s</event></events>' % escape(p['event']) if p.get('event') else '',
        '<descriptions><description>%s</description></descriptions>' % escape(p['description']) if p.get('description') else '')
        for (first, last), p in rows)


def timer_list():
    out = []
    for t in DATA['timers']:
        first, last = span(t)
        begin = datetime.datetime.fromtimestamp(first)
        out.append('<Timer%s><Descr>%s</Descr><Channel%s/><ID>%s</ID></Timer>' % (
            attrs(Enabled=1 if t.get('enabled', True) else 0, Date=begin.strftime('%d.%m.%Y'),
                  Start=begin.strftime('%H:%M:%S'), Dur=(last - first) // 60),
            escape(t['title']), attrs(ID='%s|%s' % (t['channel'], (channel(t['channel']) or {}).get('name', ''))), escape(str(t['id']))))
    return '<Timers>%s</Timers>' % ''.join(out)


def recording_list():
    out = []
    for r in DATA['recordings']:
        first, last = span(r)
        hours, rest = divmod(last - first, 3600)
        out.append('<recording%s><channel>%s</channel><title>%s</title><desc>%s</desc></recording>' % (
            attrs(id=r['id'], start=stamp(first), duration='%02d%02d%02d' % (hours, rest // 60, rest % 60)),
            escape(str(r['channel'])), escape(r['title']), escape(r.get('desc', ''))))
    return '<recordings>%s</recordings>' % ''.join(out)


def add_timer(q):
    if channel(q.get('ch')) is None or not all(q.get(k, '').isdigit() for k in ('dor', 'start', 'stop')):
        return None
    day = datetime.datetime.combine(DAY_ZERO + datetime.timedelta(days=int(q['dor'])), datetime.time())
    first = int((day + datetime.timedelta(minutes=int(q['start']))).timestamp())
    ident = str(max([int(t['id']) for t in DATA['timers'] if str(t['id']).isdigit()] + [0]) + 1)
    DATA['timers'].append({'id': ident, 'channel': q['ch'], 'start': first, 'title': q.get('title', ''),
                           'stop': first + 60 * (int(q['stop']) - int(q['start'])), 'enabled': q.get('enable') != '0'})
    return ''


def delete(kind, ident):
    kept = [x for x in DATA[kind] if str(x['id']) != ident]
    changed = len(kept) != len(DATA[kind])
    DATA[kind] = kept
    return '' if changed else None


CALLS = {
    'version.html': lambda q: '<version>%s</version>' % escape(str(DATA.get('version', '1.0'))),
    'getchannellist.html': lambda q: channel_list(q.get('logo') == '1'),
    'epg.html': lambda q: epg(q.get('channel', '')),
    'timerlist.html': lambda q: timer_list(),
    'recordings.html': lambda q: recording_list(),
    'timeradd.html': add_timer,
    'timerdelete.html': lambda q: delete('timers', q.get('id')),
    'recdelete.html': lambda q: delete('recordings', q.get('recid')),
}


class WelvaZa(Handler):
    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        q = {k: v[0] for k, v in urllib.parse.parse_qs(url.query).items()}
        parts = [urllib.parse.unquote(p) for p in url.path.split('/') if p]
        with LOCK:
            if len(parts) == 3 and parts[:2] in (['upnp', 'channelstream'], ['upnp', 'recordings']) and parts[2].endswith('.ts'):
                kind = 'channels' if parts[1] == 'channelstream' else 'recordings'
                item = next((x for x in DATA[kind] if str(x['id']) == parts[2][:-3]), {})
                return self.send_file(Data.file(item.get('file')))
            logo = next((c['logo'] for c in DATA['channels'] if c.get('logo') and c['logo'] == '/'.join(parts)), None)
            if logo:
                return self.send_file(Data.file(logo))
            call = CALLS.get(parts[1]) if len(parts) == 2 and parts[0] == 'api' else None
            body = call(q) if call else None
            if body is None:
                return self.send(404, '<error>not found</error>')
            if parts[1] in ('timeradd.html', 'timerdelete.html', 'recdelete.html'):
                Data.save()
        self.send(200, '<?xml version="1.0" encoding="utf-8"?>' + body if body else 'OK',
                  'text/xml; charset=UTF-8' if body else 'text/plain')


if __name__ == '__main__':
    DATA = Data.load(('channels', 'epg', 'timers', 'recordings'))
    serve(WelvaZa, port(8089))
