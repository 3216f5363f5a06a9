#!/usr/bin/env bash
# Unpacks the support library aars copied to target/aars, and builds R (app and libraries) and the
# resource apk with aapt. Argument: the framework-res.apk to link against.
set -euo pipefail
framework="$1"
out=target
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r"
res_args=(-S src/main/res)
for aar in "$out"/aars/*.aar; do
	dir="${aar%.aar}"
	if [ ! -d "$dir" ]; then
		unzip -q -o "$aar" -d "$dir"
		# Robolectric's own androidx.test aars serve the tests only
		case "$(basename "$dir")" in
			monitor-*|espresso-*) dest="$out/test-classes" ;;
			*) dest="$out/classes" ;;
		esac
		[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
	fi
	[ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
	-I "$framework" -J "$out/generated-sources/r" -F "$out/res.ap_" \
	--extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coreui:android.support.coreutils:android.support.fragment:android.support.graphics.drawable:android.support.graphics.drawable.animated:android.arch.lifecycle
