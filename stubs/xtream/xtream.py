#!/usr/bin/env python3
"""Stand-in for an Xtream Codes panel, as app.registry.XtreamProvider (and the xc catch-up
lookup of app.playlist.PlaylistProvider) talk to it. Every answer is computed from your data
file and the request; nothing is built in.

Usage: python3 stubs/xtream/xtream.py DATA.json [PORT]      (listens on 127.0.0.1, port 8080)
In the app's setup give http://127.0.0.1 (port PORT) and a username/password from DATA.json.

Requests answered:
  /player_api.php?username=U&password=P            account and server info (wrong login: 401)
      &action=get_live_categories | get_vod_categories | get_series_categories
      &action=get_live_streams | get_vod_streams | get_series   [&category_id=C]
      &action=get_vod_info&vod_id=ID | get_series_info&series_id=ID
  /xmltv.php?username=U&password=P                 your XMLTV file, as it is
  /get.php?username=U&password=P[&type=m3u_plus][&output=ts|m3u8]  M3U of the live streams
  /live/U/P/ID.ext, /U/P/ID, /movie/U/P/ID.ext, /series/U/P/EPISODE_ID.ext,
  /timeshift/U/P/MINUTES/YYYY-MM-DD:HH-MM/ID.ext   the media you name (a path: served, with
      Range support; an http(s) URL: redirect). A live ".m3u8" request for a non-m3u8 file gets a
      one-segment playlist pointing at the ".ts" URL. Unknown id, no archive or a time outside
      the archive window: 404. Inactive/expired account or too many open streams: 403.

Data file (JSON; paths are relative to the data file; every key but "accounts" is optional):
{
  "timezone": "Europe/Stockholm",          server time zone (also used to read timeshift times)
  "xmltv": "guide.xml",
  "accounts": [{"username": "demo", "password": "secret", "status": "Active",
                "exp_date": 1893456000, "is_trial": false, "max_connections": 1}],
               (status defaults to Active; a passed exp_date gives "Expired"; exp_date null = never)
  "live_categories":   [{"category_id": "1", "category_name": "News"}],
  "vod_categories":    [...same shape...],
  "series_categories": [...same shape...],
  "live":   [{"stream_id": 1, "num": 1, "name": "News One", "category_id": "1",
              "epg_channel_id": "news1.example", "stream_icon": "http://...png",
              "tv_archive_duration": 3, "file": "media/news1.ts", "archive_file": "media/old.ts"}],
  "vod":    [{"stream_id": 100, "name": "A Film", "category_id": "10", "container_extension": "mp4",
              "added": 1700000000, "rating": "7.5", "stream_icon": "...", "file": "media/film.mp4",
              "info": {"plot": "...", "genre": "Drama", "director": "...", "actors": "...",
                       "releasedate": "2020-05-01", "duration_secs": 5400, "country": "SE",
                       "backdrop_path": ["..."], "tmdb_id": 123, "youtube_trailer": "..."}}],
  "series": [{"series_id": 200, "name": "A Show", "category_id": "20", "cover": "...",
              "last_modified": 1700000000, "rating": "8", "info": {"plot": "...", "genre": "..."},
              "seasons": [{"season_number": 1, "name": "Season 1",
                 "episodes": [{"id": 2001, "episode_num": 1, "title": "Pilot",
                               "container_extension": "mkv", "file": "media/s1e1.mkv",
                               "info": {"duration_secs": 1500, "plot": "...", "movie_image": "..."}}]}]}]
}
"file"/"archive_file" may also be an http(s) URL. Times are epoch seconds.
"""
import datetime
import os
import sys
import time
import urllib.parse
import zoneinfo

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
from standin import LOCK, Data, Handler, port, serve  # noqa: E402

OPEN_STREAMS = {}          # username -> streams being sent right now


def find_account(data, username, password):
    for account in data.get('accounts', []):
        if str(account.get('username')) == username and str(account.get('password')) == password:
            return account
    return None


def status_of(account):
    exp = account.get('exp_date')
    if exp is not None and int(exp) < time.time():
        return 'Expired'
    return account.get('status', 'Active')


def text(value):
    return None if value is None else str(value)


def strip(item, *drop):
    return {k: v for k, v in item.items() if k not in drop}


def account_info(data, account, host, port):
    with LOCK:
        active = OPEN_STREAMS.get(account['username'], 0)
    tz = data.get('timezone')
    now = datetime.datetime.now(zoneinfo.ZoneInfo(tz)) if tz else datetime.datetime.now()
    return {
        'user_info': {
            'username': account['username'], 'password': account['password'], 'auth': 1,
            'status': status_of(account), 'exp_date': text(account.get('exp_date')),
            'is_trial': '1' if account.get('is_trial') else '0', 'active_cons': str(active),
            'created_at': text(account.get('created_at')),
            'max_connections': str(account.get('max_connections', 1)),
            'allowed_output_formats': ['m3u8', 'ts'],
        },
        'server_info': {
            'url': host, 'port': str(port), 'https_port': '', 'server_protocol': 'http',
            'rtmp_port': '', 'timezone': tz or time.strftime('%Z'),
            'timestamp_now': int(time.time()), 'time_now': now.strftime('%Y-%m-%d %H:%M:%S'),
        },
    }


