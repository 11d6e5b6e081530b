#!/usr/bin/env python3
# Stands in for the VPN client's control server (account, device, session, node and release-manifest API) for local runs and tests, serving only 127.0.0.1.
import json
import os
import re
import secrets
import subprocess
import sys
import threading
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RELEASE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "release.json")
IDENTITY = re.compile(r"[A-Za-z0-9_.-]{1,32}#[0-9]{1,8}")


class ApiError(Exception):
    pass  # args: (status, error code)


def now():
    return datetime.now(timezone.utc)


def utc(t):
    return t.strftime("%Y-%m-%dT%H:%M:%SZ")


def version(value):
    return tuple(map(int, value.split("."))) if value and re.fullmatch(r"\d+\.\d+\.\d+", value) else None


def text(body, key):
    if not isinstance(body.get(key), str):
        raise ApiError(400, "bad_request")
    return body[key]


def parse(raw):
    try:
        body = json.loads(raw or b"{}")
    except ValueError:
        body = None
    if not isinstance(body, dict):
        raise ApiError(400, "bad_request")
    return body


def usable(node):
    return node["available"] and node["selectable"]


class State:
    def __init__(self, seed):
        self.seed = seed
        self.accounts = {a["name"] + "#" + a["tag"]: a for a in seed["accounts"]}
        self.nodes = {n["node_id"]: n for n in seed["nodes"]}
        self.devices = {}  # device id -> (device auth, identity)
        self.tokens = {}  # token -> (identity, expiry)
        self.lock = threading.Lock()

    def create_account(self, body):
        identity, password = text(body, "identity"), text(body, "password")
        if not IDENTITY.fullmatch(identity):
            raise ApiError(400, "invalid_identity")
        if len(password) < 8:
            raise ApiError(400, "weak_password")
        if identity in self.accounts:
            raise ApiError(409, "account_exists")
        name, tag = identity.split("#")
        stamp = utc(now())
        self.accounts[identity] = {
            "name": name, "tag": tag, "password": password, "plan_active": False, "disabled": False,
            "used_bytes": 0, "quota_bytes": 0, "period_start": stamp, "period_end": stamp,
            "migration": {"claimed": True, "can_auto_claim": False},
        }
        return {"account": {"name": name, "tag": tag}}

    def login(self, body):
        identity, password, device_id = text(body, "identity"), text(body, "password"), text(body, "device_id")
        account = self.accounts.get(identity)
        if account is None or account["password"] != password:
            raise ApiError(401, "unauthorized")
        if "device_auth" in body:
            self.devices[device_id] = (text(body, "device_auth"), identity)
        elif self.devices.get(device_id, (None, None))[1] != identity:
            raise ApiError(401, "unauthorized")
        token = secrets.token_urlsafe(32)
        expiry = now() + timedelta(seconds=self.seed["token_ttl_seconds"])
        self.tokens[token] = (identity, expiry)
        return dict(self.profile(account, None), session={"token": token, "expires_at": utc(expiry)})

    def account_for(self, authorization):
        identity, expiry = self.tokens.get((authorization or "").removeprefix("Bearer "), (None, None))
        if identity is None or expiry <= now():
            raise ApiError(401, "unauthorized")
        return self.accounts[identity]

    def account_profile(self, a):
        if a["disabled"]:
            reason = "disabled"
        elif not a["plan_active"]:
            reason = "plan_inactive"
        elif a["period_end"] < utc(now()):
            reason = "expired"
        elif a["used_bytes"] >= a["quota_bytes"]:
            reason = "quota_exhausted"
        else:
            reason = None
        return {
            "account": {"name": a["name"], "tag": a["tag"]},
            "subscription": {k: a[k] for k in ("used_bytes", "quota_bytes", "period_start", "period_end")},
            "access": {"allowed": True} if reason is None else {"allowed": False, "reason": reason},
            "migration": a["migration"],
        }

    def profile(self, account, node_id):
        node = self.nodes.get(node_id)
        if node is None or not usable(node):
            node = next(n for n in self.nodes.values() if n["default"])
        return dict(self.account_profile(account), connection=dict(node_id=node["node_id"], **node["config"]))

    def node_config(self, node_id):
        node = self.nodes.get(node_id)
        if node is None:
            raise ApiError(404, "not_found")
        if not usable(node):
            raise ApiError(409, "node_unavailable")
        return {"connection": dict(node_id=node_id, **node["config"])}


class Handler(BaseHTTPRequestHandler):
    state = None

    def log_message(self, *args):
        pass

    def do_GET(self):
        self.answer("GET")

    def do_POST(self):
        self.answer("POST")

    def answer(self, method):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if method == "GET" and self.path == "/release.json":
            with open(RELEASE, "rb") as f:
                return self.send(200, f.read())
        try:
            with self.state.lock:
                status, body = self.route(method + " " + self.path, raw)
        except ApiError as e:
            status, body = e.args[0], {"error": e.args[1]}
        self.send(status, json.dumps(body, ensure_ascii=False).encode())

    def route(self, route, raw):
        s = self.state
        client = version(self.headers.get("X-Sam-Client-Version"))
        if client is None or client < version(s.seed["min_client_version"]):
            raise ApiError(426, "client_update_required")
        if route == "POST /v2/accounts":
            return 201, s.create_account(parse(raw))
        if route == "POST /v2/login":
            return 200, s.login(parse(raw))
        config = re.fullmatch(r"GET /v2/nodes/([^/]+)/config", route)
        if route not in ("GET /v2/account", "POST /v2/refresh", "GET /v2/nodes") and not config:
            raise ApiError(404, "not_found")
        account = s.account_for(self.headers.get("Authorization"))
        if config:
            return 200, s.node_config(config.group(1))
        if route == "GET /v2/account":
            return 200, s.account_profile(account)
        if route == "GET /v2/nodes":
            return 200, {"nodes": [{k: v for k, v in n.items() if k != "config"} for n in s.nodes.values()]}
        node_id = parse(raw).get("node_id")
        if node_id is not None and not isinstance(node_id, str):
            raise ApiError(400, "bad_request")
        return 200, s.profile(account, node_id)

    def send(self, status, data):
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main(args):
    split = args.index("--") if "--" in args else len(args)
    servers = []
    for spec in args[:split]:
        port, seed_file = spec.split("=", 1)
        with open(seed_file, encoding="utf-8") as f:
            handler = type("SeedHandler", (Handler,), {"state": State(json.load(f))})
        server = ThreadingHTTPServer(("127.0.0.1", int(port)), handler)
        threading.Thread(target=server.serve_forever, daemon=True).start()
        servers.append(server)
    if split == len(args):
        threading.Event().wait()
    code = subprocess.call(args[split + 1:])
    for server in servers:
        server.shutdown()
    sys.exit(code)


if __name__ == "__main__":
    main(sys.argv[1:])
