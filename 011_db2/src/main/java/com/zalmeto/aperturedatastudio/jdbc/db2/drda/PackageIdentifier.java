package com.zalmeto.aperturedatastudio.jdbc.db2.drda;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

/**
 * Data relating to a database package, including the package's section number.
 */

public class PackageIdentifier {

  private static String footprint = "$Revision$";

  /**
   * The database name
   */
  public String databaseName;

  /**
   * The RDB Collection Id
   */
  public String collectionId;

  /**
   * The package name
   */
  public String packageName;

  /**
   * The section number
   */
  public int sectionNumber;

  /**
   * The consistency token
   */
  public byte[] consistencyToken;

  public byte[] rawBytes;

  /**
   * True when the name byte arrays hold the encoded names.
   */
  public boolean encoded;

  public byte[] databaseNameBytes;
  public byte[] collectionIdBytes;
  public byte[] packageNameBytes;
  public byte[] tokenBytes;

  /**
   * Constructor.
   *
   * @param database the database name
   * @param collection the collection
   * @param pkgName the package name
   * @param sectionNumber the section number
   * @param consistencyToken the consistency token, or null for the default
   */
  public PackageIdentifier(String database, String collection, String pkgName, int sectionNumber,
      byte[] consistencyToken) {
    databaseName = database;
    collectionId = collection;
    packageName = pkgName;
    this.sectionNumber = sectionNumber;
    encoded = false;
    // A null token shares the single Defaults.defaultToken array rather than a copy, so it must
    // not be changed in place.
    if (consistencyToken == null) {
      this.consistencyToken = Defaults.defaultToken;
    } else {
      this.consistencyToken = consistencyToken;
    }
  }

  /**
   * Set the package name; a changed name must be encoded again.
   */
  public void setPackageName(String pkgName) {
    // Only a change between two non-null names clears the cache. Setting null, or setting a name
    // where it was null, leaves encoded as it was.
    if (packageName != null && pkgName != null) {
      if (packageName.compareTo(pkgName) != 0) {
        encoded = false;
      }
    }
    packageName = pkgName;
  }

  /**
   * Set the section number.
   */
  public void setSectionNumber(int num) {
    // The section number is not part of the encoded names, so the cache stays valid.
    sectionNumber = num;
  }

  /**
   * Get the section number.
   */
  public int getSectionNumber() {
    return sectionNumber;
  }

  /**
   * Encodes each name into an 18-byte field padded with 0x40, and only once until encoded is
   * cleared.
   */
  void encodeNames(DrdaConnection conn, DrdaWriter writer) throws DrdaException {
    if (!encoded) {
      databaseNameBytes = new byte[18];
      collectionIdBytes = new byte[18];
      packageNameBytes = new byte[18];

      writer.encodePadded(databaseName, databaseNameBytes, conn.currentCodePage, (byte) 0x40);
      writer.encodePadded(collectionId, collectionIdBytes, conn.currentCodePage, (byte) 0x40);
      writer.encodePadded(packageName, packageNameBytes, conn.currentCodePage, (byte) 0x40);
      // Later calls reuse these arrays until a new package name clears the flag.
      encoded = true;
    }
  }
}
