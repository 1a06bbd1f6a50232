/*
 * Numeric codes shared by the SQL/I protocol classes: packet type codes written as shorts in front
 * of each part of a request, column type codes, extended type ids, datetime qualifier units,
 * precision descriptors, statement kinds and large-object open flags. Two static helpers pack
 * several small fields into one short, and the datetime and integer precision constants near the
 * end are built with them when the class is initialised. Callers such as the connect request and
 * prepared execute only read these values.
 */
package com.zalmeto.aperturedatastudio.jdbc.informix.sqli;

public class SqliConstants
{
   private static String footprint = "$Revision$";

   /*
    * SQL/I packet type codes
    */
   public static final short SQ_COMMAND = 1;
   public static final short SQ_PREPARE = 2;
   public static final short SQ_CURNAM = 3;       // cursor name
   public static final short SQ_ID = 4;           // statement ID
   public static final short SQ_BIND = 5;         // input variables
   public static final short SQ_OPEN = 6;         // Open cursor
   public static final short SQ_EXECUTE = 7;      // Execute
   public static final short SQ_DESCRIBE = 8;
   public static final short SQ_NFETCH = 9;       // Normal fetch
   public static final short SQ_CLOSE = 10;       // Close
   public static final short SQ_RELEASE = 11;     // Client is finished with statement
   public static final short SQ_EOT = 12;         // End of SQL/I message
   public static final short SQ_ERR = 13;         // Error message
   public static final short SQ_TUPLE = 14;
   public static final short SQ_DONE = 15;        // Results DONE.
   public static final short SQ_EXSELECT = 16;
   public static final short SQ_PUT = 17;
   public static final short SQ_PUTERR = 18;
   public static final short SQ_CMMTWORK = 19;    // Commit the current transaction
   public static final short SQ_RBWORK = 20;      // Rollback the current transaction
   public static final short SQ_NDESCRIBE = 22;
   public static final short SQ_SFETCH = 23;
   public static final short SQ_SCROLL = 24;      // Scroll fetch
   public static final short SQ_TUPID = 25;       // Tuple ID
   public static final short SQ_DBLIST = 26;      // Database List

   /**
    * Codes 27 to 34 have no constant in this class.
    */
   public static final short SQ_BEGIN = 35;
   /**
    * openDatabase writes this code, then the database name, a zero short and SQ_EOT, then waits
    * for the reply.
    */
   public static final short SQ_DBOPEN = 36;      // Open a database on the server
   public static final short SQ_DBCLOSE = 37;     // Close an open database
   public static final short SQ_FETCHBLOB = 38;
   public static final short SQ_BLOB = 39;
   public static final short SQ_FERR = 40;
   public static final short SQ_BBIND = 41;
   public static final short SQ_DPREPARE = 42;
   public static final short SQ_HOLD = 43;
   public static final short SQ_REMTAB = 45;
   public static final short SQ_REMNAME = 46;
   public static final short SQ_ISOLEVEL = 47;
   public static final short SQ_LOCKWAIT = 48;
   public static final short SQ_WANTDONE = 49;
   public static final short SQ_REMVIEW = 50;
   public static final short SQ_REMPERMS = 51;
   public static final short SQ_SBBIND = 52;
   public static final short SQ_VERSION = 53;
   public static final short SQ_DEFER = 54;
   public static final short SQ_COST = 55;
   public static final short SQ_EXIT = 56;
   public static final short SQ_DLEXIT = 57;
   public static final short SQ_REMPROC = 58;
   public static final short SQ_EXPROC = 59;
   public static final short SQ_REMDML = 60;
   public static final short SQ_TXPREPARE = 61;
   public static final short SQ_TXREADONLY = 62;
   public static final short SQ_TXFORGET = 63;
   public static final short SQ_TXINQUIRE = 64;
   public static final short SQ_XROLLBACK = 65;
   public static final short SQ_XCLOSE = 66;
   public static final short SQ_XCOMMIT = 67;
   public static final short SQ_XEND = 68;
   public static final short SQ_XFORGET = 69;
   public static final short SQ_XPREPARE = 70;
   public static final short SQ_XRECOVER = 71;
   public static final short SQ_XSTART = 72;
   public static final short SQ_XERR = 73;
   public static final short SQ_XASTATE = 74;
   public static final short SQ_DESCBIND = 75;
   public static final short SQ_REMPPERMS = 76;
   public static final short SQ_SETGTRID = 77;
   public static final short SQ_MISCFLAGS = 78;
   public static final short SQ_TRIGLVL = 79;
   public static final short SQ_NLS = 80;
   /**
    * sendInfoRequest follows this code with subcommand 6 and a length-prefixed block of name and
    * value strings, each padded with a zero byte to an even length.
    */
   public static final short SQ_INFO = 81;
   /**
    * Written after the connect handshake only when a default database was asked for, followed by
    * the database name, two zero ints and SQ_EOT.
    */
   public static final short SQ_XOPEN = 82;

