#!/usr/bin/env python3
"""Stand-in for an Enigma2 receiver's web interface (OpenWebif), as app.enigma2.timers.Enigma2Source
talks to it (simple-xml responses in se.elvinix.tvlibrary.core.sources.enigma2.responses). Every
answer is computed from your data file, the clock and the request; timers and autotimers the app
sends change the data file (it is rewritten after every write, so try it on a copy of example.json).

Usage: python3 stubs/enigma2/enigma2.py DATA.json [PORT]   (listens on 127.0.0.1, port 8250)
In the app give the source the address http://127.0.0.1 and port PORT.

Answers (GET):
  /web/about, /web/getservices (the bouquets), /web/getservices?sRef=BOUQUET (its services),
  /api/getservices?sRef=BOUQUET&picon=1 (JSON: positions, picons), /web/epgservice?sRef=&endTime=MIN,
  /web/movielist, /web/moviedelete?sRef=, /web/getlocations, /ipkg?command=info&package=NAME,
  /web/timerlist, /web/timeradd?sRef=&begin=&end=&name=[&repeated=], /web/timeraddbyeventid?sRef=&eventid=,
  /web/timerchange?sRef=&begin=&end=&name=&repeated=&channelOld=&beginOld=&endOld=,
  /web/timertogglestatus?sRef=&begin=&end=, /web/timerdelete?sRef=&begin=&end=,
  /autotimer, /autotimer/edit?(id=|match=&services=)&offset=&dayofweek=N..., /autotimer/remove?id=,
  /autotimer/parse (adds a timer for each EPG event an enabled autotimer matches),
  /web/stream.m3u?ref= (a playlist naming /stream?ref=), /stream?ref= (the service's "file"),
  /file?file=PATH (a recording's "file"), /picon/NAME (files in the data file's folder).

Data file (JSON; files relative to it; times are epoch seconds, "YYYY-MM-DD HH:MM" or "HH:MM" =
today, local time; a stop before its start means the next day):
{
  "box": {"enigmaversion": "2024-01-01", "imageversion": "8.0", "model": "dm920"},
  "locations": ["/media/hdd/movie/"],            (recording needs one)
  "autotimer_installed": true,
  "bouquets": [{"name": "News", "services": ["1:0:1:1:1:1:0:0:0:0:"]}],
  "services": [{"ref": "1:0:1:1:1:1:0:0:0:0:", "name": "News One", "picon": "news1.png",
                "file": "media/news1.ts"}],
  "epg": [{"id": 101, "service": "1:0:1:1:1:1:0:0:0:0:", "start": "20:00", "stop": "21:00",
           "title": "News", "description": "", "extended": "", "genre": 32}],
  "movies": [{"ref": "1:0:0:0:0:0:0:0:0:0:/media/hdd/movie/news.ts", "title": "News",
              "description": "", "service": "News One", "time": "2024-01-01 20:00",
              "length": "60:00", "file": "media/rec.ts"}],
  "timers": [{"service": "1:0:1:1:1:1:0:0:0:0:", "name": "News", "begin": "20:00", "end": "21:00",
              "eit": 101, "disabled": 0, "repeated": 0, "justplay": 0, "description": ""}],
  "autotimers": [{"id": 1, "name": "News", "match": "News", "enabled": "yes",
                  "service": "1:0:1:1:1:1:0:0:0:0:", "offset": "5,10", "days": [0, 1, 2, 3, 4]}]
}
A bouquet's reference is 1:7:1:0:0:0:0:0:0:0:FROM BOUQUET "userbouquet.NAME.tv" ORDER BY bouquet.
"""
import datetime
import json
import os
import sys
import time
import urllib.parse
from xml.sax.saxutils import escape, quoteattr

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
from standin import LOCK, Data, Handler, port, secs, serve, span  # noqa: E402

DATA = {}
LISTS = ('bouquets', 'services', 'epg', 'movies', 'timers', 'autotimers', 'locations')
AUTOTIMER = 'enigma2-plugin-extensions-autotimer'


def bouquet_ref(bouquet):
    return '1:7:1:0:0:0:0:0:0:0:FROM BOUQUET "userbouquet.%s.tv" ORDER BY bouquet' % bouquet['name'].lower().replace(' ', '_')


def service(ref):
    return next((s for s in DATA['services'] if s['ref'] == ref), None)


