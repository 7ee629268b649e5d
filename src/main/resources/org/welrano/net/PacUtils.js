/*
 * Proxy auto-config helper functions.
 *
 * PACParser evaluates this file once per engine, after the global wrappers of its Java bridge
 * (dnsResolve, dnsResolveEx, myIpAddress, sortIpAddressList), which the functions below use.
 * They follow the Netscape proxy auto-config definitions and the Microsoft IPv6 extensions
 * (the "Ex" forms). ECMAScript 5 only: the engine is Nashorn.
 */

var __pacDays = ["SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"];
var __pacMonths = ["JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"];

/* The arguments as an array without a trailing "GMT", and whether it was there. */
function __pacArgs(args) {
	var values = Array.prototype.slice.call(args);
	var gmt = values.length > 0 && String(values[values.length - 1]).toUpperCase() == "GMT";
	if (gmt) {
		values.pop();
	}
	return { values: values, gmt: gmt };
}

/* Index of a day or month name in names, or -1. */
function __pacIndex(names, name) {
	return names.indexOf(String(name).toUpperCase());
}

/* The non-empty trimmed entries of a ";" separated list. */
function __pacList(list) {
	var result = [];
	if (list == null) {
		return result;
	}
	var items = String(list).split(";");
	for (var i = 0; i < items.length; i++) {
		var item = items[i].trim();
		if (item.length > 0) {
			result.push(item);
		}
	}
	return result;
}

/* The bytes (4 for IPv4, 16 for IPv6) of an IP address literal, or null if it is none. */
function __pacIpBytes(ip) {
	if (ip == null) {
		return null;
	}
	ip = String(ip).trim().replace(/^\[(.*)\]$/, "$1").replace(/%.*$/, "");
	var v4 = /^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$/.exec(ip);
	if (v4) {
		var bytes4 = [];
		for (var i = 1; i <= 4; i++) {
			var n = parseInt(v4[i], 10);
			if (n > 255) {
				return null;
			}
			bytes4.push(n);
		}
		return bytes4;
	}
	if (ip.indexOf(":") == -1) {
		return null;
	}
	// an IPv4 tail ("::ffff:1.2.3.4") stands for the last two groups
	var tail = /^(.*:)(\d{1,3}\.\d{1,3}\.\d{1,3}\.\d{1,3})$/.exec(ip);
	if (tail) {
		var t = __pacIpBytes(tail[2]);
		if (t == null) {
			return null;
		}
		ip = tail[1] + ((t[0] << 8) | t[1]).toString(16) + ":" + ((t[2] << 8) | t[3]).toString(16);
	}
	var halves = ip.split("::");
	if (halves.length > 2) {
		return null;
	}
	var groups = halves[0].length > 0 ? halves[0].split(":") : [];
	var rest = halves.length == 2 && halves[1].length > 0 ? halves[1].split(":") : [];
	var missing = 8 - groups.length - rest.length;
	if (halves.length == 1 ? missing != 0 : missing < 1) {
		return null;
	}
	for (var j = 0; j < missing; j++) {
		groups.push("0");
	}
	groups = groups.concat(rest);
	var bytes = [];
	for (var k = 0; k < groups.length; k++) {
		if (!/^[0-9a-fA-F]{1,4}$/.test(groups[k])) {
			return null;
		}
		var g = parseInt(groups[k], 16);
		bytes.push(g >> 8, g & 255);
	}
	return bytes;
}

/* The address bytes of each entry of a ";" list of IP literals or host names (resolved). */
function __pacAddresses(hosts) {
	var result = [];
	var items = __pacList(hosts);
	for (var i = 0; i < items.length; i++) {
		var bytes = __pacIpBytes(items[i]);
		if (bytes != null) {
			result.push(bytes);
			continue;
		}
		var ips = __pacList(dnsResolveEx(items[i]));
		for (var j = 0; j < ips.length; j++) {
			bytes = __pacIpBytes(ips[j]);
			if (bytes != null) {
				result.push(bytes);
			}
		}
	}
	return result;
}

/* True when host has no domain part (no dot). */
function isPlainHostName(host) {
	return String(host).indexOf(".") == -1;
}

