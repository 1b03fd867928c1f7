#!/usr/bin/env python3
"""Stand-in for a Jellyfin/Emby server's HTTP API, as app.network.JellyfinLiveTvService and
MediaServerClient talk to it (models in app.api.model, requests in dto.*). Answers are computed
from your data file, the clock and the request; timers and series timers the app sends, and the
recordings it deletes, change the data file (rewritten after every write: use a copy of
example.json).

Usage: python3 stubs/jellyfin/jellyfin.py DATA.json [PORT]   (listens on 127.0.0.1, port 8096)
In the app give http://127.0.0.1, port PORT, and a user of DATA.json.

Login: POST /Users/AuthenticateByName {"Username", "Pw"} gives {"AccessToken", "User": {"Id"}}
(401 for a wrong user or password); every other call but media needs the header
x-mediabrowser-token with that token (else 401). Calls:
  GET /System/Info, /UserViews?userId=, /Items?parentId=&includeItemTypes=Movie|Series,
  /Items/ID (a movie or series), /Shows/ID/Episodes, /LiveTv/Channels[?isFavorite=true],
  /LiveTv/Programs?channelIds=&minEndDate=&maxStartDate=, /LiveTv/Recordings, /LiveTv/Timers,
  /LiveTv/SeriesTimers; POST /LiveTv/Timers, /LiveTv/SeriesTimers[/ID] (JSON of dto.TimerRequest),
  /Items/ID/PlaybackInfo, /LiveStreams/Close?liveStreamId=; DELETE /LiveTv/Timers/ID,
  /LiveTv/SeriesTimers/ID (and its timers), /LiveTv/Recordings/ID.
Media (no token): /Videos/ID/stream (the "file" of a channel, recording, movie or episode),
/Items/ID/Images/Primary|Backdrop (its "image").
A series timer schedules a timer for each future program of its channel with its program's name,
on its days.

Data file (JSON; files relative to it; times are epoch seconds, "YYYY-MM-DD HH:MM" or "HH:MM" =
today, local time; a stop before its start means the next day):
{
  "server": {"name": "Jellyfin", "version": "10.9.0"},
  "users": [{"id": "u1", "name": "demo", "password": "secret"}],
  "channels": [{"id": "c1", "name": "News One", "number": "1", "favorite": true,
                "image": "logo.png", "file": "media/news1.ts"}],
  "programs": [{"id": "p1", "channel": "c1", "start": "20:00", "stop": "21:00", "name": "News",
                "episodeTitle": "", "overview": "", "genres": ["News"], "season": 1, "episode": 3}],
  "timers": [{"id": "t1", "channel": "c1", "program": "p1", "name": "News", "start": "20:00",
              "stop": "21:00", "seriesTimer": null, "pre": 0, "post": 0}],
  "series_timers": [{"id": "s1", "channel": "c1", "program": "p1", "name": "News",
                     "days": ["Monday"], "pre": 0, "post": 0}],
  "recordings": [{"id": "r1", "channel": "c1", "name": "News", "episodeTitle": "", "overview": "",
                  "genres": [], "created": "2024-01-01 20:00", "minutes": 60, "file": "media/rec.ts"}],
  "libraries": [{"id": "l1", "name": "Movies", "type": "movies"}, {"id": "l2", "name": "Shows", "type": "tvshows"}],
  "items": [{"id": "m1", "library": "l1", "type": "Movie", "name": "Film", "overview": "",
             "genres": [], "year": 2020, "minutes": 90, "created": "2024-01-01 20:00", "file": "media/film.mp4"},
            {"id": "sr1", "library": "l2", "type": "Series", "name": "Show", "overview": "", "genres": [], "year": 2021},
            {"id": "e1", "series": "sr1", "type": "Episode", "season": 1, "episode": 1, "name": "Pilot",
             "overview": "", "minutes": 30, "premiere": "2021-01-01 20:00", "file": "media/e1.mp4"}]
}
"""
import datetime
import json
import os
import sys
import time
import urllib.parse
import uuid

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
from standin import LOCK, Data, Handler, port, secs, serve, span  # noqa: E402

DATA = {}
LISTS = ('users', 'channels', 'programs', 'timers', 'series_timers', 'recordings', 'libraries', 'items')
TOKENS = {}
DAYS = ['Monday', 'Tuesday', 'Wednesday', 'Thursday', 'Friday', 'Saturday', 'Sunday']


