#!/usr/bin/env bash
# Lays out the host's bundles in HOST/plugins from the jars Maven copied to HOST/jars: bundles
# as they are, jars without OSGi headers wrapped as bundles with bnd (HOST/bnd/bnd.jar).
# Batik jars are named org.apache.batik.<part>; commons-jxpath is re-wrapped under its own name,
# since the packages it imports are not in the host.
set -euo pipefail
host=$1
mkdir -p "$host/plugins"
# DynamicImport-Package: Batik loads some classes by name only (its PNG writer, script interpreters).
printf 'Export-Package: *\nImport-Package: *;resolution:=optional\nDynamicImport-Package: *\n' > "$host/wrap.bnd"
for jar in "$host"/jars/*.jar; do
	base=$(basename "$jar" .jar)
	out=$host/plugins/$base.jar
	[ "$out" -nt "$0" ] && continue # laid out since this recipe last changed
	name=${base%-*}
	manifest=$(unzip -p "$jar" META-INF/MANIFEST.MF || true)
	if [ "$name" != commons-jxpath ] && grep -q '^Bundle-SymbolicName' <<<"$manifest"; then
		cp "$jar" "$out"
		continue
	fi
	case $name in
		batik-*) bsn=org.apache.batik.${name#batik-} ;;
		commons-jxpath) bsn=org.apache.commons.jxpath ;;
		*) bsn=$name ;;
	esac
	java -jar "$host/bnd/bnd.jar" wrap -p "$host/wrap.bnd" -b "$bsn" -v "${base##*-}" -o "$out" "$jar"
done