def xml(root, items):
    """<root><item><tag>value</tag>…</item>…</root> from (item, [(tag, value), …]) pairs."""
    out = ['<?xml version="1.0" encoding="UTF-8"?>\n<%s>' % root]
    for name, fields in items:
        out.append('<%s>' % name + ''.join('<%s>%s</%s>' % (t, v if t == 'e2eventgenre' else escape(str(v)), t.split()[0])
                                           for t, v in fields if v is not None) + '</%s>' % name)
    return ''.join(out) + '</%s>' % root


def result(ok, text='', ident=None):
    fields = [('e2state', 'True' if ok else 'False'), ('e2statetext', text), ('e2id', ident)]
    return '<?xml version="1.0" encoding="UTF-8"?>\n<e2simplexmlresult>' + ''.join(
        '<%s>%s</%s>' % (t, escape(str(v)), t) for t, v in fields if v is not None) + '</e2simplexmlresult>'


def timer_xml(now):
    items = []
    for t in DATA['timers']:
        begin, end = span(t, 'begin', 'end')
        svc = service(t['service']) or {}
        state = 3 if end <= now else 2 if begin <= now else 0
        items.append(('e2timer', [('e2servicereference', t['service']), ('e2servicename', svc.get('name', '')),
                                  ('e2eit', t.get('eit') or 'None'), ('e2name', t['name']),
                                  ('e2description', t.get('description', '')),
                                  ('e2descriptionextended', t.get('extended', '')),
                                  ('e2disabled', int(t.get('disabled', 0))), ('e2timebegin', begin),
                                  ('e2timeend', end), ('e2duration', end - begin), ('e2state', state),
                                  ('e2justplay', int(t.get('justplay', 0))),
                                  ('e2repeated', int(t.get('repeated', 0))), ('e2location', t.get('location', ''))]))
    return xml('e2timerlist', items)


def find_timer(ref, begin, end):
    for t in DATA['timers']:
        if t['service'] == ref and span(t, 'begin', 'end') == (int(begin), int(end)):
            return t
    return None


def autotimer_xml():
    out = ['<?xml version="1.0" encoding="UTF-8"?>\n<autotimer version="5">']
    for a in DATA['autotimers']:
        attrs = ' '.join('%s=%s' % (k, quoteattr(str(a[k]))) for k in ('name', 'match', 'enabled', 'id', 'offset')
                         if a.get(k) not in (None, ''))
        inner = ''
        if a.get('service'):
            svc = service(a['service']) or {}
            inner += '<e2service><e2servicereference>%s</e2servicereference><e2servicename>%s</e2servicename></e2service>' % (
                escape(a['service']), escape(svc.get('name', '')))
        inner += ''.join('<include where="dayofweek">%d</include>' % d for d in a.get('days', []))
        out.append('<timer %s searchType="exact" searchCase="insensitive">%s</timer>' % (attrs, inner))
    return ''.join(out) + '</autotimer>'


def autotimer_parse():
    """Adds a timer for every future EPG event an enabled autotimer matches (title, service, day)."""
    added = 0
    for a in DATA['autotimers']:
        if a.get('enabled') != 'yes':
            continue
        before, _, after = str(a.get('offset') or '').partition(',')
        for ev in DATA['epg']:
            start, stop = span(ev)
            day = datetime.datetime.fromtimestamp(start).weekday()
            if (stop <= time.time() or ev['title'].lower() != str(a.get('match') or a['name']).lower()
                    or (a.get('service') and a['service'] != ev['service'])
                    or (a.get('days') and day not in a['days'])):
                continue
            begin, end = start - 60 * int(before or 0), stop + 60 * int(after or 0)
            if not any(t['service'] == ev['service'] and str(t.get('eit')) == str(ev['id']) for t in DATA['timers']):
                DATA['timers'].append({'service': ev['service'], 'name': ev['title'], 'begin': begin, 'end': end,
                                       'eit': ev['id'], 'disabled': 0, 'repeated': 0, 'justplay': 0,
                                       'description': ev.get('description', ''), 'autotimer': a['id']})
                added += 1
    return result(True, 'Found a total of %d matching events, %d new timers' % (added, added))


