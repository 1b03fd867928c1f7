#!/usr/bin/env python3
"""Stand-in for a Stalker (MAG set-top box) portal, as app.movielink.StalkerProvider and its
client app.movielink.StalkerClient talk to it. Every answer is computed from your data file and
the request; nothing is built in.

Usage: python3 stubs/stalker/stalker.py DATA.json [PORT]      (listens on 127.0.0.1, port 8088)
A source of type 4096 with host http://127.0.0.1:PORT (the app asks /portal.php; a host ending in
/c asks /server/load.php: both are answered) and, in its extras, "stalker_mac" set to a MAC of
DATA.json.

Requests (GET ...?type=T&action=A, with the cookie "mac=MAC" and, but for the handshake, the
header "Authorization: Bearer TOKEN" of a token the handshake gave to that MAC):
  stb handshake                      a new token (any MAC: the portal refuses later calls)
  stb get_profile, account_info get_main_info      the profile and the MAC's account
  stb do_auth (login, password)      true when they are the MAC's (a MAC without "login": any)
  itv get_genres | get_all_channels | get_ordered_list (genre, p) | create_link (cmd)
      | get_epg_info (period, hours from now)
  epg get_simple_data_table (ch_id, date YYYY-MM-DD, p)
  vod get_categories | get_ordered_list (category, p, sortby, search; movie_id: nothing) | create_link
  series get_categories | get_ordered_list (category, p, sortby, search; movie_id: that series)
  An unknown MAC or token gets the portal's refusal, the text "Authorization failed.".

Data file (JSON; every key but "macs" is optional):
{
  "macs": {"00:1A:79:00:00:01": {"phone": "555-0100", "end_date": "2027-12-31"}},
         (a MAC may also have "login" and "password", for do_auth)
  "profile": {"version": "5.6.1", "default_timezone": "UTC", "default_locale": "en_GB.utf8"},
  "genres": [{"id": "1", "title": "News", "censored": 0}],
  "channels": [{"id": "1", "name": "News One", "number": "1", "genre": "1", "xmltv_id": "news1",
                "url": "http://127.0.0.1:8000/news1.ts", "archive_hours": 0}],
  "epg": {"1": [{"time": "06:00", "minutes": 60, "name": "Morning news", "descr": "..."}]},
         (a daily schedule per channel id, times in UTC, repeated every day)
  "vod_categories": [{"id": "10", "title": "Drama"}],
  "movies": [{"id": "100", "name": "A Film", "category": "10", "year": "2020", "minutes": 90,
              "description": "...", "url": "http://127.0.0.1:8000/film.mp4"}],
  "series_categories": [{"id": "20", "title": "Crime"}],
  "series": [{"id": "200", "name": "A Show", "category": "20", "description": "...",
              "episodes": [{"number": 1, "url": "http://127.0.0.1:8000/show-1.mp4"}]}]
}
"""
import datetime
import os
import secrets
import sys
import urllib.parse

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
from standin import Data, Handler, port, serve  # noqa: E402

PAGE = 14
DATA = {}
TOKENS = {}  # token -> MAC


def js(value):
    return {"js": value}


def page(items, p):
    p = max(int(p or 1), 1)
    return js({"total_items": len(items), "max_page_items": PAGE, "selected_item": 0,
               "cur_page": p, "data": items[(p - 1) * PAGE:p * PAGE]})


def channel(c):
    hours = int(c.get("archive_hours", 0))
    return {"id": c["id"], "name": c["name"], "number": c.get("number", c["id"]), "logo": c.get("logo", ""),
            "cmd": "ffmpeg " + c.get("url", ""), "tv_genre_id": c.get("genre", ""), "xmltv_id": c.get("xmltv_id", ""),
            "archive": 1 if hours else 0, "tv_archive_duration": hours, "use_http_tmp_link": "0"}


def programs(ch_id, start, end):
    """The channel's daily schedule as entries overlapping [start, end) (UTC datetimes)."""
    out = []
    day = start.replace(hour=0, minute=0, second=0, microsecond=0) - datetime.timedelta(days=1)
    while day < end:
        for i, e in enumerate(DATA.get("epg", {}).get(ch_id, [])):
            h, m = (int(x) for x in e["time"].split(":"))
            b = day + datetime.timedelta(hours=h, minutes=m)
            f = b + datetime.timedelta(minutes=int(e.get("minutes", 60)))
            if f > start and b < end:
                out.append({"id": "%s%s%d" % (ch_id, b.strftime("%Y%m%d"), i), "ch_id": ch_id, "name": e["name"],
                            "descr": e.get("descr", ""), "time": b.strftime("%Y-%m-%d %H:%M:%S"),
                            "time_to": f.strftime("%Y-%m-%d %H:%M:%S"), "duration": int(e.get("minutes", 60)) * 60,
                            "start_timestamp": int(b.timestamp()), "stop_timestamp": int(f.timestamp()),
                            "mark_archive": 0})
        day += datetime.timedelta(days=1)
    return sorted(out, key=lambda e: e["start_timestamp"])


def video(v, series):
    return {"id": v["id"], "name": v["name"], "category_id": v.get("category", ""), "description": v.get("description", ""),
            "year": v.get("year", ""), "time": str(v.get("minutes", "")), "genres_str": v.get("genres", ""),
            "director": v.get("director", ""), "actors": v.get("actors", ""), "screenshot_uri": v.get("image", ""),
            "rating_imdb": v.get("rating", ""), "added": v.get("added", ""), "censored": 0, "has_files": 0,
            "is_series": 1 if series else 0, "is_movie": 0 if series else 1,
            "series": [e["number"] for e in v.get("episodes", [])] if series else [],
            "cmd": "ffmpeg " + ("/series/%s" % v["id"] if series else v.get("url", ""))}


