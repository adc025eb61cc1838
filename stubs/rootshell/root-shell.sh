#!/bin/sh
# Stand-in for the device's root shell (su) with iptables. Like su, it reads commands on standard
# input until "exit". It keeps the netfilter tables as files in the directory given as $1 (one
# file per table that exists, one rule a line, "-A CHAIN rule") and understands what the app
# sends: iptables -A / -D / -L in a table, "cat /proc/net/ip_tables_names" (the tables that exist)
# and exit; any other command is not found. It never touches this machine's firewall.
dir=$1
status=0

list() {
    chains="INPUT FORWARD OUTPUT"
    [ "$2" = nat ] && chains="PREROUTING INPUT OUTPUT POSTROUTING"
    for c in ${3:-$chains}; do
        echo "Chain $c (policy ACCEPT)"
        echo "target     prot opt source               destination"
        awk -v c="$c" '$2 == c {
            t = p = d = r = ""
            for (i = 3; i <= NF; i++) {
                if ($i == "-j") t = $(i + 1)
                if ($i == "-p") p = $(i + 1)
                if ($i == "--dport") d = " dpt:" $(i + 1)
                if ($i == "--to-port" || $i == "--to-ports") r = " redir ports " $(i + 1)
            }
            printf "%-10s %-4s --  anywhere             anywhere             %s%s%s\n", t, p, p, d, r
        }' "$1"
        echo
    done
}

iptables() {
    table=filter op= chain= rule=
    while [ $# -gt 0 ]; do
        case $1 in
            -t) table=$2; shift 2 ;;
            -A|-D) op=$1; chain=$2; shift 2 ;;
            -L) op=-L; shift; case $1 in -*|'') ;; *) chain=$1; shift ;; esac ;;
            *) rule="$rule $1"; shift ;;
        esac
    done
    file=$dir/$table
    if [ ! -f "$file" ]; then
        echo "iptables: can't initialize iptables table \`$table': Table does not exist" >&2
        return 3
    fi
    case $op in
        -A) echo "-A $chain$rule" >> "$file" ;;
        -D) if grep -qxF -- "-A $chain$rule" "$file"; then
                awk -v r="-A $chain$rule" '!done && $0 == r { done = 1; next } { print }' "$file" > "$file.tmp"
                mv "$file.tmp" "$file"
            else
                echo "iptables: Bad rule (does a matching rule exist in that chain?)." >&2
                return 1
            fi ;;
        -L) list "$file" "$table" "$chain" ;;
        *) echo "iptables: no command specified" >&2; return 2 ;;
    esac
}

while IFS= read -r line; do
    set -f
    set -- $line
    set +f
    case $1 in
        '') ;;
        exit) exit "${2:-$status}" ;;
        iptables) shift; iptables "$@"; status=$? ;;
        cat) if [ "$2" = /proc/net/ip_tables_names ]; then ls "$dir"; status=0
             else echo "cat: $2: No such file or directory" >&2; status=1; fi ;;
        *) echo "sh: $1: not found" >&2; status=127 ;;
    esac
done
exit $status
