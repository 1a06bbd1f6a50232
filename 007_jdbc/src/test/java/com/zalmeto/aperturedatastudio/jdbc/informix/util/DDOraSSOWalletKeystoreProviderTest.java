package com.zalmeto.aperturedatastudio.jdbc.informix.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;

import org.junit.jupiter.api.Test;

class DDOraSSOWalletKeystoreProviderTest {

	@Test
	void refusesFilesThatAreNotWallets() {
		DDOraSSOWalletKeystoreProvider provider = new DDOraSSOWalletKeystoreProvider();
		assertThrows(CertificateException.class, () -> provider.engineLoad(new ByteArrayInputStream(new byte[] { 1, 2, 3, 4 }), null));
		byte[] wrongType = { (byte) 0xA1, (byte) 0xF8, 0x4E, '5' };
		assertThrows(CertificateException.class, () -> provider.engineLoad(new ByteArrayInputStream(wrongType), null));
	}
}
