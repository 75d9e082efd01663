#!/bin/bash
# Starts the stand-in for the controls database: Debian's PostgreSQL cluster (started as its owner,
# postgres), with the user and database of the settings' defaults (controlsdb.*), loaded with
# controls.sql beside this script. Run as root.
set -e
here=$(cd "$(dirname "$0")" && pwd)
v=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
[ -d /etc/postgresql/$v/main ] || pg_createcluster $v main >/dev/null
pg_ctlcluster $v main status >/dev/null || pg_ctlcluster $v main start
pg() { (cd / && runuser -u postgres -- psql -X -q -t -v ON_ERROR_STOP=1 -c "$1"); }
pg "select 1 from pg_roles where rolname = 'controlsread'" | grep -q 1 \
    || pg "create role controlsread login password 'controlsread'"
pg "select 1 from pg_database where datname = 'controls'" | grep -q 1 \
    || pg "create database controls owner controlsread"
PGPASSWORD=controlsread PGOPTIONS='-c client_min_messages=warning' psql -X -q -v ON_ERROR_STOP=1 \
    -h localhost -U controlsread -d controls -f "$here/controls.sql"
echo "PostgreSQL $v up with the controls database"
