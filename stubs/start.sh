#!/usr/bin/env bash
# Starts the launcher as a user does, against the stand-ins of this folder: builds the launcher
# (if target/boot.jar is missing) and the client stand-in, lays out the install folder
# target/install (lib/: launcher jar, HSQLDB jar, client stand-in jar), makes the update
# server's files in target/stubs/www (news and update properties from stubs/www, the minor zip
# of CLIENT_NEW_VERSION, an installer file), starts the update-server stand-in on 127.0.0.1:8085
# unless it already runs, and runs the launcher from the install folder with the given arguments.
# Usage: JAVA_OPTS=-Duser.home=/tmp/try stubs/start.sh [args]
set -eu
cd "$(dirname "$0")/.."
port=8085
target=$PWD/target
[ -f "$target/boot.jar" ] || mvn -B -q -DskipTests package

# client stand-in: classes, and a jar for a version
rm -rf "$target/stubs/client" "$target/install" && mkdir -p "$target/stubs/client" "$target/install/lib"
javac -cp "$target/boot.jar" -d "$target/stubs/client" stubs/client/tv/tz/client/Main.java
client_jar() { # version jar
    printf 'client.version=%s\n' "$1" > "$target/stubs/version.properties"
    jar cf "$2" -C "$target/stubs/client" . -C "$target/stubs" version.properties
}

# install folder
cp "$target/boot.jar" "$target"/hsqldb-*.jar "$target/install/lib/"
client_jar "$(sed -n 's/^client.version=//p' stubs/client/version.properties)" "$target/install/lib/client.jar"

# update server's files: NN.zip holds NN/ with the client jar of the new version
www=$target/stubs/www
rm -rf "$www" && cp -r stubs/www "$www"
new_version=$(sed -n 's/^CLIENT_NEW_VERSION=//p' "$www/update.properties")
major=${new_version%%.*}; minor=$(echo "$new_version" | cut -d. -f2)
mkdir -p "$www/jars/$major" "$target/stubs/zip/$minor" "$www/installer"
client_jar "$new_version" "$target/stubs/zip/$minor/client.jar"
jar cfM "$www/jars/$major/$minor.zip" -C "$target/stubs/zip" "$minor"
rm -rf "$target/stubs/zip"
printf '#!/bin/sh\necho "Installer stand-in for %s"\n' "$new_version" > "$www/installer/futuron-setup"

if ! (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
    nohup java -cp "$target/boot.jar" stubs/server/stub/UpdateServer.java "$port" "$www" > "$target/stubs/server.log" 2>&1 &
    for i in $(seq 50); do
        (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
        sleep 0.2
    done
fi

cd "$target/install"
exec java ${JAVA_OPTS:-} -jar lib/boot.jar "$@"
