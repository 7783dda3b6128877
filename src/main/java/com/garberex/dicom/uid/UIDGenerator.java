package com.garberex.dicom.uid;

import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Random;

/**
 * This class implements a UID generator, which is based on current timestamp.
 * The UID consists of the prefix, a MAC address (real or pseudo-random), the
 * current timestamp and a counter for UIDs generated within the same
 * millisecond.
 * 
 * <p>
 * The fields appended to the prefix are of fixed width (15 digits for the
 * address, 14 digits for the timestamp, 3 digits for the counter), which helps
 * in aligning the generated UIDs.
 * <p>
 * Instead of the real MAC address, a pseudo-random address can be used, e.g.
 * when no MAC address is available or the real one should be kept private.
 * <p>
 * This class is thread safe.
 */

public class UIDGenerator {

    // the pattern for a valid prefix (1 or more sequences of digits, separated by "."s)
    private final static String UID_REGEX = "(0|([1-9]\\d*))(\\.(0|([1-9]\\d*)))*\\.?";

    /**
     * Shared source for pseudo-random addresses; it is only reached through the synchronized
     * generate method.
     */
    private static final Random rnd = new Random();

    /**
     * Generate a UID by appending various bits of information to the prefix.
     * 
     * @param prefix
     *            The prefix for the UID. Must match the DICOM UID syntax rules.
     * @param useMacAddress
     *            whether to use a real MAC address, or a pseudo-random.
     * @return A UID.
     */
    public static synchronized String generate(String prefix, boolean useMacAddress) {
        // check prefix for validity
        if (!isValidPrefix(prefix)) {
            throw new IllegalArgumentException("prefixes should follow the DICOM UID format rules");
        }
        // The prefix regex allows an optional trailing dot, so the dot is added below only when it
        // is missing.
        StringBuffer sb = new StringBuffer(prefix);

        // ensure the prefix ends with a dot
        if (sb.charAt(sb.length() - 1) != '.') {
            sb.append('.');
        }

        // ensure UID won't be too long
        if (sb.length() > 31) {
            // 31 leaves room for the fixed fields: 31 + 15 address digits + '.' + 14 timestamp
            // digits + 3 counter digits = 64 characters.
            throw new IllegalArgumentException(
                    "prefixes (including trailing '.') cannot exceed 31 bytes in length");
        }

        // add the real or pseudo-random mac address
        sb.append(formatLong(getMacAddress(useMacAddress), 15, true));
        // Only the address and the timestamp are separated by a dot; the counter digits are
        // appended to the timestamp directly.
        sb.append('.');
        // on counter overflow, wait until the clock has advanced
        if (counter == 999) {
            boolean done = false;
            while (!done) {
                long now = System.currentTimeMillis();
                if (now <= lastTime) {
                    try {
                        // Polls every 10 ms; an interrupt does not end the wait, the loop simply
                        // checks the clock again.
                        Thread.currentThread().sleep(10);
                    } catch (InterruptedException ignored) {
                        // keep waiting
                    }
                } else {
                    done = true;
                }
            }
        }

        // add 14 digit timestamp
        lastTime = System.currentTimeMillis();
        sb.append(formatLong(lastTime, 14, true));

        String s = sb.toString();
        // Equal only when prefix, address and millisecond all repeat; with pseudo-random addresses
        // this is rare, so the counter mostly stays at 0.
        if (s.equals(lastUID)) {
            lastUID = s;
            // lastUID keeps the fingerprint without the counter; e.g. counter 5 is appended as
            // "005".
            return lastUID + formatLong(++counter, 3, false);
        } else {
            // A new fingerprint starts the counter at 0, written as "000".
            lastUID = s;
            counter = 0;
            return s + "000";
        }
    }

    /**
     * The main method, for test purposes. Prints a generated UID.
     * 
     * @param args
     *            an optional prefix
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            // Default prefix used when no argument is given.
            System.out.println(generate("1.2.3.4.5.6.7.8.9", true));
        } else {
            System.out.println(generate(args[0], true));
        }
    }

    // check UID validity 
    private static boolean isValidPrefix(String prefix) {
        // Null is rejected. Components may be "0" but may not have leading zeros, so "1.02" fails;
        // a single component and a trailing dot are both accepted.
        return prefix != null && prefix.matches(UID_REGEX);
    }

    // zero-pads the number to the right or to the left up to maxLen digits; longer numbers keep their last maxLen digits
    private static String formatLong(long value, int maxLen, boolean trailing) {
        // Examples: (42, 3, false) gives "042", (42, 5, true) gives "42000", (123456, 3, any)
        // gives "456".
        String s = Long.toString(value);
        int stringLen = s.length();
        if (maxLen < stringLen) {
            // Truncation keeps the low-order digits, so the field width never exceeds maxLen.
            return s.substring(stringLen - maxLen);
        }
        for (int i = 0; i < maxLen - stringLen; i++) {
            if (trailing) {
                s += "0";
            } else {
                s = "0" + s;
            }
        }
        return s;
    }

    // cached real mac address, -1 while not yet obtained
    private static long macAddress = -1;

    /**
     * A real address is looked up once and then cached; if the lookup throws, nothing is cached
     * and the next call tries again.
     */
    private static long getMacAddress(boolean realMacAddress) {
        // returns something resembling a mac address
        if (realMacAddress) {
            if (macAddress == -1) {
                macAddress = toLong(getFirstMacAddressWithJdk());
            }
            return macAddress;
        } else {
            // Six random bytes give at most 2^48 - 1 = 281474976710655, which has 15 digits and so
            // fits the address field exactly.
            byte[] bytes = new byte[6];
            rnd.nextBytes(bytes);
            return toLong(bytes);
        }
    }

    // converts a byte array to a long value
    private static long toLong(byte[] bytes) {
        // Big-endian: {0x01, 0x02} gives 258. A six-byte input is never negative, so it cannot
        // equal the -1 sentinel.
        long result = 0;
        for (int i = 0; i < bytes.length; i++) {
            result <<= 8;
            // The 0xFF mask stops sign extension; without it a byte such as -1 would OR in 64
            // one-bits.
            result |= (bytes[i] & 0xFF);
        }
        return result;
    }

    // returns the hardware address of the first network interface that has one
    private static byte[] getFirstMacAddressWithJdk() {
        try {
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            while (nets.hasMoreElements()) {
                NetworkInterface net = nets.nextElement();
                byte[] mac = net.getHardwareAddress();
                // Interfaces without a hardware address, such as loopback, return null and are
                // skipped.
                if (mac != null) {
                    return mac;
                }
            }
        } catch (Exception e) {
            // Lookup failures are rethrown unchecked, so generate fails instead of returning a
            // UID.
            throw new RuntimeException("Exception when obtaining hardware MAC address", e);
        }
        // No interface had a hardware address, so a real address cannot be produced.
        throw new RuntimeException("Unable to obtain MAC address");
    }

    // keeps track of the last UID fingerprint, to avoid duplication. 
    private static String lastUID;

    // keeps track of the last timestamp
    private static long lastTime;

    // counter appended to UIDs generated within the same millisecond
    private static long counter;
}
