#!/usr/bin/env python3
"""Stand-in for the app's backend server (the real server can't be had here).

Serves every endpoint the app calls (net/BackendClient.kt, net/AdManager.kt, util/UsageReporter.kt,
ui/ShareAnswerActivity.kt, ui/VideoGuideActivity.kt), keeping its state as files in a data folder.
Python 3 standard library only; OCR hands the image to Debian's `tesseract` (packages tesseract-ocr,
tesseract-ocr-chi-sim). AI answers come from a plain rule, no model: it names itself "stub-rule".

    python3 stubs/backend/server.py --port 8080 --data /tmp/backend-data     (binds 127.0.0.1 only)

Responses: {"ok": true, "data": ...} or {"ok": false, "msg": "..."} (session endpoints: flat fields).

Data folder (JSON files; read on every request, so tests may write them at any time):
  members.json   {openid: {"nickname", "device_model", "os_version", "created_at", "last_login"}}  (login writes)
  bans.json      {openid or device id: {"reason": str, "until": "yyyy-MM-dd HH:mm:ss"}}  (until in the past = lifted)
  popups.json    {"user": [{"id", "openid", "title", "content", "created_at"}], "broadcast": [{"id", "title", "content", "created_at"}]}
  popup_reads.json {openid: {"user": [ids], "broadcast": [ids]}}           (written by popups/read)
  admins.json    ["admin password", ...]                                  (verify answers "admin")
  passwords.json {device_id: {"password", "device_name", "synced_at"}}    (password/sync writes; verify answers "usage")
  version.json   {"version": "1.9.90", "notes": [str], "force": bool, "apk": "file name in the data folder"}
  ads.json       [{"id", "position", "title", "image_url", "video_url", "target_url", "sort_order"}]
  config.json    {"ai_daily_limit": N}                                    (optional AI quota per openid and day)
  cloud.json     {"next_id": N, "banks": [{"id", "owner", "name", "visibility", "tag", "items", "downloads", ...}]}
  how-to-use.mp4 optional; a tiny built-in file is served otherwise
Logs kept (one JSON object a line): feedback.jsonl, usage.jsonl, answer_log.jsonl, reports.jsonl, ad_clicks.jsonl.
"""
import argparse, base64, hashlib, json, os, random, re, secrets, string, subprocess, tempfile, threading, time
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

DATA = "."
LOCK = threading.RLock()
SESSIONS = {}
TINY_MP4 = bytes.fromhex("0000001c667479706973726f6d0000020069736f6d69736f326d703431") + bytes(8)


def now():
    return datetime.now().strftime("%Y-%m-%d %H:%M:%S")


def load(name, default):
    try:
        with open(os.path.join(DATA, name), encoding="utf-8") as f:
            return json.load(f)
    except (OSError, ValueError):
        return default


def save(name, obj):
    with open(os.path.join(DATA, name), "w", encoding="utf-8") as f:
        json.dump(obj, f, ensure_ascii=False, indent=1)


def append(name, obj):
    with LOCK, open(os.path.join(DATA, name), "a", encoding="utf-8") as f:
        f.write(json.dumps(obj, ensure_ascii=False) + "\n")


class Fail(Exception):
    def __init__(self, msg, status=400):
        super().__init__(msg)
        self.msg, self.status = msg, status


def need(body, key):
    v = body.get(key)
    if v is None or (isinstance(v, str) and not v.strip()):
        raise Fail("缺少参数 " + key)
    return v


# ─────────── members ───────────

def member_login(q, b):
    openid = need(b, "openid")
    with LOCK:
        members = load("members.json", {})
        m = members.get(openid, {"created_at": now()})
        m.update(nickname=b.get("nickname", m.get("nickname", "")), device_model=b.get("device_model", ""),
                 os_version=b.get("os_version", ""), last_login=now())
        members[openid] = m
        save("members.json", members)
    return {"openid": openid, "nickname": m["nickname"]}


def member_profile(q, b):
    openid = need(q, "openid")
    bans = load("bans.json", {})
    ban = bans.get(openid) or (bans.get(q["device_id"]) if q.get("device_id") else None)
    if ban and ban.get("until") and ban["until"] < now():
        ban = None
    m = load("members.json", {}).get(openid)
    return {"openid": openid, "nickname": (m or {}).get("nickname", ""), "banned": ban is not None,
            "reason": (ban or {}).get("reason", ""), "until": (ban or {}).get("until", "")}


