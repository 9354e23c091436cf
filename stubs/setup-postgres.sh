#!/bin/bash
# Stand-in for the database cluster, for tests: prepares the local PostgreSQL 15 the stand-in hands SQL to.
# Run as root; safe to run again. Creates login role standin/standin (superuser) and database standin.
set -e
HBA=/etc/postgresql/15/main/pg_hba.conf
# Password logins over TCP from 127.0.0.1 (the Debian default already has this line)
if ! grep -Eq '^host\s+all\s+all\s+127\.0\.0\.1/32\s+(scram-sha-256|md5)' "$HBA"; then
    echo 'host    all    all    127.0.0.1/32    scram-sha-256' >> "$HBA"
    pg_ctlcluster 15 main reload 2>/dev/null || true
fi
pg_ctlcluster 15 main status >/dev/null 2>&1 || pg_ctlcluster 15 main start
for i in $(seq 30); do runuser -u postgres -- pg_isready -q && break; sleep 1; done
psql_pg() { (cd / && runuser -u postgres -- psql -X -q -v ON_ERROR_STOP=1 "$@"); }
psql_pg -c "do \$\$ begin
  if not exists (select from pg_roles where rolname = 'standin') then
    create role standin login superuser password 'standin';
  else
    alter role standin login superuser password 'standin';
  end if; end \$\$"
if [ -z "$(psql_pg -tAc "select 1 from pg_database where datname = 'standin'")" ]; then
    psql_pg -c "create database standin owner standin"
fi
echo "PostgreSQL ready: jdbc:postgresql://127.0.0.1:5432/standin user standin"
