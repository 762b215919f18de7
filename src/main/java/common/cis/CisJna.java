/*
 * Wraps two native crypto libraries through JNA to create, generate, encode, password-protect,
 * sign with and verify public-key material, and to check OCSP responses. The private constructor,
 * run once through the lazy holder behind getInstance, initializes the native module and resolves
 * global descriptor symbols into CisSymbol. Every other method depends on those symbols. Keys,
 * parameters and ASN objects are native handles that callers create and must release through the
 * matching delete method. Encoded results come back as native ASN buffers, and getByteFromAsnBuf
 * copies each one into a Java array and then frees it.
 */
package common.cis;

import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.PointerByReference;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

/**
 * Public entry point that moves DER bytes into native ASN objects and back out again. It frees the
 * intermediate native objects in each method before returning.
 */
public class CisJna {
    //salt 는 암호화할 때마다 새로 뽑는다
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Salt length in bytes; the same value sizes the salt array and is passed as its length
     * argument, so the two always agree.
     */
    private static final int SALT_LEN = 8;
    /**
     * PBE iteration count passed unchanged to the native PKCS #8 encryption call for every
     * encrypted private key.
     */
    private static final int ITERATION = 1353;
    /**
     * Set only after every symbol has been resolved, so a later construction skips the lookups;
     * volatile makes the flag visible across threads.
     */
    private static volatile boolean isLibraryLoaded = false;

    /**
     * Each constant maps to one native hash descriptor through getDescriptor(HashAlgorithm), and
     * sign and verify pass that descriptor on.
     */
    public enum HashAlgorithm {
        SHA1,
        SHA224,
        SHA256,
        SHA384,
        SHA512
    }

    /**
     * Selects the native algorithm descriptor for new keys and parameters. RSA and RSA15 resolve
     * to symbols in cis_ce; the other three resolve to symbols in cis_cc.
     */
    public enum PublicKeyAlgorithm {
        RSA,
        RSA15,
        KCDSA,
        ECDSA,
        ECKCDSA
    }

    /**
     * Each constant carries a native curve code. createParam passes it as the first GenParam size
     * argument, with 0 as the second.
     */
    public enum EcCurve {
        P192(118554816),
        P224(85000416),
        P256(118554880),
        P384(85000576),
        P521(85000713),
        B163(85065891),
        B233(85065961),
        B283(85066011),
        B409(85066137),
        B571(85066299),
        K163(86114467),
        K233(86114537),
        K283(86114587),
        K409(86114713),
        K571(86114875),
        P256K1(52494592),
        BPP256R1(135332096),
        BPP384R1(135332224);

        private final int code;

        EcCurve(int code) {
            this.code = code;
        }

        public int code() {
            return this.code;
        }
    }

    /**
     * Declares no methods; creating INSTANCE loads cis_cc so the constructor can read its global
     * variables.
     */
    interface CIS_CC extends Library {
        CIS_CC INSTANCE = Native.loadLibrary("cis_cc-3.3", CIS_CC.class);
    }

    /**
     * Native entry points of cis_ce. Most return opaque pointers that must be freed with the
     * matching Del or ASN_Delete call.
     */
    interface CIS_CE extends Library {
        CIS_CE INSTANCE = Native.loadLibrary("cis_ce-3.3", CIS_CE.class);

        /**
         * The constructor treats 0 as success and any other value as failure.
         */
        int PCIS_CE_Initialize(int flag);

        Pointer PCIS_CE_PKCRYPT_NewPriKey(final Pointer pCisPubalgoDescriptor);

        Pointer PCIS_CE_PKCRYPT_NewPubKey(final Pointer pCisPubalgoDescriptor);

        Pointer PCIS_CE_PKCRYPT_NewParam(final Pointer pCisPubalgoDescriptor);

        /**
         * For EC parameters nP carries a curve code and nQ is 0; otherwise the two values are the
         * bit lengths given to createParam(pubKeyAlg, pLen, qLen).
         */
        int PCIS_CE_PKCRYPT_GenParam(final Pointer pCisPubalgoParam, int nP, int nQ);

        /**
         * Either pass a parameter pointer with nParam 0, or pass null with a bit length in nParam;
         * the two generateKeyPair overloads follow these two forms.
         */
        int PCIS_CE_PKCRYPT_GenKey(final Pointer pPriKey, final Pointer pPubKey, final Pointer pCisPubalgoParam, int nParam);

        void PCIS_CE_PKCRYPT_DelPubKey(final Pointer pPubKey);

        void PCIS_CE_PKCRYPT_DelPriKey(final Pointer pPriKey);

        void PCIS_CE_PKCRYPT_DelParam(final Pointer pCisPubalgoParam);

        Pointer PublicKey_Encode(final Pointer pPubKey);

        Pointer PrivateKey_Encode_EC(final Pointer pPriKey, final Pointer pPubKey, final Pointer pCisPubalgoParam);

        Pointer PrivateKey_Encode(final Pointer pPriKey);

