#!/usr/bin/env python3
"""Stand-in for the web server that holds an M3U playlist (source type 64), its XMLTV guide and
its streams: serves the files of DIR, keeping connections alive as real web
servers do (the app's OkHttp client reuses a connection and never retries a request, so a server
that closes each connection after one answer, as `python3 -m http.server`, fails the next request
on it: a recording then ends "[Finished with errors]").

Usage: python3 stubs/web/web.py DIR [PORT]   (127.0.0.1, port 8000 by default)
"""
import functools
import http.server
import sys


class Handler(http.server.SimpleHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'


if __name__ == '__main__':
    if len(sys.argv) < 2:
        sys.exit(__doc__)
    port = int(sys.argv[2]) if len(sys.argv) > 2 else 8000
    http.server.ThreadingHTTPServer(('127.0.0.1', port), functools.partial(Handler, directory=sys.argv[1])).serve_forever()
