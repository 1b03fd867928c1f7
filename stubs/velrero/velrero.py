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
import json
import os
import sys
import time
import urllib.parse

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
from standin import Data, Handler, port, serve, span  # noqa: E402

DATA = {}
BASE = None


def programme(p):
    first, last = span(p)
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


class VelreRo(Handler):
    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        q = {k: v[0] for k, v in urllib.parse.parse_qs(url.query).items()}
        if url.path.startswith('/auto/v'):
            channel = next((c for c in DATA.get('channels', []) if c['number'] == url.path[7:]), {})
            return self.send_file(Data.file(channel.get('file')))
        body = answer(url.path, q)
        if isinstance(body, int):
            return self.send(body, 'refused' if body == 403 else 'not found', 'text/plain')
        self.send(200, json.dumps(body), 'application/json')


if __name__ == '__main__':
    DATA = Data.load(('channels',))
    BASE = 'http://127.0.0.1:%d' % port(5004)
    serve(VelreRo, port(5004))
