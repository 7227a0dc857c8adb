-- Local XMPP server for the Jabber and GTalk prompting, for the tests and the README start:
-- Debian's prosody on 127.0.0.1:5222, VirtualHost "localhost", plain connections (no TLS) with
-- PLAIN login, no server-to-server. Its data and log live in the directory start-prosody gives
-- (DALROVIA_PROSODY_DIR); start-prosody also makes the accounts.
local dir = os.getenv("DALROVIA_PROSODY_DIR") or "/tmp/dalrovia-prosody"

data_path = dir
pidfile = dir .. "/prosody.pid"
certificates = dir .. "/certs"
log = { info = dir .. "/prosody.log" }
run_as_root = true

modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "posix" }
modules_disabled = { "s2s" }

c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"

VirtualHost "localhost"
