"""What the stand-in servers in stubs/ share (not a stand-in itself): their times, their data file
and its lock, their HTTP answers and the media files they stream."""
import datetime
import json
import mimetypes
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

mimetypes.add_type('video/mp2t', '.ts')
mimetypes.add_type('video/x-matroska', '.mkv')
LOCK = threading.RLock()   # held while a request reads or changes the data


def secs(value):
    """Epoch seconds from a number, "YYYY-MM-DD HH:MM[:SS]" or "HH:MM" (today), local time."""
    if isinstance(value, (int, float)) or str(value).isdigit():
        return int(value)
    value = value.strip().replace('T', ' ')
    if len(value) <= 5:
        hour, minute = value.split(':')
        return int(datetime.datetime.now().replace(hour=int(hour), minute=int(minute), second=0,
                                                   microsecond=0).timestamp())
    fmt = '%Y-%m-%d %H:%M:%S' if value.count(':') == 2 else '%Y-%m-%d %H:%M'
    return int(datetime.datetime.strptime(value, fmt).timestamp())


def span(item, start='start', stop='stop'):
    """An item's start and stop in epoch seconds; a stop before its start is on the next day."""
    first, last = secs(item[start]), secs(item[stop])
    return first, last + 86400 if last <= first else last


class Data:
    """The data file named on the command line (files in it are relative to it)."""
    path = None
    value = {}

    @classmethod
    def load(cls, lists):
        cls.path = sys.argv[1]
        with open(cls.path, encoding='utf-8') as f:
            cls.value = json.load(f)
        for kind in lists:
            cls.value.setdefault(kind, [])
        return cls.value

    @classmethod
    def file(cls, name):
        return os.path.join(os.path.dirname(os.path.abspath(cls.path)), name) if name else None

    @classmethod
    def save(cls):
        with open(cls.path + '.tmp', 'w', encoding='utf-8') as f:
            json.dump(cls.value, f, indent=2, ensure_ascii=False)
        os.replace(cls.path + '.tmp', cls.path)


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'   # keep-alive, as real servers: every answer has its Content-Length
    kind = 'text/xml; charset=UTF-8'   # of answers that name none
    missing = (404, 'no such stream', 'text/plain')   # the answer to a file that is not there

    def send(self, code, body=b'', kind=None, headers=()):
        """Bytes, text, or (any other value) its JSON; None: no body."""
        data = body if isinstance(body, bytes) else b'' if body is None else (
            body if isinstance(body, str) else json.dumps(body)).encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', kind or self.kind)
        self.send_header('Content-Length', str(len(data)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(data)

    def do_HEAD(self):
        self.do_GET()

    def handle(self):
        try:
            super().handle()
        except (BrokenPipeError, ConnectionResetError):
            pass  # the app closed a stream it had read enough of

    def send_file(self, path):
        """The file (a byte range of it when asked), or self.missing when there is none."""
        if not path or not os.path.isfile(path):
            return self.send(*self.missing)
        size = os.path.getsize(path)
        first, last = 0, size - 1
        ranged = self.headers.get('Range', '').startswith('bytes=')
        if ranged:
            lo, _, hi = self.headers['Range'][6:].split(',')[0].partition('-')
            first, last = (int(lo), int(hi) if hi else size - 1) if lo else (max(0, size - int(hi)), size - 1)
            if first >= size:
                return self.send(416, headers=[('Content-Range', 'bytes */%d' % size)])
            last = min(last, size - 1)
        self.send_response(206 if ranged else 200)
        self.send_header('Content-Type', mimetypes.guess_type(path)[0] or 'application/octet-stream')
        self.send_header('Accept-Ranges', 'bytes')
        self.send_header('Content-Length', str(max(0, last - first + 1)))
        if ranged:
            self.send_header('Content-Range', 'bytes %d-%d/%d' % (first, last, size))
        self.end_headers()
        if self.command == 'HEAD':
            return
        try:
            with open(path, 'rb') as f:
                f.seek(first)
                left = last - first + 1
                while left > 0:
                    chunk = f.read(min(65536, left))
                    if not chunk:
                        break
                    self.wfile.write(chunk)
                    left -= len(chunk)
        except (BrokenPipeError, ConnectionResetError):
            pass


def port(default):
    return int(sys.argv[2]) if len(sys.argv) > 2 else default


def serve(handler, at):
    ThreadingHTTPServer(('127.0.0.1', at), handler).serve_forever()
