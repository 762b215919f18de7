/*
 * Carries one revoked certificate's serial, revocation time and reason code for use in a CRL.
 */
package ptca;

import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Date;

public class RevokedInfo {
	// CRL Reason
	public static final int unspecified = 0;
    /**
     * The codes follow X.509 CRLReason numbering, where 7 is unassigned; no constant is defined
     * for 8.
     */
    public static final int keyCompromise = 1;
    public static final int	caCompromise = 2;
    public static final int	affiliationChanged = 3;
    public static final int	superseded = 4;
    public static final int	cessationOfOperation = 5;
    public static final int	certificateHold = 6;
    public static final int	privilegeWithdrawn = 9;
    public static final int aACompromise = 10;

	private BigInteger serial;
	private Date revocationTime;
	private int reason;

	public RevokedInfo(BigInteger serial,
			Date revocationTime, int reason) {
		this.serial = serial;
		this.revocationTime = revocationTime;
		this.reason = reason;
	}
	
	/**
	 * For example, (42L, ts, "1") gives serial 42 and reason keyCompromise. A non-numeric reason
	 * throws NumberFormatException, and a null serial fails on unboxing.
	 */
	public RevokedInfo(Long serial,
			Timestamp revocationTime, String reason) {
		this.serial = BigInteger.valueOf(serial);
		this.revocationTime = revocationTime;
		this.reason = Integer.valueOf(reason);
	}

	public BigInteger getSerial(){
		return serial;
	}
	
	public Date getRevocationTime(){
		return revocationTime;
	}
	
	public int getReason(){
		return reason;
	}
}