def web(name, q, now):
    """The /web/ calls: (body, changed)."""
    if name == 'about':
        box = DATA.get('box', {})
        return ('<?xml version="1.0" encoding="UTF-8"?>\n<e2abouts><e2about><e2enigmaversion>%s</e2enigmaversion>'
                '<e2imageversion>%s</e2imageversion><e2model>%s</e2model></e2about></e2abouts>' % (
                    escape(box.get('enigmaversion', '')), escape(box.get('imageversion', '')),
                    escape(box.get('model', '')))), False
    if name == 'getservices':
        ref = q.get('sRef')
        if not ref:
            return xml('e2servicelist', [('e2service', [('e2servicereference', bouquet_ref(b)), ('e2servicename', b['name'])])
                                         for b in DATA['bouquets']]), False
        bouquet = next((b for b in DATA['bouquets'] if bouquet_ref(b) == ref), {'services': []})
        return xml('e2servicelist', [('e2service', [('e2servicereference', r), ('e2servicename', (service(r) or {}).get('name', r))])
                                     for r in bouquet['services']]), False
    if name == 'epgservice':
        last = now + 60 * int(q.get('endTime') or 20160)
        events = sorted((ev for ev in DATA['epg'] if ev['service'] == q.get('sRef') and span(ev)[1] > now and span(ev)[0] < last),
                        key=lambda ev: span(ev)[0])
        svc = service(q.get('sRef')) or {}
        return xml('e2eventlist', [('e2event', [
            ('e2eventid', ev['id']), ('e2eventstart', span(ev)[0]), ('e2eventduration', span(ev)[1] - span(ev)[0]),
            ('e2eventcurrenttime', now), ('e2eventtitle', ev['title']), ('e2eventdescription', ev.get('description') or None),
            ('e2eventdescriptionextended', ev.get('extended') or None),
            ('e2eventgenre id="%d"' % ev['genre'] if ev.get('genre') is not None else 'x', '' if ev.get('genre') is not None else None),
            ('e2eventservicereference', ev['service']), ('e2eventservicename', svc.get('name', ''))]) for ev in events]), False
    if name == 'movielist':
        return xml('e2movielist', [('e2movie', [
            ('e2servicereference', m['ref']), ('e2title', m['title']), ('e2description', m.get('description', '')),
            ('e2descriptionextended', m.get('extended') or None), ('e2servicename', m.get('service', '')),
            ('e2time', secs(m['time'])), ('e2length', m.get('length', '0:00')), ('e2tags', m.get('tags', '')),
            ('e2filename', m['ref'].split(':')[-1].lstrip('/')),
            ('e2filesize', os.path.getsize(Data.file(m['file'])) if m.get('file') and os.path.isfile(Data.file(m['file'])) else 0)])
            for m in DATA['movies']]), False
    if name == 'moviedelete':
        kept = [m for m in DATA['movies'] if m['ref'] != q.get('sRef')]
        changed = len(kept) != len(DATA['movies'])
        DATA['movies'] = kept
        return result(changed, 'The movie was deleted' if changed else 'No such movie'), changed
    if name == 'getlocations':
        return '<?xml version="1.0" encoding="UTF-8"?>\n<e2locations>%s</e2locations>' % ''.join(
            '<e2location>%s</e2location>' % escape(l) for l in DATA['locations']), False
    if name == 'timerlist':
        return timer_xml(now), False
    if name in ('timeradd', 'timeraddbyeventid'):
        ref = q.get('sRef')
        if not service(ref):
            return result(False, 'No such service'), False
        if name == 'timeradd':
            timer = {'service': ref, 'name': q.get('name', ''), 'begin': int(q['begin']), 'end': int(q['end']), 'eit': '',
                     'repeated': int(q.get('repeated') or 0), 'description': q.get('description', '')}
        else:
            ev = next((e for e in DATA['epg'] if e['service'] == ref and str(e['id']) == q.get('eventid')), None)
            if not ev:
                return result(False, 'No such event'), False
            timer = {'service': ref, 'name': ev['title'], 'begin': span(ev)[0], 'end': span(ev)[1], 'eit': ev['id'],
                     'repeated': 0, 'description': ev.get('description', '')}
        if find_timer(ref, timer['begin'], timer['end']):
            return result(False, 'Conflicting timer'), False
        DATA['timers'].append(dict(timer, disabled=0, justplay=0))
        return result(True, 'Timer "%s" added' % timer['name']), True
    if name == 'timerchange':
        t = find_timer(q.get('channelOld'), q.get('beginOld', 0), q.get('endOld', 0))
        if not t:
            return result(False, 'No such timer'), False
        t.update(service=q['sRef'], begin=int(q['begin']), end=int(q['end']), name=q.get('name', t['name']),
                 repeated=int(q.get('repeated') or 0))
        return result(True, 'Timer "%s" changed' % t['name']), True
    if name in ('timertogglestatus', 'timerdelete'):
        t = find_timer(q.get('sRef'), q.get('begin', 0), q.get('end', 0))
        if not t:
            return result(False, 'No such timer'), False
        if name == 'timerdelete':
            DATA['timers'].remove(t)
        else:
            t['disabled'] = 0 if t.get('disabled') else 1
        return result(True, 'Timer "%s" %s' % (t['name'], 'deleted' if name == 'timerdelete' else 'toggled')), True
    if name == 'stream.m3u':
        return '#EXTM3U\n#EXTVLCOPT:program=%d\n#EXTINF:-1,%s\nhttp://%s/stream?ref=%s\n' % (
            int(q.get('ref', '1:0:1:0').split(':')[3] or '0', 16), (service(q.get('ref')) or {}).get('name', ''),
            HOST, urllib.parse.quote(q.get('ref', ''))), False
    return None, False


