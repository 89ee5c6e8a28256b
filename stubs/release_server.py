#!/usr/bin/env python3
"""Stand-in for the maker's servers, for local runs and tests: SVD's release server, the yt-dlp
releases on GitHub and the problem-report server, in one small HTTP server on 127.0.0.1. It serves
only what it is given. The licence server has no stand-in: activation goes only to its own address.

Usage:  python3 stubs/release_server.py PORT FOLDER

FOLDER may hold
  app/VERSION        the SVD version to offer (e.g. 3.1.0), with the installer file beside it
  yt-dlp/VERSION     the yt-dlp version to offer (e.g. 2099.01.01), with the programs beside it,
                     named as yt-dlp releases name them (yt-dlp_linux, yt-dlp_linux_aarch64,
                     yt-dlp_macos, yt-dlp.exe)
  reports/           where received problem reports are stored (made on the first one)

Point the program at it with
  -Dsvd.release.url=http://127.0.0.1:PORT/app
  -Dsvd.ytdlp.url=http://127.0.0.1:PORT/yt-dlp/releases
  -Dsvd.report.url=http://127.0.0.1:PORT/report

Routes (what the program requests)
  GET  /app/latest.json?platform=P               {"version", "url" (installer), "page"}
  GET  /app/files/NAME                           the installer
  GET  /app/                                     a download page linking the installer
  GET  /yt-dlp/releases/latest                   302 to /yt-dlp/releases/tag/VERSION
  GET  /yt-dlp/releases/download/VERSION/ASSET   the yt-dlp program
  POST /report/v1/reports                        stores the gzip body as reports/TIME-DEVICE.log.gz, 200
"""
import json
import os
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit


def read_version(folder):
    try:
        with open(os.path.join(folder, 'VERSION')) as f:
            return f.read().strip()
    except OSError:
        return None


class Handler(BaseHTTPRequestHandler):
    root = '.'

    def base(self):
        return 'http://%s' % self.headers.get('Host', '127.0.0.1:%d' % self.server.server_port)

    def send_json(self, code, value):
        body = json.dumps(value).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_file(self, path):
        if not os.path.isfile(path):
            return self.send_error(404)
        self.send_response(200)
        self.send_header('Content-Type', 'application/octet-stream')
        self.send_header('Content-Length', str(os.path.getsize(path)))
        self.end_headers()
        with open(path, 'rb') as f:
            self.wfile.write(f.read())

    def installer(self, app):
        names = sorted(n for n in os.listdir(app) if n != 'VERSION') if os.path.isdir(app) else []
        return names[0] if names else None

    def do_GET(self):
        path = urlsplit(self.path).path
        app = os.path.join(self.root, 'app')
        ytdlp = os.path.join(self.root, 'yt-dlp')
        if path == '/app/latest.json':
            version = read_version(app)
            if version is None:
                return self.send_error(404)
            name = self.installer(app)
            return self.send_json(200, {
                'version': version,
                'url': name and '%s/app/files/%s' % (self.base(), name),
                'page': '%s/app/' % self.base(),
            })
        if path.startswith('/app/files/'):
            return self.send_file(os.path.join(app, os.path.basename(path)))
        if path in ('/app', '/app/'):
            name = self.installer(app)
            link = '<a href="files/%s">%s</a>' % (name, name) if name else 'No installer.'
            body = ('<html><body><h1>SVD %s</h1><p>%s</p></body></html>'
                    % (read_version(app) or '', link)).encode()
            self.send_response(200)
            self.send_header('Content-Type', 'text/html; charset=utf-8')
            self.send_header('Content-Length', str(len(body)))
            self.end_headers()
            return self.wfile.write(body)
        if path == '/yt-dlp/releases/latest':
            version = read_version(ytdlp)
            if version is None:
                return self.send_error(404)
            self.send_response(302)
            self.send_header('Location', '%s/yt-dlp/releases/tag/%s' % (self.base(), version))
            self.send_header('Content-Length', '0')
            return self.end_headers()
        prefix = '/yt-dlp/releases/download/'
        if path.startswith(prefix):
            parts = path[len(prefix):].split('/')
            if len(parts) != 2 or parts[0] != read_version(ytdlp):
                return self.send_error(404)
            return self.send_file(os.path.join(ytdlp, os.path.basename(parts[1])))
        self.send_error(404)

    def do_POST(self):
        length = int(self.headers.get('Content-Length') or 0)
        body = self.rfile.read(length)
        if urlsplit(self.path).path == '/report/v1/reports':
            folder = os.path.join(self.root, 'reports')
            os.makedirs(folder, exist_ok=True)
            device = os.path.basename(self.headers.get('X-Device-Id') or 'unknown')
            with open(os.path.join(folder, '%d-%s.log.gz' % (time.time() * 1000, device)), 'wb') as f:
                f.write(body)
            return self.send_json(200, {'ok': True})
        self.send_error(404)


def main():
    if len(sys.argv) != 3:
        sys.exit('usage: release_server.py PORT FOLDER')
    Handler.root = sys.argv[2]
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
    print('serving %s on http://127.0.0.1:%d' % (sys.argv[2], server.server_port), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
