# Shared by the stand-ins in this folder for the commands of the LSF and Grid Engine resource managers
# (servers that command a cluster's machines, which can't be had here). Each job runs as a local
# background process in a process group of its own; its folder stubs/work/jobs/<id> holds its state
# (PEND, RUN, then DONE or EXIT by its exit code), process group, name and queue.
jobs=$(cd "$(dirname "$0")/.." && pwd)/work/jobs
mkdir -p "$jobs"

# submit <name> <queue> <work dir> <stdout file> <stderr file> <program> [args]: starts the job, prints its id
submit() {
    id=$(( $(ls "$jobs" | wc -l) + 1 ))
    while ! mkdir "$jobs/$id" 2>/dev/null; do id=$((id + 1)); done
    echo "$1" > "$jobs/$id/name"; echo "$2" > "$jobs/$id/queue"; echo PEND > "$jobs/$id/state"
    job=$jobs/$id cwd=$3 out=$4 err=$5; shift 5
    job=$job cwd=$cwd out=$out err=$err setsid sh -c 'echo $$ > "$job/pgid"; echo RUN > "$job/state"
        if cd "$cwd" && "$@" >> "$out" 2>> "$err"; then s=DONE; else s=EXIT; fi; echo $s > "$job/state"' job "$@" \
        < /dev/null > /dev/null 2>&1 &
    echo "$id"
}

# end <id>: ends a job that has not finished (state EXIT); fails if there is no such job
end() {
    case $(cat "$jobs/$1/state" 2>/dev/null) in
        PEND|RUN) [ -f "$jobs/$1/pgid" ] || sleep 1
                  kill -TERM "-$(cat "$jobs/$1/pgid")" 2>/dev/null; echo EXIT > "$jobs/$1/state";;
        *) return 1;;
    esac
}

# state <folder of a job>
state() { cat "$1/state"; }