def member_popups(q, b):
    openid = need(q, "openid")
    pops, reads = load("popups.json", {}), load("popup_reads.json", {}).get(openid, {})
    out = [dict(p, kind="user") for p in pops.get("user", [])
           if p.get("openid") == openid and p["id"] not in reads.get("user", [])]
    out += [dict(p, kind="broadcast") for p in pops.get("broadcast", []) if p["id"] not in reads.get("broadcast", [])]
    return out


def popups_read(q, b):
    openid = need(b, "openid")
    with LOCK:
        reads = load("popup_reads.json", {})
        r = reads.setdefault(openid, {"user": [], "broadcast": []})
        for kind, key in (("user", "user_ids"), ("broadcast", "broadcast_ids")):
            r[kind] = sorted(set(r.get(kind, [])) | set(b.get(key) or []))
        save("popup_reads.json", reads)
    return r


def member_usage(q, b):
    openid, events = need(b, "openid"), b.get("events") or []
    for ev in events:
        append("usage.jsonl", dict(ev, openid=openid, device_id=b.get("device_id", ""),
                                   session_id=b.get("session_id", ""), app_version=b.get("app_version", ""), at=now()))
    return {"accepted": len(events)}


def answer_log(q, b):
    openid, logs = need(b, "openid"), b.get("logs") or []
    for lg in logs:
        append("answer_log.jsonl", dict(lg, openid=openid, device_id=b.get("device_id", ""),
                                        app_version=b.get("app_version", ""), at=now()))
    return {"accepted": len(logs)}


def feedback(q, b):
    append("feedback.jsonl", {"content": need(b, "content"), "openid": b.get("openid", ""),
                              "device_id": b.get("device_id", ""), "app_version": b.get("app_version", ""), "at": now()})
    return {}


# ─────────── device passwords ───────────

def password_sync(q, b):
    dev, pwd = str(need(b, "device_id")), need(b, "password")
    with LOCK:
        pw = load("passwords.json", {})
        pw[dev] = {"password": pwd, "device_name": b.get("device_name", ""), "synced_at": now()}
        save("passwords.json", pw)
    return {}


def password_verify(q, b):
    dev, pwd = str(b.get("device_id", "")), need(b, "password")
    if pwd in load("admins.json", []):
        return {"result": "admin"}
    synced = load("passwords.json", {}).get(dev)
    return {"result": "usage" if synced and synced.get("password") == pwd else "wrong"}


# ─────────── version, ads, report ───────────

def vtuple(v):
    return tuple(int(x) for x in re.findall(r"\d+", v or "0"))


def version(q, b):
    v = load("version.json", None)
    if not v:
        return {"has_update": False, "version": q.get("current", ""), "notes": [], "url": "", "force": False, "size": 0}
    apk = os.path.basename(v.get("apk", ""))
    path = os.path.join(DATA, apk)
    has_file = bool(apk) and os.path.isfile(path)
    return {"has_update": vtuple(v["version"]) > vtuple(q.get("current", "")), "version": v["version"],
            "notes": v.get("notes", []), "force": bool(v.get("force")),
            "url": "/download/" + apk if has_file else "", "size": os.path.getsize(path) if has_file else 0}


def ads(q, b):
    pos = q.get("position", "")
    return sorted([a for a in load("ads.json", []) if a.get("position") == pos], key=lambda a: a.get("sort_order", 0))


def ad_click(q, b):
    append("ad_clicks.jsonl", {"ad_id": need(b, "ad_id"), "at": now()})
    return {}


def report(q, b):
    append("reports.jsonl", {"fp": need(b, "fp"), "popup_count": b.get("popup_count", 0),
                             "app_version": b.get("app_version", ""), "at": now()})
    return {}


# ─────────── OCR and AI ───────────

CJK = r"[\u3000-\u303f\u4e00-\u9fff\uff00-\uffef]"
QNUM = re.compile(r"^\s*\d{1,3}\s*[\.、．]")


