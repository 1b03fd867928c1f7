#!/usr/bin/env python3
"""Stand-in for a Tvheadend server's HTTP API, as app.dvr2.TvheadendProvider talks to it
(models in api.tvheadend, requests in requests.*). Every answer is computed from your data file,
the clock and the request; timers and rules you make in the app change the data file (it is
rewritten after every write call, so try the example on a copy of example.json).

Usage: python3 stubs/tvheadend/tvheadend.py DATA.json [PORT]   (listens on 127.0.0.1, port 9981)
In the app's setup give http://127.0.0.1, port PORT, and a username/password from DATA.json.

Answers (GET or POST, under /api/, basic auth when "users" is not empty):
  serverinfo, config/capabilities, channeltag/grid, channel/grid, epg/events/grid[?channel=],
  dvr/entry/grid, dvr/entry/grid_upcoming, dvr/autorec/grid, dvr/timerec/grid, dvr/config/grid
  (grids take start= and limit=); writes: dvr/entry/create_by_event?config_uuid=&event_id=,
  dvr/entry/create?conf=JSON, dvr/autorec/create_by_series?config_uuid=&event_id=,
  dvr/timerec/create?conf=JSON, idnode/save?node=JSON, idnode/delete?uuid=,
  dvr/entry/cancel?uuid=, dvr/entry/remove?uuid= (drops the entry; your media file stays).
Media (no auth): /stream/channel/UUID (the channel's "file"), /dvrfile/UUID (a recording).
A timer whose time has come "records" its channel: its file is its own "file", else the
channel's. Autorec rules schedule the future events of their channel with the same title (or
series link) on their weekdays; time rules schedule their next occurrence.

Data file (JSON; file paths relative to it; times are epoch seconds, "YYYY-MM-DD HH:MM" or
"HH:MM" = today, local time; a stop before its start means the next day):
{
  "server": {"name": "Tvheadend", "sw_version": "4.3", "api_version": 19,
             "capabilities": ["tvadapters", "timeshift"]},
  "users": [{"username": "admin", "password": "secret"}],
  "tags": [{"uuid": "t1", "name": "News", "index": 1, "enabled": true, "internal": false}],
  "channels": [{"uuid": "c1", "name": "News One", "number": "1", "tags": ["t1"],
                "icon": "http://.../logo.png", "enabled": true, "file": "media/news1.ts"}],
  "epg": [{"eventId": 1001, "channel": "c1", "start": "20:00", "stop": "21:00", "title": "News",
           "subtitle": "", "summary": "", "description": "", "genre": [32], "seriesLinkId": "",
           "episodeNumber": 3, "seasonNumber": 1, "new": 1, "image": ""}],
  "dvr_configs": [{"uuid": "cfg1", "name": "", "enabled": true, "pre-extra-time": 2,
                   "post-extra-time": 5}],                   (recording needs one)
  "entries": [{"uuid": "e1", "channel": "c1", "broadcast": 1001, "title": "News", "subtitle": "",
               "description": "", "start": "...", "stop": "...", "start_extra": 0, "stop_extra": 0,
               "enabled": true, "content_type": 2, "file": "media/rec.ts", "autorec": "", "timerec": ""}],
  "autorecs": [{"uuid": "a1", "name": "News", "title": "News", "channel": "c1", "enabled": true,
                "weekdays": [1, 2, 3, 4, 5, 6, 7], "start_extra": 0, "stop_extra": 0}],
  "timerecs": [{"uuid": "r1", "name": "Late", "title": "Late", "channel": "c1", "enabled": true,
                "start": "23:00", "stop": "23:30", "weekdays": [5, 6]}]
}
"""
import datetime
import json
import os
import sys
import time
import urllib.parse
import uuid as uuidlib
from base64 import b64decode

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
from standin import LOCK, Data, Handler, port, serve, span  # noqa: E402

DATA = {}
LISTS = ('tags', 'channels', 'epg', 'dvr_configs', 'entries', 'autorecs', 'timerecs')


def find(kind, uuid):
    return next((x for x in DATA[kind] if str(x.get('uuid')) == uuid), None)


def event(event_id):
    return next((e for e in DATA['epg'] if str(e['eventId']) == str(event_id)), None)


def media_of(entry):
    """The file an entry has recorded: none before its start or while disabled."""
    start, _ = span(entry)
    if entry.get('enabled', True) is False or start - 60 * int(entry.get('start_extra', 0)) > time.time():
        return None
    channel = find('channels', entry.get('channel')) or {}
    name = entry.get('file') or channel.get('file')
    return Data.file(name) if name and os.path.isfile(Data.file(name)) else None


