#!/usr/bin/env bash
# Starts or stops the mail servers for trying the program (run as root):
#   servers/mail-servers.sh start   Dovecot (POP3 10110, POP3S 10995, IMAP 10143, IMAPS 10993)
#                                   and GreenMail (SMTP 3025, SMTPS 3465), user tester/secret
#   servers/mail-servers.sh stop
#   servers/mail-servers.sh put FILE   puts a mail (an RFC 822 file) in tester's mailbox
# DIR (default /tmp/inettools-mail) holds their state; tests call "dovecot DIR" for Dovecot alone.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
dir=${DIR:-/tmp/inettools-mail}

start_dovecot() {
  mkdir -p "$dir/run" "$dir/state" "$dir/mail/tester"
  chmod 755 "$dir"
  chown nobody:nogroup "$dir/mail" "$dir/mail/tester"
  echo "tester:{PLAIN}secret" > "$dir/users"
  [ -f "$dir/cert.pem" ] || openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=127.0.0.1 \
    -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
  sed "s|@DIR@|$dir|g" "$here/dovecot.conf" > "$dir/dovecot.conf"
  dovecot -c "$dir/dovecot.conf"
}

case "${1:-}" in
  dovecot) dir=$2; start_dovecot ;;
  start)
    start_dovecot
    jar=$(ls "$here"/../target/greenmail/greenmail-standalone-*.jar 2>/dev/null | head -1 || true)
    if [ -z "$jar" ]; then
      (cd "$here/.." && mvn -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:2.1.13 \
        -DoutputDirectory=target/greenmail)
      jar=$(ls "$here"/../target/greenmail/greenmail-standalone-*.jar | head -1)
    fi
    nohup java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.smtps -Dgreenmail.setup.test.pop3 \
      -Dgreenmail.verbose -Dgreenmail.hostname=127.0.0.1 \
      -Dgreenmail.users=tester:secret@localhost -jar "$jar" > "$dir/greenmail.log" 2>&1 &
    echo $! > "$dir/greenmail.pid"
    echo "Dovecot and GreenMail started; logs in $dir" ;;
  stop)
    doveadm -c "$dir/dovecot.conf" stop 2>/dev/null || true
    [ -f "$dir/greenmail.pid" ] && kill "$(cat "$dir/greenmail.pid")" 2>/dev/null || true
    rm -f "$dir/greenmail.pid" ;;
  put) doveadm -c "$dir/dovecot.conf" save -u tester < "$2" ;;
  *) echo "usage: $0 start|stop|put FILE"; exit 2 ;;
esac