def utc(seconds):
    """The server's date form, which the app reads with 7 fraction digits."""
    return datetime.datetime.fromtimestamp(int(seconds), datetime.timezone.utc).strftime('%Y-%m-%dT%H:%M:%S.0000000Z')


def from_utc(text):
    return int(datetime.datetime.strptime(text[:19], '%Y-%m-%dT%H:%M:%S').replace(tzinfo=datetime.timezone.utc).timestamp())


def find(kind, ident):
    return next((x for x in DATA[kind] if str(x.get('id')) == ident), None)


def tags(item):
    return {'Primary': 'p' + str(item['id'])} if item.get('image') else None


def program_out(p):
    start, stop = span(p)
    return {'Id': p['id'], 'ChannelId': p['channel'], 'Name': p['name'], 'EpisodeTitle': p.get('episodeTitle') or None,
            'Overview': p.get('overview', ''), 'Genres': p.get('genres', []), 'StartDate': utc(start), 'EndDate': utc(stop),
            'ParentIndexNumber': p.get('season'), 'IndexNumber': p.get('episode'), 'ImageTags': tags(p), 'Type': 'Program'}


def timer_out(t):
    start, stop = span(t)
    p = find('programs', str(t.get('program')))
    return {'Id': t['id'], 'ChannelId': t['channel'], 'ProgramId': t.get('program'), 'Name': t['name'],
            'Overview': t.get('overview', ''), 'StartDate': utc(start), 'EndDate': utc(stop),
            'SeriesTimerId': t.get('seriesTimer'), 'Status': 'Completed' if stop < time.time() else
            'InProgress' if start <= time.time() else 'New', 'ProgramInfo': program_out(p) if p else None,
            'PrePaddingSeconds': t.get('pre', 0), 'PostPaddingSeconds': t.get('post', 0)}


def schedule(rule):
    """Adds the timers of a series timer: future programs of its channel with its name, on its days."""
    for p in DATA['programs']:
        start, stop = span(p)
        if (p['channel'] == rule['channel'] and p['name'] == rule['name'] and stop > time.time()
                and (not rule.get('days') or DAYS[datetime.datetime.fromtimestamp(start).weekday()] in rule['days'])
                and not any(t.get('program') == p['id'] for t in DATA['timers'])):
            DATA['timers'].append({'id': uuid.uuid4().hex, 'channel': p['channel'], 'program': p['id'], 'name': p['name'],
                                   'overview': p.get('overview', ''), 'start': start, 'stop': stop,
                                   'seriesTimer': rule['id'], 'pre': rule.get('pre', 0), 'post': rule.get('post', 0)})


def item_out(i, base):
    out = {'Id': i['id'], 'Name': i['name'], 'Type': i['type'], 'Overview': i.get('overview', ''),
           'Genres': i.get('genres', []), 'ProductionYear': i.get('year'), 'ImageTags': tags(i),
           'BackdropImageTags': ['b' + i['id']] if i.get('backdrop') else None, 'CommunityRating': i.get('rating')}
    if i.get('minutes'):
        out['RunTimeTicks'] = int(i['minutes']) * 600000000
    if i.get('created'):
        out['DateCreated'] = utc(secs(i['created']))
    if i['type'] == 'Episode':
        out.update(IndexNumber=i.get('episode'), ParentIndexNumber=i.get('season'), SeriesId=i.get('series'),
                   SeasonName='Season %s' % i.get('season'), PremiereDate=utc(secs(i['premiere'])) if i.get('premiere') else None)
    return out