        /**
         * 공개키와 공개키 파라미터로 공개키정보를 생성
         *
         * @param pPubKey 공개키 pointer
         * @param pPubKeyParam 공개키 파라미터 pointer
         * @return 공개키정보 ASN 객체
         */
        Pointer PublicKeyInfo_New(final Pointer pPubKey, final Pointer pPubKeyParam);

        /**
         * 개인키와 개인키 파라미터로 개인키정보를 생성
         *
         * @param pPriKey 개인키 pointer
         * @param pPubKey 공개키 pointer
         * @param pPriKeyParam 개인키 파라미터 pointer
         * @return 개인키정보 ASN 객체
         */
        Pointer PrivateKeyInfo_New_EC(final Pointer pPriKey, final Pointer pPubKey, final Pointer pPriKeyParam);

        Pointer PrivateKeyInfo_New(final Pointer pPriKey, final Pointer pPriKeyParam);

        /**
         * The returned key is the private key, and the key's parameters are written into the out
         * reference. The caller owns both.
         */
        Pointer PKCryptPriKey_New(final PointerByReference ppPriKeyParam, final Pointer pPrivateKeyInfoAsn);

        Pointer PKCryptPubKey_New(final PointerByReference ppPubKeyParam, final Pointer pPublicKeyInfoAsn);

        Pointer PrivateKey_Decode_EC(final Pointer pPriKeyAsn, int nPriKeyAlgId, final PointerByReference ppParam, final PointerByReference ppPubKeyAsnBuf);

        Pointer PrivateKey_Decode(final ASNBuf.ByReference pPrivateKeyInfoAsnBuf, int nPriKeyAlgID);

        Pointer PublicKey_Decode(final ASNBuf.ByReference pPublicKeyInfoAsnBuf, int nPubKeyAlgId);

        Pointer PublicKey_Decode_EC(final ASNBuf.ByReference pPublicKeyAsnBuf, int nPubKeyAlgID, final Pointer pCisPubalgoParam);

        Pointer ASN_EncodeDER(final Pointer pASNObject);

        //Encrypted PrivateKeyInfo (PKCS #8) 생성
        int PIEX_GenEPKInfoAsnFromPKInfo(PointerByReference encryptKeyInfoAsn, final Pointer privateKeyInfoAsn, int pbeEncAlgId, final String passwd, final byte[] saltValue, int saltLen, int iter);

        //Encrypted PrivateKeyInfo (PKCS #8) 복호화
        int PIEX_GetPKInfoFromEPKInfoAsn(PointerByReference privateKeyInfoAsn, final Pointer encryptKeyInfoAsn, final String passwd);

        /**
         * The descriptor picks the ASN.1 type used to parse the DER bytes in pDerBuf. Every caller
         * here passes 0 for nTagin.
         */
        Pointer ASNSeq_New(final Pointer pASNSeqDescriptor, final CIS_CE.ASNBuf.ByReference pDerBuf, int nTagin);

        int PCIS_CE_PKCRYPT_Verify(final Pointer pBlock, final byte[] pMsg, int nMsgSize, final Pointer pCisPubKey,
                                   final Pointer pCisPubalgoParam, final Pointer pCisSigAlgoDescriptor, final Pointer pSignAlgoDescriptor);

        int PCIS_CE_PKCRYPT_Sign(final Pointer pBlock, final byte[] pData, int nDataLen, final Pointer pCisPriKey,
                                 final Pointer pCisPubalgoParam, final Pointer pCisSigAlgoDescriptor, final Pointer pSignAlgoDescriptor);

        Pointer OCSP_GetBasicOCSPResponse(final Pointer pOCSPResponseAsn);

        Pointer OCSP_GetResponderCert(final Pointer pBasicOCSPResponseAsn);

        int OCSP_VerifyBasicResponse(final Pointer pBasicOCSPResponseAsn, final Pointer pSignerCertAsn, final Pointer pTAStore, final char[] pNonce, int nNonceLen);

        Pointer Sig_Encode(final Pointer pBlock);

        int Sig_Decode(final Pointer pBlock, final CIS_CE.ASNBuf.ByReference pEncoded, int nEncLen);

        int AlgDesc_GetPKAlgNid(final Pointer pAlgDesc);

        void ASN_Delete(final Pointer pASNObj);

        void _ASNBuf_Del(final Pointer pASNBuf);

        /**
         * JNA mapping of the native ASN buffer. getFieldOrder must match the native field order
         * exactly, or data, len and index are read from the wrong offsets.
         */
        class ASNBuf extends Structure {

            public static class ByReference extends ASNBuf implements Structure
            .ByReference {}

            protected List<String> getFieldOrder() {
                return Arrays.asList("data", "len", "index");
            }

            public Pointer data;
            public int len;
            public int index;

            public ASNBuf() {}

            /**
             * Wraps native memory and reads it right away, so the fields hold a snapshot taken at
             * construction time.
             */
            public ASNBuf(Pointer p) {
                super(p);
                read();
            }
        }
    }