def ocr(q, b):
    try:
        img = base64.b64decode(need(b, "image"))
    except ValueError:
        raise Fail("图片无效")
    with tempfile.NamedTemporaryFile(suffix=".jpg") as f:
        f.write(img)
        f.flush()
        try:
            out = subprocess.run(["tesseract", f.name, "stdout", "-l", "chi_sim+eng"], capture_output=True, timeout=60)
        except (OSError, subprocess.TimeoutExpired) as e:
            raise Fail("OCR 不可用: %s" % e, 500)
    text = out.stdout.decode("utf-8", "replace")
    text = re.sub(r"(?<=%s) +(?=%s)" % (CJK, CJK), "", text)  # tesseract spaces out Chinese
    lines = [ln.strip() for ln in text.splitlines() if ln.strip()]
    if not lines:
        raise Fail("未识别到文字")
    questions = []
    for ln in lines:  # a numbered line starts a question; the lines after it (options) belong to it
        if QNUM.match(ln) or not questions:
            questions.append(ln)
        else:
            questions[-1] += "\n" + ln
    return {"text": "\n".join(lines), "questions": [{"text": t} for t in questions]}


OPTION = re.compile(r"([A-F])\s*[\.、．:：]\s*(.+?)(?=\s*[A-F]\s*[\.、．:：]|$)", re.S)


def ai_answer(q, b):
    question, openid = need(b, "question"), b.get("openid", "")
    limit = load("config.json", {}).get("ai_daily_limit")
    if limit is not None:
        with LOCK:
            use = load("ai_usage.json", {})
            key = openid + "|" + now()[:10]
            if use.get(key, 0) >= limit:
                raise Fail("今日 AI 次数已用完")
            use[key] = use.get(key, 0) + 1
            save("ai_usage.json", use)
    opts = [(k, v.strip()) for k, v in OPTION.findall(question)]
    if opts:  # rule: the longest option (first on a tie)
        k, v = max(opts, key=lambda kv: len(kv[1]))
        answer = "%s. %s" % (k, v)
    elif re.search(r"对|错|正确|错误|是否", question):
        answer = "正确"
    else:
        answer = "（规则替身无法回答此题）"
    return {"answer": answer, "model": "stub-rule", "provider": "stub"}


# ─────────── cloud banks ───────────

def cloud_meta(bank, openid, members):
    return {k: bank[k] for k in ("id", "name", "visibility", "tag", "downloads", "created_at", "updated_at")} | {
        "count": len(bank["items"]), "owner": members.get(bank["owner"], {}).get("nickname", ""),
        "mine": bank["owner"] == openid}


def owned(cloud, openid, bid):
    bank = next((x for x in cloud["banks"] if x["id"] == int(bid)), None)
    if bank is None or bank["owner"] != openid:
        raise Fail("题库不存在", 404)
    return bank


def cloud_upload(q, b):
    openid, name, items = need(b, "openid"), need(b, "name").strip(), b.get("items") or []
    vis = b.get("visibility", "private")
    if vis not in ("private", "public"):
        raise Fail("可见性无效")
    if not items:
        raise Fail("题库为空")
    digest = hashlib.sha256(json.dumps(items, ensure_ascii=False, sort_keys=True).encode()).hexdigest()
    with LOCK:
        cloud = load("cloud.json", {"next_id": 1, "banks": []})
        same = next((x for x in cloud["banks"] if x["owner"] == openid and (x["hash"] == digest or x["name"] == name)), None)
        dedup = same is not None and same["hash"] == digest
        if same is None:
            same = {"id": cloud["next_id"], "owner": openid, "downloads": 0, "created_at": now()}
            cloud["next_id"] += 1
            cloud["banks"].append(same)
        same.update(name=name, visibility=vis, tag=b.get("tag") or "other", items=items, hash=digest, updated_at=now())
        save("cloud.json", cloud)
    return {"id": same["id"], "visibility": vis, "dedup": dedup}


def cloud_mine(q, b):
    openid = need(q, "openid")
    cloud, members = load("cloud.json", {"banks": []}), load("members.json", {})
    mine = [cloud_meta(x, openid, members) for x in cloud["banks"] if x["owner"] == openid]
    return sorted(mine, key=lambda m: (m["updated_at"], m["id"]), reverse=True)


