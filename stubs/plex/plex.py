#!/usr/bin/env python3
"""Stand-ins for the two Plex services app.plex.PlexProvider and PlexPinLoginTask talk to (source
type 8192), each on its own port of 127.0.0.1; every answer is computed from your data file and
the request, nothing is built in.

Usage: python3 stubs/plex/plex.py DATA.json [PLEXTV_PORT] [SERVER_PORT]   (8410 and 32400)
Give the app -Dsparkle.plex.tv=http://127.0.0.1:PLEXTV_PORT and
-Dsparkle.plex.clients=http://127.0.0.1:PLEXTV_PORT.

plex.tv (sign-in; the account's token is DATA's "token"):
  POST /api/v2/pins                 a new PIN: {"id", "code", "authToken": null, ...}
  GET  /api/v2/pins/ID              the PIN; "authToken" is the account's token once it is linked
  GET  /link?code=CODE              links that PIN, as a user entering the code at plex.tv/link
                                    does (no code: the newest PIN)
  GET  /api/v2/user                 the account (X-Plex-Token the account's token, else 401)
  GET  /api/v2/resources            the account's server, its connection http://127.0.0.1:SERVER_PORT
The media server (X-Plex-Token header or query parameter: the account's token, else 401):
  GET  /livetv/dvrs                                  the DVRs
  GET  /EPGID/lineups/dvr/channels                   the channels of the DVR with that epgIdentifier
  GET  /EPGID/grid?channelGridKey=K&date=YYYY-MM-DD  that channel's programmes of that day (UTC)
  POST /livetv/dvrs/KEY/channels/ID/tune             a media subscription grabbing the channel
  GET  /video/:/transcode/universal/decision?path=P  P a grabbed session's key, else 404
  GET  /video/:/transcode/universal/start.m3u8?path=P   a live HLS playlist: DATA's "stream" file (MPEG-TS of
                                                     "stream_seconds"; stubs/xtream/media.py writes one) again and again
  DELETE /media/subscriptions/ID                     ends the subscription
  GET  /library/sections/all, /library/all?type=1 (movies) or 2 (shows),
       /library/metadata/SHOW/children (seasons), /library/metadata/SHOW.SEASON/children (episodes),
       /library/parts/ID/NAME (the file of a movie or episode)

Data file (JSON; files are relative to it):
{
  "token": "account-token", "username": "demo",
  "server": {"name": "Home", "version": "1.41.9.9961"},
  "stream": "live.ts", "stream_seconds": 10,
  "dvrs": [{"key": "1", "uuid": "dvr-1", "lineupTitle": "Antenna", "epgIdentifier": "tv.plex.providers.epg.cloud:1"}],
  "channels": [{"id": "1", "dvr": "1", "gridKey": "news1", "title": "News One", "vcn": "1",
                "programs": [{"time": "06:00", "minutes": 60, "title": "Morning news", "show": "News",
                              "summary": "...", "season": 1, "episode": 2, "genres": ["News"]}]}],
               (a daily schedule, times in UTC, repeated every day)
  "sections": [{"key": "1", "title": "Movies", "type": "movie"}, {"key": "2", "title": "TV Shows", "type": "show"}],
  "movies": [{"id": "100", "section": "1", "title": "A Film", "summary": "...", "year": 2020, "minutes": 90,
              "genres": ["Drama"], "directors": ["..."], "roles": ["..."], "file": "film.mp4"}],
  "shows": [{"id": "200", "section": "2", "title": "A Show", "summary": "...", "year": 2021, "genres": ["Crime"],
             "seasons": [{"index": 1, "episodes": [{"index": 1, "title": "Pilot", "minutes": 30, "file": "show-1.mp4"}]}]}]
}
"""
import datetime
import os
import random
import sys
import threading
import time
import urllib.parse
from http.server import ThreadingHTTPServer

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
from standin import LOCK, Data, Handler, port, serve  # noqa: E402

DATA, PINS, SUBS = {}, {}, {}
SERVER_PORT = 32400


def mc(**items):
    return {"MediaContainer": dict({"size": max([len(v) for v in items.values() if isinstance(v, list)] or [0])}, **items)}


def tags(names):
    return [{"tag": n} for n in names] if names else None


def part(pid, entry):
    name = os.path.basename(entry.get("file", "file"))
    return [{"Part": [{"key": "/library/parts/%s/%s" % (pid, name), "file": entry.get("file", "")}]}] if entry.get("file") else []


def grid(channel, date):
    day = datetime.datetime.strptime(date, "%Y-%m-%d").replace(tzinfo=datetime.timezone.utc)
    out = []
    for i, p in enumerate(channel.get("programs", [])):
        h, m = (int(x) for x in p["time"].split(":"))
        begin = int((day + datetime.timedelta(hours=h, minutes=m)).timestamp())
        secs = int(p.get("minutes", 60)) * 60
        item = {"key": "/tv.plex.providers.epg/%s/%d" % (channel["gridKey"], begin), "title": p["title"],
                "summary": p.get("summary"), "Genre": tags(p.get("genres")),
                "Media": [{"beginsAt": begin, "endsAt": begin + secs, "duration": secs * 1000}]}
        if p.get("show"):
            item["grandparentTitle"] = p["show"]
        if p.get("season") is not None and p.get("episode") is not None:
            item.update(parentIndex=p["season"], index=p["episode"])
        out.append(item)
    return out


