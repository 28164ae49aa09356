#!/usr/bin/env bash
# Creates the month tables (X_yyyyMM) for one month: scripts/month-tables.sh 202612
set -euo pipefail
cd "$(dirname "$0")/.."
[[ "${1:-}" =~ ^[0-9]{6}$ ]] || { echo "usage: $0 yyyyMM" >&2; exit 2; }
sed "s/yyyyMM/$1/g" src/main/resources/month-tables.sql | mysql gather