   public static final short SQ_TXSTATE = 84;
   public static final short SQ_REASSOC = 86;
   public static final short SQ_REOPTOPEN = 87;
   public static final short SQ_REMUTYPE = 88;
   public static final short SQ_PLOAD = 89;
   public static final short SQ_ONASSIT = 90;
   public static final short SQ_DDR = 91;
   public static final short SQ_FETARRSIZE = 92;
   public static final short SQ_ONUTIL = 93;
   public static final short SQ_INSERTDONE = 94;
   public static final short SQ_MIG = 95;
   public static final short SQ_CDR = 96;
   public static final short SQ_LODATA = 97;
   public static final short SQ_FILE = 98;
   public static final short SQ_XACTSTAT = 99;
   public static final short SQ_RET_TYPE = 100;
   public static final short SQ_GETROUTINE = 101;
   public static final short SQ_EXFPROUTINE = 102;
   public static final short SQ_FPROUTINE = 103;
   public static final short SQ_FPARAM = 104;
   public static final short SQ_RELCOLL = 105;
   public static final short SQ_FILE_READ = 106;
   public static final short SQ_FILE_WRITE = 107;
   public static final short SQ_AUTOFREE = 108;
   public static final short SQ_SERVEROWNER = 109;
   public static final short SQ_NDESC_ID = 111;
   public static final short SQ_CONNECT = 112;
   public static final short SQ_SETCONN = 113;
   public static final short SQ_DISCONNECT = 114;

   /*
    * Informix basic types
    */
   public static final short INF_SQLCHAR = 0;
   public static final short INF_SQLSMINT = 1;
   public static final short INF_SQLINT = 2;
   public static final short INF_SQLFLOAT = 3;
   public static final short INF_SQLSMFLOAT = 4;
   public static final short INF_SQLDECIMAL = 5;
   public static final short INF_SQLSERIAL = 6;
   public static final short INF_SQLDATE = 7;
   public static final short INF_SQLMONEY = 8;
   public static final short INF_SQLNULL = 9;
   public static final short INF_SQLDTIME = 10;
   public static final short INF_SQLBYTES = 11;
   public static final short INF_SQLTEXT = 12;
   public static final short INF_SQLVCHAR = 13;
   public static final short INF_SQLINTERVAL = 14;
   public static final short INF_SQLNCHAR = 15;
   public static final short INF_SQLNVCHAR = 16;
   public static final short INF_SQLINT8 = 17;
   public static final short INF_SQLSERIAL8 = 18;
   public static final short INF_SQLSET = 19;
   public static final short INF_SQLMULTISET = 20;
   public static final short INF_SQLLIST = 21;
   public static final short INF_SQLROW = 22;
   public static final short INF_SQLCOLLECTION = 23;
   public static final short INF_SQLROWREF = 24;

   public static final short INF_SQLUDTVAR = 40;
   public static final short INF_SQLUDTFIXED = 41;
   public static final short INF_SQLREFSER8 = 42;
   public static final short INF_SQLSENDRECV = 44;
   public static final short INF_SQLBOOL = 45;
   public static final short INF_SQLIMPEXP = 46;
   public static final short INF_SQLIMPEXPBIN = 47;
   public static final short INF_SQLUDRDEFAULT = 48;
   /**
    * One above the highest type code listed here (48).
    */
   public static final short INF_SQLMAXTYPES = 49;

   /*
    * Extended UDT ids
    */
   public static final short XID_LVARCHAR = 1;
   public static final short XID_SENDRECV = 2;
   public static final short XID_IMPEXP = 3;
   public static final short XID_IMPEXPBIN = 4;
   public static final short XID_BOOLEAN = 5;
   public static final short XID_POINTER = 6;
   public static final short XID_INDEXKEYARRAY = 7;
   public static final short XID_RTNPARAMTYPES = 8;
   public static final short XID_SELFUNCARGS = 9;
   public static final short XID_BLOB = 10;
   public static final short XID_CLOB = 11;
   public static final short XID_LOLIST = 12;


