#!/usr/bin/env python3
"""Stand-in for the operator's panel that SplashRTX reads through PortalClient.

It serves, on 127.0.0.1, the portal list from a JSON file you write, for any GET path:
  {"portals": [{"name": "My server", "url": "http://127.0.0.1:8080"}, ...]}
(DNSName/DNSUrl are read too). Usage: python3 stubs/panel/panel.py portals.json [port] [pages]
Then start the app with panel=http://127.0.0.1:PORT/ (README.md).

With a folder `pages`, it also serves the panel's web pages that the sports and home screens
open (under PANEL/api/: RTXSport.php, sport_tv_today.php, sport_top.php, sport.php, adview.php):
a GET whose last path segment names a file in that folder gets that file (.php as HTML), so the
pages may also link images or style sheets put beside them. A page of those five names that the
folder lacks gets 404; every other path still gets the portal list.
"""
import http.server
import mimetypes
import os
import sys
import urllib.parse

PAGES = ('RTXSport.php', 'sport_tv_today.php', 'sport_top.php', 'sport.php', 'adview.php')


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        name = urllib.parse.unquote(urllib.parse.urlsplit(self.path).path).rsplit('/', 1)[-1]
        pages = sys.argv[3] if len(sys.argv) > 3 else None
        page = os.path.join(pages, name) if pages and name and name not in ('.', '..') else None
        if page and os.path.isfile(page):
            path, kind = page, 'text/html; charset=utf-8' if name.endswith('.php') else (
                mimetypes.guess_type(name)[0] or 'application/octet-stream')
        elif name in PAGES:
            self.send_error(404)
            return
        else:
            path, kind = sys.argv[1], 'application/json'
        with open(path, 'rb') as f:
            body = f.read()
        self.send_response(200)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    port = int(sys.argv[2]) if len(sys.argv) > 2 else 8900
    http.server.ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
