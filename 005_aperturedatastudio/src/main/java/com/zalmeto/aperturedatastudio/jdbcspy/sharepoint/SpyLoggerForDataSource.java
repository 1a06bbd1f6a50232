package com.zalmeto.aperturedatastudio.jdbcspy.sharepoint;

import java.io.PrintWriter;
import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/** Writes the spy log of a data source's connections and renders XA values for it. */
public class SpyLoggerForDataSource {
	private final PrintWriter out;

	public SpyLoggerForDataSource(PrintWriter out) {
		this.out = out;
	}

	public synchronized void println(String line) {
		out.println(line);
		out.flush();
	}

	/** Logs the failure and returns it as an SQLException to throw. */
	public SQLException sqlException(Throwable t) {
		println("*** " + t);
		return t instanceof SQLException ? (SQLException) t : new SQLException(t);
	}

	/** Logs the failure and returns it as an XAException to throw. */
	public XAException xaException(Throwable t) {
		println("*** " + t);
		if (t instanceof XAException) {
			return (XAException) t;
		}
		XAException e = new XAException(XAException.XAER_RMERR);
		e.initCause(t);
		return e;
	}

	/** The names of the XA flags set, e.g. "TMJOIN|TMONEPHASE", or "TMNOFLAGS". */
	public String xaFlagsToString(int flags) {
		if (flags == XAResource.TMNOFLAGS) {
			return "TMNOFLAGS";
		}
		int[] bits = {XAResource.TMJOIN, XAResource.TMRESUME, XAResource.TMSUCCESS, XAResource.TMFAIL,
				XAResource.TMSUSPEND, XAResource.TMSTARTRSCAN, XAResource.TMENDRSCAN, XAResource.TMONEPHASE};
		String[] names = {"TMJOIN", "TMRESUME", "TMSUCCESS", "TMFAIL", "TMSUSPEND", "TMSTARTRSCAN", "TMENDRSCAN", "TMONEPHASE"};
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bits.length; i++) {
			if ((flags & bits[i]) != 0) {
				sb.append(sb.length() == 0 ? "" : "|").append(names[i]);
				flags &= ~bits[i];
			}
		}
		if (flags != 0) {
			sb.append(sb.length() == 0 ? "" : "|").append("0x").append(Integer.toHexString(flags));
		}
		return sb.toString();
	}

	public String prepareResultToString(int result) {
		switch (result) {
			case XAResource.XA_OK:
				return "XA_OK";
			case XAResource.XA_RDONLY:
				return "XA_RDONLY";
			default:
				return Integer.toString(result);
		}
	}

	/** The format id and the hex of the global and branch ids, e.g. "1:0a0b:01". */
	public String xidToString(Xid xid) {
		if (xid == null) {
			return "null";
		}
		return xid.getFormatId() + ":" + hex(xid.getGlobalTransactionId()) + ":" + hex(xid.getBranchQualifier());
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		if (bytes != null) {
			for (byte b : bytes) {
				sb.append(String.format("%02x", b));
			}
		}
		return sb.toString();
	}
}
