#!/usr/bin/env python3
# Stand-in for the VPN daemon (the maker's IKE and SSL engine, which is not rebuilt here). The build
# puts it where VpnDaemonRunner looks: assets pievpn.<abi> (IKE) and piesslvpn.<abi> (SSL).
# - Run with a certificate command (LOAD_CERT|LOAD_PRKEY|LOAD_PRKEY_CERT|LOAD_CRL <format> <path>
#   <password>, or VERIFY_CERT|VERIFY_PRKEY|VERIFY_PRKEY_CERT|VERIFY_CRL <path>) it reads the file with
#   openssl and prints one OK:... or ERROR:... reply in the field order PkiController reads.
# - Run with the connection arguments it listens on <cacheDir>/mgmtsocket, sends PID:n and waits for
#   PID_OK, gives IKE's address and route (TUN:IFCONFIG, TUN:ROUTE) or asks for the SSL password
#   (>PASSWORD:Need 'Auth'), reports CONNECTED, asks FILTER for its
#   own uid, and every second sends STATS with the bytes it moved on the socket since the last one.
#   It sets up no tunnel: the JVM cannot pass the tun descriptor. It exits on SIGHUP, SIGTERM or
#   "signal SIGINT". Log lines go to stdout, "level:0:tag:message" for IKE, plain for SSL.
import base64, hashlib, os, re, select, signal, socket, subprocess, sys, time, urllib.parse

SSL = os.path.basename(sys.argv[0]).startswith('piesslvpn')
FORMATS = {'1': 'DER', '3': 'PEM'}


def log(msg):
    print(msg if SSL else '2:0:vpnd:' + msg, flush=True)


def openssl(*args, data=None):
    r = subprocess.run(['openssl'] + list(args), input=data, capture_output=True)
    if r.returncode != 0:
        raise ValueError((r.stderr.decode(errors='replace').strip().splitlines() or ['openssl failed'])[0])
    return r.stdout


def enc(text):
    return urllib.parse.quote(text, safe=' =,.:@-_/')


def cert_fields(pem):
    out = openssl('x509', '-noout', '-issuer', '-serial', '-startdate', '-enddate', '-subject',
                  '-fingerprint', '-sha1', '-nameopt', 'RFC2253', '-ext', 'basicConstraints,crlDistributionPoints',
                  data=pem).decode()
    fields = dict(l.lower().split('=', 1)[:1] + l.split('=', 1)[1:] for l in out.splitlines() if '=' in l and not l.startswith(' '))
    uri = re.search(r'URI:(\S+)', out)
    return fields, 'CA:TRUE' in out, uri.group(1) if uri else 'none'


def cert_line(pem, path, as_ca=None):
    fields, is_ca, url = cert_fields(pem)
    if is_ca if as_ca is None else as_ca:  # a CA: name, path, issuer, url, serial, hash (Base64 of the label)
        label = base64.b64encode(fields['subject'].encode()).decode()
        return ';'.join([enc(fields['subject']), enc(path), fields['issuer'], url, fields['serial'], label])
    # The own certificate: subject, issuer, not before, not after, subject, fingerprint. The app
    # shows the first two on the PKI screen and gives the first to the daemon as the local id.
    return ';'.join([enc(fields['subject']), enc(fields['issuer']), fields['notbefore'], fields['notafter'], fields['subject'],
                     fields['sha1 fingerprint']])


def key_line(pem):
    der = openssl('pkey', '-pubout', '-outform', 'DER', data=pem)
    store = os.path.join(os.path.dirname(os.path.abspath(sys.argv[0])), 'pki')
    os.makedirs(store, exist_ok=True)
    key_path = os.path.join(store, hashlib.sha1(der).hexdigest() + '.key')
    with open(key_path, 'wb') as out:
        out.write(pem)
    return key_path + ';' + hashlib.sha1(der).hexdigest()


def pkcs12(path, password, *what):
    return openssl('pkcs12', '-in', path, '-passin', 'pass:' + password, '-nodes', *what)