def cloud_public(q, b):
    kw, tag, sort = q.get("keyword", "").strip().lower(), q.get("tag", ""), q.get("sort", "hot")
    page, size = max(1, int(q.get("page", 1))), max(1, min(100, int(q.get("page_size", 20))))
    cloud, members = load("cloud.json", {"banks": []}), load("members.json", {})
    rows = [cloud_meta(x, "", members) for x in cloud["banks"] if x["visibility"] == "public"]
    rows = [m for m in rows if (not kw or kw in m["name"].lower() or kw in m["owner"].lower())
            and (tag in ("", "all") or m["tag"] == tag)]
    if sort == "new":
        rows.sort(key=lambda m: (m["created_at"], m["id"]), reverse=True)
    else:
        rows.sort(key=lambda m: (m["downloads"], m["id"]), reverse=True)
    return {"items": rows[(page - 1) * size: page * size], "page": page, "page_size": size, "total": len(rows)}


def cloud_download(q, b):
    openid, bid = b.get("openid", ""), int(need(b, "id"))
    with LOCK:
        cloud = load("cloud.json", {"banks": []})
        bank = next((x for x in cloud["banks"] if x["id"] == bid), None)
        if bank is None or (bank["visibility"] != "public" and bank["owner"] != openid):
            raise Fail("题库不存在或未公开", 404)
        bank["downloads"] += 1
        save("cloud.json", cloud)
    return {"id": bid, "name": bank["name"], "items": bank["items"]}


def cloud_delete(q, b):
    with LOCK:
        cloud = load("cloud.json", {"banks": []})
        cloud["banks"].remove(owned(cloud, need(b, "openid"), need(b, "id")))
        save("cloud.json", cloud)
    return {}


def cloud_visibility(q, b):
    vis = need(b, "visibility")
    if vis not in ("private", "public"):
        raise Fail("可见性无效")
    with LOCK:
        cloud = load("cloud.json", {"banks": []})
        owned(cloud, need(b, "openid"), need(b, "id")).update(visibility=vis, updated_at=now())
        save("cloud.json", cloud)
    return {"visibility": vis}


# ─────────── share sessions (flat responses, as ShareAnswerActivity reads them) ───────────

def session(b, token_keys):
    s = SESSIONS.get(str(b.get("session_id", "")).upper())
    if s is None:
        raise Fail("会话不存在", 404)
    if not any(b.get(k) and b.get(k) in (s["host_token"], s["guest_token"]) for k in token_keys):
        raise Fail("无权访问该会话", 403)
    return s


def session_create(q, b):
    sid = "".join(random.choice(string.ascii_uppercase + string.digits) for _ in range(8))
    with LOCK:
        SESSIONS[sid] = {"host": need(b, "host_device_id"), "host_token": secrets.token_hex(16), "guest_token": None,
                         "latest": None, "closed": False}
    return {"ok": True, "session_id": sid, "host_access_token": SESSIONS[sid]["host_token"]}


def session_join(q, b):
    with LOCK:
        s = SESSIONS.get(str(b.get("session_id", "")).upper())
        if s is None or s["closed"]:
            raise Fail("会话不存在或已结束", 404)
        s["guest"], s["guest_token"] = need(b, "guest_device_id"), secrets.token_hex(16)
    return {"ok": True, "guest_access_token": s["guest_token"]}


def session_upload(q, b):
    with LOCK:
        s = session(b, ["guest_access_token"])
        if s["closed"]:
            raise Fail("会话已结束", 410)
        s["latest"] = {"text": need(b, "raw_text"), "sent_at": datetime.now().isoformat(timespec="microseconds")}
    return {"ok": True}


def session_poll(q, b):
    s = session(b, ["host_access_token"])
    latest = s["latest"] if s["latest"] and s["latest"]["sent_at"] != b.get("since") else None
    return {"ok": True, "latest": latest, "closed": s["closed"]}


def session_close(q, b):
    with LOCK:
        session(b, ["access_token"])["closed"] = True
    return {"ok": True}


