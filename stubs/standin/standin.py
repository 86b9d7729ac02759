#!/usr/bin/env python3
"""Stand-in for the outside HTTP services the tenant service calls, for running it on localhost:
- the message service (SMS and e-mail): POST /message/{tenantId}/sms and /message/{tenantId}/email;
- the action-trail (audit) service: POST /action-trail/actions (a JSON list of events);
- the terminal/device service: POST /terminal/terminals/query and /terminal/devices/query
  (a JSON list of ids; answers the known ones from standin-data.json beside this file,
  re-read on each look-up, and from entries POSTed to /_data/terminals or /_data/devices).
What it was sent is kept in memory and read back with GET /_sent/sms, /_sent/email and
/_sent/actions (JSON lists, oldest first; a message's verification code is under "code").
Python 3 standard library only. Usage: standin.py [--port N] (default: $STANDIN_PORT or 18080).
"""
import argparse
import json
import os
import re
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "standin-data.json")
ID_FIELDS = {"terminals": "terminalId", "devices": "deviceId"}

lock = threading.Lock()
sent = {"sms": [], "email": [], "actions": []}
posted = {"terminals": {}, "devices": {}}


def known(kind):
    """The file's entries of a kind, by id, with the POSTed ones over them."""
    with open(DATA_FILE, encoding="utf-8") as f:
        entries = {e[ID_FIELDS[kind]]: e for e in json.load(f).get(kind, [])}
    with lock:
        entries.update(posted[kind])
    return entries


def with_code(message, params):
    """The message, with the verification code among its template values (if any) as "code"."""
    if isinstance(params, str):
        params = json.loads(params or "{}")
    if isinstance(params, dict) and "code" in params:
        message = dict(message, code=params["code"])
    return message


class Handler(BaseHTTPRequestHandler):
    def answer(self, body, status=200):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        match = re.fullmatch(r"/_sent/(sms|email|actions)", self.path.split("?")[0])
        if not match:
            return self.answer({"code": "0", "message": "not found: " + self.path}, 404)
        with lock:
            self.answer(list(sent[match.group(1)]))

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = json.loads(self.rfile.read(length) or b"null")
        path = self.path.split("?")[0]
        ok = {"code": "1", "message": "ok"}
        if match := re.fullmatch(r"/message/[^/]+/(sms|email)", path):
            kind = match.group(1)
            params = body.get("templateParamJson") if kind == "sms" else body.get("props")
            with lock:
                sent[kind].append(with_code(body, params))
            return self.answer(ok)
        if path == "/action-trail/actions":
            with lock:
                sent["actions"].extend(body)
            return self.answer(ok)
        if match := re.fullmatch(r"/terminal/(terminals|devices)/query", path):
            entries = known(match.group(1))
            return self.answer([entries[i] for i in body if i in entries])
        if match := re.fullmatch(r"/_data/(terminals|devices)", path):
            kind = match.group(1)
            with lock:
                for entry in body if isinstance(body, list) else [body]:
                    posted[kind][entry[ID_FIELDS[kind]]] = entry
            return self.answer(ok)
        self.answer({"code": "0", "message": "not found: " + path}, 404)


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Stand-in for the message, action-trail and terminal services")
    parser.add_argument("--port", type=int, default=int(os.environ.get("STANDIN_PORT", "18080")))
    port = parser.parse_args().port
    print(f"stand-in listening on 127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
