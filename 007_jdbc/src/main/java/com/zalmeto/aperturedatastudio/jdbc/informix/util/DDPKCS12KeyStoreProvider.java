package com.zalmeto.aperturedatastudio.jdbc.informix.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * A PKCS12 keystore: every operation goes to the platform's PKCS12 KeyStore.
 */
public class DDPKCS12KeyStoreProvider extends KeyStoreSpi {
	private final KeyStore keyStore;

	public DDPKCS12KeyStoreProvider() {
		try {
			keyStore = KeyStore.getInstance("PKCS12");
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	private static IllegalStateException notLoaded(KeyStoreException e) {
		return new IllegalStateException(e.getMessage(), e);
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		try {
			return keyStore.getKey(alias, password);
		} catch (KeyStoreException e) {
			throw notLoaded(e);
		}
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		try {
			return keyStore.getCertificateChain(alias);
		} catch (KeyStoreException e) {
			throw notLoaded(e);
		}
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		try {
			return keyStore.getCertificate(alias);
		} catch (KeyStoreException e) {
			throw notLoaded(e);
		}
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		try {
			return keyStore.getCreationDate(alias);
		} catch (KeyStoreException e) {
			throw notLoaded(e);
		}
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		keyStore.setKeyEntry(alias, key, password, chain);
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		keyStore.setKeyEntry(alias, key, chain);
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		keyStore.setCertificateEntry(alias, cert);
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		keyStore.deleteEntry(alias);
	}

	@Override
	public Enumeration<String> engineAliases() {
		try {
			return keyStore.aliases();
		} catch (KeyStoreException e) {
			throw notLoaded(e);
		}
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		try {
			return keyStore.containsAlias(alias);
		} catch (KeyStoreException e) {
			throw notLoaded(e);
		}
	}

	@Override
	public int engineSize() {
		try {
			return keyStore.size();
		} catch (KeyStoreException e) {
			throw notLoaded(e);
		}
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		try {
			return keyStore.isKeyEntry(alias);
		} catch (KeyStoreException e) {
			throw notLoaded(e);
		}
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		try {
			return keyStore.isCertificateEntry(alias);
		} catch (KeyStoreException e) {
			throw notLoaded(e);
		}
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		try {
			return keyStore.getCertificateAlias(cert);
		} catch (KeyStoreException e) {
			throw notLoaded(e);
		}
	}

	@Override
	public void engineStore(OutputStream os, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		try {
			keyStore.store(os, password);
		} catch (KeyStoreException e) {
			throw notLoaded(e);
		}
	}

	@Override
	public void engineLoad(InputStream is, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		keyStore.load(is, password);
	}
}
