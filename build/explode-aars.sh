#!/usr/bin/env bash
# Unzips each AAR in $1 into $1/<name>/ and its classes (classes.jar, libs/*.jar) into $2,
# then rewrites the AAPT2-only syntax in the unpacked resources so Debian's aapt (AAPT1) reads them.
set -euo pipefail
aars=$1; classes=$2
mkdir -p "$classes"
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
  done
  [ -d "$dir/res" ] || continue
  find "$dir/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
  # Layouts may refer to ids declared later in the file (@id/x before @+id/x): declare them all.
  if [ -d "$dir/res/layout" ] || ls -d "$dir"/res/layout-* >/dev/null 2>&1; then
    ids=$(grep -rhoE '@\+id/[A-Za-z0-9_]+' "$dir"/res/layout* 2>/dev/null | sed 's#@+id/##' | sort -u || true)
    if [ -n "$ids" ]; then
      mkdir -p "$dir/res/values"
      { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
        for id in $ids; do echo "  <item type=\"id\" name=\"$id\"/>"; done
        echo '</resources>'; } > "$dir/res/values/aapt1-ids.xml"
    fi
  fi
done