def autotimer(name, q, lists):
    if name == '':
        return autotimer_xml(), False
    if name == 'parse':
        return autotimer_parse(), True
    if name == 'remove':
        kept = [a for a in DATA['autotimers'] if str(a['id']) != q.get('id')]
        changed = len(kept) != len(DATA['autotimers'])
        DATA['autotimers'] = kept
        return result(changed, 'AutoTimer was removed' if changed else 'No such AutoTimer'), changed
    if name == 'edit':
        a = next((a for a in DATA['autotimers'] if str(a['id']) == q.get('id')), None) if q.get('id') else None
        if q.get('id') and not a:
            return result(False, 'No such AutoTimer'), False
        if not a:
            a = {'id': max([int(x['id']) for x in DATA['autotimers']] + [0]) + 1, 'name': q.get('match', ''),
                 'match': q.get('match', ''), 'enabled': 'yes', 'service': q.get('services', '')}
            DATA['autotimers'].append(a)
        a['offset'] = q.get('offset', '')
        a['days'] = [int(d) for d in lists.get('dayofweek', [])]
        return result(True, 'AutoTimer was changed successfully', a['id']), True
    return None, False


class Enigma2(Handler):
    missing = (404, result(False, 'no such file'))

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        lists = urllib.parse.parse_qs(url.query, keep_blank_values=True)
        q = {k: v[0] for k, v in lists.items()}
        parts = [urllib.parse.unquote(p) for p in url.path.split('/') if p]
        now = int(time.time())
        with LOCK:
            path = None
            if parts[:1] == ['web'] and len(parts) == 2:
                body, changed = web(parts[1], q, now)
            elif parts[:1] == ['autotimer'] and len(parts) <= 2:
                body, changed = autotimer(parts[1] if len(parts) == 2 else '', q, lists)
            elif parts == ['api', 'getservices']:
                bouquet = next((b for b in DATA['bouquets'] if bouquet_ref(b) == q.get('sRef')), {'services': []})
                services = [dict(servicereference=r, servicename=(service(r) or {}).get('name', r), pos=i + 1,
                                 program=int(r.split(':')[3] or '0', 16),
                                 picon='/picon/' + service(r)['picon'] if (service(r) or {}).get('picon') else '/images/default_picon.png')
                            for i, r in enumerate(bouquet['services'])]
                return self.send(200, json.dumps({'pos': 0, 'services': services}), 'application/json')
            elif parts == ['ipkg']:
                installed = q.get('package') == AUTOTIMER and DATA.get('autotimer_installed')
                return self.send(200, 'Package: %s<br>\nStatus: %s<br>\n' % (
                    q.get('package', ''), 'install ok installed' if installed else 'unknown ok not-installed'), 'text/html')
            elif parts == ['stream']:
                svc = service(q.get('ref'))
                return self.send_file(Data.file(svc['file']) if svc and svc.get('file') else None)
            elif parts == ['file']:
                m = next((m for m in DATA['movies'] if m['ref'].split(':')[-1] == q.get('file') and m.get('file')), None)
                return self.send_file(Data.file(m['file']) if m else None)
            elif parts[:1] == ['picon'] and len(parts) == 2:
                return self.send_file(Data.file(parts[1]))
            else:
                body, changed = None, False
            if body is None:
                return self.send(404, result(False, 'unknown path'))
            if changed:
                Data.save()
        self.send(200, body, 'audio/x-mpegurl' if parts[-1] == 'stream.m3u' else 'text/xml; charset=UTF-8')


if __name__ == '__main__':
    HOST = '127.0.0.1:%d' % port(8250)
    DATA = Data.load(LISTS)
    serve(Enigma2, port(8250))
