package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.adapter;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * Service account key handling for signed tokens.
 */
public class GoogleBigQueryJsonWebToken {
	/**
	 * Reads an RSA private key given as PEM text ("-----BEGIN PRIVATE KEY-----", PKCS#8), as found
	 * in the private_key field of a service account key file. Escaped line breaks (\n) are
	 * accepted.
	 */
	public static PrivateKey generatePrivateKeyFromKeyString(String keyString) throws GeneralSecurityException {
		String body = keyString.replace("\\n", "\n")
				.replaceAll("-----(BEGIN|END) [A-Z ]*PRIVATE KEY-----", "")
				.replaceAll("\\s", "");
		try {
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(body)));
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Invalid private key text", e);
		}
	}
}