def entry_out(e):
    start, stop = span(e)
    start_real, stop_real = start - 60 * int(e.get('start_extra', 0)), stop + 60 * int(e.get('stop_extra', 0))
    now, path = time.time(), media_of(e)
    state = 'scheduled' if now < start_real else 'recording' if now < stop_real else 'completed'
    channel = find('channels', e.get('channel')) or {}
    status = {'scheduled': 'Scheduled for recording', 'recording': 'Running',
              'completed': 'Completed OK'}[state] if path or state == 'scheduled' else 'File missing'
    return {'uuid': e['uuid'], 'enabled': e.get('enabled', True), 'channel': e.get('channel'),
            'channelname': channel.get('name'), 'channel_icon': channel.get('icon', ''),
            'broadcast': e.get('broadcast', 0), 'disp_title': e.get('title', ''),
            'disp_subtitle': e.get('subtitle', ''), 'disp_description': e.get('description', ''),
            'start': start, 'stop': stop, 'start_extra': int(e.get('start_extra', 0)),
            'stop_extra': int(e.get('stop_extra', 0)), 'start_real': start_real, 'stop_real': stop_real,
            'duration': stop - start, 'create': e.get('create', start_real), 'creator': e.get('creator', ''),
            'content_type': e.get('content_type', 0), 'image': e.get('image', ''),
            'autorec': e.get('autorec', ''), 'timerec': e.get('timerec', ''),
            'config_name': e.get('config_name', ''), 'sched_status': state, 'status': status,
            'filename': path or '', 'filesize': os.path.getsize(path) if path else 0,
            'url': 'dvrfile/' + e['uuid'], 'errors': 0, 'data_errors': 0, 'pri': 2, 'retention': 0}


def grid(rows, query):
    start = int(query.get('start', 0))
    limit = int(query.get('limit', len(rows)))
    return {'total': len(rows), 'entries': rows[start:start + limit]}


def new_entry(channel, start, stop, title, config=None, **more):
    config = config or {}
    entry = {'uuid': uuidlib.uuid4().hex, 'channel': channel, 'start': start, 'stop': stop, 'title': title,
             'start_extra': int(config.get('pre-extra-time', 0)), 'stop_extra': int(config.get('post-extra-time', 0)),
             'config_name': config.get('uuid', ''), 'enabled': True, 'create': int(time.time())}
    entry.update(more)
    DATA['entries'].append(entry)
    return entry


def entry_from_event(ev, config, **more):
    genre = ev.get('genre') or []
    return new_entry(ev['channel'], *span(ev), ev.get('title', ''), config, broadcast=ev['eventId'],
                     subtitle=ev.get('subtitle', ''), description=ev.get('description') or ev.get('summary', ''),
                     content_type=genre[0] >> 4 if genre else 0, image=ev.get('image', ''), **more)


def started(entry):
    return span(entry)[0] - 60 * int(entry.get('start_extra', 0)) <= time.time()


def drop_unstarted(field, rule_uuid):
    DATA['entries'] = [e for e in DATA['entries'] if e.get(field) != rule_uuid or started(e)]


def schedule(kind, rule):
    """Adds the timers an enabled autorec or time rule asks for and does not have yet."""
    if rule.get('enabled', True) is False:
        return
    config = find('dvr_configs', rule.get('config_name')) or (DATA['dvr_configs'] or [{}])[0]
    days = rule.get('weekdays') or [1, 2, 3, 4, 5, 6, 7]
    now = time.time()
    if kind == 'autorecs':
        taken = {str(e.get('broadcast')) for e in DATA['entries']}
        for ev in sorted(DATA['epg'], key=lambda x: span(x)[0]):
            if rule.get('serieslink'):
                same = ev.get('seriesLinkId') == rule['serieslink']
            else:
                same = ev.get('title') == rule.get('title')
            weekday = datetime.datetime.fromtimestamp(span(ev)[0]).isoweekday()
            if same and ev['channel'] == rule.get('channel', ev['channel']) and weekday in days \
                    and span(ev)[1] > now and str(ev['eventId']) not in taken:
                entry = entry_from_event(ev, config, autorec=rule['uuid'])
                entry.update(start_extra=int(rule.get('start_extra', entry['start_extra'])),
                             stop_extra=int(rule.get('stop_extra', entry['stop_extra'])))
        return
    mine = {span(e)[0]: e for e in DATA['entries'] if e.get('timerec') == rule['uuid']}
    start, stop = span(rule)
    for day in range(-1, 8):   # the next occurrence that has not started (a running one stays)
        begin, end = start + day * 86400, stop + day * 86400
        if end > now and datetime.datetime.fromtimestamp(begin).isoweekday() in days:
            if begin not in mine:
                new_entry(rule['channel'], begin, end, rule.get('title') or rule.get('name', ''), config,
                          timerec=rule['uuid'])
            if begin not in mine or not started(mine[begin]):
                return


