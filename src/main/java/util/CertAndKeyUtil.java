/*
 * Reads subject name attributes out of X.509 certificates, parses certificates and public or
 * private keys from their encodings, and names a default signature algorithm for a key algorithm.
 * Attribute lookups go through Bouncy Castle's X509Principal and return the matching values joined
 * by commas. Key parsing builds the project's own key classes for KCDSA1, ECKCDSA and RSAPSS and
 * hands every other algorithm name to a Bouncy Castle KeyFactory. Certificate and key parsing
 * print the stack trace of a caught failure and return null, so callers must check for null.
 */
package util;

import common.key.EckcdsaPrivateKey;
import common.key.EckcdsaPublicKey;
import common.key.Kcdsa1PrivateKey;
import common.key.Kcdsa1PublicKey;
import common.key.RsaPssPrivateKey;
import common.key.RsaPssPublicKey;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;

import ptca.PTAlgorithmIdentifier;

public class CertAndKeyUtil {
    
    /**
     * Maps dotted attribute OIDs to the short keywords that getDN(X500Principal) prints in place
     * of the OID, for example 1.2.840.113549.1.9.1 is written as e=... rather than as its dotted
     * form.
     */
    private static final Map<String, String> oidMapForDn = new HashMap<String,String>() {
	 {

		 put ("2.5.4.3", "cn");
		 put ("2.5.4.4", "sn");
		 put ("2.5.4.6", "c");
		 put ("2.5.4.7", "l");
		 put ("2.5.4.8", "st");
		 put ("2.5.4.9", "street");
		 put ("2.5.4.10", "o");
		 put ("2.5.4.11", "ou");
		 put ("2.5.4.12", "title");
		 put ("2.5.4.42", "givenname");
		 put ("2.5.4.43", "initials");
		 put ("0.9.2342.19200300.100.1.25", "dc");
		 put ("1.2.840.113549.1.9.1", "e");
	 }
    };
    public static String getCertC(X509Certificate cert) {
        return getDN(cert, X509Name.C);
    }

    public static String getCertOU(X509Certificate cert) {
        return getDN(cert, X509Name.OU);
    }

    public static String getCertO(X509Certificate cert) {
        return getDN(cert, X509Name.O);
    }

    public static String getCertCN(X509Certificate cert) {
        return getDN(cert, X509Name.CN);
    }

    public static String getCertDC(X509Certificate cert) {
        return getDN(cert, X509Name.DC);
    }

    public static String getCertL(X509Certificate cert) {
	return getDN(cert, X509Name.L);
    }

    public static String getDN( X500Principal name ) 
    {
    	    // getName with a keyword map adds the mapped OIDs to the RFC 2253 keywords, so only
    	    // attributes absent from both are printed as dotted OIDs.
    	    return name.getName( "RFC2253" , oidMapForDn);	
    }
    
    
    private static String getDN(X509Certificate cert, ASN1ObjectIdentifier attributeType) {

    	// Stays empty when reading the principal throws, so a caller gets "" for an unreadable
    	// certificate but null for a missing attribute.
    	String value = "";
		
    	try {
		    
    		X509Principal	principal = PrincipalUtil.getSubjectX509Principal(cert);
			Vector values = principal.getValues(attributeType);
			
			// Returns null when the subject has no such attribute; otherwise the values are joined
			// in order, so two OU values A and B give "A,B".
			if (values.size() > 0) {

			    // join all values of the attribute with commas
			    for ( int i = 0 ; i < values.size() ; i ++ ) {

				value = value + values.get(i) + ",";
			    }
			    
			    // Drops the trailing comma added by the loop; this cannot underflow because this
			    // branch has at least one value.
			    value = value.substring(0,value.length()-1);
				
				return value;
			} else {
				return null;
			}
		    

		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		
    	return value;
        
    }

    
    public static X509Certificate BytearrayToX509Certificate(InputStream inputStream) {
        try {
            // Asks for the provider named "BC", which must already be registered or
            // NoSuchProviderException is caught here and null is returned.
            CertificateFactory certFact = CertificateFactory.getInstance("X.509","BC");
            // Reads a single certificate from the stream; the stream is not closed here, so the
            // caller owns it.
            return (X509Certificate) certFact.generateCertificate(inputStream);

        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException nspe) {
            nspe.printStackTrace();
        }
        return null;
    }
    
    public static PublicKey BytearrayToPublicKey(X509CertificateHolder certHolder) throws IOException {
    	// Passes the whole DER-encoded SubjectPublicKeyInfo together with the algorithm name that
    	// PTAlgorithmIdentifier gives for its algorithm OID.
    	return BytearrayToPublicKey(certHolder.getSubjectPublicKeyInfo().getEncoded(),PTAlgorithmIdentifier.getKeyAlgorithmName(certHolder.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().getId()));
    }
    
    public static PublicKey BytearrayToPublicKey(byte[] pubKeyBytes, String algString) {
        try {
        	// Names match case-insensitively; a null algString throws NullPointerException, which
        	// none of the catch clauses below handles.
        	if (algString.equalsIgnoreCase("KCDSA1")){
        		return new Kcdsa1PublicKey(pubKeyBytes);
        	} else if (algString.equalsIgnoreCase("ECKCDSA")){
        		return new EckcdsaPublicKey(pubKeyBytes);
        	} else if (algString.equalsIgnoreCase("RSAPSS")){
        		return new RsaPssPublicKey(pubKeyBytes);
        	} else {
	            KeyFactory kf = KeyFactory.getInstance(algString, "BC");
	            // Every other name is treated as a JCA algorithm, and the bytes must be an X.509
	            // SubjectPublicKeyInfo.
	            return kf.generatePublic(new X509EncodedKeySpec(pubKeyBytes));
        	}
            
        } catch(NoSuchAlgorithmException nsae){
            nsae.printStackTrace();
        } catch(NoSuchProviderException nspe){
            nspe.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
        
    }
    
    public static PrivateKey BytearrayToPrivateKey(byte[] priKeyBytes, String algString) {
        try {
        	if (algString.equalsIgnoreCase("KCDSA1")){
        		return new Kcdsa1PrivateKey(priKeyBytes);
        	} else if (algString.equalsIgnoreCase("ECKCDSA")){
        		return new EckcdsaPrivateKey(priKeyBytes);
        	} else if (algString.equalsIgnoreCase("RSAPSS")){
        		return new RsaPssPrivateKey(priKeyBytes);
        	} else {
	            // Non-custom names require PKCS#8-encoded bytes.
	            KeyFactory kf = KeyFactory.getInstance(algString, "BC");
	            return kf.generatePrivate(new PKCS8EncodedKeySpec(priKeyBytes));
        	}
            
        } catch(Exception e){
            e.printStackTrace();
        }
        
        return null;
    }

    public static String getDefaultSignAlgo(String keyAlgo) {
        String signAlgo = "";
        
        // Matching here is exact and case-sensitive, unlike the converters above; "EC" and "ECDSA"
        // share one result, and an unlisted name returns "".
        if(keyAlgo.equals("RSA")){
            signAlgo = "SHA256withRSA";
        }else if(keyAlgo.equals("EC") || keyAlgo.equals("ECDSA")){
            signAlgo = "SHA256withECDSA";
        }else if(keyAlgo.equals("KCDSA1")){
            signAlgo = "SHA1withKCDSA1";
        }else if(keyAlgo.equals("RSAPSS")){
            signAlgo = "SHA256withRSAPSS";
        }else if(keyAlgo.equals("ECKCDSA")){
            signAlgo = "SHA256withECKCDSA";
		}
        
        return signAlgo;
    }
    
}
