#!/usr/bin/env python3
"""Stand-in for a VelreRo network tuner on the LAN (source type 256), as velrero.VelreRoSource and
velrero.DeviceSetupCheckTask talk to it (JSON read into tuner.guide.DeviceInfo, Channel and
GuideChannel/Program). Every answer is computed from your data file, the clock and the request.
The app finds it by discovery: the host stand-in ShadowLibVelreRo reports the tuners named in
-Dsparkle.velrero.devices=http://127.0.0.1:PORT=DEVICE_NUMBER (nothing else is found).

Usage: python3 stubs/velrero/velrero.py DATA.json [PORT]   (listens on 127.0.0.1, port 5004)

Answers (GET): /discover.json (the device: its DeviceID, ModelNumber, DeviceAuth, TunerCount,
BaseURL and LineupURL on this port), /lineup.json (its channels: GuideNumber, GuideName, URL,
Favorite), /guide.json?DeviceAuth=AUTH (each channel's programmes from now on; another DeviceAuth
gets 403), /auto/vNUMBER (the channel's "file": the stream; each request is logged).

Data file (JSON; files relative to it; times are epoch seconds, "YYYY-MM-DD HH:MM" or "HH:MM" =
today, local time; a stop before its start means the next day):
{
  "device": {"DeviceID": "10A0B0C0", "ModelNumber": "HDHR5-4US", "FriendlyName": "Tuner",
             "FirmwareName": "hdhomerun5_atsc", "FirmwareVersion": "20240101", "DeviceAuth": "auth1",
             "TunerCount": 4},
  "channels": [{"number": "2.1", "name": "News One", "favorite": true, "file": "media/news1.ts",
                "guide": [{"start": "20:00", "stop": "21:00", "title": "News", "episode_title": "",
                           "synopsis": "", "episode": "S01E02", "filter": ["News"]}]}]
}
"""
import datetime
import json
import mimetypes
import os
import sys
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

mimetypes.add_type('video/mp2t', '.ts')
DATA_PATH = None
DATA = {}
BASE = None


def secs(value):
    """Epoch seconds from a number, "YYYY-MM-DD HH:MM" or "HH:MM" (today), local time."""
    if isinstance(value, (int, float)) or str(value).isdigit():
        return int(value)
    value = value.strip().replace('T', ' ')
    if len(value) <= 5:
        hour, minute = value.split(':')
        return int(datetime.datetime.now().replace(hour=int(hour), minute=int(minute), second=0,
                                                   microsecond=0).timestamp())
    return int(datetime.datetime.strptime(value, '%Y-%m-%d %H:%M').timestamp())


def programme(p):
    first, last = secs(p['start']), secs(p['stop'])
    last = last + 86400 if last <= first else last
    return {k: v for k, v in (('StartTime', first), ('EndTime', last), ('Title', p['title']),
                              ('EpisodeTitle', p.get('episode_title')), ('Synopsis', p.get('synopsis')),
                              ('EpisodeNumber', p.get('episode')), ('Filter', p.get('filter'))) if v}


def answer(path, q):
    device = DATA.get('device', {})
    if path == '/discover.json':
        return dict(device, BaseURL=BASE, LineupURL=BASE + '/lineup.json')
    if path == '/lineup.json':
        return [dict({'GuideNumber': c['number'], 'GuideName': c['name'], 'URL': BASE + '/auto/v' + c['number']},
                     **({'Favorite': 1} if c.get('favorite') else {})) for c in DATA.get('channels', [])]
    if path == '/guide.json':
        if q.get('DeviceAuth') != device.get('DeviceAuth'):
            return 403
        now = int(time.time())
        return [{'GuideNumber': c['number'], 'GuideName': c['name'],
                 'Guide': sorted((p for p in map(programme, c.get('guide', [])) if p['EndTime'] > now),
                                 key=lambda p: p['StartTime'])} for c in DATA.get('channels', [])]
    return 404


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def send(self, code, body, kind='application/json'):
        data = body.encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(data)

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        q = {k: v[0] for k, v in urllib.parse.parse_qs(url.query).items()}
        if url.path.startswith('/auto/v'):
            channel = next((c for c in DATA.get('channels', []) if c['number'] == url.path[7:]), None)
            path = channel and channel.get('file') and os.path.join(os.path.dirname(os.path.abspath(DATA_PATH)), channel['file'])
            if not path or not os.path.isfile(path):
                return self.send(404, 'no such channel', 'text/plain')
            return self.send_file(path)
        body = answer(url.path, q)
        if isinstance(body, int):
            return self.send(body, 'refused' if body == 403 else 'not found', 'text/plain')
        self.send(200, json.dumps(body))

    def send_file(self, path):
        size = os.path.getsize(path)
        self.send_response(200)
        self.send_header('Content-Type', mimetypes.guess_type(path)[0] or 'application/octet-stream')
        self.send_header('Content-Length', str(size))
        self.end_headers()
        if self.command == 'HEAD':
            return
        try:
            with open(path, 'rb') as f:
                self.wfile.write(f.read())
        except (BrokenPipeError, ConnectionResetError):
            pass


if __name__ == '__main__':
    DATA_PATH = sys.argv[1]
    port = int(sys.argv[2]) if len(sys.argv) > 2 else 5004
    BASE = 'http://127.0.0.1:%d' % port
    with open(DATA_PATH, encoding='utf-8') as f:
        DATA = json.load(f)
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
