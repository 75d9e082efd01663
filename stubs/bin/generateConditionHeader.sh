#!/bin/sh
# Stand-in for the lab's condition header script, run as "generateConditionHeader.sh -o <dir>/ <Class>":
# from the class's conditions in the condition database of the conditions-loader stand-in
# ($FESA_STUBS_STATE/conditions/<Class>.xml), writes <dir>/<class lower case>.h with one constant
# per condition. Fails when the class is not in the database. Its arguments are recorded in
# $FESA_STUBS_STATE/generateConditionHeader.log (default /tmp/fesa-stubs).
state=${FESA_STUBS_STATE:-${TMPDIR:-/tmp}/fesa-stubs}
mkdir -p "$state" && echo "$*" >> "$state/generateConditionHeader.log"
[ "$1" = "-o" ] && [ -n "$3" ] || { echo "usage: generateConditionHeader.sh -o <dir> <Class>" >&2; exit 2; }
conditions=$state/conditions/$3.xml
[ -f "$conditions" ] || { echo "$3 is not in the condition database" >&2; exit 1; }
upper=$(echo "$3" | tr 'a-z' 'A-Z')
mkdir -p "$2"
{
    echo "// Conditions of $3"
    echo "#ifndef ${upper}_CONDITIONS_H"
    echo "#define ${upper}_CONDITIONS_H"
    grep -o 'condition name="[^"]*"' "$conditions" | cut -d'"' -f2 | awk -v c="$upper" '{ print "#define " c "_" $1 " " NR }'
    echo "#endif"
} > "$2/$(echo "$3" | tr 'A-Z' 'a-z').h"
