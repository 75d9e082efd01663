#!/bin/sh
# Stand-in for the framework's migration script of documents between 7.3.0 and 7.4.0, run by Migrator
# as "<script> [--reverse] <document>" in the project folder. Forward it marks the document with a
# comment after its root element, --reverse removes the mark. Its arguments are recorded in
# $FESA_STUBS_STATE/migrate-7.4.0.log (default /tmp/fesa-stubs).
state=${FESA_STUBS_STATE:-${TMPDIR:-/tmp}/fesa-stubs}
mkdir -p "$state" && echo "$*" >> "$state/migrate-7.4.0.log"
mark='<!-- migrated to 7.4.0 -->'
if [ "$1" = "--reverse" ]; then
    [ -f "$2" ] || { echo "no document $2" >&2; exit 1; }
    sed -i "s|$mark||" "$2"
else
    [ -f "$1" ] || { echo "no document $1" >&2; exit 1; }
    echo "$mark" >> "$1"
fi
