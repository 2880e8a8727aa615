#!/usr/bin/env python3
"""standin.py - a small stand-in for the site's hosts, for runs and tests.

This is NOT the real server. It plays site.example (JSON API under /wp-json/hb/v1/,
/wp-admin/admin-ajax.php, /files/<name>), portal.example (plain HTML pages),
app.example and dl.appsite.example (file downloads) over HTTPS, choosing the answer
by Host header + path. Python 3 stdlib only.

Usage:  python3 stubs/standin.py <data-dir> [--port 443] [--cert stubs/standin.pem]
Prints "standin ready on port N" (flushed) once it listens (on 127.0.0.1, or --host).

Every answer is computed from the data folder, re-read on every request (so a test
may rewrite a file between two requests), plus in-memory mutations only: read marks,
revoked tokens, declined and answered calls. Returned URLs always name the real hosts
without a port.

Data folder (JSON files; any may be absent, meaning empty / 404 as noted):
  users.json   [{"token", "office", "upload", "manage": bool, "pending": int,
                 "avatar": "<file in data dir or https URL>", "name", "handle",
                 "mobile", "role", "icon", "badge": "gray"|"gold"|"blue"|"",
                 "ring": {"u", "t"}}]
  notices.json {"inbox": "<https url>", "chats": [{"url"}],
                "items": [{"id": int, "title", "body", "date", "ts": epoch s,
                           "notify": bool, "sender",
                           "to": ["<handle>", ...]   (optional; absent = all users),
                           "read_by": ["<handle>", ...] (optional; initially read)}]}
  feed.json    {"items": [{"id","label","title","text","url","ts","image"}], "rev", "notify"}
  widget.json  {"hoff", "msg": {...}, "martyr": {...}, "occ": [{"t","h"}], "place": {...}}
               (sent as is, "ok": true added when missing)
  daily.json   {"id","title","text","url"}          (absent -> GET daily is 404)
  app.json     {"versionCode","minVersion","versionName","notes","rev",
                "apk": "<file in data dir>", "sha256": optional override}
  ring.json    {"u","code","name","avatar","url","video"} or a list of such (absent = no call)
  other files  served at https://site.example/files/<name>, https://dl.appsite.example/<name>
               and https://app.example/<name> (JSON files are never served this way).
"""
import argparse
import hashlib
import json
import mimetypes
import os
import ssl
import sys
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

API = "/wp-json/hb/v1/"
AJAX = "https://site.example/wp-admin/admin-ajax.php"
DATA = "."
LOCK = threading.Lock()
STATE = {"read": {}, "revoked": set(), "declined": set(), "answered": set()}
TYPES = {".apk": "application/vnd.android.package-archive", ".png": "image/png",
         ".jpg": "image/jpeg", ".jpeg": "image/jpeg", ".webp": "image/webp"}


def load(name, default=None):
    try:
        with open(os.path.join(DATA, name), encoding="utf-8") as f:
            return json.load(f)
    except FileNotFoundError:
        return default
    except ValueError as e:
        raise RuntimeError("data file %s: %s" % (name, e))


def data_file(name):
    """Path of a servable file in the data folder, or None."""
    name = urllib.parse.unquote(name)
    if not name or "/" in name or "\\" in name or name.startswith(".") or name.endswith(".json"):
        return None
    path = os.path.join(DATA, name)
    return path if os.path.isfile(path) else None


def file_url(v):
    return v if not v or v.startswith("https://") else "https://site.example/files/" + v