def in_category(item, query):
    wanted = query.get('category_id')
    return wanted is None or str(item.get('category_id')) == wanted


def categories(items):
    return [{'category_id': str(c['category_id']), 'category_name': c['category_name'],
             'parent_id': c.get('parent_id', 0)} for c in items]


def live_streams(data, query):
    out = []
    for i, s in enumerate(data.get('live', [])):
        if in_category(s, query):
            days = int(s.get('tv_archive_duration') or 0)
            out.append(dict(strip(s, 'file', 'archive_file'), num=s.get('num', i + 1),
                            stream_type='live', stream_id=int(s['stream_id']),
                            category_id=text(s.get('category_id')), added=text(s.get('added')),
                            tv_archive=1 if days > 0 else 0, tv_archive_duration=days,
                            custom_sid='', direct_source=''))
    return out


def vod_streams(data, query):
    out = []
    for i, v in enumerate(data.get('vod', [])):
        if in_category(v, query):
            out.append(dict(strip(v, 'file', 'info'), num=v.get('num', i + 1), stream_type='movie',
                            stream_id=int(v['stream_id']), category_id=text(v.get('category_id')),
                            added=text(v.get('added')), custom_sid='', direct_source=''))
    return out


def series_list(data, query):
    out = []
    for i, s in enumerate(data.get('series', [])):
        if in_category(s, query):
            item = dict(s.get('info', {}))
            item.update(strip(s, 'info', 'seasons'))
            item.update(num=s.get('num', i + 1), category_id=text(s.get('category_id')),
                        last_modified=text(s.get('last_modified')))
            out.append(item)
    return out