def api(method, parts, q, body, user, base):
    """(code, answer, changed) for an authorised call."""
    path = '/'.join(parts)
    if path == 'System/Info':
        return 200, {'ServerName': DATA.get('server', {}).get('name', 'Jellyfin'),
                     'Version': DATA.get('server', {}).get('version', '10.9.0'), 'Id': 'standin'}, False
    if path == 'UserViews':
        return 200, {'Items': [{'Id': l['id'], 'Name': l['name'], 'CollectionType': l['type']} for l in DATA['libraries']]}, False
    if path == 'Items' and method == 'GET':
        kinds = q.get('includeItemTypes', 'Movie,Series').split(',')
        return 200, {'Items': [item_out(i, base) for i in DATA['items'] if i.get('library') == q.get('parentId') and i['type'] in kinds]}, False
    if parts[:1] == ['Items'] and len(parts) == 2 and find('items', parts[1]):
        return 200, item_out(find('items', parts[1]), base), False
    if parts[:1] == ['Shows'] and len(parts) == 3 and parts[2] == 'Episodes':
        episodes = sorted((i for i in DATA['items'] if i['type'] == 'Episode' and i.get('series') == parts[1]),
                          key=lambda i: (i.get('season', 0), i.get('episode', 0)))
        return 200, {'Items': [item_out(i, base) for i in episodes]}, False
    if parts[:1] == ['Items'] and len(parts) == 3 and parts[2] == 'PlaybackInfo':
        live = find('channels', parts[1])
        return 200, {'PlaySessionId': uuid.uuid4().hex, 'MediaSources': [{
            'Id': parts[1], 'Container': 'ts' if live else 'mp4', 'LiveStreamId': 'live-' + parts[1] if live else None,
            'Path': '%s/Videos/%s/stream?static=true' % (base, parts[1])}]}, False
    if path == 'LiveStreams/Close':
        return 204, None, False
    if path == 'LiveTv/Channels':
        chans = [c for c in DATA['channels'] if q.get('isFavorite') != 'true' or c.get('favorite')]
        return 200, {'Items': [{'Id': c['id'], 'Name': c['name'], 'ChannelNumber': c.get('number'), 'Number': c.get('number'),
                                'ImageTags': tags(c), 'Type': 'TvChannel', 'ChannelType': 'TV'} for c in chans],
                     'TotalRecordCount': len(chans), 'StartIndex': 0}, False
    if path == 'LiveTv/Programs':
        ids = q.get('channelIds', '').split(',')
        lo = from_utc(q['minEndDate']) if q.get('minEndDate') else 0
        hi = from_utc(q['maxStartDate']) if q.get('maxStartDate') else 1 << 40
        progs = sorted((p for p in DATA['programs'] if p['channel'] in ids and span(p)[1] > lo and span(p)[0] < hi), key=lambda p: span(p)[0])
        return 200, {'Items': [program_out(p) for p in progs]}, False
    if path == 'LiveTv/Recordings' and method == 'GET':
        return 200, {'Items': [{'Id': r['id'], 'ChannelId': r.get('channel'), 'Name': r['name'], 'EpisodeTitle': r.get('episodeTitle') or None,
                                'SeriesName': r.get('seriesName'), 'Overview': r.get('overview', ''), 'Genres': r.get('genres', []),
                                'DateCreated': utc(secs(r['created'])), 'RunTimeTicks': int(r.get('minutes', 0)) * 600000000,
                                'ImageTags': tags(r)} for r in DATA['recordings']]}, False
    if path == 'LiveTv/Timers' and method == 'GET':
        return 200, {'Items': [timer_out(t) for t in DATA['timers']]}, False
    if path == 'LiveTv/SeriesTimers' and method == 'GET':
        return 200, {'Items': [{'Id': s['id'], 'ChannelId': s['channel'], 'ProgramId': s.get('program'), 'Name': s['name'],
                                'Days': s.get('days', []), 'PrePaddingSeconds': s.get('pre', 0), 'PostPaddingSeconds': s.get('post', 0)}
                               for s in DATA['series_timers']]}, False
    if path == 'LiveTv/Timers' and method == 'POST':
        p = find('programs', str(body.get('ProgramId')))
        if not p and not (body.get('ChannelId') and body.get('StartDate') and body.get('EndDate')):
            return 400, {'error': 'a timer needs a program or a channel and times'}, False
        start, stop = span(p) if p else (from_utc(body['StartDate']), from_utc(body['EndDate']))
        DATA['timers'].append({'id': uuid.uuid4().hex, 'channel': body.get('ChannelId') or p['channel'], 'program': p['id'] if p else None,
                               'name': body.get('Name') or p['name'], 'overview': body.get('Overview') or '', 'start': start,
                               'stop': stop, 'seriesTimer': None, 'pre': body.get('PrePaddingSeconds', 0), 'post': body.get('PostPaddingSeconds', 0)})
        return 204, None, True
    if parts[:2] == ['LiveTv', 'SeriesTimers'] and method == 'POST':
        if len(parts) == 3:
            rule = find('series_timers', parts[2])
            if not rule:
                return 404, {'error': 'no such series timer'}, False
            rule.update(days=body.get('Days') or [], pre=body.get('PrePaddingSeconds', 0), post=body.get('PostPaddingSeconds', 0))
        else:
            p = find('programs', str(body.get('ProgramId')))
            channel = body.get('ChannelId') or (p or {}).get('channel')
            if not channel or not (body.get('Name') or p):
                return 400, {'error': 'a series timer needs a channel and a name'}, False
            rule = {'id': uuid.uuid4().hex, 'channel': channel, 'program': body.get('ProgramId'), 'name': body.get('Name') or p['name'],
                    'days': body.get('Days') or [], 'pre': body.get('PrePaddingSeconds', 0), 'post': body.get('PostPaddingSeconds', 0)}
            DATA['series_timers'].append(rule)
        schedule(rule)
        return 204, None, True
    if method == 'DELETE' and len(parts) == 3 and parts[:2] in (['LiveTv', 'Timers'], ['LiveTv', 'SeriesTimers'], ['LiveTv', 'Recordings']):
        kind = {'Timers': 'timers', 'SeriesTimers': 'series_timers', 'Recordings': 'recordings'}[parts[1]]
        item = find(kind, parts[2])
        if not item:
            return 404, {'error': 'not found'}, False
        DATA[kind].remove(item)
        if kind == 'series_timers':
            DATA['timers'] = [t for t in DATA['timers'] if t.get('seriesTimer') != item['id'] or span(t)[0] <= time.time()]
        return 204, None, True
    return 404, {'error': 'unknown path'}, False