def reschedule(kind, rule):
    """Replaces the unstarted timers of a rule by what the rule asks for now."""
    drop_unstarted('autorec' if kind == 'autorecs' else 'timerec', rule['uuid'])
    schedule(kind, rule)


def api(path, query, user):
    """Returns (HTTP status, JSON answer) for /api/<path>."""
    now = time.time()
    if path == 'serverinfo':
        server = DATA.get('server', {})
        return 200, {'name': server.get('name', 'Tvheadend'), 'sw_version': server.get('sw_version', '4.3'),
                     'api_version': server.get('api_version', 19), 'capabilities': server.get('capabilities', [])}
    if path == 'config/capabilities':
        return 200, DATA.get('server', {}).get('capabilities', [])
    if path == 'channeltag/grid':
        return 200, grid([dict({'index': i, 'enabled': True, 'internal': False, 'private': False,
                                'comment': '', 'icon': '', 'titled_icon': False}, **t)
                          for i, t in enumerate(DATA['tags'])], query)
    if path == 'channel/grid':
        return 200, grid([{'uuid': c['uuid'], 'name': c.get('name'), 'number': str(c.get('number', '')),
                           'tags': c.get('tags', []), 'enabled': c.get('enabled', True),
                           'icon': c.get('icon', ''), 'icon_public_url': c.get('icon') or None,
                           'services': [], 'autoname': False, 'epgauto': True}
                          for c in DATA['channels']], query)
    if path == 'epg/events/grid':
        wanted = query.get('channel')
        rows = []
        for ev in sorted(DATA['epg'], key=lambda x: span(x)[0]):
            channel = find('channels', ev['channel']) or {}
            if span(ev)[1] <= now or wanted not in (None, ev['channel'], channel.get('name')):
                continue
            row = dict(ev, channelUuid=ev['channel'], channelName=channel.get('name'),
                       channelNumber=str(channel.get('number', '')), start=span(ev)[0], stop=span(ev)[1])
            del row['channel']
            timer = next((e for e in DATA['entries'] if str(e.get('broadcast')) == str(ev['eventId'])), None)
            if timer:
                row.update(dvrUuid=timer['uuid'], dvrState=entry_out(timer)['sched_status'])
            rows.append(row)
        return 200, dict(grid(rows, query), totalCount=len(rows))
    if path in ('dvr/entry/grid', 'dvr/entry/grid_upcoming'):
        rows = sorted((entry_out(e) for e in DATA['entries']), key=lambda r: r['start_real'])
        if path.endswith('upcoming'):
            rows = [r for r in rows if r['stop_real'] > now]
        return 200, grid(rows, query)
    if path == 'dvr/autorec/grid':
        return 200, grid([dict({'enabled': True, 'weekdays': [1, 2, 3, 4, 5, 6, 7], 'start_extra': 0,
                                'stop_extra': 0, 'content_type': 0, 'pri': 2, 'serieslink': '', 'comment': ''}, **a)
                          for a in DATA['autorecs']], query)
    if path == 'dvr/timerec/grid':
        return 200, grid([dict({'enabled': True, 'weekdays': [1, 2, 3, 4, 5, 6, 7], 'pri': 2}, **t)
                          for t in DATA['timerecs']], query)
    if path == 'dvr/config/grid':
        return 200, grid([dict({'name': '', 'enabled': True}, **c) for c in DATA['dvr_configs']], query)

    # Writes
    config = find('dvr_configs', query.get('config_uuid', '')) or (DATA['dvr_configs'] or [None])[0]
    if path in ('dvr/entry/create_by_event', 'dvr/autorec/create_by_series'):
        ev = event(query.get('event_id'))
        if ev is None or config is None:
            return 400, {'error': 'no such event' if ev is None else 'no DVR configuration'}
        if path == 'dvr/entry/create_by_event':
            timer = next((e for e in DATA['entries'] if str(e.get('broadcast')) == str(ev['eventId'])), None)
            timer = timer or entry_from_event(ev, config, creator=user)
            return 200, {'uuid': [timer['uuid']]}
        rule = {'uuid': uuidlib.uuid4().hex, 'name': ev.get('title', ''), 'title': ev.get('title', ''),
                'channel': ev['channel'], 'serieslink': ev.get('seriesLinkId', ''), 'config_name': config['uuid'],
                'enabled': True, 'weekdays': [1, 2, 3, 4, 5, 6, 7], 'creator': user, 'comment': 'Created from EPG'}
        DATA['autorecs'].append(rule)
        reschedule('autorecs', rule)
        return 200, {'uuid': [rule['uuid']]}
    if path in ('dvr/entry/create', 'dvr/timerec/create'):
        conf = json.loads(query.get('conf', '{}'))
        if find('channels', conf.get('channel')) is None or 'start' not in conf or 'stop' not in conf:
            return 400, {'error': 'conf needs a known channel, start and stop'}
        title = conf.get('title', '')
        title = next(iter(title.values()), '') if isinstance(title, dict) else title
        if path == 'dvr/timerec/create':
            rule = dict(conf, uuid=uuidlib.uuid4().hex, title=title, creator=user, enabled=conf.get('enabled', True))
            DATA['timerecs'].append(rule)
            reschedule('timerecs', rule)
            return 200, {'uuid': rule['uuid']}
        description = conf.get('description', '')
        description = next(iter(description.values()), '') if isinstance(description, dict) else description
        return 200, {'uuid': new_entry(conf['channel'], int(conf['start']), int(conf['stop']), title, config,
                                       description=description, creator=user)['uuid']}
    if path == 'idnode/save':
        nodes = json.loads(query.get('node', '[]'))
        for node in nodes if isinstance(nodes, list) else [nodes]:
            kind = next((k for k in LISTS if find(k, str(node.get('uuid')))), None)
            if kind is None:
                return 400, {'error': 'no such node ' + str(node.get('uuid'))}
            find(kind, node['uuid']).update(node)
            if kind in ('autorecs', 'timerecs'):
                reschedule(kind, find(kind, node['uuid']))
        return 200, {}
    if path in ('idnode/delete', 'dvr/entry/cancel', 'dvr/entry/remove'):
        uuids = query.get('uuid', '')
        uuids = json.loads(uuids) if uuids.startswith('[') else [uuids]
        for uuid in uuids:
            kind = 'entries' if path != 'idnode/delete' else next((k for k in LISTS if find(k, uuid)), None)
            node = find(kind, uuid) if kind else None
            if node is None:
                return 400, {'error': 'no such node ' + uuid}
            if path == 'dvr/entry/cancel' and entry_out(node)['sched_status'] == 'recording':
                node.update(stop=int(now), stop_extra=0)    # stops a running recording
                continue
            DATA[kind].remove(node)
            if kind in ('autorecs', 'timerecs'):
                drop_unstarted('autorec' if kind == 'autorecs' else 'timerec', uuid)
        return 200, {}
    return 404, {'error': 'unknown api call ' + path}