def vod_info(data, vod_id):
    for v in data.get('vod', []):
        if str(v['stream_id']) == vod_id:
            info = dict(v.get('info', {}))
            info.setdefault('name', v.get('name'))
            info.setdefault('movie_image', v.get('stream_icon'))
            if 'duration_secs' in info:
                info['duration_secs'] = str(info['duration_secs'])
                secs = int(info['duration_secs'])
                info.setdefault('duration', '%02d:%02d:%02d' % (secs // 3600, secs // 60 % 60, secs % 60))
            movie = {'stream_id': int(v['stream_id']), 'name': v.get('name'),
                     'added': text(v.get('added')), 'category_id': text(v.get('category_id')),
                     'container_extension': v.get('container_extension'),
                     'custom_sid': '', 'direct_source': ''}
            return {'info': info, 'movie_data': movie}
    return None


def series_info(data, series_id):
    for s in data.get('series', []):
        if str(s['series_id']) == series_id:
            info = dict(s.get('info', {}))
            for key in ('name', 'cover', 'category_id', 'rating', 'last_modified'):
                info.setdefault(key, text(s.get(key)))
            seasons, episodes = [], {}
            for season in s.get('seasons', []):
                number = int(season['season_number'])
                eps = season.get('episodes', [])
                seasons.append(dict(strip(season, 'episodes'), season_number=number,
                                    episode_count=len(eps), name=season.get('name', 'Season %d' % number)))
                episodes[str(number)] = [dict(strip(e, 'file'), id=str(e['id']), season=number,
                                              episode_num=e.get('episode_num', n + 1), info=e.get('info', {}),
                                              custom_sid='', direct_source='')
                                         for n, e in enumerate(eps)]
            return {'seasons': seasons, 'info': info, 'episodes': episodes}
    return None


def episode_by_id(data, episode_id):
    for s in data.get('series', []):
        for season in s.get('seasons', []):
            for e in season.get('episodes', []):
                if str(e['id']) == episode_id:
                    return e
    return None


def by_stream_id(items, stream_id):
    for item in items:
        if str(item['stream_id']) == stream_id:
            return item
    return None


def in_archive(data, stream, minutes, when):
    days = int(stream.get('tv_archive_duration') or 0)
    tz = data.get('timezone')
    try:
        start = datetime.datetime.strptime(when, '%Y-%m-%d:%H-%M')
        start = start.replace(tzinfo=zoneinfo.ZoneInfo(tz)) if tz else start.astimezone()
        minutes = int(minutes)
    except ValueError:
        return False
    now = time.time()
    return days > 0 and minutes > 0 and now - days * 86400 <= start.timestamp() <= now


class Xtream(Handler):
    kind = 'application/json'

    def host(self):
        return (self.headers.get('Host') or '127.0.0.1').rsplit(':', 1)[0]

    def base(self):
        return 'http://%s:%d' % (self.host(), self.server.server_address[1])

    def do_GET(self):
        data = Data.load(())
        url = urllib.parse.urlsplit(self.path)
        query = {k: v[0] for k, v in urllib.parse.parse_qs(url.query, keep_blank_values=True).items()}
        parts = [urllib.parse.unquote(p) for p in url.path.split('/') if p]
        if parts in (['player_api.php'], ['xmltv.php'], ['get.php']):
            account = find_account(data, query.get('username'), query.get('password'))
            if account is None:
                return self.send(401, {'user_info': {'auth': 0}})
            return getattr(self, parts[0].split('.')[0])(data, account, query)
        kind = parts[0] if parts and parts[0] in ('live', 'movie', 'series', 'timeshift') else 'live'
        rest = parts[1:] if parts and parts[0] == kind else parts
        if len(rest) != (5 if kind == 'timeshift' else 3):
            return self.send(404, {'error': 'unknown path'})
        account = find_account(data, rest[0], rest[1])
        if account is None:
            return self.send(401, {'error': 'wrong username or password'})
        if status_of(account) != 'Active':
            return self.send(403, {'error': 'account is ' + status_of(account)})
        item_id, _, ext = rest[-1].partition('.')
        if kind == 'movie':
            item = by_stream_id(data.get('vod', []), item_id)
            media = item and item.get('file')
        elif kind == 'series':
            item = episode_by_id(data, item_id)
            media = item and item.get('file')
        else:
            item = by_stream_id(data.get('live', []), item_id)
            media = item and item.get('file')
            if item and kind == 'timeshift':
                media = item.get('archive_file', media) if in_archive(data, item, rest[2], rest[3]) else None
            elif media and ext == 'm3u8' and not media.endswith('.m3u8'):
                segment = '/'.join(['', 'live'] + [urllib.parse.quote(p) for p in rest[:2]] + [item_id + '.ts'])
                playlist = '#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n%s\n#EXT-X-ENDLIST\n'
                return self.send(200, (playlist % segment).encode(), 'application/vnd.apple.mpegurl')
        if not media:
            return self.send(404, {'error': 'no such stream or no media for it'})
        if media.startswith(('http://', 'https://')):
            return self.send(302, headers=[('Location', media)])
        self.stream(account, Data.file(media))

    def stream(self, account, path):
        if not os.path.isfile(path):
            return self.send(404, {'error': 'media file not found: ' + path})
        name = account['username']
        with LOCK:
            if OPEN_STREAMS.get(name, 0) >= int(account.get('max_connections', 1)):
                return self.send(403, {'error': 'maximum connections reached'})
            OPEN_STREAMS[name] = OPEN_STREAMS.get(name, 0) + 1
        try:
            self.send_file(path)
        finally:
            with LOCK:
                OPEN_STREAMS[name] -= 1

    def player_api(self, data, account, query):
        action = query.get('action')
        if not action:
            return self.send(200, account_info(data, account, self.host(), self.server.server_address[1]))
        if status_of(account) != 'Active':
            return self.send(403, {'error': 'account is ' + status_of(account)})
        answers = {
            'get_live_categories': lambda: categories(data.get('live_categories', [])),
            'get_vod_categories': lambda: categories(data.get('vod_categories', [])),
            'get_series_categories': lambda: categories(data.get('series_categories', [])),
            'get_live_streams': lambda: live_streams(data, query),
            'get_vod_streams': lambda: vod_streams(data, query),
            'get_series': lambda: series_list(data, query),
            'get_vod_info': lambda: vod_info(data, query.get('vod_id', '')),
            'get_series_info': lambda: series_info(data, query.get('series_id', '')),
        }
        if action not in answers:
            return self.send(400, {'error': 'unknown action ' + action})
        answer = answers[action]()
        if answer is None:
            return self.send(404, {'error': 'no such id'})
        self.send(200, answer)

    def xmltv(self, data, account, query):
        if not data.get('xmltv') or not os.path.isfile(Data.file(data['xmltv'])):
            return self.send(404, {'error': 'no XMLTV file in the data'})
        with open(Data.file(data['xmltv']), 'rb') as f:
            self.send(200, f.read(), 'application/xml')

    def get(self, data, account, query):
        ext = 'm3u8' if query.get('output') in ('m3u8', 'hls') else 'ts'
        creds = [urllib.parse.quote(account['username'], ''), urllib.parse.quote(account['password'], '')]
        epg = '%s/xmltv.php?%s' % (self.base(), urllib.parse.urlencode(
            {'username': account['username'], 'password': account['password']}))
        lines = ['#EXTM3U url-tvg="%s"' % epg]
        names = {str(c['category_id']): c['category_name'] for c in data.get('live_categories', [])}
        for s in live_streams(data, query):
            if query.get('type') == 'm3u_plus':
                lines.append('#EXTINF:-1 tvg-id="%s" tvg-name="%s" tvg-logo="%s" group-title="%s",%s' % (
                    s.get('epg_channel_id') or '', s['name'], s.get('stream_icon') or '',
                    names.get(s['category_id'], ''), s['name']))
            else:
                lines.append('#EXTINF:-1,%s' % s['name'])
            lines.append('/'.join([self.base(), 'live'] + creds + ['%d.%s' % (s['stream_id'], ext)]))
        self.send(200, ('\n'.join(lines) + '\n').encode('utf-8'), 'audio/x-mpegurl')


if __name__ == '__main__':
    Data.load(())  # fail early on a broken data file
    print('Xtream stand-in on http://127.0.0.1:%d with %s' % (port(8080), Data.path))
    serve(Xtream, port(8080))