    /**
     * Global descriptor addresses resolved once by the constructor. They stay null if module
     * initialization fails.
     */
    private static class CisSymbol {
        static Pointer popsha1;
        static Pointer pcis_sha224;
        static Pointer pcis_sha256;
        static Pointer pcis_sha384;
        static Pointer pcis_sha512;
        static Pointer pcis_rsa;
        static Pointer pcis_kcdsa;
        static Pointer poprsa15;
        static Pointer pcis_ecdsa;
        static Pointer pcis_eckcdsa;
        static Pointer pcis_ce_rsa;
        static Pointer pcis_ce_poprsa15;
        static Pointer AD_EncryptedPrivateKeyInfo;
        static Pointer AD_PrivateKeyInfo;
        static Pointer AD_SubjectPublicKeyInfo;
        static Pointer AD_OCSPResponse;
        /**
         * Optional native free routine; it is null when the library does not export it.
         */
        static Function _ASNBuf_Del;
    }

    /**
     * Returns null for a null-free switch fall-through only. Before the constructor succeeds,
     * every case also yields null because the symbols have not been resolved yet.
     */
    private static Pointer getDescriptor(PublicKeyAlgorithm pubKeyAlg) {
        switch (pubKeyAlg) {
            case RSA:
                return CisSymbol.pcis_ce_rsa;
            case RSA15:
                return CisSymbol.pcis_ce_poprsa15;
            case KCDSA:
                return CisSymbol.pcis_kcdsa;
            case ECDSA:
                return CisSymbol.pcis_ecdsa;
            case ECKCDSA:
                return CisSymbol.pcis_eckcdsa;
            default:
                return null;
        }
    }

    /**
     * Maps a hash enum to its resolved cis_cc descriptor pointer, which is handed to the native
     * Sign and Verify calls.
     */
    private static Pointer getDescriptor(HashAlgorithm hashAlg) {
        switch (hashAlg) {
            case SHA1:
                return CisSymbol.popsha1;
            case SHA224:
                return CisSymbol.pcis_sha224;
            case SHA256:
                return CisSymbol.pcis_sha256;
            case SHA384:
                return CisSymbol.pcis_sha384;
            case SHA512:
                return CisSymbol.pcis_sha512;
            default:
                return null;
        }
    }

    /**
     * Holder idiom: the JVM builds instance on the first getInstance call, and class
     * initialization ensures it is built only once even under concurrent calls.
     */
    private static class Singleton {
        private static final CisJna instance = new CisJna();
    }

    public static CisJna getInstance() {
        return Singleton.instance;
    }

    /**
     * Runs native initialization first; symbol lookups happen only when it returns 0.
     */
    private CisJna() {
        int result = initializeModule();
        if (result != 0) {
            System.err.println("[FAILED] cis initialize() returns " + result);
            // Returns without resolving any symbols, so every descriptor lookup afterwards yields
            // null.
            return;
        }

        if (!isLibraryLoaded) {
            NativeLibrary cis_cc = NativeLibrary.getInstance("cis_cc-3.3");
            CisSymbol.popsha1 = cis_cc.getGlobalVariableAddress("popsha1");
            CisSymbol.pcis_sha224 = cis_cc.getGlobalVariableAddress("pcis_sha224");
            CisSymbol.pcis_sha256 = cis_cc.getGlobalVariableAddress("pcis_sha256");
            CisSymbol.pcis_sha384 = cis_cc.getGlobalVariableAddress("pcis_sha384");
            CisSymbol.pcis_sha512 = cis_cc.getGlobalVariableAddress("pcis_sha512");
            CisSymbol.pcis_rsa = cis_cc.getGlobalVariableAddress("pcis_rsa");
            CisSymbol.pcis_kcdsa = cis_cc.getGlobalVariableAddress("pcis_kcdsa");
            CisSymbol.poprsa15 = cis_cc.getGlobalVariableAddress("poprsa15");
            CisSymbol.pcis_ecdsa = cis_cc.getGlobalVariableAddress("pcis_ecdsa");
            CisSymbol.pcis_eckcdsa = cis_cc.getGlobalVariableAddress("pcis_eckcdsa");
            NativeLibrary cis_ce = NativeLibrary.getInstance("cis_ce-3.3");
            CisSymbol.pcis_ce_rsa = cis_ce.getGlobalVariableAddress("pcis_ce_rsa");
            CisSymbol.pcis_ce_poprsa15 = cis_ce.getGlobalVariableAddress("pcis_ce_poprsa15");
            CisSymbol.AD_EncryptedPrivateKeyInfo = cis_ce.getGlobalVariableAddress("AD_EncryptedPrivateKeyInfo");
            CisSymbol.AD_PrivateKeyInfo = cis_ce.getGlobalVariableAddress("AD_PrivateKeyInfo");
            CisSymbol.AD_SubjectPublicKeyInfo = cis_ce.getGlobalVariableAddress("AD_SubjectPublicKeyInfo");
            CisSymbol.AD_OCSPResponse = cis_ce.getGlobalVariableAddress("AD_OCSPResponse");

            // The absence of _ASNBuf_Del is tolerated; asnBufDel then falls back to Native.free.
            try {
                CisSymbol._ASNBuf_Del = cis_ce.getFunction("_ASNBuf_Del");
            } catch (UnsatisfiedLinkError e) {
                //Ignore
            }

            //라이브러리 인터페이스를 미리 로드함
            CIS_CE ce = CIS_CE.INSTANCE;
            CIS_CC cc = CIS_CC.INSTANCE;

            isLibraryLoaded = true;
        }
    }

