#!/usr/bin/env python3
"""Stand-in for the vendor's game-assistant server, which can't be had here.

A plain stand-in, not the vendor's server: it answers what the app sends and reads, from the data in
vendor_data.json (or the file given as the second argument), and keeps saved settings in memory.

  python3 stubs/vendor_server.py [port] [data file]      (port 8765 by default, on 127.0.0.1)

GET /login?q=<version><32 hex digits><mode>  -> Base64(XOR(URL-encoded JSON, the hex digits))
GET /cmd?save=...|onekey=1|scmd=<n>|cmd=qitacmd&args="<n>"  -> plain JSON
"""
import base64
import gzip
import json
import os
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote_plus, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
lock = threading.Lock()
data = {}


def pack(obj):
    """gzip of the gb2312 text, Base64 without line breaks."""
    return base64.b64encode(gzip.compress(json.dumps(obj, ensure_ascii=False).encode('gb2312'))).decode()


def sets():
    return pack({'settabs': data['settabs'], 'sets': data['sets']})


def login(q):
    m = re.fullmatch(r'(.+)([0-9A-Fa-f]{32})(\d)', q)
    if not m:
        return 400, 'bad login query'
    key = m.group(2).encode()
    reply = {'msgid': data['msgid'], 'msg': data['msg'], '': data['version'], 'down': data['down'],
             'forceupdate': data['forceupdate'], 'netupdate': data['netupdate'],
             'client_ver': data['client_ver'], 'cmds': json.dumps(data['cmds'], ensure_ascii=False),
             'sets': sets(), 'product': pack({'product': data['product']}),
             'ords': pack({'ords': data['ords']}), 'list': pack({'list': data['list']})}
    plain = quote_plus(json.dumps(reply, ensure_ascii=False)).encode()
    return 200, base64.b64encode(bytes(b ^ key[i % len(key)] for i, b in enumerate(plain))).decode()


def save(savelist):
    fields = {'na1': 'arg1', 'na2': 'arg2', 'na3': 'arg3', 'na4': 'arg4', 'petna': 'petval', 'cks': 'ck'}
    for entry in json.loads(savelist)['savelist']:
        for name, value in entry.items():
            for s in data['sets']:
                for namekey, valkey in fields.items():
                    if s.get(namekey) == name:
                        s[valkey] = value
    return {'text': '保存成功'}


def onekey():
    for common in data['common']:
        for s in data['sets']:
            if s['ty'] == common['ty']:
                s.update({k: v for k, v in common.items() if k != 'ty'})
    return {'text': '已添加常用物品', 'sets': sets()}


def scmd(n):
    for c in data['cmds']:
        if str(c['scmd']) == n:
            return {'text': '已发送命令：' + c['na']}
    return {'text': '没有这个命令'}


def qita(args):
    n = args.strip('"')
    return {'qita': pack({'cmd': int(n), 'arg1': data['pages'].get(n, '')}),
            'product': pack({'product': data['product']}), 'ords': pack({'ords': data['ords']})}


def command(params):
    p = {k: v[0] for k, v in params.items()}
    if 'save' in p:
        return save(p['save'])
    if p.get('onekey') == '1':
        return onekey()
    if 'scmd' in p:
        return scmd(p['scmd'])
    if p.get('cmd') == 'qitacmd':
        return qita(p.get('args', ''))
    return {}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        try:
            with lock:
                if url.path == '/login':
                    code, body = login(parse_qs(url.query).get('q', [''])[0])
                elif url.path == '/cmd':
                    code, body = 200, json.dumps(command(parse_qs(url.query)), ensure_ascii=False)
                else:
                    code, body = 404, 'not found'
        except (ValueError, KeyError) as e:
            code, body = 400, 'bad request: %s' % e
        raw = body.encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', 'text/plain; charset=utf-8')
        self.send_header('Content-Length', str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)


def main():
    global data
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    path = sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, 'vendor_data.json')
    with open(path, encoding='utf-8') as f:
        data = json.load(f)
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('vendor server stand-in on 127.0.0.1:%d' % port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
