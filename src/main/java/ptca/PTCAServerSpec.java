/*
 * Issues X.509 certificates from PKCS#10 requests and builds CRLs, drawing the CA certificate,
 * serial, policy and crypto session from the CAContext a subclass returns. Issuing checks the
 * request's own signature and takes its first CN. It then asks the context for a policy and fills
 * a v3 builder with that policy's dates, subject suffix and enabled extensions. Both paths sign
 * through the context's crypto session via CASigner.
 */
package ptca;

import common.CrlBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509ExtensionUtils;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.ContentVerifier;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCSException;

public abstract class PTCAServerSpec
{
    /**
     * Called again at each step, so the certificate, serial, policy and session come from whatever
     * context the subclass returns at that moment.
     */
    public abstract CAContext getContext();

    private ContentSigner getContentSigner(AlgorithmIdentifier algoId)
    {
        return new CASigner(getContext().getCryptoSession(), algoId);
    }

    private ContentVerifier getContentVerifier(AlgorithmIdentifier algoId)
    {
        return new CAVerifier(getContext().getCryptoSession(), algoId);
    }

    /**
     * Parses the context's DER bytes; the CA subject, public key info, issuer and serial used
     * below all come from this holder.
     */
    private X509CertificateHolder getResolvedCACertificate() 
    		throws CertificateException, NoSuchProviderException, IOException
    {
        return new X509CertificateHolder(getContext().getCACertificate());
    }

    //PKCS10 Bytes를 가지고 X509 인증서 발급
    public byte[] issueCertificate(byte[] pkcs10Bytes) 
    		throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, 
    		SignatureException, CertificateException, IOException
    {
        PKCS10CertificationRequest pkcs10 = new PKCS10CertificationRequest(pkcs10Bytes);
        
        try {
			// Proof of possession: the request is checked against the public key it carries. A bad
			// signature, an unsupported algorithm and a parse error all surface as
			// SignatureException.
			if(!pkcs10.isSignatureValid(new JcaContentVerifierProviderBuilder()
					.setProvider("BC").build(pkcs10.getSubjectPublicKeyInfo())))
				throw new SignatureException("PKCS10 Verify Failed");
		} catch (OperatorCreationException e) {
			throw new SignatureException(e);
		} catch (PKCSException e) {
			throw new SignatureException(e);
		}
        
        // Only the first value of the first CN RDN is used, so the request must carry a CN or the
        // array index fails here.
        org.bouncycastle.asn1.ASN1Encodable subjectCNValue = pkcs10.getSubject().getRDNs(
        		X509ObjectIdentifiers.commonName)[0].getFirst().getValue();
        String subjectCN = subjectCNValue.toString();
        
        // The context decides which policy applies; the CN travels inside the DefaultPolicy id.
        CertificateIssuePolicy issuePolicy = 
        		getContext().getIssuePolicy(new DefaultPolicy(subjectCN));

        X509CertificateHolder caCertificate = getResolvedCACertificate();
        X500Name issuerName = caCertificate.getSubject();
        // The serial is read with issueCertificateSerial, which does not advance it. The subject
        // below is "cn=" plus the CN escaped by IETFUtils, then "," and the policy's base name.
        // For example, a CN of "Web, Ops" becomes "cn=Web\, Ops" and stays a single RDN.
        BigInteger issueSerial = getContext().issueCertificateSerial();

        // Create v3 Certificate Generator
        X509v3CertificateBuilder certBuilder = new X509v3CertificateBuilder(
        		issuerName, issueSerial, 
        		issuePolicy.getNotBefore(),
        		issuePolicy.getNotAfter(), 
        		new X500Name(RFC4519Style.INSTANCE, "cn="
        				+ IETFUtils.valueToString(subjectCNValue) + "," + issuePolicy.getSubjectBaseName()),
        		pkcs10.getSubjectPublicKeyInfo());

        // Extensions --------------------------

        X509ExtensionUtils extUtils = new BcX509ExtensionUtils();
        //authorityKeyIdentifier
        if (issuePolicy.ext_authorityKeyIdentifier()) {
            // The key id comes from the CA public key, and the CA certificate's issuer name and
            // serial are added. This lets a verifier match the CA certificate either by key or by
            // issuer and serial.
            certBuilder.addExtension(Extension.authorityKeyIdentifier,
                    false,
                    extUtils.createAuthorityKeyIdentifier(
                    		caCertificate.getSubjectPublicKeyInfo(),
                    		new GeneralNames(new GeneralName(caCertificate.getIssuer())),
                    		caCertificate.getSerialNumber()));
        }

      //subjectKeyIdentifier 로 표출되는 부분이 x509v3 extension에서 SKI 로 표출됨
        if (issuePolicy.ext_subjectKeyIdentifier()) {
            // The identifier is derived from the requester's public key, not the CA's.
            certBuilder.addExtension(Extension.subjectKeyIdentifier,
                    false,
                    extUtils.createSubjectKeyIdentifier(pkcs10.getSubjectPublicKeyInfo()));
        }

        // -1 switches the extension off. Any other value is a KeyUsage bit mask, for example 128
        // for digitalSignature, and is marked critical.
        if (issuePolicy.ext_keyUsage() != -1) {
            certBuilder.addExtension(Extension.keyUsage,
                    true,
                    new org.bouncycastle.asn1.x509.KeyUsage(issuePolicy.ext_keyUsage()));
        }
        
        // A null array omits the extension; a non-null array is added non-critical.
        if (issuePolicy.ext_extendedKeyUsage() != null) {
            certBuilder.addExtension(Extension.extendedKeyUsage
                    , false
                    , new ExtendedKeyUsage(issuePolicy.ext_extendedKeyUsage()));
        }

        //ext_CRLDistributionPoint 로 표출되는 부분이 x509 v3 extension에서 CDP로 표출됨
        if (issuePolicy.ext_CRLDistributionPoint() != null) {
        	// The policy string is used as a URI inside a single distribution point that has no
        	// reason flags and no CRL issuer.
        	GeneralName gn = new GeneralName(GeneralName.uniformResourceIdentifier, issuePolicy.ext_CRLDistributionPoint());
        	GeneralNames gns = new GeneralNames(gn);
        	DistributionPointName dpn = new DistributionPointName(gns);
        	DistributionPoint distp = new DistributionPoint(dpn, null, null);
            certBuilder.addExtension(Extension.cRLDistributionPoints,
            		false,
            		new CRLDistPoint(new DistributionPoint[]{distp}));
        }
        
        //SIGN ALGORITHM
        CertificateFactory certFact = CertificateFactory.getInstance("X.509", "BC");
        // The CA certificate is parsed again with JCA to get the key algorithm name, such as "RSA"
        // or "EC", in the form getCrlSignAlgo compares against.
        InputStream inputStream = new ByteArrayInputStream(getContext().getCACertificate());
        X509Certificate caCert = (X509Certificate)certFact.
        		generateCertificate(inputStream);
        
        System.out.println("ca pubkey Algorithm : " + caCert.getPublicKey().getAlgorithm());
        System.out.println("PKCS10 signAlgoritm : " + pkcs10.getSignatureAlgorithm().toString());
    	System.out.println("test : " + caCert.getSigAlgName());
    	String signAlgo = null;
    	
        // With no algorithm named by the policy, an RSA CA key gives SHA256withRSA and an EC key
        // gives SHA256withECDSA. Any other key type gives an empty string here too.
        if(issuePolicy.getSignAlgo().isEmpty()){        	
        	signAlgo = getCrlSignAlgo(caCert.getPublicKey().getAlgorithm());
        }
        else{
        	signAlgo = issuePolicy.getSignAlgo();
        }
        
        // The algorithm name is turned into an identifier, and CASigner signs the certificate body
        // through the context's crypto session.
        X509CertificateHolder certHolder =
                certBuilder.build(new CASigner(getContext().getCryptoSession(),
                		PTAlgorithmIdentifier.getAlgorithmIdentifier(signAlgo)));
        
        return certHolder.getEncoded();
    }