def movie(m):
    return {"key": "/library/metadata/%s" % m["id"], "librarySectionID": m["section"], "type": "movie",
            "title": m["title"], "summary": m.get("summary", ""), "year": m.get("year"),
            "duration": int(m.get("minutes", 0)) * 60000, "addedAt": int(m.get("added", os.path.getmtime(Data.path))),
            "Genre": tags(m.get("genres")), "Director": tags(m.get("directors")), "Role": tags(m.get("roles")),
            "Country": tags(m.get("countries")), "Media": part(m["id"], m)}


def show(s):
    return {"key": "/library/metadata/%s/children" % s["id"], "librarySectionID": s["section"], "type": "show",
            "title": s["title"], "summary": s.get("summary", ""), "year": s.get("year"),
            "Genre": tags(s.get("genres")), "Director": tags(s.get("directors")), "Role": tags(s.get("roles")),
            "Country": tags(s.get("countries"))}


def episodes(show_id, season):
    for s in DATA.get("shows", []):
        for se in s.get("seasons", []) if s["id"] == show_id else []:
            if str(se["index"]) == season:
                return [{"key": "/library/metadata/%s.%s.%s" % (s["id"], season, e["index"]), "type": "episode",
                         "title": e["title"], "summary": e.get("summary", ""), "parentIndex": se["index"],
                         "index": e["index"], "duration": int(e.get("minutes", 0)) * 60000,
                         "Media": part("%s.%s.%s" % (s["id"], season, e["index"]), e)} for e in se.get("episodes", [])]
    return None


def files():
    out = {}
    for m in DATA.get("movies", []):
        out[m["id"]] = m.get("file")
    for s in DATA.get("shows", []):
        for se in s.get("seasons", []):
            for e in se.get("episodes", []):
                out["%s.%s.%s" % (s["id"], se["index"], e["index"])] = e.get("file")
    return out


class Plex(Handler):
    def parts(self):
        url = urllib.parse.urlsplit(self.path)
        q = dict(urllib.parse.parse_qsl(url.query, keep_blank_values=True))
        return urllib.parse.unquote(url.path), q, (self.headers.get("X-Plex-Token") or q.get("X-Plex-Token")) == DATA["token"]

    def do_GET(self):
        self.answer("GET")

    def do_POST(self):
        self.answer("POST")

    def do_DELETE(self):
        self.answer("DELETE")

    def answer(self, method):
        if self.headers.get("Content-Length"):
            self.rfile.read(int(self.headers["Content-Length"]))
        path, q, authorized = self.parts()
        with LOCK:
            code, body, kind = self.route(method, path, q, authorized)
        self.send(code, body, kind)


class PlexTv(Plex):
    def route(self, method, path, q, authorized):
        if method == "POST" and path == "/api/v2/pins":
            pid = max(PINS or [1000]) + 1
            code = "".join(random.choice("ABCDEFGHJKLMNPQRSTUVWXYZ23456789") for _ in range(4))
            PINS[pid] = {"id": pid, "code": code, "linked": False}
            print("PIN %s made (id %d)" % (code, pid), flush=True)
            return 201, self.pin(pid), "application/json"
        if method == "GET" and path.startswith("/api/v2/pins/") and path[13:].isdigit() and int(path[13:]) in PINS:
            return 200, self.pin(int(path[13:])), "application/json"
        if path == "/link":
            pins = [p for p in PINS.values() if q.get("code", p["code"]).upper() == p["code"]]
            if not pins:
                return 404, "no such code", "text/plain"
            max(pins, key=lambda p: p["id"])["linked"] = True
            return 200, "linked", "text/plain"
        if not authorized:
            return 401, {"errors": [{"code": 1001, "message": "User could not be authenticated"}]}, "application/json"
        if path == "/api/v2/user":
            return 200, {"id": 1, "username": DATA.get("username", "demo"), "authToken": DATA["token"]}, "application/json"
        if path == "/api/v2/resources":
            server = DATA.get("server", {})
            return 200, [{"name": server.get("name", "Plex Media Server"), "product": "Plex Media Server",
                          "productVersion": server.get("version", "1.41.9.9961"), "provides": "server",
                          "clientIdentifier": "standin-server", "accessToken": DATA["token"],
                          "lastSeenAt": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime()),
                          "connections": [{"protocol": "http", "address": "127.0.0.1", "port": SERVER_PORT,
                                           "uri": "http://127.0.0.1:%d" % SERVER_PORT, "local": True,
                                           "relay": False, "IPv6": False}]}], "application/json"
        return 404, "not found", "text/plain"

    def pin(self, pid):
        p = PINS[pid]
        return {"id": pid, "code": p["code"], "authToken": DATA["token"] if p["linked"] else None,
                "trusted": False, "expiresIn": 900}


