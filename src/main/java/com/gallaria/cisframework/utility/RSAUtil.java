/*
 * Verifies a Base64 RSA signature over a string's UTF-8 bytes against an embedded X.509 public
 * key, and reports false instead of throwing when anything goes wrong.
 */
package com.gallaria.cisframework.utility;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the CISFrameworkConfig asset's SHA256withRSA signature against this build's public key.
 */
public class RSAUtil {
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxcPnGFYjoS6167sBtRMuKSn1y/VA7RTI8H7caLVdqsyztgHdfr6kTzLeec4dTsNthllg6ogydQkgaEWtjzayTEdurxE9KQ5maT12seUG6I9Fwle7TkthL7YLXZGNltRQzLYz65EWlewK8qbZBTBd7LxBMvM2d13isJeDt6Vj25V7kmo5uECp79eqAA7AuOo/4c/gfZlmL9J2jx8MNegn4+BtTF8lHpFcZuKtJhsVFN5sWmTXTA6UqZB/sje9cKWwLjRVb+O1AnKzsLjL1F7gRLuqct1UuA7c8smVbtCaR5KP/KnK+4sUtuv1OSMxzVIckuJ55HQuu3GWJqMmjoBB9QIDAQAB";

    public static boolean rsaVerify(String text, String base64Signature) {
        try {
            // The key is decoded and parsed again on each call, and nothing is cached between
            // calls.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            signature.update(text.getBytes("UTF-8"));
            // trim drops surrounding whitespace, such as a trailing newline, before the signature
            // is Base64-decoded.
            return signature.verify(Base64.decode(base64Signature.trim(), Base64.DEFAULT));
        } catch (Exception ex) {
            // A null argument, an unparsable key or malformed Base64 ends here as false, the same
            // result as a signature that does not match.
            return false;
        }
    }
}
