package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core;

/**
 * Defines the paging modes.
 *
 */
public enum PagingMode {
  /** No paging. */
  NONE,
  /** Row offset. */
  OFFSET,
  /** Page numbering. */
  PAGE,
  /** Next page token. */
  TOKEN
}
