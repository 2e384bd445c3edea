"""Stand-in for the servers that the app names, on one local port:

- /auth/v1: Supabase's sign-in service (a sign-in service is not rebuilt). The authorize page asks
  which account to use; the same e-mail is always the same user, who gets a profile and an avatar.
  The one-time code is exchanged with a PKCE verifier for opaque tokens.
- /rest/v1: the part of PostgREST that supabase-kt calls, run against PostgreSQL as the calling
  user, so the schema's row-level rules decide what each user sees and changes.
- /v1/uploads, /v1/media: the media server, which keeps uploaded bytes in a folder.
- /storage/v1/object/authenticated/tordevel-avatars: avatar files.
- /android/latest.json: the update feed, the file latest.json in the data folder when present.

Usage: python3 server.py PORT DATA_DIR DSN
"""
import base64
import hashlib
import json
import os
import re
import secrets
import struct
import sys
import threading
import urllib.parse
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

import psycopg2
from psycopg2 import sql

PORT, DATA, DSN = int(sys.argv[1]), sys.argv[2], sys.argv[3]
NAME = re.compile(r"^[a-z_][a-z0-9_]*$")
uploads = {}
uploads_lock = threading.Lock()


class Failure(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def database():
    connection = psycopg2.connect(DSN)
    connection.autocommit = False
    return connection


def identifier(name):
    if not NAME.match(name):
        raise Failure(400, f"Unknown name {name}")
    return sql.Identifier(name)


def avatar_png(user_id):
    """A solid square in a colour taken from the user id."""
    digest = hashlib.sha256(user_id.encode()).digest()
    row = b"\0" + bytes(digest[:3]) * 32
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 32, 32, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * 32)) + chunk(b"IEND", b""))


def user_json(row):
    user_id, email, full_name, created_at = row
    return {"id": str(user_id), "aud": "authenticated", "role": "authenticated", "email": email,
            "user_metadata": {"full_name": full_name}, "app_metadata": {},
            "created_at": created_at.isoformat()}