    // CRL 은 CA 키에 맞는 SHA256 알고리즘(RSA 는 SHA256withRSA, EC 는 SHA256withECDSA)으로 서명한다.
    public byte[] generateCRL(Date thisUpdate, Date nextUpdate, 
    		ArrayList<RevokedInfo> revokedInfos) 
    				throws CertificateException, NoSuchProviderException, 
    				IOException, CRLException {
        // The CRL issuer is the CA certificate's subject.
        X509CertificateHolder caCertificate = getResolvedCACertificate();
        
        // The algorithm is derived in steps: CA key OID from the certificate, then key name, then
        // default algorithm name, then identifier, then content signer.
        X509CRL crl = new CrlBuilder(caCertificate.getSubject())
                .setNextUpdate(nextUpdate)
                .setThisUpdate(thisUpdate)
                .addRevokedCertificates(revokedInfos)
                .build(getContentSigner(PTAlgorithmIdentifier.getAlgorithmIdentifier(getCrlSignAlgo(
                		PTAlgorithmIdentifier.getKeyAlgorithmName(caCertificate.getSubjectPublicKeyInfo()
                				.getAlgorithm().getAlgorithm().getId())))));
        return crl.getEncoded();
    }

    /**
     * caKey Algorithm 을 기반으로 기본 서명 알고리즘 결정
     * @param CAKeyAlgo
     * @return signAlgo (서명 알고리즘)
     */
    private static String getCrlSignAlgo(String CAKeyAlgo) {
    	// issueCertificate uses this when the policy names no algorithm, and generateCRL always.
    	// Any key type other than RSA or EC gives an empty string.
    	String signAlgo = "";
    	// The comparison is case-sensitive, so "rsa" or "ec" falls through to the empty string.
    	if(CAKeyAlgo.equals("RSA")){ 
    		signAlgo = "SHA256withRSA"; 
    	}
    	else if (CAKeyAlgo.equals("EC")){
    		signAlgo = "SHA256withECDSA"; 
    	}
    	
		return signAlgo;
	}

}
