package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api;

import java.net.URI;

/**
 * The request for one page of a result.
 */
public interface PageRequest {
	URI toUri();
}
