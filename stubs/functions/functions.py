#!/usr/bin/env python3
"""Stand-in for the app's Firebase Functions (Plus account sharing), as billing.DeviceSharingManager,
ConnectAccountActivity and the stand-in client com.google.firebase.functions.HttpsCallableReference
call them: POST /NAME with {"data": {...}}; the answer is {"result": ...} or
{"error": {"status": "PERMISSION_DENIED"|"INVALID_ARGUMENT"|"NOT_FOUND", "message": ...}}.
It keeps the shared accounts and their devices in DATA.json and writes every change back to it.

Usage: python3 stubs/functions/functions.py DATA.json [PORT]   (127.0.0.1, port 8403 by default)
Give the app its address with -Dsparkle.functions.url=http://127.0.0.1:PORT/ (start.sh passes -D).

Functions:
  listDevices {purchaseToken}      -> {"email", "password", "devices": {id: {"name"}}} of the account
                                      shared under that purchase, or {"devices": {}} when none is
  removeDevices {purchaseToken, deviceIds}  drops those devices from that account
  shareAccount {purchaseToken, email, password}  shares the purchase under that email/password
                                      (the email's account is made, or taken over, for the purchase)
  connectAccount {username, password, [deviceId], [deviceName]}  a device signs in to a shared
                                      account (password: the md5 hex of the shared one, or it as
                                      stored); the device joins the account's devices
Data file (JSON): {"accounts": {"EMAIL": {"password": "...", "purchaseToken": "...",
                                           "devices": {"ID": {"name": "Living room TV"}}}}}
"""
import hashlib
import http.server
import json
import sys
import threading
import uuid

lock = threading.Lock()
path = sys.argv[1] if len(sys.argv) > 1 else None
port = int(sys.argv[2]) if len(sys.argv) > 2 else 8403
if not path:
    sys.exit(__doc__)
with open(path, encoding='utf-8') as f:
    data = json.load(f)
accounts = data.setdefault('accounts', {})


class Error(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def save():
    with open(path, 'w', encoding='utf-8') as f:
        json.dump(data, f, indent=2)


def by_token(token):
    if not token:
        raise Error('INVALID_ARGUMENT', 'no purchaseToken')
    for email, account in accounts.items():
        if account.get('purchaseToken') == token:
            return email, account
    return None, None


def list_devices(req, client):
    email, account = by_token(req.get('purchaseToken'))
    if account is None:
        return {'devices': {}}
    return {'email': email, 'password': account.get('password'), 'devices': account.get('devices', {})}


def remove_devices(req, client):
    email, account = by_token(req.get('purchaseToken'))
    if account is None:
        return {'removed': 0}
    devices = account.setdefault('devices', {})
    gone = [d for d in (req.get('deviceIds') or []) if devices.pop(d, None) is not None]
    save()
    return {'removed': len(gone)}


def share_account(req, client):
    token, email, password = req.get('purchaseToken'), (req.get('email') or '').lower(), req.get('password')
    if not token or not email or not password:
        raise Error('INVALID_ARGUMENT', 'purchaseToken, email and password are needed')
    for other, account in accounts.items():
        if other != email and account.get('purchaseToken') == token:
            account.pop('purchaseToken')
    account = accounts.setdefault(email, {'devices': {}})
    if account.get('purchaseToken') not in (None, '', token):
        raise Error('PERMISSION_DENIED', 'the account is shared under another purchase')
    account.update(password=password, purchaseToken=token)
    save()
    return {'email': email}


def connect_account(req, client):
    account = accounts.get((req.get('username') or '').lower())
    given, stored = req.get('password'), None if account is None else account.get('password')
    if stored is None or given not in (stored, hashlib.md5(stored.encode('utf-8')).hexdigest()):
        raise Error('PERMISSION_DENIED', 'wrong user name or password')
    device = req.get('deviceId') or str(uuid.uuid4())
    account.setdefault('devices', {})[device] = {'name': req.get('deviceName') or 'Device at ' + client}
    save()
    return {'deviceId': device}


FUNCTIONS = {'listDevices': list_devices, 'removeDevices': remove_devices,
             'shareAccount': share_account, 'connectAccount': connect_account}


class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        name = self.path.strip('/').split('?')[0]
        try:
            body = json.loads(self.rfile.read(int(self.headers.get('Content-Length') or 0)) or b'{}')
            if name not in FUNCTIONS:
                raise Error('NOT_FOUND', 'no function ' + name)
            with lock:
                answer = {'result': FUNCTIONS[name](body.get('data') or {}, self.client_address[0])}
            code = 200
        except Error as e:
            answer, code = {'error': {'status': e.status, 'message': str(e)}}, 403 if e.status == 'PERMISSION_DENIED' else 400
        except ValueError as e:
            answer, code = {'error': {'status': 'INVALID_ARGUMENT', 'message': str(e)}}, 400
        out = json.dumps(answer).encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(out)))
        self.end_headers()
        self.wfile.write(out)


if __name__ == '__main__':
    http.server.ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
