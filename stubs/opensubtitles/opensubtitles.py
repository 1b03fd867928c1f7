#!/usr/bin/env python3
"""Stand-in for the OpenSubtitles REST API (api/v1) as app.playback.SubtitleClient, its
OpenSubtitlesAuthInterceptor, TrackSelectionFragment and the settings' language list call it.
It answers from the subtitle files in DIR, named TITLE.LANG.EXT (EXT srt, vtt, ass, ssa or ttml;
e.g. "News One.en.srt"); TITLE is the film, show or programme title, or a TMDB id.

Usage: python3 stubs/opensubtitles/opensubtitles.py DIR [PORT]   (127.0.0.1, port 8410 by default)
Give the app its address with -Dsparkle.opensubtitles.url=http://127.0.0.1:PORT/api/v1/.
Users: DIR/users.json, {"USER": "PASSWORD"}; without it every login is refused (401).
Searching and downloading need no login.

  POST   /api/v1/login {username, password}  -> {"token", "user", "status": 200} or 401
  DELETE /api/v1/logout                       -> {"message", "status": 200}; the token ends
  GET    /api/v1/infos/languages              -> {"data": [{"language_code", "language_name"}]}
  GET    /api/v1/subtitles?query=|tmdb_id=|parent_tmdb_id=[&languages=en,de]
         -> {"data": [{"id", "type": "subtitle", "attributes": {"language", "feature_details":
            {"title"}, "files": [{"file_id", "file_name"}]}}]}: the files whose TITLE contains the
            query (any case) or equals the TMDB id, in those languages
  POST   /api/v1/download {file_id}          -> {"link", "file_name", "remaining"}; 404 unknown id
  GET    /file/ID/NAME                        the file itself
"""
import http.server
import json
import os
import sys
import urllib.parse
import uuid

folder = sys.argv[1] if len(sys.argv) > 1 else None
port = int(sys.argv[2]) if len(sys.argv) > 2 else 8410
if not folder:
    sys.exit(__doc__)
NAMES = {'en': 'English', 'de': 'German', 'fr': 'French', 'es': 'Spanish', 'sv': 'Swedish', 'it': 'Italian',
         'nl': 'Dutch', 'pt': 'Portuguese', 'da': 'Danish', 'no': 'Norwegian', 'fi': 'Finnish', 'pl': 'Polish'}
tokens = set()


def files():
    """(file_id, title, language, name) of every subtitle file, ids by sorted name from 1."""
    found = []
    for name in sorted(os.listdir(folder)):
        parts = name.rsplit('.', 2)
        if len(parts) == 3 and parts[2].lower() in ('srt', 'vtt', 'ass', 'ssa', 'ttml'):
            found.append((len(found) + 1, parts[0], parts[1], name))
    return found


def users():
    try:
        with open(os.path.join(folder, 'users.json'), encoding='utf-8') as f:
            return json.load(f)
    except FileNotFoundError:
        return {}


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def answer(self, status, body, kind='application/json'):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get('Content-Length') or 0)
        try:
            return json.loads(self.rfile.read(length) or b'{}')
        except ValueError:
            return {}

    def do_GET(self):
        url = urllib.parse.urlparse(self.path)
        query = {k: v[0] for k, v in urllib.parse.parse_qs(url.query).items()}
        if url.path == '/api/v1/infos/languages':
            codes = sorted({f[2] for f in files()})
            return self.answer(200, {'data': [{'language_code': c, 'language_name': NAMES.get(c, c)} for c in codes]})
        if url.path == '/api/v1/subtitles':
            text = query.get('query', '').lower()
            ids = {query[k] for k in ('tmdb_id', 'parent_tmdb_id') if k in query}
            languages = query.get('languages', '').split(',') if query.get('languages') else None
            data = [{'id': str(i), 'type': 'subtitle',
                     'attributes': {'subtitle_id': str(i), 'language': lang, 'download_count': 0,
                                    'feature_details': {'title': title},
                                    'files': [{'file_id': i, 'file_name': name}]}}
                    for i, title, lang, name in files()
                    if (languages is None or lang in languages)
                    and ((text and text in title.lower()) or title in ids)]
            return self.answer(200, {'total_count': len(data), 'total_pages': 1, 'page': 1, 'data': data})
        if url.path.startswith('/file/'):
            for i, _, _, name in files():
                if url.path.split('/')[2] == str(i):
                    with open(os.path.join(folder, name), 'rb') as f:
                        return self.answer(200, f.read(), 'application/octet-stream')
        self.answer(404, {'message': 'Not found', 'status': 404})

    def do_POST(self):
        request = self.body()
        if self.path == '/api/v1/login':
            if request.get('username') in users() and users()[request['username']] == request.get('password'):
                token = uuid.uuid4().hex
                tokens.add(token)
                return self.answer(200, {'token': token, 'status': 200, 'base_url': 'api.opensubtitles.com',
                                         'user': {'allowed_downloads': 100, 'user_id': 1}})
            return self.answer(401, {'message': 'Error, invalid username/password', 'status': 401})
        if self.path == '/api/v1/download':
            for i, _, _, name in files():
                if request.get('file_id') == i:
                    link = 'http://127.0.0.1:%d/file/%d/%s' % (port, i, urllib.parse.quote(name))
                    return self.answer(200, {'link': link, 'file_name': name, 'requests': 1, 'remaining': 99})
            return self.answer(404, {'message': 'File not found', 'status': 404})
        self.answer(404, {'message': 'Not found', 'status': 404})

    def do_DELETE(self):
        if self.path == '/api/v1/logout':
            tokens.discard((self.headers.get('Authorization') or '').replace('Bearer ', ''))
            return self.answer(200, {'message': 'token successfully destroyed', 'status': 200})
        self.answer(404, {'message': 'Not found', 'status': 404})


if __name__ == '__main__':
    http.server.ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