   // Encoded datetime qualifiers.
   public static final short TU_YEAR = 0;
   public static final short TU_MONTH = 2;
   public static final short TU_DAY = 4;
   public static final short TU_HOUR = 6;
   public static final short TU_MINUTE = 8;
   public static final short TU_SECOND = 10;
   public static final short TU_FRAC = 12;

   /**
    * TU_F1 to TU_F5 run from 11 to 15 around TU_FRAC, with TU_F2 equal to it; 15, the end unit of
    * PREC_TS, is the largest value a 4-bit field can hold.
    */
   public static final short TU_F1 = TU_FRAC - 1;
   public static final short TU_F2 = TU_FRAC;
   public static final short TU_F3 = TU_FRAC + 1;
   public static final short TU_F4 = TU_FRAC + 2;
   public static final short TU_F5 = TU_FRAC + 3;

   /**
    * Puts length in bits 8 and up, start in bits 4 to 7 and end in bits 0 to 3. Start and end are
    * not masked, so a value above 15 spills into the next field, and bits above 15 are lost in the
    * cast to short.
    */
   public static final short //
      TU_ENCODE(
         int length,
         int start,
         int end )
   {
      return (short)((length << 8) | (start << 4) | end);
   }

   /**
    * Puts precision in the high byte and scale in the low byte; scale must stay below 256 or it
    * runs into the precision bits.
    */
   public static final short //
      PREC_MAKE(
         int precision,
         int scale )
   {
      return (short)((precision << 8) | scale);
   }

   // Encoded precision descriptors for various datatypes.

   public static final short PREC_INT16 = PREC_MAKE(5, 0);
   public static final short PREC_INT32 = PREC_MAKE(10, 0);
   public static final short PREC_INT64 = PREC_MAKE(19, 0);
   /**
    * Floating, character and date types use 0 in place of a precision descriptor.
    */
   public static final short PREC_FLOAT32 = 0;
   public static final short PREC_FLOAT64 = 0;
   public static final short PREC_CHAR = 0;
   public static final short PREC_DATE = 0;
   /**
    * (6 << 8) | (TU_HOUR << 4) | TU_SECOND = 1536 | 96 | 10 = 1642.
    */
   public static final short PREC_TIME = TU_ENCODE(6, 6, 10); // HOUR TO SECOND
   /**
    * (19 << 8) | (TU_YEAR << 4) | TU_F5 = 4864 | 0 | 15 = 4879.
    */
   public static final short PREC_TS = TU_ENCODE(19, 0, 15); // YEAR TO FRACTION(5)

   /**
    * Statement kind codes are not contiguous (STMT_UPDATE is 33 while STMT_UPDATE_WHERE is 4), so
    * compare against the names, not ranges.
    */
   public static final short STMT_DATABASE = 1;
   public static final short STMT_SELECT = 2;
   public static final short STMT_UPDATE = 33;
   public static final short STMT_UPDATE_WHERE = 4;
   public static final short STMT_DELETE = 5;
   public static final short STMT_INSERT = 6;
   public static final short STMT_CREATE = 14;
   public static final short STMT_DROP = 15;
   public static final short STMT_SP = 56;

   /**
    * Single-bit flags that can be ORed together, for example LO_RDWR | LO_RANDOM = 0x28; bit 0x10
    * is taken by LO_DIRTY_READ, listed below.
    */
   public static final short LO_APPEND = 0x1;
   public static final short LO_WRONLY = 0x2;
   public static final short LO_RDONLY = 0x4;
   public static final short LO_RDWR = 0x8;
   public static final short LO_RANDOM = 0x20;
   public static final short LO_SEQUENTIAL = 0x40;
   public static final short LO_FORWARD = 0x80;
   public static final short LO_REVERSE = 0x100;
   public static final short LO_BUFFER = 0x200;
   public static final short LO_NOBUFFER = 0x400;

   public static final short LO_DIRTY_READ = 0x10;
   /**
    * 0x800 (2048) fits in a short, so the cast leaves the value unchanged.
    */
   public static final short LO_NODIRTY_READ = (short)0x800;
}
