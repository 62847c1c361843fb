#!/usr/bin/env python3
"""Stand-in for the magazine's server, which can't be had: it answers the app's interfaces from
the data set in data.json beside it and from what it is sent, on loopback only.

    python3 stubs/server/server.py [--port 8765]

Interfaces are posted as forms to /api (and /push for 102) with the number in header "hi"; every
reply is {"State":{"Code":..,"Msg":..},"Contents":..}. Files come by GET: /img?w=&url= renders the
named image of the data set at that width, /files/<name> serves an image or the update's apk,
/adshow/<id> and /adclick/<id> count an ad's show and click. PUT /data/<key> swaps a part of the
data set (issues, update, ads, ...) for other data. One line is printed for every
request; what is sent (registrations, feedback, traces, views) is kept while it runs, printed as
it is kept, and can be read back with GET /received.
"""
import argparse
import json
import os
import struct
import sys
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, unquote_plus, urlparse

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8"))
RECEIVED = []
LOCK = threading.Lock()
MAX_WIDTH = 2048


def png(width, height, rgb):
    row = b"\x00" + bytes(rgb) * width
    body = zlib.compress(row * height, 6)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", body) + chunk(b"IEND", b""))


def version_tuple(text):
    try:
        return tuple(int(p) for p in text.split("."))
    except ValueError:
        return (0,)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def base(self):
        return "http://%s" % self.headers.get("Host", "%s:%d" % self.server.server_address[:2])

    def fill(self, value):
        """The data set names the server as {server}; it becomes this server's address."""
        return json.loads(json.dumps(value, ensure_ascii=False).replace("{server}", self.base()))

    def log_message(self, fmt, *args):
        pass

    def say(self, text):
        print(text, flush=True)

    def send(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def reply(self, code, msg, contents=None):
        body = {"State": {"Code": code, "Msg": msg}}
        if contents is not None:
            body["Contents"] = self.fill(contents)
        self.send(200, json.dumps(body, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def keep(self, kind, fields):
        self.say("kept %s %s" % (kind, json.dumps(fields, ensure_ascii=False)))
        with LOCK:
            RECEIVED.append(dict(fields, kind=kind))

    # ---- POST: the interfaces ----
    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode("utf-8")
        form = {k: v[0] for k, v in parse_qs(raw, keep_blank_values=True).items()}
        hi = unquote(self.headers.get("hi", ""))
        self.say("POST %s hi=%s hv=%s %s" % (urlparse(self.path).path, hi, unquote(self.headers.get("hv", "")),
                                            json.dumps(form, ensure_ascii=False)))
        handler = getattr(self, "api_" + hi, None)
        if handler is None:
            self.reply(404, "unknown interface %s" % hi)
        else:
            handler(form)

    def issue(self, issue_id):
        issues = DATA["issues"]
        if issue_id == 0:
            return issues[0]
        for item in issues:
            if item["feed"]["ID"] == issue_id:
                return item
        return None

    def full(self, item):
        """Older issues in the data set carry only their header; their pages repeat the last full issue."""
        return item if "comment" in item else [i for i in DATA["issues"] if "comment" in i][-1]

    def api_2021(self, form):
        try:
            item = self.issue(int(form.get("id", "0")))
        except ValueError:
            item = None
        if item is None:
            return self.reply(1, "没有这一期")
        full = self.full(item)
        self.reply(0, "ok", {"feed": item["feed"], "comment": full["comment"], "recommends": full["recommends"],
                             "focus": full["focus"]})

    def api_2020(self, form):
        try:
            index = max(1, int(form.get("pageindex", "1")))
            size = max(1, int(form.get("pagesize", "10")))
            last_id = int(form.get("last_id", "0"))
        except ValueError:
            return self.reply(1, "分页参数错误")
        issues = DATA["issues"]
        if index > 1 and last_id > 0:
            # Later pages continue after the last issue the app holds.
            page = [i for i in issues if i["feed"]["ID"] < last_id][:size]
        else:
            page = issues[(index - 1) * size:index * size]
        lines = []
        for item in page:
            recommend = [{"ChannelName": ["时装", "美容", "明星", "男人"][n], "Title": r["title"]}
                         for n, r in enumerate(self.full(item)["recommends"])]
            lines.append({"ID": item["feed"]["ID"], "Cover": item["cover"], "Recommend": recommend})
        self.reply(0, "ok", lines)

    def api_2015(self, form):
        place = form.get("ip") or form.get("lat", "") + form.get("lon", "")
        cities = DATA["weather"]
        weather = dict(cities[sum(place.encode()) % len(cities)], isopen=1)
        self.reply(0, "ok", [weather])

    def api_2027(self, form):
        self.keep("view", form)
        known = {str(a["id"]) for item in DATA["issues"] if "comment" in item
                 for arts in item["comment"].values() for a in arts}
        if form.get("id", "") not in known:
            return self.reply(1, "没有这篇文章")
        self.reply(0, "ok")

    def api_10(self, form):
        newest = DATA["update"]
        current = version_tuple(unquote(self.headers.get("hv", "0")))
        if version_tuple(newest["Version"]) <= current:
            return self.reply(0, "已是最新版本", {"Update": 0})
        forced = current < version_tuple(newest["MinVersion"])
        self.reply(0, "ok", {"Update": 2 if forced else 1, "Url": newest["Url"], "Version": newest["Version"],
                             "PSize": newest["PSize"], "Description": newest["Description"],
                             "ExpiredDays": newest["ExpiredDays"]})

    def api_11(self, form):
        self.keep("register", form)
        self.reply(0, "注册成功")

    def api_12(self, form):
        # The app URL-encodes both fields (URLEncoder: a space as "+") before posting them as a form.
        form = {k: unquote_plus(v) for k, v in form.items()}
        if not form.get("acontents", "").strip():
            return self.reply(1, "反馈内容为空")
        if len(form["acontents"]) > 500:
            return self.reply(2, "反馈内容超过500字")
        self.keep("feedback", form)
        self.reply(0, "感谢您的反馈")

    def api_21(self, form):
        self.keep("push_opened", form)
        self.reply(0, "ok")

    def api_128(self, form):
        self.keep("push_received", form)
        self.reply(0, "ok")

    def api_102(self, form):
        push = DATA["push"]
        try:
            since = int(unquote(form.get("acat", "0")) or 0)
        except ValueError:
            since = 0
        newer = [m for m in push["messages"] if m["time"] > since]
        if not newer:
            return self.reply(1, "没有新消息", {"refresh_FQCY": push["cycle"]})
        message = newer[0]
        self.reply(0, "ok", {"refresh_date": message["time"], "refresh_FQCY": push["cycle"], "url": message["url"],
                             "title": message["title"], "summary": message["summary"], "type": message["type"],
                             "push_id": message["push_id"]})

    def api_115(self, form):
        self.reply(0, "ok", DATA["ads"])

    def api_123(self, form):
        self.keep("ad_trace", form)
        self.reply(0, "ok")

    # ---- PUT: another data set ----
    def do_PUT(self):
        """PUT /data/<key> replaces that part of the data set with the JSON sent; the reply is the old part."""
        parts = urlparse(self.path).path.strip("/").split("/")
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        self.say("PUT %s" % self.path)
        if len(parts) != 2 or parts[0] != "data" or parts[1] not in DATA:
            return self.send(404, b"no such part", "text/plain")
        with LOCK:
            old, DATA[parts[1]] = DATA[parts[1]], json.loads(body)
        self.send(200, json.dumps(old, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    # ---- GET: files ----
    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        self.say("GET %s" % self.path)
        parts = url.path.strip("/").split("/")
        if url.path == "/img":
            name = urlparse(query.get("url", "")).path.rsplit("/", 1)[-1]
            try:
                width = int(query.get("w", "0"))
            except ValueError:
                width = 0
            return self.image(name, width)
        if parts[0] == "files" and len(parts) == 2:
            if parts[1] == DATA["update"]["Url"].rsplit("/", 1)[-1]:
                size = DATA["update"]["ApkBytes"]
                return self.send(200, bytes(i % 251 for i in range(size)), "application/vnd.android.package-archive")
            return self.image(parts[1], 0)
        if parts[0] in ("adshow", "adclick") and len(parts) == 2:
            self.keep(parts[0], {"id": parts[1]})
            return self.send(200, b"ok", "text/plain")
        if parts[0] == "article" and len(parts) == 2:
            return self.send(200, ("<html><body>article %s</body></html>" % parts[1]).encode(), "text/html")
        if url.path == "/received":
            with LOCK:
                body = json.dumps(RECEIVED, ensure_ascii=False).encode("utf-8")
            return self.send(200, body, "application/json; charset=utf-8")
        self.send(404, b"not found", "text/plain")

    def image(self, name, width):
        entry = DATA["images"].get(name)
        if entry is None:
            return self.send(404, b"no such image", "text/plain")
        if width <= 0 or width > MAX_WIDTH:
            width = min(entry["width"], MAX_WIDTH)
        height = max(1, round(width * entry["height"] / entry["width"]))
        rgb = bytes.fromhex(entry["color"])
        self.send(200, png(width, height, rgb), "image/png")


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("--port", type=int, default=8765)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("stand-in server on http://127.0.0.1:%d" % args.port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
