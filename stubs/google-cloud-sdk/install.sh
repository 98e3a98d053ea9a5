#!/usr/bin/env bash
# Stand-in for the Cloud SDK installer script (part of the gcloud CLI stand-in): takes the managed installer's
# flags, makes the CLI runnable, and refuses anything else.
set -eu
for a in "$@"; do
  case $a in
    --path-update=* | --command-completion=* | --usage-reporting=* | --quiet) ;;
    *) echo "install.sh: unknown option $a" >&2; exit 1 ;;
  esac
done
cd "$(dirname "$0")"
chmod +x bin/gcloud install.sh
echo "Google Cloud SDK $(cat VERSION) installed."
