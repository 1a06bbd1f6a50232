package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.logging.Level;

/**
 * The body of an HTTP response with its format, taken from the content type. JSON content is
 * parsed once; a parse failure is kept as the content's exception.
 */
public class HttpContent {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * The raw bytes of the content.
	 */
	public static class Buffer {
		private final byte[] bytes;

		Buffer(byte[] bytes) {
			this.bytes = bytes;
		}

		/**
		 * @return at most the first max bytes
		 */
		public byte[] getBytes(int max) {
			return bytes.length <= max ? bytes : Arrays.copyOf(bytes, max);
		}
	}

	private final byte[] bytes;
	private final String contentType;
	private final DataFormat format;
	private final boolean binary;
	private JsonNode json;
	private RuntimeException exception;

	public HttpContent(byte[] bytes, String contentType) {
		this.bytes = bytes == null ? new byte[0] : bytes;
		this.contentType = contentType == null ? "" : contentType.toLowerCase();
		if (this.bytes.length == 0) {
			format = DataFormat.EMPTY;
		} else if (this.contentType.contains("json")) {
			format = DataFormat.JSON;
		} else if (this.contentType.contains("xml")) {
			format = DataFormat.XML;
		} else if (this.contentType.contains("csv")) {
			format = DataFormat.CSV;
		} else if (this.contentType.contains("x-www-form-urlencoded")) {
			format = DataFormat.MAP;
		} else {
			format = DataFormat.TEXT;
		}
		binary = !(this.contentType.isEmpty() || this.contentType.startsWith("text/") || format != DataFormat.TEXT);
		if (format == DataFormat.JSON) {
			try {
				json = MAPPER.readTree(this.bytes);
			} catch (IOException e) {
				exception = new UncheckedIOException("Invalid JSON content: " + e.getMessage(), e);
			}
		}
	}

	public DataFormat getFormat() {
		return format;
	}

	public boolean isBinary() {
		return binary;
	}

	public Buffer getContentBuffer() {
		return new Buffer(bytes);
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(bytes);
	}

	public String getText() {
		return new String(bytes, StringUtils.CHARSET);
	}

	public String getContent() {
		return binary ? "<" + bytes.length + " bytes>" : getText();
	}

	public JsonNode getJsonNode() {
		return json;
	}

	public JsonNode getJson() {
		return json;
	}

	public RuntimeException getException() {
		return exception;
	}

	/**
	 * Logs the format and size, and the text itself when detailed.
	 */
	public void describe(LogBuilder log, boolean detailed) {
		log.startLogMessage();
		log.addText(format.toString()).addText(' ').addText(bytes.length).addText(" bytes");
		if (detailed) {
			log.addText(' ').addText(getContent());
		}
		log.log(Level.FINE, "content");
	}
}