def listing(kind, q):
    items = DATA.get("series" if kind == "series" else "movies", [])
    if q.get("movie_id"):
        items = [v for v in items if v["id"] == q["movie_id"]] if kind == "series" else []
    if q.get("category") not in (None, "", "*"):
        items = [v for v in items if v.get("category") == q["category"]]
    if q.get("search"):
        items = [v for v in items if q["search"].lower() in v["name"].lower()]
    key = {"added": "added", "rating": "rating"}.get(q.get("sortby"), "name")
    items = sorted(items, key=lambda v: str(v.get(key, "")), reverse=key != "name")
    return page([video(v, kind == "series") for v in items], q.get("p"))


def vod_link(q):
    cmd = q.get("cmd", "").split(" ")[-1]
    if q.get("series"):
        for s in DATA.get("series", []):
            if cmd == "/series/%s" % s["id"]:
                for e in s.get("episodes", []):
                    if str(e["number"]) == q["series"]:
                        return js({"id": s["id"], "cmd": "ffmpeg " + e["url"]})
        return js({"id": "", "cmd": "", "error": "nothing_to_play"})
    for m in DATA.get("movies", []):
        if cmd == m.get("url"):
            return js({"id": m["id"], "cmd": "ffmpeg " + m["url"]})
    return js({"id": "", "cmd": "", "error": "nothing_to_play"})


def answer(q, mac):
    t, a = q.get("type"), q.get("action")
    now = datetime.datetime.now(datetime.timezone.utc)
    if (t, a) == ("stb", "get_profile"):
        return js(dict({"id": mac, "status": 0, "msg": "", "version": "", "default_timezone": "UTC",
                        "default_locale": "en_GB.utf8"}, **DATA.get("profile", {})))
    if (t, a) == ("stb", "do_auth"):
        acc = DATA["macs"][mac]
        return js("login" not in acc or (q.get("login"), q.get("password")) == (acc["login"], acc.get("password")))
    if (t, a) == ("account_info", "get_main_info"):
        return js(dict({"mac": mac}, **DATA["macs"][mac]))
    if (t, a) == ("itv", "get_genres"):
        return js([{"id": "*", "title": "All", "censored": 0}] + [
            {"id": g["id"], "title": g["title"], "alias": g["title"].lower(), "censored": g.get("censored", 0)}
            for g in DATA.get("genres", [])])
    if (t, a) == ("itv", "get_all_channels"):
        chans = [channel(c) for c in DATA.get("channels", [])]
        return js({"total_items": len(chans), "max_page_items": len(chans), "data": chans})
    if (t, a) == ("itv", "get_ordered_list"):
        return page([channel(c) for c in DATA.get("channels", [])
                     if q.get("genre") in (None, "", "*") or c.get("genre") == q["genre"]], q.get("p"))
    if (t, a) == ("itv", "create_link"):
        url = q.get("cmd", "").split(" ")[-1]
        for c in DATA.get("channels", []):
            if c.get("url") == url:
                return js({"id": c["id"], "cmd": "ffmpeg " + url})
        return js({"id": "", "cmd": "", "error": "nothing_to_play"})
    if (t, a) == ("itv", "get_epg_info"):
        end = now + datetime.timedelta(hours=int(q.get("period") or 3))
        return js({"data": {c["id"]: programs(c["id"], now, end) for c in DATA.get("channels", [])}})
    if (t, a) == ("epg", "get_simple_data_table"):
        day = datetime.datetime.strptime(q.get("date", now.strftime("%Y-%m-%d")), "%Y-%m-%d").replace(tzinfo=datetime.timezone.utc)
        return page(programs(q.get("ch_id", ""), day, day + datetime.timedelta(days=1)), q.get("p"))
    if t in ("vod", "series") and a == "get_categories":
        return js([{"id": "*", "title": "All", "alias": "*", "censored": 0}] + [
            {"id": g["id"], "title": g["title"], "alias": g["title"].lower(), "censored": 0}
            for g in DATA.get(t + "_categories", [])])
    if t in ("vod", "series") and a == "get_ordered_list":
        return listing(t, q)
    if t in ("vod", "tv_archive") and a == "create_link":
        return vod_link(q)
    return None


class Stalker(Handler):
    kind = "application/json"

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        if not url.path.endswith(("portal.php", "load.php")):
            return self.send(404, "not found", "text/plain")
        q = dict(urllib.parse.parse_qsl(url.query, keep_blank_values=True))
        cookies = dict(p.strip().split("=", 1) for p in self.headers.get("Cookie", "").split(";") if "=" in p)
        mac = urllib.parse.unquote(cookies.get("mac", "")).upper()
        if (q.get("type"), q.get("action")) == ("stb", "handshake"):
            token = secrets.token_hex(16).upper()
            TOKENS[token] = mac
            return self.send(200, js({"token": token, "random": secrets.token_hex(20)}))
        token = self.headers.get("Authorization", "").replace("Bearer ", "", 1)
        if mac not in DATA["macs"] or TOKENS.get(token) != mac:
            return self.send(200, "Authorization failed.", "text/html")
        body = answer(q, mac)
        if body is None:
            return self.send(404, "unknown type/action", "text/plain")
        self.send(200, body)


def main():
    global DATA
    DATA = Data.load(())
    DATA["macs"] = {k.upper(): v for k, v in DATA["macs"].items()}
    print("Stalker portal stand-in on http://127.0.0.1:%d/portal.php" % port(8088), flush=True)
    serve(Stalker, port(8088))


if __name__ == "__main__":
    main()