def certificate_command(cmd, args):
    path = args[-1] if cmd.startswith('VERIFY') else args[1]
    with open(path, 'rb') as f:
        raw = f.read()
    if cmd.startswith('VERIFY'):
        kind = {'VERIFY_CERT': 'x509', 'VERIFY_PRKEY': 'pkey', 'VERIFY_CRL': 'crl'}.get(cmd)
        if kind == 'pkey' and b'ENCRYPTED' in raw:
            return 'OK:FORMAT_PEM;YES'
        for name, form in (('FORMAT_PEM', 'PEM'), ('FORMAT_ASN1', 'DER')):
            try:
                if kind:
                    openssl(kind, '-inform', form, '-noout', *(['-passin', 'pass:'] if kind == 'pkey' else []), data=raw)
                    return 'OK:%s;NO' % name
            except ValueError:
                pass
        try:
            pkcs12(path, '', '-info', '-noout')
            return 'OK:FORMAT_PKCS12;NO'
        except ValueError as e:
            if 'mac' in str(e).lower():
                return 'OK:FORMAT_PKCS12;YES'
        raise ValueError('unsupported file format')
    form, password = args[0], args[2] if len(args) > 2 else ''
    if cmd == 'LOAD_PRKEY_CERT':
        certs = re.findall(rb'-----BEGIN CERTIFICATE-----.*?-----END CERTIFICATE-----', pkcs12(path, password, '-nokeys'), re.S)
        key = pkcs12(path, password, '-nocerts')
        lines = [cert_line(certs[0], path, False) + ';' + key_line(openssl('pkey', data=key))]
        return 'OK:' + '\n'.join(lines + [cert_line(c, path, True) for c in certs[1:]])
    if form == '5':
        if cmd == 'LOAD_PRKEY':
            raw = pkcs12(path, password, '-nocerts')
        else:
            raw = pkcs12(path, password, '-nokeys')
        form = '3'
    inform = FORMATS.get(form, 'PEM')
    if cmd == 'LOAD_CERT':
        return 'OK:' + cert_line(openssl('x509', '-inform', inform, data=raw), path)
    if cmd == 'LOAD_PRKEY':
        return 'OK:' + key_line(openssl('pkey', '-inform', inform, '-passin', 'pass:' + password, data=raw))
    if cmd == 'LOAD_CRL':
        out = openssl('crl', '-inform', inform, '-noout', '-issuer', '-hash', '-nameopt', 'RFC2253', data=raw).decode()
        issuer = re.search(r'issuer=(.*)', out).group(1)
        uri = re.search(r'URI:(\S+)', openssl('crl', '-inform', inform, '-noout', '-text', data=raw).decode())
        label = base64.b64encode(('CRL ' + issuer).encode()).decode()  # apart from its CA's label
        return 'OK:' + ';'.join([enc(path), issuer, uri.group(1) if uri else 'none', label])
    raise ValueError('unknown command ' + cmd)


class Stop(Exception):
    pass


def stop(signum, frame):
    raise Stop()


def serve(args):
    if SSL:
        sock_path = args[5]
    else:
        sock_path = os.path.join(next(a for a in args[10:] if a.startswith('/') and os.path.isdir(a)), 'mgmtsocket')
    # Bound by its name inside its folder, since AF_UNIX paths are short.
    os.chdir(os.path.dirname(sock_path))
    if os.path.exists('mgmtsocket'):
        os.unlink('mgmtsocket')
    server = socket.socket(socket.AF_UNIX, socket.SOCK_STREAM)
    server.bind('mgmtsocket')
    server.listen(1)
    log('connecting to gateway ' + args[0])
    conn, _ = server.accept()
    # One management connection: a later connect reaches only a newer daemon's socket.
    server.close()
    counters = {'tx': 0, 'rx': 0}
    buf = ['']

    def send(line):
        conn.sendall((line + '\n').encode())
        counters['tx'] += len(line) + 1

    def expect(pattern, timeout=5.0):
        end = time.time() + timeout
        while True:
            m = re.search(pattern, buf[0])
            if m:
                buf[0] = buf[0][m.end():]
                return m
            left = end - time.time()
            if left <= 0 or not select.select([conn], [], [], left)[0]:
                raise TimeoutError()
            data = conn.recv(4096)
            if not data:
                raise Stop()
            counters['rx'] += len(data)
            buf[0] += data.decode(errors='replace')

    send('PID:%d' % os.getpid())
    expect('PID_OK')
    if SSL:
        send(">PASSWORD:Need 'Auth' username/password")
        user = expect(r"username 'Auth' (.*)\n").group(1)
        expect(r"password 'Auth' (.*)\n")
        log('authenticated as ' + user)
        send('>STATE:%d,CONNECTED,SUCCESS,,%s' % (time.time(), args[0]))
    else:
        # The tunnel settings from the arguments: local address, then the remote network.
        i = 4 if args[1] in ('1', '65001') else 3
        local, remote, mask = args[i + 5], args[i + 6], args[i + 7]
        send('TUN:IFCONFIG:%s 255.255.255.255 1400 p2p' % local)
        expect('IFCONFIG_OK')
        send('TUN:ROUTE:%s %s %s' % (remote, mask, local))
        expect('ROUTE_OK')
        send('STATUS:CONNECTED')
    log('connected')
    send('FILTER:%d' % os.getuid())
    sent = {'tx': 0, 'rx': 0}
    while True:
        try:
            m = expect(r'(FIREWALL_RULE -?\d+ [01])|(signal SIGINT)', 1.0)
            if m.group(2):
                return
            log('rule ' + m.group(1))
        except TimeoutError:
            pass
        send('STATS:%d,%d,%d' % (os.getuid(), counters['tx'] - sent['tx'], counters['rx'] - sent['rx']))
        sent = dict(counters)


def main():
    signal.signal(signal.SIGHUP, stop)
    signal.signal(signal.SIGTERM, stop)
    args = sys.argv[1:]
    if args and (args[0].startswith('LOAD_') or args[0].startswith('VERIFY_')):
        try:
            print(certificate_command(args[0], args[1:]), end='')
        except Exception as e:
            print('ERROR:' + (str(e) or type(e).__name__), end='')
        return
    try:
        serve(args)
    except (Stop, TimeoutError):
        pass
    finally:
        log('disconnected')


main()
