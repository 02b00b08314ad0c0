#!/usr/bin/env bash
# Stand-in for GitHub. Usage: start.sh DIR PORT
# Makes bare repositories DIR/OWNER/REPO.git from the trees beside this file, each pull request of
# 'pulls' one commit on top of master at refs/pull/N/head, writes DIR/.gitconfig mapping
# https://github.com/ to them (run the build with -Duser.home=DIR), then runs the API stand-in.
set -e
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"
dir=$(cd "$1" && pwd)
git() { command git -c user.name=github -c user.email=github@localhost "$@"; }

for repo in GlowstoneMC/Glowkit GlowstoneMC/Glowstone prbuilder-bot/BuildDistribution; do
    work=$(mktemp -d)
    cp -r "$here/$repo/." "$work"
    git -C "$work" init -q -b master
    git -C "$work" add -A
    git -C "$work" commit -q -m "Initial commit"
    rm -rf "$dir/$repo.git"
    git clone -q --bare "$work" "$dir/$repo.git"
    rm -rf "$work"
done

grep -v '^#' "$here/pulls" | while read -r repo number state; do
    work=$(mktemp -d)
    git clone -q "$dir/$repo.git" "$work"
    echo "Pull request $number ($state)" > "$work/PR-$number"
    git -C "$work" add -A
    git -C "$work" commit -q -m "Pull request $number"
    git -C "$work" push -q origin "HEAD:refs/pull/$number/head"
    rm -rf "$work"
done

printf '[url "file://%s/"]\n\tinsteadOf = https://github.com/\n' "$dir" > "$dir/.gitconfig"
exec java "$here/GithubApi.java" "$here" "$2"