/* True when host ends with domain, e.g. dnsDomainIs("www.example.com", ".example.com"). */
function dnsDomainIs(host, domain) {
	host = String(host).toLowerCase();
	domain = String(domain).toLowerCase();
	return host.length >= domain.length && host.substring(host.length - domain.length) == domain;
}

/* True when host equals hostdom, or host has no domain and is the host part of hostdom. */
function localHostOrDomainIs(host, hostdom) {
	host = String(host).toLowerCase();
	hostdom = String(hostdom).toLowerCase();
	return host == hostdom || (isPlainHostName(host) && hostdom.indexOf(host + ".") == 0);
}

/* True when host resolves to an IP address. */
function isResolvable(host) {
	var ip = dnsResolve(host);
	return ip != null && ip.length > 0;
}

/*
 * True when the IP address of host (an address literal, or a name that is resolved) matches
 * pattern under mask, e.g. isInNet(host, "198.95.0.0", "255.255.0.0").
 */
function isInNet(host, pattern, mask) {
	var addr = __pacIpBytes(host);
	if (addr == null) {
		var ip = dnsResolve(host);
		addr = ip != null ? __pacIpBytes(ip) : null;
	}
	var net = __pacIpBytes(pattern);
	var bits = __pacIpBytes(mask);
	if (addr == null || net == null || bits == null || addr.length != net.length || net.length != bits.length) {
		return false;
	}
	for (var i = 0; i < addr.length; i++) {
		if ((addr[i] & bits[i]) != (net[i] & bits[i])) {
			return false;
		}
	}
	return true;
}

/* The number of dots in host. */
function dnsDomainLevels(host) {
	return String(host).split(".").length - 1;
}

/* True when str matches the shell expression shexp ("*" any text, "?" one character). */
function shExpMatch(str, shexp) {
	var re = String(shexp).replace(/[.+^${}()|[\]\\\/]/g, "\\$&").replace(/\*/g, ".*").replace(/\?/g, ".");
	return new RegExp("^(?:" + re + ")$").test(String(str));
}

/*
 * weekdayRange(wd1[, wd2][, "GMT"]): true on day wd1, or from wd1 to wd2 inclusive (wrapping past
 * SAT). Days are SUN, MON, TUE, WED, THU, FRI, SAT.
 */
function weekdayRange(wd1, wd2, gmt) {
	var args = __pacArgs(arguments);
	var v = args.values;
	if (v.length < 1 || v.length > 2) {
		return false;
	}
	var now = new Date();
	var today = args.gmt ? now.getUTCDay() : now.getDay();
	var from = __pacIndex(__pacDays, v[0]);
	var to = v.length > 1 ? __pacIndex(__pacDays, v[1]) : from;
	if (from < 0 || to < 0) {
		return false;
	}
	return from <= to ? from <= today && today <= to : today >= from || today <= to;
}

/* The fields of one end of a dateRange: d (1-31), m (0-11 from JAN-DEC), y (four digits). */
function __pacDateSpec(values) {
	var spec = {};
	for (var i = 0; i < values.length; i++) {
		var value = values[i];
		var field;
		if (typeof value == "number" || /^\d+$/.test(String(value))) {
			value = Number(value);
			field = value <= 31 ? "d" : "y";
		} else {
			value = __pacIndex(__pacMonths, value);
			field = "m";
			if (value < 0) {
				return null;
			}
		}
		if (spec[field] !== undefined) {
			return null;
		}
		spec[field] = value;
	}
	return spec;
}

/* A number ordering dates by the fields the spec has. */
function __pacDateKey(spec, date) {
	return (spec.y !== undefined ? date.y : 0) * 10000 + (spec.m !== undefined ? date.m : 0) * 100
			+ (spec.d !== undefined ? date.d : 0);
}

/*
 * dateRange(day | month | year [, "GMT"]), or a range of two ends with the same fields:
 * (day1, day2), (month1, month2), (year1, year2), (day1, month1, day2, month2),
 * (month1, year1, month2, year2), (day1, month1, year1, day2, month2, year2); ends inclusive,
 * ranges without a year wrap around.
 */