WRITES = ('create', 'save', 'delete', 'cancel', 'remove')


class Tvheadend(Handler):
    kind = 'application/json'
    missing = (404, {'error': 'no media for this channel or recording'})

    def user(self):
        """The logged-in user name, '' without users in the data, None for a wrong login."""
        users = DATA.get('users') or []
        if not users:
            return ''
        auth = self.headers.get('Authorization', '')
        if auth.startswith('Basic '):
            name, _, password = b64decode(auth[6:]).decode('utf-8', 'replace').partition(':')
            if any(u['username'] == name and u['password'] == password for u in users):
                return name
        return None

    def do_POST(self):
        length = int(self.headers.get('Content-Length', 0))
        self.do_GET(self.rfile.read(length).decode('utf-8'))

    def do_GET(self, form=''):
        url = urllib.parse.urlsplit(self.path)
        query = {}
        for part in (url.query + '&' + form).split('&'):
            name, _, value = part.partition('=')
            if name:
                query[urllib.parse.unquote(name)] = urllib.parse.unquote(value)
        parts = [urllib.parse.unquote(p) for p in url.path.split('/') if p]
        with LOCK:
            if parts[:2] == ['stream', 'channel'] and len(parts) == 3:
                channel = find('channels', parts[2])
                path = Data.file(channel['file']) if channel and channel.get('file') else None
            elif parts[:1] == ['dvrfile'] and len(parts) == 2:
                path = media_of(find('entries', parts[1])) if find('entries', parts[1]) else None
            elif parts[:1] == ['api']:
                user = self.user()
                if user is None:
                    return self.send(401, {'error': 'login needed'}, headers=[('WWW-Authenticate', 'Basic realm="tvheadend"')])
                try:
                    for kind in ('autorecs', 'timerecs'):
                        for rule in DATA[kind]:
                            schedule(kind, rule)
                    code, answer = api('/'.join(parts[1:]), query, user)
                except (ValueError, KeyError, TypeError, AttributeError) as e:
                    code, answer = 400, {'error': 'bad request: %r' % e}
                if parts[-1].split('_')[0] in WRITES:
                    Data.save()
                return self.send(code, answer)
            else:
                return self.send(404, {'error': 'unknown path'})
        self.send_file(path)


if __name__ == '__main__':
    DATA = Data.load(LISTS)
    for kind in LISTS:
        for item in DATA[kind]:
            if kind != 'epg':
                item.setdefault('uuid', uuidlib.uuid4().hex)
    print('Tvheadend stand-in on http://127.0.0.1:%d with %s' % (port(9981), Data.path))
    serve(Tvheadend, port(9981))