    /**
     * Passes flag 0 and returns the native status code unchanged.
     */
    private int initializeModule() {
        return CIS_CE.INSTANCE.PCIS_CE_Initialize(0);
    }

    /**
     * Wraps a new, empty native public-key context. The caller must release it with
     * deletePublicKey.
     */
    public CisPublicKey createPublicKey(PublicKeyAlgorithm pubKeyAlg) {
        Pointer cisContext = CIS_CE.INSTANCE.PCIS_CE_PKCRYPT_NewPubKey(getDescriptor(pubKeyAlg));
        return new CisPublicKey(cisContext);
    }

    /**
     * Wraps a new, empty native private-key context. The caller must release it with
     * deletePrivateKey.
     */
    public CisPrivateKey createPrivateKey(PublicKeyAlgorithm pubKeyAlg) {
        Pointer cisContext = CIS_CE.INSTANCE.PCIS_CE_PKCRYPT_NewPriKey(getDescriptor(pubKeyAlg));
        return new CisPrivateKey(cisContext);
    }

    /**
     * Builds EC domain parameters for the chosen curve. On a nonzero GenParam status the context
     * is freed before null is returned, so no handle is leaked.
     */
    public CisParam createParam(PublicKeyAlgorithm pubKeyAlg, EcCurve curve) {
        Pointer cisContext = CIS_CE.INSTANCE.PCIS_CE_PKCRYPT_NewParam(getDescriptor(pubKeyAlg));

        int result = CIS_CE.INSTANCE.PCIS_CE_PKCRYPT_GenParam(cisContext, curve.code(), 0);
        if (result != 0) {
            System.err.println(" - [FAILED] PKCRYPT_GenParam() returns " + result);
            CIS_CE.INSTANCE.PCIS_CE_PKCRYPT_DelParam(cisContext);
            return null;
        }

        return new CisParam(cisContext);
    }

    /**
     * SubjectPublicKeyInfo(DER)로 부터 CIS 공개키 파라메터를 생성한다.
     * @param pubKeyInfo SubjectPublicKeyInfo{-- DER, sequence }
     * @return 공개키 파라메터
     */
    public CisParam getParamFromPubKeyInfo(byte[] pubKeyInfo) {
        //공개키정보로 부터 공개키 파라미터를 구함
        CIS_CE.ASNBuf.ByReference asnbuf = byteToAsnBuf(pubKeyInfo);
        // Parses the DER SubjectPublicKeyInfo into a native ASN object.
        Pointer publicKeyInfo = CIS_CE.INSTANCE.ASNSeq_New(CisSymbol.AD_SubjectPublicKeyInfo, asnbuf, 0);
        PointerByReference param = new PointerByReference();
        // A temporary key is built only to obtain its parameters through the out reference.
        Pointer pubKeyPointer = CIS_CE.INSTANCE.PKCryptPubKey_New(param, publicKeyInfo);

        // Only the temporary key and the ASN object are freed. The parameter object's ownership
        // passes to the returned CisParam, which the caller must release with deleteParam.
        CIS_CE.INSTANCE.PCIS_CE_PKCRYPT_DelPubKey(pubKeyPointer);
        CIS_CE.INSTANCE.ASN_Delete(publicKeyInfo);

        //공개키 파라미터
        return new CisParam(param.getValue());
    }

    /**
     * Same flow as the curve overload, but with explicit p and q sizes. It returns null and frees
     * the context when GenParam fails.
     */
    public CisParam createParam(PublicKeyAlgorithm pubKeyAlg, int pLen, int qLen) {
        Pointer cisContext = CIS_CE.INSTANCE.PCIS_CE_PKCRYPT_NewParam(getDescriptor(pubKeyAlg));
        int result = CIS_CE.INSTANCE.PCIS_CE_PKCRYPT_GenParam(cisContext, pLen, qLen);
        if (result != 0) {
            System.err.println(" - [FAILED] PKCRYPT_GenParam() returns " + result);
            CIS_CE.INSTANCE.PCIS_CE_PKCRYPT_DelParam(cisContext);
            return null;
        }
        return new CisParam(cisContext);
    }

    /**
     * Frees the native context held by the wrapper; the wrapper must not be used afterwards.
     */
    public void deletePublicKey(CisPublicKey pubKey) {
        CIS_CE.INSTANCE.PCIS_CE_PKCRYPT_DelPubKey(pubKey.getCisContext());
    }

    public void deletePrivateKey(CisPrivateKey priKey) {
        CIS_CE.INSTANCE.PCIS_CE_PKCRYPT_DelPriKey(priKey.getCisContext());
    }

    public void deleteParam(CisParam param) {
        CIS_CE.INSTANCE.PCIS_CE_PKCRYPT_DelParam(param.getCisContext());
    }

