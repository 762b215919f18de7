/*
 * Wraps a JNA pointer to a native public-key context and encodes it through the CisJna singleton,
 * either as the bare key or as key info with optional parameters.
 */
package common.cis;

import com.sun.jna.Pointer;

public class CisPublicKey {
	private Pointer cisContext;
	
	public CisPublicKey(Pointer cisContext) {
		this.cisContext = cisContext;
	}
	
	public Pointer getCisContext() {
		return this.cisContext;
	}
	
	public byte[] encode() {
		return CisJna.getInstance().encodePublicKey( this.cisContext );
	}
	
	public byte[] encodeInfo() {
		return CisJna.getInstance().encodePublicKeyInfo( this.cisContext, null );
	}
	
	public byte[] encodeInfo(CisParam param) {
		return CisJna.getInstance().encodePublicKeyInfo( this.cisContext, param.getCisContext() );
	}

}