class Server(Plex):
    def route(self, method, path, q, authorized):
        if not authorized:
            return 401, "Unauthorized", "text/html"
        segs = path.strip("/").split("/")
        dvrs = DATA.get("dvrs", [])
        if path == "/livetv/dvrs":
            return 200, mc(Dvr=dvrs), "application/json"
        for d in dvrs:
            chans = [c for c in DATA.get("channels", []) if c.get("dvr") == d["key"]]
            if path == "/%s/lineups/dvr/channels" % d["epgIdentifier"]:
                return 200, mc(Channel=[{k: c.get(k) for k in ("id", "gridKey", "title", "vcn", "thumb", "callSign")} for c in chans]), "application/json"
            if path == "/%s/grid" % d["epgIdentifier"]:
                return 200, mc(Metadata=[p for c in chans if c["gridKey"] == q.get("channelGridKey") for p in grid(c, q["date"])]), "application/json"
        if method == "POST" and len(segs) == 6 and segs[:2] == ["livetv", "dvrs"] and segs[3] == "channels" and segs[5] == "tune":
            if not any(c["id"] == segs[4] and c.get("dvr") == segs[2] for c in DATA.get("channels", [])):
                return 404, "no such channel", "text/plain"
            sid = str(max([int(s) for s in SUBS] or [0]) + 1)
            SUBS[sid] = segs[4]
            return 200, mc(MediaSubscription=[{"key": sid, "type": 4, "MediaGrabOperation": [
                {"status": "inprogress", "Metadata": {"key": "/livetv/sessions/%s" % sid}}]}]), "application/json"
        if method == "DELETE" and len(segs) == 3 and segs[:2] == ["media", "subscriptions"]:
            return (200, "", "text/plain") if SUBS.pop(segs[2], None) else (404, "no such subscription", "text/plain")
        if path.startswith("/video/:/transcode/universal/"):
            sid = q.get("path", "").rsplit("/", 1)[-1]
            if not q.get("path", "").startswith("/livetv/sessions/") or sid not in SUBS:
                return 404, "no such session", "text/plain"
            if path.endswith("/decision"):
                return 200, mc(generalDecisionCode=1000, generalDecisionText="Direct play OK."), "application/json"
            secs = int(DATA.get("stream_seconds", 10))
            n = int(time.time()) // secs  # live: the last three segments of the clock, each the stream file again
            segment = "#EXT-X-DISCONTINUITY\n#EXTINF:%d.0,\n/livetv/sessions/%s/%s?X-Plex-Token=%s\n" % (
                secs, sid, os.path.basename(DATA["stream"]), DATA["token"])
            return 200, "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:%d\n#EXT-X-MEDIA-SEQUENCE:%d\n#EXT-X-DISCONTINUITY-SEQUENCE:%d\n%s" % (
                secs, n, n, segment * 3), "application/vnd.apple.mpegurl"
        if len(segs) == 4 and segs[:2] == ["livetv", "sessions"] and segs[2] in SUBS:
            return self.file(DATA["stream"])
        if path == "/library/sections/all":
            return 200, mc(Directory=DATA.get("sections", [])), "application/json"
        if path == "/library/all" and q.get("type") in ("1", "2"):
            items = [movie(m) for m in DATA.get("movies", [])] if q["type"] == "1" else [show(s) for s in DATA.get("shows", [])]
            return 200, mc(Metadata=items), "application/json"
        if len(segs) == 4 and segs[:2] == ["library", "metadata"] and segs[3] == "children":
            for s in DATA.get("shows", []):
                if s["id"] == segs[2]:
                    return 200, mc(Metadata=[{"key": "/library/metadata/%s.%s/children" % (s["id"], se["index"]), "type": "season",
                                              "title": "Season %s" % se["index"], "index": se["index"]} for se in s.get("seasons", [])]), "application/json"
            found = episodes(*segs[2].split(".", 1)) if "." in segs[2] else None
            if found is not None:
                return 200, mc(Metadata=found), "application/json"
        if len(segs) == 4 and segs[:2] == ["library", "parts"] and files().get(segs[2]):
            return self.file(files()[segs[2]])
        return 404, "not found", "text/plain"

    def file(self, name):
        with open(Data.file(name), "rb") as f:
            return 200, f.read(), "video/mp2t" if name.endswith(".ts") else "application/octet-stream"


def main():
    global DATA, SERVER_PORT
    DATA = Data.load(())
    SERVER_PORT = int(sys.argv[3]) if len(sys.argv) > 3 else 32400
    tv = ThreadingHTTPServer(("127.0.0.1", port(8410)), PlexTv)
    threading.Thread(target=tv.serve_forever, daemon=True).start()
    print("plex.tv stand-in on http://127.0.0.1:%d, Plex media server stand-in on http://127.0.0.1:%d"
          % (port(8410), SERVER_PORT), flush=True)
    serve(Server, SERVER_PORT)


if __name__ == "__main__":
    main()