class Jellyfin(Handler):
    kind = 'application/json; charset=utf-8'
    missing = (404, {'error': 'no such file'})

    def do_POST(self):
        self.do_GET()

    def do_DELETE(self):
        self.do_GET()

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        q = {k: v[0] for k, v in urllib.parse.parse_qs(url.query).items()}
        parts = [urllib.parse.unquote(p) for p in url.path.split('/') if p]
        length = int(self.headers.get('Content-Length') or 0)
        raw = self.rfile.read(length).decode('utf-8') if length else ''
        try:
            body = json.loads(raw) if raw.strip() else {}
        except ValueError:
            body = {}
        with LOCK:
            if parts[:1] == ['Videos'] and len(parts) == 3 and parts[2] == 'stream':
                item = next((find(k, parts[1]) for k in ('channels', 'recordings', 'items') if find(k, parts[1])), None)
                return self.send_file(Data.file(item['file']) if item and item.get('file') else None)
            if parts[:1] == ['Items'] and len(parts) == 4 and parts[2] == 'Images':
                item = next((find(k, parts[1]) for k in ('channels', 'programs', 'recordings', 'items') if find(k, parts[1])), None)
                name = (item or {}).get('backdrop' if parts[3] == 'Backdrop' else 'image')
                return self.send_file(Data.file(name))
            if parts == ['Users', 'AuthenticateByName'] and self.command == 'POST':
                user = next((u for u in DATA['users'] if u['name'].lower() == str(body.get('Username', '')).lower()
                             and u.get('password', '') == (body.get('Pw') or '')), None)
                if not user:
                    return self.send(401, {'error': 'Invalid username or password'})
                token = uuid.uuid4().hex
                TOKENS[token] = user
                return self.send(200, {'AccessToken': token, 'User': {'Id': user['id'], 'Name': user['name']}, 'ServerId': 'standin'})
            user = TOKENS.get(self.headers.get('x-mediabrowser-token', ''))
            if not user:
                return self.send(401, {'error': 'login needed'})
            try:
                for rule in DATA['series_timers']:
                    schedule(rule)
                code, answer, changed = api(self.command, parts, q, body, user, 'http://' + self.headers.get('Host', HOST))
            except (ValueError, KeyError, TypeError, AttributeError) as e:
                code, answer, changed = 400, {'error': 'bad request: %r' % e}, False
            if changed:
                Data.save()
        self.send(code, answer)


if __name__ == '__main__':
    HOST = '127.0.0.1:%d' % port(8096)
    DATA = Data.load(LISTS)
    serve(Jellyfin, port(8096))