def session_for(cursor, user_id):
    access, refresh = secrets.token_urlsafe(24), secrets.token_urlsafe(24)
    cursor.execute("insert into auth.grants (token, kind, user_id) values (%s, 'access', %s), (%s, 'refresh', %s)",
                   (access, user_id, refresh, user_id))
    cursor.execute("select id, email, full_name, created_at from auth.users where id = %s", (user_id,))
    return {"access_token": access, "refresh_token": refresh, "expires_in": 3600,
            "token_type": "bearer", "user": user_json(cursor.fetchone())}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PATCH(self):
        self.route("PATCH")

    def do_PUT(self):
        self.route("PUT")

    def do_DELETE(self):
        self.route("DELETE")

    def route(self, method):
        url = urllib.parse.urlsplit(self.path)
        self.query = urllib.parse.parse_qsl(url.query, keep_blank_values=True)
        length = int(self.headers.get("Content-Length") or 0)
        self.body = self.rfile.read(length) if length else b""
        connection = database()
        try:
            with connection, connection.cursor() as cursor:
                self.cursor = cursor
                self.dispatch(method, url.path)
        except Failure as failure:
            self.send(failure.status, {"message": str(failure), "error": str(failure), "msg": str(failure)})
        except psycopg2.Error as error:
            message = error.diag.message_primary or str(error)
            self.send(403 if error.pgcode == "42501" else 400, {"message": message, "code": error.pgcode,
                                                                "details": None, "hint": None})
        finally:
            connection.close()
        # Written only after the transaction has committed, so the client can use what it made.
        status, data, content_type, headers = self.response
        self.send_response(status)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def dispatch(self, method, path):
        if path.startswith("/auth/v1/"):
            self.auth(method, path[len("/auth/v1/"):])
        elif path.startswith("/rest/v1/"):
            self.rest(method, path[len("/rest/v1/"):])
        elif path.startswith("/v1/"):
            self.media(method, path[len("/v1/"):])
        elif path.startswith("/storage/v1/object/authenticated/tordevel-avatars/"):
            self.user()
            name = urllib.parse.unquote(path.rsplit("/", 1)[1])
            self.send_file(os.path.join(DATA, "avatars", os.path.basename(name)), "image/png")
        elif path == "/android/latest.json":
            self.send_file(os.path.join(DATA, "latest.json"), "application/json")
        elif path == "/health":
            self.send(200, {"ok": True})
        else:
            raise Failure(404, "Not found")

    def send(self, status, payload=None, content_type="application/json", headers=()):
        data = payload if isinstance(payload, bytes) else (b"" if payload is None else json.dumps(payload).encode())
        self.response = (status, data, content_type, headers)

    def send_file(self, path, content_type):
        if not os.path.isfile(path):
            raise Failure(404, "Not found")
        with open(path, "rb") as file:
            self.send(200, file.read(), content_type)

    def json_body(self):
        return json.loads(self.body or b"null")

    def user(self, token=None):
        """The user id of a bearer token, or a 401."""
        token = token or (self.headers.get("Authorization") or "").removeprefix("Bearer ").strip()
        self.cursor.execute("select user_id from auth.grants where token = %s and kind = 'access'", (token,))
        row = self.cursor.fetchone()
        if not row:
            raise Failure(401, "Invalid token")
        return str(row[0])

    def as_user(self, user_id):
        self.cursor.execute("set local role authenticated")
        self.cursor.execute("select set_config('request.jwt.claim.sub', %s, true)", (user_id,))

    # Sign-in

    def auth(self, method, path):
        params = dict(self.query)
        if path == "authorize" and method == "GET":
            if not params.get("email"):
                hidden = "".join(f'<input type="hidden" name="{k}" value="{v}">' for k, v in
                                 ((k, v.replace('"', "&quot;")) for k, v in self.query))
                page = (f"<html><body><h1>Sign in with {params.get('provider', '')}</h1><form method='get'>{hidden}"
                        "<input name='email' placeholder='E-mail'><input name='name' placeholder='Name'>"
                        "<button>Continue</button></form></body></html>")
                return self.send(200, page.encode(), "text/html")
            email = params["email"].strip().lower()
            self.cursor.execute(
                "insert into auth.users (email, full_name) values (%s, %s) on conflict (email) do update"
                " set email = excluded.email returning id",
                (email, params.get("name") or email.split("@")[0].title()))
            user_id = str(self.cursor.fetchone()[0])
            os.makedirs(os.path.join(DATA, "avatars"), exist_ok=True)
            with open(os.path.join(DATA, "avatars", user_id + ".png"), "wb") as file:
                file.write(avatar_png(user_id))
            self.cursor.execute(
                "insert into public.profiles (id, display_name, avatar_path) select id, full_name, %s"
                " from auth.users where id = %s on conflict (id) do nothing", (user_id + ".png", user_id))
            code = secrets.token_urlsafe(16)
            self.cursor.execute("insert into auth.grants (token, kind, user_id, challenge) values (%s, 'code', %s, %s)",
                                (code, user_id, params.get("code_challenge")))
            target = params["redirect_to"]
            target += ("&" if "?" in target else "?") + urllib.parse.urlencode({"code": code})
            return self.send(302, b"", "text/plain", [("Location", target)])
        if path == "token" and method == "POST":
            body = self.json_body() or {}
            if params.get("grant_type") == "pkce":
                self.cursor.execute("delete from auth.grants where token = %s and kind = 'code' returning user_id, challenge",
                                    (body.get("auth_code"),))
                row = self.cursor.fetchone()
                verifier = (body.get("code_verifier") or "").encode()
                expected = base64.urlsafe_b64encode(hashlib.sha256(verifier).digest()).rstrip(b"=").decode()
                if not row or row[1] != expected:
                    raise Failure(400, "Invalid code or verifier")
                return self.send(200, session_for(self.cursor, row[0]))
            if params.get("grant_type") == "refresh_token":
                self.cursor.execute("delete from auth.grants where token = %s and kind = 'refresh' returning user_id",
                                    (body.get("refresh_token"),))
                row = self.cursor.fetchone()
                if not row:
                    raise Failure(400, "Invalid refresh token")
                return self.send(200, session_for(self.cursor, row[0]))
        if path == "user" and method == "GET":
            self.cursor.execute("select id, email, full_name, created_at from auth.users where id = %s", (self.user(),))
            return self.send(200, user_json(self.cursor.fetchone()))
        if path == "logout" and method == "POST":
            self.cursor.execute("delete from auth.grants where user_id = %s", (self.user(),))
            return self.send(204)
        raise Failure(404, "Not found")

    # PostgREST

    def filters(self):
        parts, values = [], []
        for column, condition in self.query:
            if column in ("select", "columns", "order", "limit", "offset"):
                continue
            operator, _, value = condition.partition(".")
            if operator == "is" and value in ("null", "true", "false"):
                parts.append(sql.SQL("{} is " + value).format(identifier(column)))
            elif operator in ("eq", "neq"):
                parts.append(sql.SQL("{} " + ("=" if operator == "eq" else "<>") + " %s").format(identifier(column)))
                values.append(value)
            else:
                raise Failure(400, f"Unsupported filter {condition}")
        where = sql.SQL(" where ") + sql.SQL(" and ").join(parts) if parts else sql.SQL("")
        return where, values

    def rows(self, query, values):
        self.cursor.execute(sql.SQL("with r as ({}) select coalesce(json_agg(r), '[]'::json) from r").format(query), values)
        return self.cursor.fetchone()[0]

    def rest(self, method, path):
        self.as_user(self.user())
        representation = "return=representation" in (self.headers.get("Prefer") or "")
        if path.startswith("rpc/") and method == "POST":
            args = self.json_body() or {}
            call = sql.SQL("select * from {}({})").format(identifier(path[4:]), sql.SQL(", ").join(
                sql.SQL("{} => %s").format(identifier(name)) for name in args))
            return self.send(200, self.rows(call, list(args.values())))
        table = identifier(path)
        where, values = self.filters()
        returning = sql.SQL(" returning *")
        if method == "GET":
            return self.send(200, self.rows(sql.SQL("select * from {}").format(table) + where, values))
        if method == "POST":
            body = self.json_body()
            result = []
            for row in body if isinstance(body, list) else [body]:
                statement = sql.SQL("insert into {} ({}) values ({})").format(
                    table, sql.SQL(", ").join(map(identifier, row)), sql.SQL(", ").join(sql.Placeholder() * len(row)))
                if representation:
                    result += self.rows(statement + returning, [self.value(v) for v in row.values()])
                else:
                    self.cursor.execute(statement, [self.value(v) for v in row.values()])
            return self.send(201, result if representation else None)
        if method == "PATCH":
            row = self.json_body()
            statement = sql.SQL("update {} set {}").format(table, sql.SQL(", ").join(
                sql.SQL("{} = %s").format(identifier(name)) for name in row)) + where
            arguments = [self.value(v) for v in row.values()] + values
        elif method == "DELETE":
            statement, arguments = sql.SQL("delete from {}").format(table) + where, values
        else:
            raise Failure(405, "Method not allowed")
        if representation:
            return self.send(200, self.rows(statement + returning, arguments))
        self.cursor.execute(statement, arguments)
        return self.send(204)

    @staticmethod
    def value(value):
        return json.dumps(value) if isinstance(value, (dict, list)) else value

    # Media server

    def media(self, method, path):
        if path == "uploads/start" and method == "POST":
            user_id = self.user()
            body = self.json_body()
            self.as_user(user_id)
            self.cursor.execute("select can_write(%s)", (body["memoryId"],))
            if not self.cursor.fetchone()[0]:
                raise Failure(403, "You cannot add media to this memory")
            token = secrets.token_urlsafe(24)
            key = "/".join(os.path.basename(str(body[name])) for name in ("memoryId", "mediaId", "filename"))
            with uploads_lock:
                uploads[token] = {"key": key, "byteSize": int(body["byteSize"])}
            return self.send(200, {"uploadToken": token, "key": key})
        token = self.headers.get("X-Tordevel-Upload-Token") or ""
        with uploads_lock:
            upload = uploads.get(token)
        if path == "uploads/part" and method == "PUT":
            if not upload:
                raise Failure(401, "Unknown upload")
            upload["data"] = self.body
            upload["etag"] = hashlib.md5(self.body).hexdigest()
            return self.send(200, {"etag": upload["etag"], "partNumber": 1})
        if path == "uploads/complete" and method == "POST":
            if not upload or "data" not in upload:
                raise Failure(400, "Upload has no parts")
            parts = self.json_body().get("parts") or []
            if [part.get("etag") for part in parts] != [upload["etag"]] or len(upload["data"]) != upload["byteSize"]:
                raise Failure(400, "Parts do not match the upload")
            target = os.path.join(DATA, "media", upload["key"])
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with open(target, "wb") as file:
                file.write(upload["data"])
            with uploads_lock:
                uploads.pop(token, None)
            return self.send(200, {"key": upload["key"], "etag": upload["etag"], "byteSize": len(upload["data"])})
        if path == "media" and method == "GET":
            params = dict(self.query)
            self.as_user(self.user())
            self.cursor.execute("select member_role(%s)", (params["memoryId"],))
            key = params.get("key", "")
            if not self.cursor.fetchone()[0] or not key.startswith(params["memoryId"] + "/") or ".." in key:
                raise Failure(404, "Not found")
            return self.send_file(os.path.join(DATA, "media", key), "application/octet-stream")
        raise Failure(404, "Not found")


if __name__ == "__main__":
    os.makedirs(DATA, exist_ok=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