    /**
     * Uses precomputed parameters with nParam 0. It returns the native status, where 0 means the
     * two contexts are now filled.
     */
    public int generateKeyPair(CisPrivateKey priKey, CisPublicKey pubKey, CisParam ecParam) {
        return CIS_CE.INSTANCE.PCIS_CE_PKCRYPT_GenKey(priKey.getCisContext(), pubKey.getCisContext(), ecParam.getCisContext(), 0);
    }

    /**
     * Sends a null parameter pointer and puts the key size in nParam.
     */
    public int generateKeyPair(CisPrivateKey priKey, CisPublicKey pubKey, int bitLength) {
        return CIS_CE.INSTANCE.PCIS_CE_PKCRYPT_GenKey(priKey.getCisContext(), pubKey.getCisContext(), null, bitLength);
    }

    /**
     * Raw key encoding, not wrapped in a SubjectPublicKeyInfo; the native buffer is freed once it
     * has been copied.
     */
    byte[] encodePublicKey(Pointer pubKey) {
        Pointer encodedPubKey = CIS_CE.INSTANCE.PublicKey_Encode(pubKey);
        return getByteFromAsnBuf(encodedPubKey);
    }

    /**
     * Builds the info structure, DER-encodes it and copies the bytes out. The ASN object is
     * deleted only after the encoding has been copied.
     */
    byte[] encodePublicKeyInfo(Pointer pubKey, Pointer param) {
        Pointer pubKeyInfo = CIS_CE.INSTANCE.PublicKeyInfo_New(pubKey, param);
        Pointer encodedPubKeyInfo = CIS_CE.INSTANCE.ASN_EncodeDER(pubKeyInfo);
        byte[] pubKeyInfoBytes = getByteFromAsnBuf(encodedPubKeyInfo);
        CIS_CE.INSTANCE.ASN_Delete(pubKeyInfo);
        return pubKeyInfoBytes;
    }

    /**
     * EC private key encoding that needs the public key and the parameters as well as the private
     * key.
     */
    byte[] encodeEcPrivateKey(Pointer priKey, Pointer pubKey, Pointer param) {
        Pointer encodedPriKey = CIS_CE.INSTANCE.PrivateKey_Encode_EC(priKey, pubKey, param);
        return getByteFromAsnBuf(encodedPriKey);
    }

    /**
     * Builds an EC PrivateKeyInfo, DER-encodes and copies it, then deletes the ASN object.
     */
    byte[] encodeEcPrivateKeyInfo(Pointer priKey, Pointer pubKey, Pointer param) {
        Pointer priKeyInfo = CIS_CE.INSTANCE.PrivateKeyInfo_New_EC(priKey, pubKey, param);
        Pointer encodedPriKeyInfo = CIS_CE.INSTANCE.ASN_EncodeDER(priKeyInfo);
        byte[] priKeyBytes = getByteFromAsnBuf(encodedPriKeyInfo);
        CIS_CE.INSTANCE.ASN_Delete(priKeyInfo);
        return priKeyBytes;
    }

    /**
     * Builds an EC PrivateKeyInfo and encrypts it into PKCS #8 form. The info object is deleted
     * even when encryption returns null.
     */
    byte[] getEncryptedEcPrivateKeyInfo(Pointer priKey, Pointer pubKey, Pointer param, String passwd, int pbeEncAlg) {
        Pointer priKeyInfo = CIS_CE.INSTANCE.PrivateKeyInfo_New_EC(priKey, pubKey, param);
        byte[] encryptedPrivateKeyInfo = getEPKI(priKeyInfo, passwd, pbeEncAlg);
        CIS_CE.INSTANCE.ASN_Delete(priKeyInfo);
        return encryptedPrivateKeyInfo;
    }

    /**
     * Raw private key encoding, copied out of its native buffer and then freed.
     */
    byte[] encodePrivateKey(Pointer priKey) {
        Pointer encodedPriKey = CIS_CE.INSTANCE.PrivateKey_Encode(priKey);
        return getByteFromAsnBuf(encodedPriKey);
    }

    /**
     * Builds a PrivateKeyInfo with the given parameters, DER-encodes it, copies the bytes and
     * deletes the ASN object.
     */
    byte[] encodePrivateKeyInfo(Pointer priKey, Pointer param) {
        Pointer priKeyInfo = CIS_CE.INSTANCE.PrivateKeyInfo_New(priKey, param);
        Pointer encodedPriKeyInfo = CIS_CE.INSTANCE.ASN_EncodeDER(priKeyInfo);

        byte[] priKeyBytes = getByteFromAsnBuf(encodedPriKeyInfo);
        CIS_CE.INSTANCE.ASN_Delete(priKeyInfo);
        return priKeyBytes;
    }

    /**
     * Non-EC form, which builds the PrivateKeyInfo with a null parameter pointer.
     */
    byte[] getEncryptedPrivateKeyInfo(Pointer priKey, String passwd, int pbeEncAlg) {
        Pointer priKeyInfo = CIS_CE.INSTANCE.PrivateKeyInfo_New(priKey, null);
        byte[] encryptedPrivateKeyInfo = getEPKI(priKeyInfo, passwd, pbeEncAlg);
        CIS_CE.INSTANCE.ASN_Delete(priKeyInfo);
        return encryptedPrivateKeyInfo;
    }

