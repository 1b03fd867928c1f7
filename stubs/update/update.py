#!/usr/bin/env python3
"""Stand-in for the app's update server, which Settings > About > Check for updates asks
(app.settings2.UpdateManager.check; the download is UpdateDownloadTask).

It serves, on 127.0.0.1, the APK files of a folder you fill, named NAME-VERSION.apk
(e.g. sparkle-2.5.0.apk). GET / answers the newest of them as
  {"name": "2.5.0", "url": "http://127.0.0.1:PORT/sparkle-2.5.0.apk"}
(versions compared number by number), or 404 when the folder holds none; GET /FILE.apk sends
that file. Usage: python3 stubs/update/update.py FOLDER [port]   (port 8950 by default)
Then give http://127.0.0.1:PORT/ as Settings > About > Update server.
"""
import http.server
import json
import os
import re
import sys
import urllib.parse

APK = re.compile(r'^.+-([0-9][0-9A-Za-z.]*)\.apk$')


def version_key(version):
    return [(0, int(p), '') if p.isdigit() else (1, 0, p) for p in re.findall(r'\d+|[^\d.]+', version)]


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        folder = sys.argv[1]
        name = urllib.parse.unquote(urllib.parse.urlsplit(self.path).path).rsplit('/', 1)[-1]
        if name:
            path = os.path.join(folder, name)
            if not APK.match(name) or not os.path.isfile(path):
                self.send_error(404)
                return
            with open(path, 'rb') as f:
                self.answer(f.read(), 'application/vnd.android.package-archive')
            return
        apks = [(APK.match(f).group(1), f) for f in os.listdir(folder) if APK.match(f)]
        if not apks:
            self.send_error(404)
            return
        version, newest = max(apks, key=lambda a: version_key(a[0]))
        host = self.headers.get('Host') or '127.0.0.1:%d' % self.server.server_port
        url = 'http://%s/%s' % (host, urllib.parse.quote(newest))
        self.answer(json.dumps({'name': version, 'url': url}).encode(), 'application/json')

    def answer(self, body, kind):
        self.send_response(200)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    port = int(sys.argv[2]) if len(sys.argv) > 2 else 8950
    http.server.ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
