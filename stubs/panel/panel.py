#!/usr/bin/env python3
"""Stand-in for the operator's panel that SplashRTX reads through PortalClient.

It serves, on 127.0.0.1, the portal list from a JSON file you write, for any GET path:
  {"portals": [{"name": "My server", "url": "http://127.0.0.1:8080"}, ...]}
(DNSName/DNSUrl are read too). Usage: python3 stubs/panel/panel.py portals.json [port]
Then start the app with panel=http://127.0.0.1:PORT/ (README.md).
"""
import http.server
import sys


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        with open(sys.argv[1], 'rb') as f:
            body = f.read()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    port = int(sys.argv[2]) if len(sys.argv) > 2 else 8900
    http.server.ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