    /**
     * Reads len bytes starting at index; for example, index 2 and len 5 copy bytes 2 to 6 of data.
     * The native buffer is freed afterwards, so encodedKey is invalid once this returns.
     */
    private byte[] getByteFromAsnBuf(Pointer encodedKey) {
        //받은 결과값(구조체)을 복사함
        CIS_CE.ASNBuf asnKey =  new CIS_CE.ASNBuf(encodedKey);

        //복사한 포인터에서 실제 데이터를 추출함
        byte[] keyBytes = asnKey.data.getByteArray(asnKey.index , asnKey.len);

        //포인터 메모리 해제
        asnBufDel(encodedKey);

        return keyBytes;
    }

    /**
     * Decrypts a DER EncryptedPrivateKeyInfo with the password and returns the DER PrivateKeyInfo,
     * or null when the native call reports a nonzero status.
     */
    public byte[] getPKI(byte[] epki, String passwd) {
        //인코딩된 키로 부터 ASN 생성
        CIS_CE.ASNBuf.ByReference asnbuf = byteToAsnBuf(epki);
        Pointer encryptPrivateKeyInfo = CIS_CE.INSTANCE.ASNSeq_New(CisSymbol.AD_EncryptedPrivateKeyInfo, asnbuf, 0);

        //ASN으로 부터 개인키정보를 생성
        PointerByReference priKeyInfo = new PointerByReference();
        int result = CIS_CE.INSTANCE.PIEX_GetPKInfoFromEPKInfoAsn(priKeyInfo, encryptPrivateKeyInfo, passwd);
        if (result != 0) {
            System.out.println("PIEX_GetPKInfoFromEPKInfoAsn : " + result);
            CIS_CE.INSTANCE.ASN_Delete(encryptPrivateKeyInfo);
            return null;
        }

        //개인키 DER로 인코딩
        Pointer privateKeyInfo = priKeyInfo.getValue();
        // Encoding must happen before privateKeyInfo is deleted, because it reads from that
        // object.
        Pointer asnEncodeDerPriKey = CIS_CE.INSTANCE.ASN_EncodeDER(privateKeyInfo);

        //사용이 끝난 메모리 해제
        CIS_CE.INSTANCE.ASN_Delete(privateKeyInfo);
        CIS_CE.INSTANCE.ASN_Delete(encryptPrivateKeyInfo);

        //인코딩된 포인터에서 바이트 추출
        return getByteFromAsnBuf(asnEncodeDerPriKey);
    }

    /**
     * Parses DER PrivateKeyInfo bytes, encrypts them and deletes the parsed object whatever the
     * outcome.
     */
    public byte[] getEPKI(byte[] pki, String passwd, int pbeEncAlg) {
        //인코딩된 키로 부터 ASN 생성
        CIS_CE.ASNBuf.ByReference asnbuf = byteToAsnBuf(pki);
        Pointer privateKeyInfo = CIS_CE.INSTANCE.ASNSeq_New(CisSymbol.AD_PrivateKeyInfo, asnbuf, 0);
        byte[] encryptedPriKeyBytes = getEPKI(privateKeyInfo, passwd, pbeEncAlg);
        CIS_CE.INSTANCE.ASN_Delete(privateKeyInfo);
        return encryptedPriKeyBytes;
    }

    /**
     * Draws a fresh random salt on every call, so encrypting the same key twice with the same
     * password gives different output. It returns null on a nonzero native status and leaves
     * priKeyInfo for the caller to delete.
     */
    private byte[] getEPKI(Pointer priKeyInfo, String passwd, int pbeEncAlg){
        //PKCS8으로 변환
        PointerByReference encryptPriKeyInfo = new PointerByReference();
        byte[] salt = new byte[SALT_LEN];
        RANDOM.nextBytes(salt);
        int result = CIS_CE.INSTANCE.PIEX_GenEPKInfoAsnFromPKInfo(encryptPriKeyInfo, priKeyInfo, pbeEncAlg, passwd, salt,
                SALT_LEN, ITERATION);

        if (result != 0) {
            System.out.println("PIEX_GenEPKInfoAsnFromPKInfo : " + result);
            return null;
        }

        //개인키 DER로 인코딩
        Pointer encryptedPrivateKeyInfo = encryptPriKeyInfo.getValue();
        Pointer asnEncodeDerPriKey = CIS_CE.INSTANCE.ASN_EncodeDER(encryptedPrivateKeyInfo);

        //사용이 끝난 메모리 해제
        CIS_CE.INSTANCE.ASN_Delete(encryptedPrivateKeyInfo);

        //인코딩된 포인터에서 바이트 추출
        return getByteFromAsnBuf(asnEncodeDerPriKey);
    }

