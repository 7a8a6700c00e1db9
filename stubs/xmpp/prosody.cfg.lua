-- Configuration of the XMPP server the app's chat uses: Debian's prosody on 127.0.0.1:5222, for the tests
-- and the start. Accounts are registered by start.sh from the backend stand-in's data file.
run_as_root = true
pidfile = "/tmp/carbox-xmpp/prosody.pid"
data_path = "/tmp/carbox-xmpp/data"
log = { info = "/tmp/carbox-xmpp/prosody.log"; error = "/tmp/carbox-xmpp/prosody.err" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "legacyauth"; "posix" }
modules_disabled = { "s2s"; "tls"; "http" }
certificates = "/tmp/carbox-xmpp"
VirtualHost "xmpp.carbox.example"
