/*
 * Stand-in for the native cis_cc-3.3 and cis_ce-3.3 libraries that common.cis.CisJna loads
 * through JNA. Only the functions and variables that CisJna uses are here; the cryptography is
 * handed to OpenSSL's libcrypto, with libgcrypt for SEED and nettle for MD2.
 */
#ifndef CIS_STANDIN_H
#define CIS_STANDIN_H

/* A descriptor is a global variable whose address CisJna reads: its kind and which one it is. */
typedef struct {
	int kind;
	int id;
} cis_desc;

enum { DESC_HASH = 1, DESC_PKALG, DESC_ASN };
enum { HASH_SHA1 = 1, HASH_SHA224, HASH_SHA256, HASH_SHA384, HASH_SHA512 };
enum { ALG_RSAPSS = 1, ALG_RSA15, ALG_KCDSA, ALG_ECDSA, ALG_ECKCDSA };
enum { ASN_SPKI = 1, ASN_PKI, ASN_EPKI, ASN_OCSPRESPONSE, ASN_BASICRESPONSE, ASN_CERTIFICATE };

/*
 * ASN objects and the ASNBufs handed back to Java share one layout: the first three fields are
 * CIS_CE.ASNBuf's {data, len, index}, so _ASNBuf_Del and ASN_Delete free either.
 */
typedef struct {
	unsigned char *data;
	int len;
	int index;
	int type;
} asn_obj;

asn_obj *asn_new(int type, const unsigned char *der, int len);

/* cis_pbe.c: EncryptedPrivateKeyInfo from and to PrivateKeyInfo; 0 on success. */
int pbe_encrypt(const unsigned char *pki, int pkilen, int pbe, const char *pass,
		const unsigned char *salt, int saltlen, int iter, unsigned char **out, int *outlen);
int pbe_decrypt(const unsigned char *epki, int epkilen, const char *pass, unsigned char **out, int *outlen);

#endif