    /**
     * Rebuilds the public key and its parameters from DER SubjectPublicKeyInfo, decodes the
     * signature into a native block and then verifies msg. It returns true only when both
     * Sig_Decode and Verify return 0.
     */
    public boolean verify(byte[] sign, byte[] msg, byte[] pubKey, HashAlgorithm hashAlg, int signAlg) {
        //인코딩된 공개키로 부터 ASN 생성
        CIS_CE.ASNBuf.ByReference asnbuf = byteToAsnBuf(pubKey);
        Pointer publicKeyInfo = CIS_CE.INSTANCE.ASNSeq_New(CisSymbol.AD_SubjectPublicKeyInfo, asnbuf, 0);

        //공개키 구조체 생성
        PointerByReference param = new PointerByReference();
        Pointer pubKeyPointer = CIS_CE.INSTANCE.PKCryptPubKey_New(param, publicKeyInfo);
        // The key and parameters are separate native objects, so the parsed info can be deleted
        // right away.
        CIS_CE.INSTANCE.ASN_Delete(publicKeyInfo);

        //서명정보를 디코딩할 수 있는 메모리 할당
        asnbuf = byteToAsnBuf(sign);
        // Java-owned native memory that JNA releases when the object is garbage collected, so it
        // needs no explicit free.
        Pointer signPointer = new Memory(1100);

        //디코딩
        int result = CIS_CE.INSTANCE.Sig_Decode(signPointer, asnbuf, signAlg);
        // On a decode failure the key and its parameters are freed before returning.
        if (result != 0) {
            System.out.println("Sig_Decode : " + result);
            CIS_CE.INSTANCE.PCIS_CE_PKCRYPT_DelPubKey(pubKeyPointer);
            CIS_CE.INSTANCE.PCIS_CE_PKCRYPT_DelParam(param.getValue());
            return false;
        }

        result = CIS_CE.INSTANCE.PCIS_CE_PKCRYPT_Verify(signPointer, msg, msg.length, pubKeyPointer, param.getValue(), getDescriptor(hashAlg), pubKeyPointer);

        //메모리 정리
        CIS_CE.INSTANCE.PCIS_CE_PKCRYPT_DelPubKey(pubKeyPointer);
        CIS_CE.INSTANCE.PCIS_CE_PKCRYPT_DelParam(param.getValue());

        if (result != 0) {
            System.out.println("PKCRYPT_Verify : " + result);
            return false;
        }

        return true;
    }

