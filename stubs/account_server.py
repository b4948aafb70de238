#!/usr/bin/env python3
"""Stand-in for the clicker's account server, for running and testing the app on this machine.

Not the real service: it keeps everything in memory, prints each emailed code on its console in
place of sending the email, and prints the usage counts that it receives.

    python3 stubs/account_server.py [port] [access code]

The port defaults to 8787, where the app's manifest points. "access" accepts only the access code
given here; with none given it refuses every one.
"""
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock

MAX_WRONG = 3
lock = Lock()
accounts = {}    # email -> account
challenges = {}  # challenge -> {"email", "mode", "code", "wrong"}
tokens = {}      # token -> email
usage = {}       # (email, day) -> latest counts
access_code = sys.argv[2] if len(sys.argv) > 2 else None


class Refused(Exception):
    def __init__(self, status, error):
        super().__init__(error)
        self.status, self.error = status, error


def signed_in(email):
    token = secrets.token_hex(24)
    tokens[token] = email
    return {"token": token, "account": accounts[email]}


def start(body, token):
    email = body.get("email", "")
    if body.get("mode") == "signin" and email not in accounts:
        raise Refused(404, "not_registered")
    challenge = secrets.token_hex(16)
    code = "%06d" % secrets.randbelow(1000000)
    challenges[challenge] = {"email": email, "mode": body.get("mode"), "code": code, "wrong": 0}
    print("code for %s: %s" % (email, code), flush=True)
    return {"challenge": challenge}


def verify(body, token):
    entry = challenges.get(body.get("challenge"))
    if entry is None:
        raise Refused(400, "invalid_code")
    if entry["wrong"] >= MAX_WRONG:
        raise Refused(429, "too_many_attempts")
    if body.get("code") != entry["code"]:
        entry["wrong"] += 1
        raise Refused(400, "invalid_code")
    del challenges[body["challenge"]]
    email = entry["email"]
    if entry["mode"] == "signup":
        draft = {key: value for key, value in body.items() if key not in ("challenge", "code", "client_id", "mode")}
        accounts[email] = dict(accounts.get(email, {}), **draft)
    return signed_in(email)


def access(body, token):
    if access_code is None or body.get("access_code") != access_code:
        raise Refused(403, "invalid_access_code")
    email = body.get("email", "")
    accounts.setdefault(email, {"email": email})
    return signed_in(email)


def sync(body, token):
    email = tokens.get(token)
    if email is None:
        raise Refused(401, "invalid_token")
    for day in body.get("days", []):
        usage[(email, day["day"])] = day
        print("usage for %s on %s: %s" % (email, day["day"], json.dumps(day, sort_keys=True)), flush=True)
    return {"received": len(body.get("days", []))}


ROUTES = {"/start": start, "/verify": verify, "/access": access, "/usage": sync}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        route = ROUTES.get(self.path)
        status, answer = 200, {}
        try:
            if route is None:
                raise Refused(404, "not_found")
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            token = self.headers.get("Authorization", "").removeprefix("Bearer ")
            with lock:
                answer = route(body, token)
        except Refused as refused:
            status, answer = refused.status, {"error": refused.error}
        except ValueError:
            status, answer = 400, {"error": "bad_request"}
        data = json.dumps(answer).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("account server stand-in listening on port %d" % port, flush=True)
    server.serve_forever()
