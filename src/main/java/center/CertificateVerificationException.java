/*
 * Checked exception whose only content is the message handed to Exception.
 */
package center;

public class CertificateVerificationException extends Exception{
	
	public CertificateVerificationException(String msg){
		super(msg);
	}

}
