#!/bin/sh
# Rewrites res/values/public.xml so that every resource defined in res/ (and in the AARs' res/)
# keeps the id that the hand-kept R.java gives it. Run it after adding or removing resources.
#   tools/genpublic.sh [build dir holding aar/, default target]   (run a build once first)
set -e
cd "$(dirname "$0")/.."
BUILD=${1:-target}
TMP=$(mktemp -d)
trap 'rm -rf "$TMP"' EXIT
AAR_RES=$(find "$BUILD/aar" -type d -name res 2>/dev/null | sed 's/^/-S /' | tr '\n' ' ')
# the old pins are left out: aapt rejects a <public> whose resource no longer exists
[ -f res/values/public.xml ] && mv res/values/public.xml "$TMP/public.xml.old"
if aapt package -f -M AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
		-S res $AAR_RES --auto-add-overlay -F "$TMP/x.ap_" \
	&& aapt dump resources "$TMP/x.ap_" > "$TMP/resources.txt" \
	&& java tools/GenPublic.java src/main/java/com/dalrotia/cmt/R.java "$TMP/resources.txt" > "$TMP/public.xml"; then
	mv "$TMP/public.xml" res/values/public.xml
else
	[ -f "$TMP/public.xml.old" ] && mv "$TMP/public.xml.old" res/values/public.xml
	exit 1
fi
