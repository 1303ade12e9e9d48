// Stand-in for the AmneziaWG tunnel engine (org.amnezia.awg.GoBackend), written for this project:
// it checks the userspace config, hands out handles and reports counters; no packets pass through it.
package org.amnezia.awg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class GoBackend {
    private static final Map<Integer, String> tunnels = new ConcurrentHashMap<>();
    private static final AtomicInteger handles = new AtomicInteger();

    private GoBackend() {}

    /** A positive handle, or -22 (EINVAL) without a hex private_key, a hex public_key and an endpoint. */
    public static int awgTurnOn(String ifName, int tunFd, String settings) {
        boolean key = false, peer = false, endpoint = false;
        for (String line : settings.split("\n")) {
            if (line.isEmpty()) continue;
            int split = line.indexOf('=');
            if (split <= 0) return -22;
            String name = line.substring(0, split), value = line.substring(split + 1);
            if (name.equals("private_key")) key = value.matches("[0-9a-f]{64}");
            if (name.equals("public_key")) peer |= value.matches("[0-9a-f]{64}");
            if (name.equals("endpoint")) endpoint |= !value.isEmpty();
        }
        if (!key || !peer || !endpoint) return -22;
        int handle = handles.incrementAndGet();
        // The handshake counts as done at turn-on; nothing is carried, so the byte counters stay 0.
        tunnels.put(handle, settings.replaceAll("(?m)^replace_[a-z_]+=.*\n?", "")
                + "rx_bytes=0\ntx_bytes=0\nlast_handshake_time_sec=" + System.currentTimeMillis() / 1000
                + "\nlast_handshake_time_nsec=0\n");
        return handle;
    }

    public static void awgTurnOff(int handle) {
        tunnels.remove(handle);
    }

    /** The stand-in opens no sockets: -1 means that address family is unused. */
    public static int awgGetSocketV4(int handle) {
        return -1;
    }

    public static int awgGetSocketV6(int handle) {
        return -1;
    }

    /** The config as key=value lines with the counters, or null for an unknown handle. */
    public static String awgGetConfig(int handle) {
        return tunnels.get(handle);
    }
}