ROUTES = {
    ("GET", "/api/health"): lambda q, b: {},
    ("POST", "/api/app/member/login"): member_login,
    ("GET", "/api/app/member/profile"): member_profile,
    ("GET", "/api/app/member/popups"): member_popups,
    ("POST", "/api/app/member/popups/read"): popups_read,
    ("POST", "/api/app/member/usage"): member_usage,
    ("POST", "/api/app/member/answerLog"): answer_log,
    ("POST", "/api/app/feedback"): feedback,
    ("POST", "/api/app/password/sync"): password_sync,
    ("POST", "/api/app/password/verify"): password_verify,
    ("GET", "/api/app/version"): version,
    ("GET", "/api/app/ads"): ads,
    ("POST", "/api/app/adClick"): ad_click,
    ("POST", "/api/report"): report,
    ("POST", "/api/app/ocr"): ocr,
    ("POST", "/api/app/ai/answer"): ai_answer,
    ("POST", "/api/app/cloud/upload"): cloud_upload,
    ("GET", "/api/app/cloud/mine"): cloud_mine,
    ("GET", "/api/app/cloud/public"): cloud_public,
    ("POST", "/api/app/cloud/download"): cloud_download,
    ("POST", "/api/app/cloud/delete"): cloud_delete,
    ("POST", "/api/app/cloud/visibility"): cloud_visibility,
    ("POST", "/api/session/create"): session_create,
    ("POST", "/api/session/join"): session_join,
    ("POST", "/api/session/upload"): session_upload,
    ("POST", "/api/session/poll"): session_poll,
    ("POST", "/api/session/close"): session_close,
}
FLAT = {"/api/session/create", "/api/session/join", "/api/session/upload", "/api/session/poll", "/api/session/close"}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, status, body, ctype="application/json; charset=utf-8", headers=()):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_bytes(self, data, ctype):
        """Serves data honouring a single `Range: bytes=a-[b]`."""
        total, rng = len(data), re.match(r"bytes=(\d*)-(\d*)$", self.headers.get("Range", "").strip())
        if not rng or rng.group(1) == "" and rng.group(2) == "":
            return self.send(200, data, ctype, [("Accept-Ranges", "bytes")])
        if rng.group(1) == "":
            start, end = max(0, total - int(rng.group(2))), total - 1
        else:
            start, end = int(rng.group(1)), min(total - 1, int(rng.group(2) or total - 1))
        if start >= total or start > end:
            return self.send(416, b"", ctype, [("Content-Range", "bytes */%d" % total)])
        self.send(206, data[start:end + 1], ctype, [("Content-Range", "bytes %d-%d/%d" % (start, end, total)),
                                                    ("Accept-Ranges", "bytes")])

    def handle_any(self):
        url = urlparse(self.path)
        path = url.path.rstrip("/") or "/"
        if self.command in ("GET", "HEAD") and path == "/videos/how-to-use.mp4":
            p = os.path.join(DATA, "how-to-use.mp4")
            return self.send_bytes(open(p, "rb").read() if os.path.isfile(p) else TINY_MP4, "video/mp4")
        if self.command in ("GET", "HEAD") and path.startswith("/download/"):
            apk = os.path.basename(load("version.json", {}).get("apk", ""))
            p = os.path.join(DATA, apk)
            if apk and path == "/download/" + apk and os.path.isfile(p):
                return self.send_bytes(open(p, "rb").read(), "application/vnd.android.package-archive")
        fn = ROUTES.get(("GET" if self.command == "HEAD" else self.command, path))
        try:
            if fn is None:
                raise Fail("not found", 404)
            n = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(n) if n else b""
            try:
                body = json.loads(raw.decode("utf-8")) if raw.strip() else {}
            except ValueError:
                raise Fail("请求体不是 JSON")
            query = {k: v[0] for k, v in parse_qs(url.query).items()}
            data = fn(query, body if isinstance(body, dict) else {})
            status, out = 200, data if path in FLAT else {"ok": True, "data": data}
        except Fail as e:
            status, out = e.status, {"ok": False, "msg": e.msg}
        except (ValueError, KeyError, TypeError) as e:
            status, out = 400, {"ok": False, "msg": "参数错误: %s" % e}
        self.send(status, json.dumps(out, ensure_ascii=False).encode("utf-8"))

    do_GET = do_POST = do_HEAD = handle_any


def main():
    global DATA
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, required=True)
    ap.add_argument("--data", required=True)
    args = ap.parse_args()
    DATA = os.path.abspath(args.data)
    os.makedirs(DATA, exist_ok=True)
    srv = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    srv.daemon_threads = True
    print("backend stub on http://127.0.0.1:%d data=%s" % (args.port, DATA), flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
