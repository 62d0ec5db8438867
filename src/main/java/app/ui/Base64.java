/*
 * Encodes bytes to standard Base64 text with '=' padding and decodes such text back to bytes.
 */
package app.ui;

final class Base64 {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    static String encode(byte[] data) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < data.length; i += 3) {
            // Up to three bytes fill a 24-bit value; absent bytes stay zero and their output
            // characters become '=', so one byte yields two characters plus "==".
            int n = (data[i] & 255) << 16;
            if (i + 1 < data.length) n |= (data[i + 1] & 255) << 8;
            if (i + 2 < data.length) n |= data[i + 2] & 255;
            out.append(CHARS.charAt(n >> 18 & 63)).append(CHARS.charAt(n >> 12 & 63));
            out.append(i + 1 < data.length ? CHARS.charAt(n >> 6 & 63) : '=');
            out.append(i + 2 < data.length ? CHARS.charAt(n & 63) : '=');
        }
        return out.toString();
    }

    static byte[] decode(String text) {
        byte[] out = new byte[text.length() * 3 / 4];
        int len = 0, n = 0, bits = 0;
        for (int i = 0; i < text.length(); i++) {
            int v = CHARS.indexOf(text.charAt(i));
            // Padding, whitespace and other characters outside the alphabet are skipped.
            if (v < 0) continue;
            n = n << 6 | v;
            bits += 6;
            // Every 8 collected bits emit a byte; fewer than 8 left over at the end are dropped.
            if (bits >= 8) {
                bits -= 8;
                out[len++] = (byte) (n >> bits);
            }
        }
        byte[] result = new byte[len];
        System.arraycopy(out, 0, result, 0, len);
        return result;
    }
}
