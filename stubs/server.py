#!/usr/bin/env python3
"""Stand-in for the app's own server, which can't be had here.

A small working replacement written from the app's requests and replies: the app POSTs a JSON
object (its "Type" says what it wants) to setup.php, helpers.php, helper-add.php,
helper-delete.php, profile.php, profile-modify.php and test-app.php under hostMSStr, and to
api.php under hostStr. It starts from stubs/data.json and keeps every change while it runs.
It also serves the alerts' thumbnails and pages, and GET /state shows what it holds.

    python3 stubs/server.py [--port 8642] [--data stubs/data.json]
"""
import argparse
import base64
import copy
import json
import os
import secrets
import struct
import zlib
from http.server import HTTPServer, BaseHTTPRequestHandler

UNREAD, READ, DELETED = 0, 1, 2


def png(width, height, rgb):
    """A solid PNG image."""
    raw = b''.join(b'\0' + bytes(rgb) * width for _ in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


class Store:
    def __init__(self, data, base_url):
        self.data = data
        self.base = base_url
        self.tokens = {}
        for user in data['Users']:
            user.setdefault('Pictures', [])
            user.setdefault('RegistrationId', '')

    def retry_settings(self, reply):
        reply.update(self.data['RetrySettings'])
        return reply

    # setup.php
    def login(self, msg):
        user = next((u for u in self.data['Users'] if u['UserName'] == msg.get('UserName')
                     and u['Password'] == msg.get('Password')), None)
        if user is None:
            return {'Type': 501, 'Status': 0, 'Message': 'The user name or password is not right.'}
        token = secrets.token_hex(16)
        self.tokens[token] = user
        reply = {'Type': 501, 'Status': 1, 'UserToken': token,
                 'PridaLorMemberId': user['PridaLorMemberId'], 'PridaLorSignature': user['PridaLorSignature'],
                 'LimitMenuItems': user['LimitMenuItems'], 'PromptForHelper': 0 if user['Helpers'] else 1,
                 'Message': 'Welcome, %s.' % user['UserName'],
                 'Countries': self.data['Countries'], 'TimeZones': self.data['TimeZones']}
        if not user['Helpers']:
            reply['EULA'] = self.data['EULA']
        reply.update(self.data['FirstTime'])
        return reply

    def forgot(self, msg):
        email = (msg.get('Email') or '').lower()
        if any(u['Email'].lower() == email for u in self.data['Users']):
            return {'Type': 502, 'Status': 1, 'Message': 'Your login details were sent to %s.' % email}
        return {'Type': 502, 'Status': 0, 'Message': 'No account uses %s.' % email}

    # helpers.php, helper-add.php, helper-delete.php
    def helpers(self, user, msg):
        return {'Status': 1, 'Helpers': dict(self.data['Limits'], Helpers=user['Helpers']),
                'Countries': self.data['Countries'], 'TimeZones': self.data['TimeZones']}

    def helper_add(self, user, msg):
        fields = ('FirstName', 'LastName', 'Email', 'Telephone', 'Country', 'TimeZone', 'TextMessage', 'AutoCall', 'Sequence')
        helper_id = int(msg.get('HelperId') or 0)
        if helper_id == 0:
            if len(user['Helpers']) >= self.data['Limits']['MaxHelpers']:
                return {'Status': 0, 'Text': 'You have all the helpers you may have.'}
            helper = {'HelperId': max([h['HelperId'] for u in self.data['Users'] for h in u['Helpers']] + [0]) + 1}
            user['Helpers'].append(helper)
        else:
            helper = next((h for h in user['Helpers'] if h['HelperId'] == helper_id), None)
            if helper is None:
                return {'Status': 0, 'Text': 'That helper no longer exists.'}
        for field in fields:
            if field in msg:
                helper[field] = msg[field]
        return {'Status': 1, 'Text': '%s %s is saved as your helper.' % (helper['FirstName'], helper['LastName']),
                'Helper': helper}

    def helper_delete(self, user, msg):
        helper = next((h for h in user['Helpers'] if h['HelperId'] == msg.get('HelperId')), None)
        if helper is None:
            return {'Status': 0, 'Text': 'That helper no longer exists.'}
        user['Helpers'].remove(helper)
        return {'Status': 1, 'Helper': {'HelperId': helper['HelperId']}}

    # profile.php, profile-modify.php
    def profile(self, user, msg):
        return {'Status': 1, 'Fields': user['Profile']}

    def profile_modify(self, user, msg):
        by_name = {f['Name']: f for f in user['Profile']}
        changes = [item for entry in msg.get('Fields', []) for item in entry.items()]
        for name, value in changes:
            if name not in by_name or by_name[name].get('Readonly'):
                return {'Status': 0, 'Text': '%s cannot be changed.' % name}
        for name, value in changes:
            by_name[name]['Value'] = value
        return {'Status': 1, 'Text': 'Your profile is saved.'}

    # test-app.php
    def test_app(self, user, msg):
        steps = []
        for helper in sorted(user['Helpers'], key=lambda h: h.get('Sequence', 0)):
            ways = [w for w, key in (('a text message', 'TextMessage'), ('a call', 'AutoCall')) if helper.get(key) == '1']
            if ways:
                steps.append({'Sequence': len(steps) + 1, 'Second': 2,
                              'Text': '%s %s would get %s.' % (helper['FirstName'], helper['LastName'], ' and '.join(ways))})
        steps.append({'Sequence': len(steps) + 1, 'Second': 0,
                      'Text': 'Test complete: %d of your helpers would be alerted.' % len(steps)})
        return {'Status': 1, 'Messages': steps}

    # api.php
    def alert_fields(self, alert):
        return {'AlertId': alert['AlertId'], 'Title': alert['Title'], 'Status': alert['Status'],
                'DateTime': alert['DateTime'], 'ExpirationDateTime': alert['ExpirationDateTime'],
                'ThumbnailFilename': '%sthumbs/%d.png' % (self.base, alert['AlertId']),
                'PostUrl': '%salerts/%d.html' % (self.base, alert['AlertId'])}

    def find_alert(self, user, alert_id):
        return next((a for a in user['Alerts'] if a['AlertId'] == alert_id), None)

    def api(self, user, msg):
        kind = msg.get('Type')
        if kind == 6:
            user['RegistrationId'] = msg.get('RegistrationId', '')
            return {'Status': 1}
        if kind == 7:
            user['Pictures'].append({'Sequence': msg.get('Sequence'), 'DateTimeUTC': msg.get('DateTimeUTC'),
                                     'Test': msg.get('Test') == 1, 'Bytes': len(base64.b64decode(msg.get('Image', '')))})
            return {'Status': 1}
        if kind in (8, 30):
            alert = self.find_alert(user, msg.get('AlertId'))
            if alert is None:
                return {'Status': 0, 'Text': 'That alert no longer exists.'}
            if msg.get('MarkAsRead') == 1 and alert['Status'] == UNREAD:
                alert['Status'] = READ
            reply = self.alert_fields(alert)
            reply['Summary'] = alert['Text']
            reply['Status'] = 1
            return reply
        if kind == 19:
            alerts = sorted((a for a in user['Alerts'] if msg.get('IncludeDeleted') == 1 or a['Status'] != DELETED),
                            key=lambda a: (a['DateTime'], a['AlertId']), reverse=True)
            older_than = self.find_alert(user, msg.get('OldestAlertId'))
            if older_than is not None:
                alerts = [a for a in alerts if (a['DateTime'], a['AlertId']) < (older_than['DateTime'], older_than['AlertId'])]
            size = self.data['AlertPageSize']
            page = [dict(self.alert_fields(a), Text=a['Text']) for a in alerts[:size]]
            return {'Status': 1, 'Alerts': page, 'MoreAlerts': 1 if len(alerts) > size else 0,
                    'Append': 1 if older_than is not None else 0}
        if kind == 20:
            alert = self.find_alert(user, msg.get('AlertId'))
            if alert is None:
                return {'Status': 0, 'Text': 'That alert no longer exists.'}
            alert['Status'] = DELETED
            return {'Status': 1, 'Alerts': [{'AlertId': alert['AlertId']}]}
        return {'Status': 0, 'Text': 'Unknown request %s.' % kind}

    def handle(self, script, msg):
        if script == 'setup.php':
            return {501: self.login, 502: self.forgot}.get(msg.get('Type'), lambda m: {'Status': 0, 'Message': 'Unknown request.'})(msg)
        handlers = {'helpers.php': self.helpers, 'helper-add.php': self.helper_add, 'helper-delete.php': self.helper_delete,
                    'profile.php': self.profile, 'profile-modify.php': self.profile_modify,
                    'test-app.php': self.test_app, 'api.php': self.api}
        if script not in handlers:
            return None
        user = self.tokens.get(msg.get('UserToken'))
        if user is None:
            reply = {'Status': 0, 'Text': 'Your session has ended. Please log in again.'}
        else:
            reply = handlers[script](user, msg)
        reply['Type'] = msg.get('Type')
        return self.retry_settings(reply)

    def page(self, path):
        name, _, ext = os.path.basename(path).partition('.')
        for user in self.data['Users']:
            alert = self.find_alert(user, int(name)) if name.isdigit() else None
            if alert and path.startswith('/thumbs/') and ext == 'png':
                return 'image/png', png(67, 100, ((alert['AlertId'] * 70) % 256, 120, 200))
            if alert and path.startswith('/alerts/') and ext == 'html':
                html = '<html><head><title>%s</title></head><body><h1>%s</h1><p>%s</p></body></html>'
                return 'text/html', (html % (alert['Title'], alert['Title'], alert['Text'])).encode()
        if path == '/state':
            return 'application/json', json.dumps(self.data['Users']).encode()
        return None


class Handler(BaseHTTPRequestHandler):
    def send(self, kind, body, code=200):
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        try:
            msg = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
        except ValueError:
            return self.send('text/plain', b'Not JSON', 400)
        reply = self.server.store.handle(os.path.basename(self.path), msg)
        if reply is None:
            return self.send('text/plain', b'Not found', 404)
        self.send('application/json; charset=utf-8', json.dumps(reply).encode())

    def do_GET(self):
        found = self.server.store.page(self.path)
        if found is None:
            return self.send('text/plain', b'Not found', 404)
        self.send(*found)

    def log_message(self, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, default=8642)
    parser.add_argument('--data', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data.json'))
    args = parser.parse_args()
    with open(args.data) as f:
        data = json.load(f)
    server = HTTPServer(('127.0.0.1', args.port), Handler)
    server.store = Store(copy.deepcopy(data), 'http://localhost:%d/' % args.port)
    print('stand-in server on port %d' % args.port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