function dateRange() {
	var args = __pacArgs(arguments);
	var v = args.values;
	var n = v.length;
	if (n < 1 || n > 6 || (n > 1 && n % 2 != 0)) {
		return false;
	}
	var half = n == 1 ? 1 : n / 2;
	var from = __pacDateSpec(v.slice(0, half));
	var to = n == 1 ? from : __pacDateSpec(v.slice(half));
	if (from == null || to == null || Object.keys(from).sort().join() != Object.keys(to).sort().join()) {
		return false;
	}
	var d = new Date();
	var now = args.gmt ? { d: d.getUTCDate(), m: d.getUTCMonth(), y: d.getUTCFullYear() }
			: { d: d.getDate(), m: d.getMonth(), y: d.getFullYear() };
	var cur = __pacDateKey(from, now);
	var start = __pacDateKey(from, from);
	var end = __pacDateKey(to, to);
	if (start <= end) {
		return start <= cur && cur <= end;
	}
	return from.y === undefined && (cur >= start || cur <= end);
}

/*
 * timeRange(hour [, "GMT"]), or (hour1, hour2), (hour1, min1, hour2, min2),
 * (hour1, min1, sec1, hour2, min2, sec2): true from the start up to, not including, the end,
 * compared at the precision given; ranges wrap past midnight.
 */
function timeRange() {
	var args = __pacArgs(arguments);
	var v = args.values;
	var n = v.length;
	if (n < 1 || n > 6 || (n > 1 && n % 2 != 0)) {
		return false;
	}
	var d = new Date();
	var parts = args.gmt ? [d.getUTCHours(), d.getUTCMinutes(), d.getUTCSeconds()]
			: [d.getHours(), d.getMinutes(), d.getSeconds()];
	if (n == 1) {
		return parts[0] == Number(v[0]);
	}
	var len = n / 2;
	var start = 0;
	var end = 0;
	var cur = 0;
	for (var i = 0; i < len; i++) {
		start = start * 60 + Number(v[i]);
		end = end * 60 + Number(v[len + i]);
		cur = cur * 60 + parts[i];
	}
	if (start == end) {
		return cur == start;
	}
	return start < end ? start <= cur && cur < end : cur >= start || cur < end;
}

/* True when host resolves to at least one IPv4 or IPv6 address. */
function isResolvableEx(host) {
	return __pacList(dnsResolveEx(host)).length > 0;
}

/*
 * True when an address of host (a ";" list of IP literals or host names) lies in one of the
 * prefixes of ipPrefix (a ";" list such as "198.95.0.0/16;3ffe:8311:ffff::/48").
 */
function isInNetEx(host, ipPrefix) {
	var addrs = __pacAddresses(host);
	var prefixes = __pacList(ipPrefix);
	for (var p = 0; p < prefixes.length; p++) {
		var slash = prefixes[p].indexOf("/");
		var net = __pacIpBytes(slash == -1 ? prefixes[p] : prefixes[p].substring(0, slash));
		if (net == null) {
			continue;
		}
		var bits = slash == -1 ? net.length * 8 : Number(prefixes[p].substring(slash + 1));
		if (!(bits >= 0 && bits <= net.length * 8)) {
			continue;
		}
		for (var a = 0; a < addrs.length; a++) {
			if (addrs[a].length == net.length && __pacPrefixMatch(addrs[a], net, bits)) {
				return true;
			}
		}
	}
	return false;
}

/* True when the first bits of addr and net agree. */
function __pacPrefixMatch(addr, net, bits) {
	for (var i = 0; bits > 0; i++, bits -= 8) {
		var mask = bits >= 8 ? 255 : (255 << (8 - bits)) & 255;
		if ((addr[i] & mask) != (net[i] & mask)) {
			return false;
		}
	}
	return true;
}

/* The ";" separated IP addresses of this machine, or "" if its name does not resolve. */
function myIpAddressEx() {
	try {
		return __pacList(dnsResolveEx(java.net.InetAddress.getLocalHost().getHostName())).join(";");
	} catch (e) {
		return "";
	}
}

/* The version of the PAC IPv6 extensions these functions implement. */
function getClientVersion() {
	return "1.0";
}