    /**
     * 바이트 배열을 16진수 문자열로 변환하는 메소드
     *
     * @param bytes 변환할 바이트 배열
     * @return 16진수 문자열
     */
    static String byteArrayToHex(byte[] bytes) {
        // Each byte is printed as two lowercase hex digits plus a space; for example, {0x0a,
        // (byte) 0xff} becomes "0a ff ", with a trailing space.
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x ", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Signs msg with the private key taken from DER PrivateKeyInfo and returns the DER-encoded
     * signature, or null on failure. pubKeyInfo may be null.
     */
    public byte[] sign(byte[] msg, byte[] priKeyInfo, byte[] pubKeyInfo, HashAlgorithm hashAlg) {
        //서명정보를 담을 메모리 할당
        Pointer signPointer = new Memory(1100);

        //인코딩된 개인키로 부터 ASN 생성
        CIS_CE.ASNBuf.ByReference asnbuf = byteToAsnBuf(priKeyInfo);
        Pointer privateKeyInfo = CIS_CE.INSTANCE.ASNSeq_New(CisSymbol.AD_PrivateKeyInfo, asnbuf, 0);

        //개인키 구조체 생성
        PointerByReference param = new PointerByReference();
        Pointer priKeyPointer = CIS_CE.INSTANCE.PKCryptPriKey_New(param, privateKeyInfo);
        CIS_CE.INSTANCE.ASN_Delete(privateKeyInfo);

        // Stays null when no public key info is given, and that null is what goes to the native
        // sign call.
        Pointer pubKey = null;
        if (pubKeyInfo != null){
            //공개키 구조체 생성
            asnbuf = byteToAsnBuf(pubKeyInfo);
            Pointer publicKeyInfo = CIS_CE.INSTANCE.ASNSeq_New(CisSymbol.AD_SubjectPublicKeyInfo, asnbuf, 0);
            PointerByReference pubKeyParam = null;
            pubKey = CIS_CE.INSTANCE.PKCryptPubKey_New(pubKeyParam, publicKeyInfo);
            CIS_CE.INSTANCE.ASN_Delete(publicKeyInfo);
        }

        //서명
        int result = CIS_CE.INSTANCE.PCIS_CE_PKCRYPT_Sign(signPointer, msg, msg.length, priKeyPointer, param.getValue(), getDescriptor(hashAlg), pubKey);

        //파라미터 삭제
        CIS_CE.INSTANCE.PCIS_CE_PKCRYPT_DelPriKey(priKeyPointer);
        CIS_CE.INSTANCE.PCIS_CE_PKCRYPT_DelParam(param.getValue());

        if (pubKey != null) {
            CIS_CE.INSTANCE.PCIS_CE_PKCRYPT_DelPubKey(pubKey);
        }

        if (result != 0) {
            System.out.println("PKCRYPT_Sign : " + result);
            return null;
        }

        //DER 인코딩
        Pointer sign = CIS_CE.INSTANCE.Sig_Encode(signPointer);
        if (sign == null) {
            System.out.println("Sig_Encode : null");
            return null;
        }

        //인코딩된 포인터에서 바이트 추출
        return getByteFromAsnBuf(sign);
    }

    /**
     * OCSP 응답의 서명과 nonce 를 검증한다.
     * @param trustedCert 신뢰하는 인증서(DER): 응답자 인증서가 이 인증서이거나 이 인증서가 발급한 OCSP 서명용 인증서여야 한다
     */
    public boolean verifyOCSP(byte[] ocspResponse, char[] nonce, byte[] trustedCert) {
        CIS_CE.ASNBuf.ByReference asnBuf = byteToAsnBuf(ocspResponse);
        Pointer ocspRsp = CIS_CE.INSTANCE.ASNSeq_New(CisSymbol.AD_OCSPResponse, asnBuf, 0);
        //OCSP 토큰 추출
        Pointer ocspBasicResp = CIS_CE.INSTANCE.OCSP_GetBasicOCSPResponse(ocspRsp);
        // The outer response is deleted right after the basic response is extracted; only
        // ocspBasicResp and ocspCert are freed from here on.
        CIS_CE.INSTANCE.ASN_Delete(ocspRsp);

        if (ocspBasicResp == null) {
            return false;
        }

        //OCSP 토큰으로 부터 인증서 추출
        Pointer ocspCert = CIS_CE.INSTANCE.OCSP_GetResponderCert(ocspBasicResp);

        if (ocspCert == null) {
            CIS_CE.INSTANCE.ASN_Delete(ocspBasicResp);
            return false;
        }

        //응답자 인증서 신뢰 확인
        if (!isTrustedResponder(getByteFromAsnBuf(CIS_CE.INSTANCE.ASN_EncodeDER(ocspCert)), trustedCert)) {
            CIS_CE.INSTANCE.ASN_Delete(ocspBasicResp);
            CIS_CE.INSTANCE.ASN_Delete(ocspCert);
            System.out.println("OCSP responder is not trusted");
            return false;
        }

        //서명 검증
        int result = CIS_CE.INSTANCE.OCSP_VerifyBasicResponse(ocspBasicResp, ocspCert, null, nonce, nonce.length);
        if (result != 0) {
            CIS_CE.INSTANCE.ASN_Delete(ocspBasicResp);
            CIS_CE.INSTANCE.ASN_Delete(ocspCert);
            System.out.println("OCSP_VerifyBasicResponse : " + result);
            return false;
        }

        CIS_CE.INSTANCE.ASN_Delete(ocspBasicResp);
        CIS_CE.INSTANCE.ASN_Delete(ocspCert);
        return true;
    }

    /**
     * 응답자 인증서가 신뢰하는 인증서 자신이거나, 신뢰하는 인증서가 발급하고 OCSP 서명 용도
     * (id-kp-OCSPSigning)를 가진 유효한 인증서인지 확인한다.
     */
    private static boolean isTrustedResponder(byte[] responderCert, byte[] trustedCert) {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate responder = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(responderCert));
            X509Certificate trusted = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(trustedCert));
            // A responder identical to the trusted certificate is accepted without any of the
            // checks below.
            if (responder.equals(trusted))
                return true;
            // Otherwise the responder must be signed by the trusted key and be inside its validity
            // period; either check throws when it fails.
            responder.verify(trusted.getPublicKey());
            responder.checkValidity();
            List<String> extendedKeyUsage = responder.getExtendedKeyUsage();
            // Also requires the issuer name to equal the trusted subject and the extended key
            // usage to include OCSP signing; a certificate without that extension yields null and
            // therefore false.
            return responder.getIssuerX500Principal().equals(trusted.getSubjectX500Principal())
                    && extendedKeyUsage != null && extendedKeyUsage.contains("1.3.6.1.5.5.7.3.9");
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * Copies data into newly allocated native memory and points a by-reference ASNBuf at it with
     * index 0 and len equal to the array length. The memory stays alive while the returned struct
     * references it.
     */
    private CIS_CE.ASNBuf.ByReference byteToAsnBuf(byte[] data) {
        Pointer pointer = new Memory(data.length);
        pointer.write(0, data, 0, data.length);

        CIS_CE.ASNBuf.ByReference asnbuf = new CIS_CE.ASNBuf.ByReference();
        asnbuf.data = pointer;
        asnbuf.index = 0;
        asnbuf.len = data.length;
        return asnbuf;
    }

    /**
     * Prefers the library's own free routine when it was resolved, and otherwise falls back to
     * freeing the raw address with Native.free.
     */
    private void asnBufDel(Pointer asnbuf) {
        if (CisSymbol._ASNBuf_Del != null) {
            CIS_CE.INSTANCE._ASNBuf_Del(asnbuf);
        } else {
            Native.free(Pointer.nativeValue(asnbuf));
        }
    }
}
