#!/bin/sh
# Starts the stand-in cluster submission host (run as root): OpenSSH's sshd on 127.0.0.1:22 with
# sshd_config beside this script, stubs/bin first on the PATH of its sessions. Makes once what it needs:
# in stubs/work/sshd an RSA host key and the authorized keys; for the calling user an RSA key in PEM form
# without passphrase at ~/.ssh/id_rsa (an existing one is kept) and the host key in ~/.ssh/known_hosts.
set -e
stubs=$(cd "$(dirname "$0")/.." && pwd)
run=$stubs/work/sshd
mkdir -p "$run" ~/.ssh /run/sshd
[ -f "$run/host_rsa_key" ] || ssh-keygen -q -t rsa -b 3072 -N '' -f "$run/host_rsa_key"
[ -f ~/.ssh/id_rsa ] || ssh-keygen -q -m PEM -t rsa -b 3072 -N '' -f ~/.ssh/id_rsa
grep -q 'BEGIN RSA PRIVATE KEY' ~/.ssh/id_rsa || echo "start-sshd.sh: ~/.ssh/id_rsa is not an RSA key in PEM form, as ganymed-ssh2 needs" >&2
ssh-keygen -y -f ~/.ssh/id_rsa > "$run/authorized_keys"
entry="127.0.0.1 $(cut -d ' ' -f 1,2 "$run/host_rsa_key.pub")"
grep -qxF "$entry" ~/.ssh/known_hosts 2>/dev/null || echo "$entry" >> ~/.ssh/known_hosts
if [ -f "$run/sshd.pid" ] && kill -0 "$(cat "$run/sshd.pid")" 2>/dev/null; then exit 0; fi
exec /usr/sbin/sshd -f "$stubs/sshd/sshd_config" -h "$run/host_rsa_key" -o PidFile="$run/sshd.pid" \
    -o AuthorizedKeysFile="$run/authorized_keys" -o SetEnv="PATH=$stubs/bin:/usr/local/bin:/usr/bin:/bin"
