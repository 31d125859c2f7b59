/*
 * Derives a 256-entry permutation from the key, then XORs each character with the next keystream
 * byte.
 */
package com.gallaria.cisframework;

/**
 * RC4 over the text's characters with the key's characters: applying it twice gives the text back.
 */
public class RC4 {
    public static String Encrypt(String text, String key) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++)
            s[i] = i;
        for (int i = 0, j = 0; i < 256; i++) {
            // Only each key character's low byte counts, and the key must not be empty or i %
            // key.length() divides by zero.
            j = (j + s[i] + (key.charAt(i % key.length()) & 0xff)) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int n = 0, i = 0, j = 0; n < text.length(); n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            // The keystream byte touches only the low 8 bits, so characters above 0xff keep their
            // high byte.
            out.append((char) (text.charAt(n) ^ s[(s[i] + s[j]) & 0xff]));
        }
        return out.toString();
    }
}
