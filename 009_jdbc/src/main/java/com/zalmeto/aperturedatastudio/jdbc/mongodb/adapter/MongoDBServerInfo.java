/*
 * Holds what the driver learns about one connected server: its version, replica-set role, message
 * size limits and a pool of secondary node addresses. determineReplicaSetInfo passes this object
 * to the wire protocol's populateServerInfo, which fills it through the setters.
 * determineDatabaseVersion asks the protocol for build info and turns the version string into one
 * number that can be compared with the VERSION_ constants. It also classifies the server type, but
 * only on its first call. getSecondaryNode draws a random address from the list built by
 * addNodeForReplicaSet and removes it, so each added address is handed out once.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BSONRequest;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.logging.Level;

public class MongoDBServerInfo {
   private static String footprint = "$Revision$";

   public static class BuildInfo {
      public String mongoMarker;
      public String versionString;
   }

   private String      databaseVersion       = null;
   private long        serverVersion         = 0;

   /**
    * Versions are encoded as major*10000 + minor*100 + point, so 2.2.0 is 20200 and 4.2.1 is
    * 40201; ordering holds only while minor and point stay below 100.
    */
   public final static long VERSION_2_2_0   =  2*10000 +   2*100 +  0;
   public final static long VERSION_2_3_1   =  2*10000 +   3*100 +  1;
   public final static long VERSION_2_4_0   =  2*10000 +   4*100 +  0;
   public final static long VERSION_2_6_0   =  2*10000 +   6*100 +  0;
   public final static long VERSION_3_0_0   =  3*10000 +   0*100 +  0;
   public final static long VERSION_3_2_0   =  3*10000 +   2*100 +  0;
   public final static long VERSION_4_0_0   =  4*10000 +   0*100 +  0;
   public final static long VERSION_4_2_1   =  4*10000 +   2*100 +  1;

   private String replicaSetName;
   private boolean shardController;
   private boolean primaryFlag;
   private boolean secondaryFlag;
   private ArrayList<String> secondaryNodes;
   private String primaryNode;
   private SecureRandom  random;

   private int           maxMessageSizeBytes;
   private int           maxBSONObjSize;
   private int           maxWireVersion                   = 0;
   /**
    * Stays -1 until the server info is populated.
    */
   private int           connectionId                     = -1;
   private int           maxWriteBatchSize                = 0;

   /**
    * Query flag words for OP_QUERY; 0x4 sets the bit that lets a query run on a secondary.
    */
   public final static int OP_QUERY_FLAG_NONE = 0x0;
   public final static int OP_QUERY_FLAG_SLAVE_OK = 0x4;
   /**
    * 0 means not yet classified, 1 means the build info carried a marker, and 2 means it did not;
    * determineDatabaseVersion sets it once.
    */
   private int serverType = 0;

   public void setReplicaSetName(final String name) {
      replicaSetName = name;
   }

   public String getReplicaSetName() {
      return replicaSetName;
   }

   public void setIsShardController(final boolean b) {
      shardController = b;
   }

   public boolean isShardController() {
      return shardController;
   }

   public void setIsPrimary(final boolean b) {
      primaryFlag = b;
   }

   public boolean isPrimary() {
      return primaryFlag;
   }

   public void setIsSecondary(final boolean b) {
      secondaryFlag = b;
   }

   public boolean isSecondary() {
      return secondaryFlag;
   }

   public void setMaxMessageSizeBytes(int maxMessageSizeBytes) {
      this.maxMessageSizeBytes = maxMessageSizeBytes;
   }

   public int getMaxMessageSizeBytes() {
      return maxMessageSizeBytes;
   }

   public void setMaxBSONObjSize(int maxBSONObjSize) {
      this.maxBSONObjSize = maxBSONObjSize;
   }

   public int getMaxBSONObjSize() {
      return maxBSONObjSize;
   }

   public void setMaxWireVersion(final int val) {
      maxWireVersion = val;
   }

   public int getMaxWireVersion() {
      return maxWireVersion;
   }

   public void setConnectionId(final int val) {
      connectionId = val;
   }

   public int getConnectionId() {
      return connectionId;
   }

   public void setMaxWriteBatchSize(final int val) {
      maxWriteBatchSize = val;
   }

   public int getMaxWriteBatchSize() {
      return maxWriteBatchSize;
   }

   /**
    * False until determineDatabaseVersion has run, because serverType starts at 0.
    */
   public boolean isCosmosDB() {
      return serverType == 2;
   }

   /**
    * The primary is skipped by a case-insensitive match, the list is created on first use and
    * duplicates are kept; addr must not be null because equalsIgnoreCase is called on it.
    */
   public void addNodeForReplicaSet(final String addr) {
      if (addr.equalsIgnoreCase(primaryNode))
         return;

      if (secondaryNodes == null)
         secondaryNodes = new ArrayList<String>();

      secondaryNodes.add(addr);
   }

   /**
    * Returns the field itself, so callers see later removals; it is null until an address has been
    * added.
    */
   public ArrayList<String> getSecondaryNodes() {
      return secondaryNodes;
   }

   /**
    * Returns null when no address is left, otherwise removes and returns one chosen at random, so
    * repeated calls drain the list.
    */
   public String getSecondaryNode() {
      if (secondaryNodes == null)
         return null;

      int sz = secondaryNodes.size();
      if (sz == 0)
         return null;

      int index = 0;

      try {
         if (random == null)
            random = SecureRandom.getInstance("SHA1PRNG");

         // With 3 nodes and nextInt() of -7, abs gives 7 and 7 % 3 picks index 1; if the generator
         // cannot be created, index stays 0.
         index = Math.abs(random.nextInt()) % sz;
      } catch (Exception e) {
         // oops, just take the first available
      }

      return secondaryNodes.remove(index);

   }

   public void setPrimary(final String addr) {
      primaryNode = addr;
   }

   public String getPrimary() {
      return primaryNode;
   }

   public String getDatabaseVersion() {
      return databaseVersion;
   }

   public long getServerVersion() {
      return serverVersion;
   }

   void determineReplicaSetInfo(final BSONRequest protocol) throws PhoenixException {
      protocol.populateServerInfo(this);
   }

   void determineDatabaseVersion(final BSONRequest protocol) throws PhoenixException {
      final BuildInfo info = protocol.getBuildInfo();
      databaseVersion = info.versionString;
      final int[] vex = parseDatabaseVersionString(databaseVersion);
      // For "4.0.14" the parts are [4, 0, 14], giving 40000 + 0 + 14 = 40014.
      serverVersion = (vex[0] * 10000) + (vex[1] * 100) + vex[2];

      // Only the first classification sticks; later calls keep the existing type.
      if (serverType == 0) {
         if (info.mongoMarker != null)
            serverType = 1;
         else
            serverType = 2;
      }
   }

   /**
    * Splits on dots into at most three integers. Missing parts stay 0, so "7.4" gives [7, 4, 0]. A
    * part that is not a number ends parsing with the parts read so far, so "4.2.1-rc0" gives [4,
    * 2, 0]. The failure is logged at CONFIG and never thrown.
    */
   private static int[] parseDatabaseVersionString(final String versionString) {
      int index = 0;
      int previous = 0;
      final int j[] = new int[3];

      try {
         // core, minor, point-release (7.4, 7.4.5, 4.0.14 etc)

         for (int i = 0; i < 3; ++i) {
            // Once the whole string has been consumed, the remaining slots keep their zero.
            if (index >= versionString.length())
               continue;

            index = versionString.indexOf('.', previous);
            // A last part with no following dot runs to the end of the string; anything after the
            // third dot is ignored.
            if (index == -1)
               index = versionString.length();

            final String sub = versionString.substring(previous, index);
            j[i] = Integer.parseInt(sub);
            previous = index + 1;
         }
      } catch (Exception ex) {
         final LogBuilder lb = ErrorFactory.getLogBuilder();
         if ((lb != null) && lb.isLoggable(Level.CONFIG)) {
            lb.startLogMessage();
            lb.addLogPair("Unable-to-parse", versionString);
            lb.addLogPair("Exception", ex.toString());
            lb.log(Level.CONFIG, "MongoDBMetaData.parseDatabaseVersionNumber");
         }
      }

      return j;
   }
}