def sha256_of(path):
    with open(path, "rb") as f:
        return hashlib.sha256(f.read()).hexdigest()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    timeout = 30
    server_version = "standin"

    # ---- plumbing ----
    def send(self, code, body=b"", ctype="application/json; charset=utf-8", headers=None):
        self.send_response(code)
        if code != 304:
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(body)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if code != 304 and self.command != "HEAD":
            self.wfile.write(body)

    def json(self, code, obj, headers=None):
        self.send(code, json.dumps(obj, ensure_ascii=False).encode("utf-8"), headers=headers)

    def user(self):
        """The user for the request's X-HB-Token, or None after answering 401."""
        tok = self.headers.get("X-HB-Token")
        u = next((u for u in load("users.json", []) if tok and u.get("token") == tok), None)
        if u is None or tok in STATE["revoked"]:
            return self.json(401, {"code": "auth"})
        return u

    def route(self):
        n = int(self.headers.get("Content-Length") or 0)  # always drain, keeps keep-alive sane
        self._body = self.rfile.read(n) if n > 0 else b""
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        url = urllib.parse.urlsplit(self.path)
        path, query = url.path, urllib.parse.parse_qs(url.query)
        try:
            if host == "site.example" and path.startswith(API):
                return self.api(path[len(API):].strip("/"), query)
            if host == "site.example" and path == "/wp-admin/admin-ajax.php" and self.command == "POST":
                return self.ring()
            if host == "site.example" and path.startswith("/files/"):
                return self.file(path[len("/files/"):])
            if host in ("dl.appsite.example", "app.example"):
                return self.file(path.lstrip("/"))
            if host == "portal.example" and self.command in ("GET", "HEAD"):
                return self.portal(path)
            self.json(404, {"code": "not_found", "host": host, "path": path})
        except RuntimeError as e:
            self.json(500, {"code": "bad_data", "message": str(e)})
        except (ValueError, AttributeError, TypeError) as e:
            self.json(400, {"code": "bad_request", "message": str(e)})

    do_GET = do_HEAD = do_POST = route

    # ---- site.example API ----
    def api(self, ep, q):
        get, post = self.command in ("GET", "HEAD"), self.command == "POST"
        if ep == "me" and get:
            u = self.user()
            if not u:
                return
            out = {k: u.get(k, d) for k, d in (("office", ""), ("upload", ""), ("manage", False),
                   ("pending", 0), ("name", ""), ("handle", ""), ("mobile", ""), ("role", ""),
                   ("icon", ""), ("badge", ""))}
            out["avatar"] = file_url(u.get("avatar", ""))
            ring = u.get("ring") or {}
            out["ring"] = {"u": ring.get("u", ""), "t": ring.get("t", ""), "ajax": AJAX}
            return self.json(200, out)
        if ep == "notices" and get:
            u = self.user()
            if not u:
                return
            since = int((q.get("since") or ["0"])[0] or 0)
            data = load("notices.json", {})
            me = u.get("handle", "")
            with LOCK:
                read = STATE["read"].get(me, set())
            mine, unread = [], 0
            for n in data.get("items", []):
                if "to" in n and me not in n["to"]:
                    continue
                is_unread = me not in n.get("read_by", []) and n.get("id") not in read
                unread += is_unread
                if n.get("ts", 0) > since:
                    mine.append({"id": n.get("id"), "title": n.get("title", ""), "body": n.get("body", ""),
                                 "date": n.get("date", ""), "unread": is_unread,
                                 "notify": bool(n.get("notify", False)), "sender": n.get("sender", "")})
            return self.json(200, {"items": mine, "unread": unread, "now": int(time.time()),
                                   "chats": data.get("chats", []), "inbox": data.get("inbox", "")})
        if ep == "notices/read" and post:
            u = self.user()
            if not u:
                return
            ids = json.loads(self._body or b"{}").get("ids") or []
            with LOCK:
                STATE["read"].setdefault(u.get("handle", ""), set()).update(ids)
            return self.json(200, {"ok": True})
        if ep == "auth/revoke" and post:
            u = self.user()
            if not u:
                return
            with LOCK:
                STATE["revoked"].add(u["token"])
            return self.json(200, {"ok": True})
        if ep == "feed" and get:
            feed = load("feed.json", {})
            items = feed.get("items", [])
            if q.get("limit"):
                items = items[:max(0, int(q["limit"][0]))]
            body = json.dumps({"items": items, "rev": feed.get("rev", ""), "notify": feed.get("notify", 0)},
                              ensure_ascii=False).encode("utf-8")
            etag = '"%s"' % hashlib.sha256(body).hexdigest()[:32]
            if (self.headers.get("If-None-Match") or "").strip() == etag:
                return self.send(304, headers={"ETag": etag})
            return self.send(200, body, headers={"ETag": etag})
        if ep == "widget" and get:
            w = load("widget.json", {})
            w.setdefault("ok", True)
            return self.json(200, w)
        if ep == "daily" and get:
            d = load("daily.json")
            return self.json(200, d) if d is not None else self.json(404, {"code": "not_found"})
        if ep == "app" and get:
            a = load("app.json", {})
            apk = a.get("apk", "")
            path = data_file(apk)
            sha = a["sha256"] if "sha256" in a else (sha256_of(path) if path else "")
            return self.json(200, {"versionCode": a.get("versionCode", 0), "minVersion": a.get("minVersion", 0),
                                   "apk": "https://dl.appsite.example/" + apk if apk else "", "apk_alt": "",
                                   "rev": a.get("rev", ""), "sha256": sha, "notes": a.get("notes", ""),
                                   "versionName": a.get("versionName", "")})
        self.json(404, {"code": "rest_no_route", "path": ep})

    # ---- ring (admin-ajax) ----
    def ring(self):
        f = {k: v[0] for k, v in urllib.parse.parse_qs(self._body.decode("utf-8")).items()}
        if f.get("action") != "hb_meet_ring":
            return self.send(400, b"0", "text/html; charset=utf-8")
        u, t = f.get("u", ""), f.get("t", "")
        ok = u and any((x.get("ring") or {}).get("u") == u and (x.get("ring") or {}).get("t") == t
                       for x in load("users.json", []))
        if not ok:
            return self.json(200, {"success": False, "data": "auth"})
        calls = load("ring.json") or []
        calls = [c for c in (calls if isinstance(calls, list) else [calls]) if c.get("u") == u]
        with LOCK:
            if f.get("decline") == "1":
                STATE["declined"].update(c.get("code") for c in calls)
                return self.json(200, {"success": True, "data": {}})
            live = [c for c in calls if c.get("code") not in STATE["declined"] | STATE["answered"]]
        if not live:
            return self.json(200, {"success": True, "data": {}})
        c = live[0]
        return self.json(200, {"success": True, "data": {k: c.get(k) for k in ("code", "name", "avatar", "url", "video")}})

    # ---- files and pages ----
    def file(self, name):
        path = data_file(name) if self.command in ("GET", "HEAD") else None
        if not path:
            return self.json(404, {"code": "not_found", "file": name})
        ext = os.path.splitext(path)[1].lower()
        ctype = TYPES.get(ext) or mimetypes.guess_type(path)[0] or "application/octet-stream"
        with open(path, "rb") as f:
            self.send(200, f.read(), ctype)

    def portal(self, path):
        parts = [p for p in path.split("/") if p]
        if len(parts) >= 2 and parts[0] == "meet":
            with LOCK:
                STATE["answered"].add(urllib.parse.unquote(parts[1]))
        label = "portal: " + path.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        html = ('<!doctype html><html><head><meta charset="utf-8"><title>%s</title></head>'
                '<body><h1>%s</h1><p>stand-in page</p></body></html>\n') % (label, label)
        self.send(200, html.encode("utf-8"), "text/html; charset=utf-8")


def main(argv):
    global DATA
    ap = argparse.ArgumentParser(description="stand-in for the site's hosts (not the real server)")
    ap.add_argument("data_dir")
    ap.add_argument("--port", type=int, default=443)
    ap.add_argument("--host", default="127.0.0.1", help="loopback address to listen on")
    ap.add_argument("--cert", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "standin.pem"))
    args = ap.parse_args(argv)
    if not os.path.isdir(args.data_dir):
        ap.error("no such data folder: " + args.data_dir)
    DATA, port, cert = os.path.abspath(args.data_dir), args.port, args.cert
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert)
    httpd = ThreadingHTTPServer((args.host, port), Handler)
    httpd.daemon_threads = True
    httpd.handle_error = lambda req, addr: print("standin: %s: %r" % (addr[0], sys.exc_info()[1]), file=sys.stderr)
    # Handshake lazily in the worker thread so a stalled client cannot block accept().
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
    print("standin ready on port %d" % port, flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main(sys.argv[1:])
