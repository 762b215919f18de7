/*
 * Stand-in for the native cis_ce-3.3 library: key pairs, key encodings, signatures and OCSP
 * checks for common.cis.CisJna, on OpenSSL's libcrypto. KCDSA and EC-KCDSA, which OpenSSL lacks,
 * are computed here on its BIGNUM and EC functions. Every function takes NULL without crashing.
 */
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <openssl/bn.h>
#include <openssl/dsa.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/ocsp.h>
#include <openssl/objects.h>
#include <openssl/provider.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>
#include "cis.h"

#define OID_KCDSA1 "1.2.410.200004.1.21"
#define OID_ECKCDSA "1.2.410.200004.1.100.2.1"
#define CIS_NID_RSASSA_PSS 418 /* CisNid.NID_id_RSASSA_PSS */
#define SIG_MAX 1092

cis_desc pcis_ce_rsa = { DESC_PKALG, ALG_RSAPSS };
cis_desc pcis_ce_poprsa15 = { DESC_PKALG, ALG_RSA15 };
cis_desc AD_SubjectPublicKeyInfo = { DESC_ASN, ASN_SPKI };
cis_desc AD_PrivateKeyInfo = { DESC_ASN, ASN_PKI };
cis_desc AD_EncryptedPrivateKeyInfo = { DESC_ASN, ASN_EPKI };
cis_desc AD_OCSPResponse = { DESC_ASN, ASN_OCSPRESPONSE };

/* A key, public or private: RSA for the RSA kinds, EC_KEY for the EC kinds, DSA (p, q, g, x, y) for KCDSA. */
typedef struct {
	int alg;
	RSA *rsa;
	EC_KEY *ec;
	DSA *dsa;
} pk_key;

/* Domain parameters: a curve, or KCDSA's p, q and g. */
typedef struct {
	int alg;
	EC_GROUP *group;
	DSA *dsa;
} pk_param;

/* What Sign writes and Sig_Decode reads into the 1100 bytes of Java memory. */
typedef struct {
	int len;
	int nid;
	unsigned char sig[SIG_MAX];
} sig_block;

static int desc_id(const void *p, int kind)
{
	const cis_desc *d = p;
	return d != NULL && d->kind == kind ? d->id : 0;
}

static const EVP_MD *hash_md(const void *desc)
{
	switch (desc_id(desc, DESC_HASH)) {
	case HASH_SHA1: return EVP_sha1();
	case HASH_SHA224: return EVP_sha224();
	case HASH_SHA256: return EVP_sha256();
	case HASH_SHA384: return EVP_sha384();
	case HASH_SHA512: return EVP_sha512();
	default: return NULL;
	}
}

asn_obj *asn_new(int type, const unsigned char *der, int len)
{
	asn_obj *o;
	if (der == NULL || len <= 0 || (o = calloc(1, sizeof(*o))) == NULL)
		return NULL;
	if ((o->data = malloc(len)) == NULL) {
		free(o);
		return NULL;
	}
	memcpy(o->data, der, len);
	o->len = len;
	o->type = type;
	return o;
}

/* Takes an OpenSSL-allocated encoding and hands back an ASN object holding its own copy. */
static asn_obj *asn_take(int type, unsigned char *der, int len)
{
	asn_obj *o = len > 0 ? asn_new(type, der, len) : NULL;
	OPENSSL_free(der);
	return o;
}

void ASN_Delete(asn_obj *o)
{
	if (o != NULL) {
		free(o->data);
		free(o);
	}
}

void _ASNBuf_Del(asn_obj *o)
{
	ASN_Delete(o);
}

int PCIS_CE_Initialize(int flag)
{
	OSSL_PROVIDER_load(NULL, "legacy");
	OSSL_PROVIDER_load(NULL, "default");
	return 0;
}

static pk_key *new_key(const void *desc)
{
	int alg = desc_id(desc, DESC_PKALG);
	pk_key *k = alg ? calloc(1, sizeof(pk_key)) : NULL;
	if (k != NULL)
		k->alg = alg;
	return k;
}

void *PCIS_CE_PKCRYPT_NewPubKey(const void *desc) { return new_key(desc); }
void *PCIS_CE_PKCRYPT_NewPriKey(const void *desc) { return new_key(desc); }

void *PCIS_CE_PKCRYPT_NewParam(const void *desc)
{
	int alg = desc_id(desc, DESC_PKALG);
	pk_param *p = alg ? calloc(1, sizeof(pk_param)) : NULL;
	if (p != NULL)
		p->alg = alg;
	return p;
}

static void free_key(pk_key *k)
{
	if (k == NULL)
		return;
	RSA_free(k->rsa);
	EC_KEY_free(k->ec);
	DSA_free(k->dsa);
	free(k);
}

void PCIS_CE_PKCRYPT_DelPubKey(pk_key *k) { free_key(k); }
void PCIS_CE_PKCRYPT_DelPriKey(pk_key *k) { free_key(k); }

void PCIS_CE_PKCRYPT_DelParam(pk_param *p)
{
	if (p == NULL)
		return;
	EC_GROUP_free(p->group);
	DSA_free(p->dsa);
	free(p);
}

static int curve_nid(int code)
{
	switch (code) {
	case 118554816: return NID_X9_62_prime192v1;
	case 85000416: return NID_secp224r1;
	case 118554880: return NID_X9_62_prime256v1;
	case 85000576: return NID_secp384r1;
	case 85000713: return NID_secp521r1;
	case 85065891: return NID_sect163r2;
	case 85065961: return NID_sect233r1;
	case 85066011: return NID_sect283r1;
	case 85066137: return NID_sect409r1;
	case 85066299: return NID_sect571r1;
	case 86114467: return NID_sect163k1;
	case 86114537: return NID_sect233k1;
	case 86114587: return NID_sect283k1;
	case 86114713: return NID_sect409k1;
	case 86114875: return NID_sect571k1;
	case 52494592: return NID_secp256k1;
	case 135332096: return NID_brainpoolP256r1;
	case 135332224: return NID_brainpoolP384r1;
	default: return NID_undef;
	}
}

static DSA *dsa_params_copy(const DSA *from)
{
	const BIGNUM *p, *q, *g;
	DSA *dsa = DSA_new();
	DSA_get0_pqg(from, &p, &q, &g);
	if (dsa != NULL && !DSA_set0_pqg(dsa, BN_dup(p), BN_dup(q), BN_dup(g))) {
		DSA_free(dsa);
		dsa = NULL;
	}
	return dsa;
}

/* GenParam(param, curve code, 0) for the EC kinds; GenParam(param, bits of p, bits of q) for KCDSA. */
int PCIS_CE_PKCRYPT_GenParam(pk_param *param, int a, int b)
{
	if (param == NULL)
		return -1;
	if (param->alg == ALG_ECDSA || param->alg == ALG_ECKCDSA) {
		EC_GROUP_free(param->group);
		param->group = EC_GROUP_new_by_curve_name(curve_nid(a));
		return param->group != NULL ? 0 : -2;
	}
	if (param->alg == ALG_KCDSA) {
		EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name(NULL, "DSA", NULL);
		EVP_PKEY *pkey = NULL;
		int ok = ctx != NULL && EVP_PKEY_paramgen_init(ctx) > 0
			&& EVP_PKEY_CTX_set_dsa_paramgen_bits(ctx, a) > 0
			&& EVP_PKEY_CTX_set_dsa_paramgen_q_bits(ctx, b) > 0
			&& EVP_PKEY_paramgen(ctx, &pkey) > 0;
		if (ok) {
			DSA_free(param->dsa);
			param->dsa = EVP_PKEY_get1_DSA(pkey);
			ok = param->dsa != NULL;
		}
		EVP_PKEY_free(pkey);
		EVP_PKEY_CTX_free(ctx);
		return ok ? 0 : -2;
	}
	return -3;
}

/* Q = d^-1 * G, EC-KCDSA's public key. */
static int eckcdsa_set_public(EC_KEY *ec)
{
	const EC_GROUP *group = EC_KEY_get0_group(ec);
	BN_CTX *ctx = BN_CTX_new();
	BIGNUM *inv = BN_new();
	EC_POINT *q = EC_POINT_new(group);
	int ok = ctx && inv && q
		&& BN_mod_inverse(inv, EC_KEY_get0_private_key(ec), EC_GROUP_get0_order(group), ctx)
		&& EC_POINT_mul(group, q, inv, NULL, NULL, ctx)
		&& EC_KEY_set_public_key(ec, q);
	EC_POINT_free(q);
	BN_clear_free(inv);
	BN_CTX_free(ctx);
	return ok;
}

/* y = g^(x^-1 mod q) mod p, KCDSA's public key. */
static int kcdsa_set_public(DSA *dsa, BIGNUM *x)
{
	const BIGNUM *p, *q, *g;
	BN_CTX *ctx = BN_CTX_new();
	BIGNUM *inv = BN_new(), *y = BN_new();
	int ok;
	DSA_get0_pqg(dsa, &p, &q, &g);
	ok = ctx && inv && y && BN_mod_inverse(inv, x, q, ctx)
		&& BN_mod_exp(y, g, inv, p, ctx) && DSA_set0_key(dsa, y, x);
	if (!ok) {
		BN_free(y);
		BN_clear_free(x);
	}
	BN_clear_free(inv);
	BN_CTX_free(ctx);
	return ok;
}

/* A random value in [1, n-1]. */
static BIGNUM *rand_below(const BIGNUM *n)
{
	BIGNUM *r = BN_new();
	do {
		if (r == NULL || !BN_rand_range(r, n)) {
			BN_free(r);
			return NULL;
		}
	} while (BN_is_zero(r));
	return r;
}

/* GenKey(pri, pub, param, 0) for KCDSA and the EC kinds; GenKey(pri, pub, NULL, bits) for RSA. */
int PCIS_CE_PKCRYPT_GenKey(pk_key *pri, pk_key *pub, pk_param *param, int bits)
{
	if (pri == NULL || pub == NULL || pri->alg != pub->alg)
		return -1;
	if (pri->alg == ALG_RSA15 || pri->alg == ALG_RSAPSS) {
		RSA *rsa = RSA_new();
		BIGNUM *e = BN_new();
		int ok = rsa && e && BN_set_word(e, RSA_F4) && RSA_generate_key_ex(rsa, bits, e, NULL);
		BN_free(e);
		if (!ok) {
			RSA_free(rsa);
			return -2;
		}
		pri->rsa = rsa;
		pub->rsa = RSAPublicKey_dup(rsa);
		return 0;
	}
	if (param == NULL || param->alg != pri->alg)
		return -1;
	if (pri->alg == ALG_ECDSA || pri->alg == ALG_ECKCDSA) {
		EC_KEY *ec = EC_KEY_new();
		int ok = ec && param->group && EC_KEY_set_group(ec, param->group);
		if (ok && pri->alg == ALG_ECDSA) {
			ok = EC_KEY_generate_key(ec);
		} else if (ok) {
			BIGNUM *d = rand_below(EC_GROUP_get0_order(param->group));
			ok = d && EC_KEY_set_private_key(ec, d) && eckcdsa_set_public(ec);
			BN_clear_free(d);
		}
		if (!ok) {
			EC_KEY_free(ec);
			return -2;
		}
		pri->ec = ec;
		pub->ec = EC_KEY_new();
		EC_KEY_set_group(pub->ec, param->group);
		EC_KEY_set_public_key(pub->ec, EC_KEY_get0_public_key(ec));
		return 0;
	}
	if (pri->alg == ALG_KCDSA && param->dsa != NULL) {
		const BIGNUM *y, *q;
		DSA *dsa = dsa_params_copy(param->dsa);
		BIGNUM *x;
		DSA_get0_pqg(param->dsa, NULL, &q, NULL);
		x = rand_below(q);
		if (dsa == NULL || x == NULL || !kcdsa_set_public(dsa, x)) {
			DSA_free(dsa);
			return -2;
		}
		pri->dsa = dsa;
		pub->dsa = dsa_params_copy(dsa);
		DSA_get0_key(dsa, &y, NULL);
		DSA_set0_key(pub->dsa, BN_dup(y), NULL);
		return 0;
	}
	return -3;
}

/* The key's AlgorithmIdentifier: OID and parameters. */
static ASN1_OBJECT *key_algorithm(const pk_key *k, int *ptype, void **pval)
{
	unsigned char *der = NULL;
	int len;
	*ptype = V_ASN1_UNDEF;
	*pval = NULL;
	switch (k->alg) {
	case ALG_RSA15:
		*ptype = V_ASN1_NULL;
		return OBJ_nid2obj(NID_rsaEncryption);
	case ALG_RSAPSS:
		return OBJ_nid2obj(NID_rsassaPss);
	case ALG_ECDSA:
	case ALG_ECKCDSA:
		*ptype = V_ASN1_OBJECT;
		*pval = OBJ_nid2obj(EC_GROUP_get_curve_name(EC_KEY_get0_group(k->ec)));
		return k->alg == ALG_ECDSA ? OBJ_nid2obj(NID_X9_62_id_ecPublicKey) : OBJ_txt2obj(OID_ECKCDSA, 1);
	case ALG_KCDSA:
		if ((len = i2d_DSAparams(k->dsa, &der)) > 0) {
			ASN1_STRING *params = ASN1_STRING_new();
			ASN1_STRING_set0(params, der, len);
			*ptype = V_ASN1_SEQUENCE;
			*pval = params;
		}
		return OBJ_txt2obj(OID_KCDSA1, 1);
	}
	return NULL;
}

static int integer_der(const BIGNUM *bn, unsigned char **der)
{
	ASN1_INTEGER *i = BN_to_ASN1_INTEGER(bn, NULL);
	int len = i != NULL ? i2d_ASN1_INTEGER(i, der) : -1;
	ASN1_INTEGER_free(i);
	return len;
}

/* The bare key: RSAPublicKey or RSAPrivateKey, the EC point or ECPrivateKey, or KCDSA's INTEGER y or x. */
static int key_der(const pk_key *k, int priv, unsigned char **der)
{
	const BIGNUM *y = NULL, *x = NULL;
	*der = NULL;
	if (k->rsa != NULL)
		return priv ? i2d_RSAPrivateKey(k->rsa, der) : i2d_RSAPublicKey(k->rsa, der);
	if (k->ec != NULL && priv) {
		EC_KEY_set_enc_flags(k->ec, EC_PKEY_NO_PARAMETERS);
		return EC_KEY_get0_private_key(k->ec) ? i2d_ECPrivateKey(k->ec, der) : -1;
	}
	if (k->ec != NULL)
		return (int)EC_KEY_key2buf(k->ec, POINT_CONVERSION_UNCOMPRESSED, der, NULL);
	if (k->dsa != NULL)
		DSA_get0_key(k->dsa, &y, &x);
	if (priv ? x == NULL : y == NULL)
		return -1;
	return integer_der(priv ? x : y, der);
}

static asn_obj *encode_key(const pk_key *k, int priv)
{
	unsigned char *der;
	int len;
	if (k == NULL)
		return NULL;
	len = key_der(k, priv, &der);
	return asn_take(priv ? ASN_PKI : ASN_SPKI, der, len);
}

asn_obj *PublicKey_Encode(const pk_key *pub) { return encode_key(pub, 0); }
asn_obj *PrivateKey_Encode(const pk_key *pri) { return encode_key(pri, 1); }

asn_obj *PrivateKey_Encode_EC(const pk_key *pri, const pk_key *pub, const pk_param *param)
{
	return encode_key(pri, 1);
}

asn_obj *PublicKeyInfo_New(const pk_key *pub, const pk_param *param)
{
	X509_PUBKEY *xp;
	ASN1_OBJECT *oid;
	unsigned char *key, *der = NULL;
	int ptype, keylen, len = -1;
	void *pval;
	if (pub == NULL || (keylen = key_der(pub, 0, &key)) <= 0)
		return NULL;
	oid = key_algorithm(pub, &ptype, &pval);
	xp = X509_PUBKEY_new();
	if (xp != NULL && X509_PUBKEY_set0_param(xp, oid, ptype, pval, key, keylen))
		len = i2d_X509_PUBKEY(xp, &der);
	X509_PUBKEY_free(xp);
	return asn_take(ASN_SPKI, der, len);
}

asn_obj *PrivateKeyInfo_New(const pk_key *pri, const pk_param *param)
{
	PKCS8_PRIV_KEY_INFO *p8;
	ASN1_OBJECT *oid;
	unsigned char *key, *der = NULL;
	int ptype, keylen, len = -1;
	void *pval;
	if (pri == NULL || (keylen = key_der(pri, 1, &key)) <= 0)
		return NULL;
	oid = key_algorithm(pri, &ptype, &pval);
	p8 = PKCS8_PRIV_KEY_INFO_new();
	if (p8 != NULL && PKCS8_pkey_set0(p8, oid, 0, ptype, pval, key, keylen))
		len = i2d_PKCS8_PRIV_KEY_INFO(p8, &der);
	PKCS8_PRIV_KEY_INFO_free(p8);
	return asn_take(ASN_PKI, der, len);
}

asn_obj *PrivateKeyInfo_New_EC(const pk_key *pri, const pk_key *pub, const pk_param *param)
{
	return PrivateKeyInfo_New(pri, param);
}

/* Parses DER as the descriptor's type; NULL where it does not parse. */
asn_obj *ASNSeq_New(const void *desc, const asn_obj *buf, int tag)
{
	int type = desc_id(desc, DESC_ASN);
	const unsigned char *der, *p;
	void *parsed = NULL;
	if (buf == NULL || buf->data == NULL || buf->len <= 0)
		return NULL;
	der = p = buf->data + buf->index;
	switch (type) {
	case ASN_SPKI: parsed = d2i_X509_PUBKEY(NULL, &p, buf->len); X509_PUBKEY_free(parsed); break;
	case ASN_PKI: parsed = d2i_PKCS8_PRIV_KEY_INFO(NULL, &p, buf->len); PKCS8_PRIV_KEY_INFO_free(parsed); break;
	case ASN_EPKI: parsed = d2i_X509_SIG(NULL, &p, buf->len); X509_SIG_free(parsed); break;
	case ASN_OCSPRESPONSE: parsed = d2i_OCSP_RESPONSE(NULL, &p, buf->len); OCSP_RESPONSE_free(parsed); break;
	}
	return parsed != NULL ? asn_new(type, der, (int)(p - der)) : NULL;
}

asn_obj *ASN_EncodeDER(const asn_obj *o)
{
	return o != NULL ? asn_new(o->type, o->data + o->index, o->len) : NULL;
}

static EC_GROUP *group_of(const X509_ALGOR *alg)
{
	int ptype;
	const void *pval;
	X509_ALGOR_get0(NULL, &ptype, &pval, alg);
	return ptype == V_ASN1_OBJECT ? EC_GROUP_new_by_curve_name(OBJ_obj2nid(pval)) : NULL;
}

static DSA *kcdsa_params_of(const X509_ALGOR *alg)
{
	int ptype;
	const void *pval;
	const unsigned char *p;
	X509_ALGOR_get0(NULL, &ptype, &pval, alg);
	if (ptype != V_ASN1_SEQUENCE)
		return NULL;
	p = ASN1_STRING_get0_data(pval);
	return d2i_DSAparams(NULL, &p, ASN1_STRING_length(pval));
}

static int alg_of(const ASN1_OBJECT *oid)
{
	char txt[64];
	switch (OBJ_obj2nid(oid)) {
	case NID_rsaEncryption: return ALG_RSA15;
	case NID_rsassaPss: return ALG_RSAPSS;
	case NID_X9_62_id_ecPublicKey: return ALG_ECDSA;
	}
	OBJ_obj2txt(txt, sizeof(txt), oid, 1);
	if (strcmp(txt, OID_KCDSA1) == 0)
		return ALG_KCDSA;
	if (strcmp(txt, OID_ECKCDSA) == 0)
		return ALG_ECKCDSA;
	return 0;
}

/* Builds a key from its algorithm and bare encoding, and hands back its parameters (none for RSA). */
static pk_key *decode_key(const ASN1_OBJECT *oid, const X509_ALGOR *alg, const unsigned char *der, int len,
		int priv, pk_param **param_out)
{
	pk_key *k = calloc(1, sizeof(pk_key));
	pk_param *param = NULL;
	int ok = 0;
	if (k == NULL)
		return NULL;
	k->alg = alg_of(oid);
	if (k->alg == ALG_RSA15 || k->alg == ALG_RSAPSS) {
		k->rsa = priv ? d2i_RSAPrivateKey(NULL, &der, len) : d2i_RSAPublicKey(NULL, &der, len);
		ok = k->rsa != NULL;
	} else if (k->alg == ALG_ECDSA || k->alg == ALG_ECKCDSA) {
		EC_GROUP *group = group_of(alg);
		k->ec = EC_KEY_new();
		ok = group && k->ec && EC_KEY_set_group(k->ec, group)
			&& (priv ? d2i_ECPrivateKey(&k->ec, &der, len) != NULL : EC_KEY_oct2key(k->ec, der, len, NULL));
		if (ok && priv && k->alg == ALG_ECKCDSA)
			ok = eckcdsa_set_public(k->ec);
		if (ok && (param = calloc(1, sizeof(pk_param))) != NULL) {
			param->alg = k->alg;
			param->group = group;
			group = NULL;
		}
		EC_GROUP_free(group);
	} else if (k->alg == ALG_KCDSA) {
		ASN1_INTEGER *i = d2i_ASN1_INTEGER(NULL, &der, len);
		BIGNUM *v = i != NULL ? ASN1_INTEGER_to_BN(i, NULL) : NULL;
		ASN1_INTEGER_free(i);
		k->dsa = kcdsa_params_of(alg);
		ok = k->dsa && v && (priv ? kcdsa_set_public(k->dsa, v) : DSA_set0_key(k->dsa, v, NULL));
		if (!ok && !priv)
			BN_free(v);
		if (ok && (param = calloc(1, sizeof(pk_param))) != NULL) {
			param->alg = ALG_KCDSA;
			param->dsa = dsa_params_copy(k->dsa);
		}
	}
	if (!ok) {
		free_key(k);
		return NULL;
	}
	if (param_out != NULL)
		*param_out = param;
	else
		PCIS_CE_PKCRYPT_DelParam(param);
	return k;
}

pk_key *PKCryptPubKey_New(pk_param **param_out, const asn_obj *spki)
{
	const unsigned char *p;
	const unsigned char *key;
	int keylen;
	ASN1_OBJECT *oid;
	X509_ALGOR *alg;
	X509_PUBKEY *xp;
	pk_key *k = NULL;
	if (param_out != NULL)
		*param_out = NULL;
	if (spki == NULL)
		return NULL;
	p = spki->data + spki->index;
	xp = d2i_X509_PUBKEY(NULL, &p, spki->len);
	if (xp != NULL && X509_PUBKEY_get0_param(&oid, &key, &keylen, &alg, xp))
		k = decode_key(oid, alg, key, keylen, 0, param_out);
	X509_PUBKEY_free(xp);
	return k;
}

pk_key *PKCryptPriKey_New(pk_param **param_out, const asn_obj *pki)
{
	const unsigned char *p;
	const unsigned char *key;
	int keylen;
	const ASN1_OBJECT *oid;
	const X509_ALGOR *alg;
	PKCS8_PRIV_KEY_INFO *p8;
	pk_key *k = NULL;
	if (param_out != NULL)
		*param_out = NULL;
	if (pki == NULL)
		return NULL;
	p = pki->data + pki->index;
	p8 = d2i_PKCS8_PRIV_KEY_INFO(NULL, &p, pki->len);
	if (p8 != NULL && PKCS8_pkey_get0(&oid, &key, &keylen, &alg, p8))
		k = decode_key(oid, alg, key, keylen, 1, param_out);
	PKCS8_PRIV_KEY_INFO_free(p8);
	return k;
}

static int digest(const EVP_MD *md, const unsigned char *a, int alen, const unsigned char *b, int blen,
		unsigned char *out)
{
	EVP_MD_CTX *ctx = EVP_MD_CTX_new();
	int ok = ctx && EVP_DigestInit_ex(ctx, md, NULL) && EVP_DigestUpdate(ctx, a, alen)
		&& (b == NULL || EVP_DigestUpdate(ctx, b, blen)) && EVP_DigestFinal_ex(ctx, out, NULL);
	EVP_MD_CTX_free(ctx);
	return ok;
}

/* The KCDSA kinds' z: the public key's bytes, y padded to the length of p, or Q's x then y. */
static int kc_z(const pk_key *k, unsigned char *z)
{
	if (k->dsa != NULL) {
		const BIGNUM *p, *y;
		DSA_get0_pqg(k->dsa, &p, NULL, NULL);
		DSA_get0_key(k->dsa, &y, NULL);
		return BN_bn2binpad(y, z, BN_num_bytes(p));
	} else {
		const EC_GROUP *group = EC_KEY_get0_group(k->ec);
		int flen = (EC_GROUP_get_degree(group) + 7) / 8;
		BIGNUM *x = BN_new(), *y = BN_new();
		int ok = x && y && EC_POINT_get_affine_coordinates(group, EC_KEY_get0_public_key(k->ec), x, y, NULL)
			&& BN_bn2binpad(x, z, flen) == flen && BN_bn2binpad(y, z + flen, flen) == flen;
		BN_free(x);
		BN_free(y);
		return ok ? 2 * flen : -1;
	}
}

/* r = H(W) where W is g^k mod p, or the x coordinate of kG, given as a point or a number. */
static int kc_r(const pk_key *k, const EVP_MD *md, const BIGNUM *w, const EC_POINT *pt, unsigned char *r)
{
	unsigned char buf[1100];
	int len;
	if (k->dsa != NULL) {
		const BIGNUM *p;
		DSA_get0_pqg(k->dsa, &p, NULL, NULL);
		len = BN_bn2binpad(w, buf, BN_num_bytes(p));
	} else {
		const EC_GROUP *group = EC_KEY_get0_group(k->ec);
		BIGNUM *x = BN_new();
		len = (EC_GROUP_get_degree(group) + 7) / 8;
		if (x == NULL || !EC_POINT_get_affine_coordinates(group, pt, x, NULL, NULL))
			len = -1;
		else
			len = BN_bn2binpad(x, buf, len);
		BN_free(x);
	}
	return len > 0 && digest(md, buf, len, NULL, 0, r);
}

/* e = (r xor H(z || M)) mod q */
static BIGNUM *kc_e(const pk_key *k, const EVP_MD *md, const unsigned char *r, const unsigned char *msg, int len,
		const BIGNUM *order, BN_CTX *ctx)
{
	unsigned char z[1100], h[EVP_MAX_MD_SIZE];
	int zlen = kc_z(k, z), hlen = EVP_MD_get_size(md), i;
	BIGNUM *e;
	if (zlen <= 0 || !digest(md, z, zlen, msg, len, h))
		return NULL;
	for (i = 0; i < hlen; i++)
		h[i] ^= r[i];
	e = BN_bin2bn(h, hlen, NULL);
	if (e != NULL && !BN_nnmod(e, e, order, ctx)) {
		BN_free(e);
		e = NULL;
	}
	return e;
}

static int der_header(unsigned char *out, int tag, int len)
{
	int n = 0;
	out[n++] = tag;
	if (len >= 256) {
		out[n++] = 0x82;
		out[n++] = len >> 8;
	} else if (len >= 128) {
		out[n++] = 0x81;
	}
	out[n++] = len & 0xff;
	return n;
}

static const unsigned char *der_read(const unsigned char **p, const unsigned char *end, int tag, int *len)
{
	const unsigned char *q = *p;
	int n = 0, i, lb;
	if (end - q < 2 || *q++ != tag)
		return NULL;
	if (*q & 0x80) {
		lb = *q++ & 0x7f;
		if (lb > 2 || end - q < lb)
			return NULL;
		for (i = 0; i < lb; i++)
			n = (n << 8) | *q++;
	} else {
		n = *q++;
	}
	if (end - q < n)
		return NULL;
	*p = q + n;
	*len = n;
	return q;
}

/* KCDSA and EC-KCDSA: SEQUENCE { r BIT STRING, s INTEGER }, s = x(k - e) mod q. */
static int kc_sign(const pk_key *k, const EVP_MD *md, const unsigned char *msg, int len, sig_block *blk)
{
	const EC_GROUP *group = k->ec != NULL ? EC_KEY_get0_group(k->ec) : NULL;
	const BIGNUM *p = NULL, *g = NULL, *order, *x;
	BN_CTX *ctx = BN_CTX_new();
	BIGNUM *kk = NULL, *w = BN_new(), *e = NULL, *s = BN_new();
	EC_POINT *pt = group != NULL ? EC_POINT_new(group) : NULL;
	unsigned char r[EVP_MAX_MD_SIZE], sbuf[600], body[SIG_MAX];
	int hlen = EVP_MD_get_size(md), slen = -1, n = 0, ok;
	if (k->dsa != NULL) {
		DSA_get0_pqg(k->dsa, &p, &order, &g);
		DSA_get0_key(k->dsa, NULL, &x);
	} else {
		order = EC_GROUP_get0_order(group);
		x = EC_KEY_get0_private_key(k->ec);
	}
	ok = ctx && w && s && x && (group == NULL || pt) && (kk = rand_below(order)) != NULL
		&& (group != NULL ? EC_POINT_mul(group, pt, kk, NULL, NULL, ctx) : BN_mod_exp(w, g, kk, p, ctx))
		&& kc_r(k, md, w, pt, r) && (e = kc_e(k, md, r, msg, len, order, ctx)) != NULL
		&& BN_mod_sub(s, kk, e, order, ctx) && BN_mod_mul(s, s, x, order, ctx)
		&& (slen = integer_der(s, NULL)) > 0 && slen < (int)sizeof(sbuf);
	if (ok) {
		unsigned char *sp = sbuf;
		integer_der(s, &sp);
		n = der_header(body, 0x03, hlen + 1);
		body[n++] = 0;
		memcpy(body + n, r, hlen);
		n += hlen;
		memcpy(body + n, sbuf, slen);
		n += slen;
		blk->len = der_header(blk->sig, 0x30, n);
		memcpy(blk->sig + blk->len, body, n);
		blk->len += n;
	}
	BN_clear_free(kk);
	BN_free(w);
	BN_free(e);
	BN_free(s);
	EC_POINT_free(pt);
	BN_CTX_free(ctx);
	return ok ? 0 : -2;
}

/* Recomputes g^k as y^s * g^e, or kG as s*Q + e*G, and checks that it hashes to r. */
static int kc_verify(const pk_key *k, const EVP_MD *md, const unsigned char *msg, int len, const sig_block *blk)
{
	const EC_GROUP *group = k->ec != NULL ? EC_KEY_get0_group(k->ec) : NULL;
	const unsigned char *p = blk->sig, *end = blk->sig + blk->len, *seq, *r, *sv;
	const BIGNUM *mp = NULL, *g = NULL, *order, *y;
	unsigned char r2[EVP_MAX_MD_SIZE];
	int hlen = EVP_MD_get_size(md), n, rlen, slen, ok;
	BN_CTX *ctx = BN_CTX_new();
	BIGNUM *s = NULL, *e = NULL, *w = BN_new(), *t = BN_new();
	EC_POINT *pt = group != NULL ? EC_POINT_new(group) : NULL;
	if (k->dsa != NULL) {
		DSA_get0_pqg(k->dsa, &mp, &order, &g);
		DSA_get0_key(k->dsa, &y, NULL);
	} else {
		order = EC_GROUP_get0_order(group);
		y = NULL;
	}
	seq = der_read(&p, end, 0x30, &n);
	ok = seq != NULL && (end = seq + n, p = seq, (r = der_read(&p, end, 0x03, &rlen)) != NULL)
		&& rlen == hlen + 1 && r[0] == 0 && (sv = der_read(&p, end, 0x02, &slen)) != NULL
		&& (s = BN_bin2bn(sv, slen, NULL)) != NULL && !BN_is_zero(s) && BN_cmp(s, order) < 0
		&& ctx && w && t && (group == NULL || pt)
		&& (e = kc_e(k, md, r + 1, msg, len, order, ctx)) != NULL
		&& (group != NULL
			? EC_POINT_mul(group, pt, e, EC_KEY_get0_public_key(k->ec), s, ctx)
			: (y && BN_mod_exp(w, y, s, mp, ctx) && BN_mod_exp(t, g, e, mp, ctx) && BN_mod_mul(w, w, t, mp, ctx)))
		&& kc_r(k, md, w, pt, r2) && memcmp(r2, r + 1, hlen) == 0;
	BN_free(s);
	BN_free(e);
	BN_free(w);
	BN_free(t);
	EC_POINT_free(pt);
	BN_CTX_free(ctx);
	return ok ? 0 : -5;
}

/* RSA with PKCS #1 v1.5 or PSS (MGF1 over the same hash; a salt of 20 bytes, any salt when verifying). */
static int rsa_op(const pk_key *k, int pss, int verify, const EVP_MD *md, const unsigned char *msg, int len,
		sig_block *blk)
{
	EVP_PKEY *pkey = EVP_PKEY_new();
	EVP_MD_CTX *mctx = EVP_MD_CTX_new();
	EVP_PKEY_CTX *pctx = NULL;
	size_t siglen = SIG_MAX;
	int ok = pkey && mctx && EVP_PKEY_set1_RSA(pkey, k->rsa)
		&& (verify ? EVP_DigestVerifyInit(mctx, &pctx, md, NULL, pkey) : EVP_DigestSignInit(mctx, &pctx, md, NULL, pkey)) > 0
		&& (!pss || (EVP_PKEY_CTX_set_rsa_padding(pctx, RSA_PKCS1_PSS_PADDING) > 0
			&& EVP_PKEY_CTX_set_rsa_pss_saltlen(pctx, verify ? RSA_PSS_SALTLEN_AUTO : 20) > 0
			&& EVP_PKEY_CTX_set_rsa_mgf1_md(pctx, md) > 0))
		&& (verify ? EVP_DigestVerify(mctx, blk->sig, blk->len, msg, len)
			: EVP_DigestSign(mctx, blk->sig, &siglen, msg, len)) == 1;
	if (ok && !verify)
		blk->len = (int)siglen;
	EVP_MD_CTX_free(mctx);
	EVP_PKEY_free(pkey);
	return ok ? 0 : -5;
}

int PCIS_CE_PKCRYPT_Sign(sig_block *blk, const unsigned char *data, int len, const pk_key *pri,
		const pk_param *param, const void *hash, const pk_key *pub)
{
	const EVP_MD *md = hash_md(hash);
	if (blk == NULL || (data == NULL && len > 0) || len < 0 || pri == NULL || md == NULL)
		return -1;
	blk->nid = 0;
	if (pri->rsa != NULL)
		return rsa_op(pri, pri->alg == ALG_RSAPSS, 0, md, data, len, blk);
	if (pri->alg == ALG_ECDSA && pri->ec != NULL) {
		unsigned char h[EVP_MAX_MD_SIZE], *out = blk->sig;
		unsigned int hlen;
		ECDSA_SIG *sig = EVP_Digest(data, len, h, &hlen, md, NULL) ? ECDSA_do_sign(h, hlen, pri->ec) : NULL;
		blk->len = sig != NULL ? i2d_ECDSA_SIG(sig, &out) : -1;
		ECDSA_SIG_free(sig);
		return blk->len > 0 ? 0 : -2;
	}
	if (pri->dsa != NULL || pri->ec != NULL)
		return kc_sign(pri, md, data, len, blk);
	return -3;
}

asn_obj *Sig_Encode(const sig_block *blk)
{
	return blk != NULL ? asn_new(0, blk->sig, blk->len) : NULL;
}

int Sig_Decode(sig_block *blk, const asn_obj *encoded, int nid)
{
	if (blk == NULL || encoded == NULL || encoded->data == NULL || encoded->len <= 0 || encoded->len > SIG_MAX)
		return -1;
	memcpy(blk->sig, encoded->data + encoded->index, encoded->len);
	blk->len = encoded->len;
	blk->nid = nid;
	return 0;
}

int PCIS_CE_PKCRYPT_Verify(const sig_block *blk, const unsigned char *msg, int len, const pk_key *pub,
		const pk_param *param, const void *hash, const void *unused)
{
	const EVP_MD *md = hash_md(hash);
	if (blk == NULL || (msg == NULL && len > 0) || len < 0 || pub == NULL || md == NULL)
		return -1;
	if (pub->rsa != NULL)
		return rsa_op(pub, pub->alg == ALG_RSAPSS || blk->nid == CIS_NID_RSASSA_PSS, 1, md, msg, len,
				(sig_block *)blk);
	if (pub->alg == ALG_ECDSA && pub->ec != NULL) {
		unsigned char h[EVP_MAX_MD_SIZE];
		unsigned int hlen;
		const unsigned char *p = blk->sig;
		ECDSA_SIG *sig = d2i_ECDSA_SIG(NULL, &p, blk->len);
		int ok = sig != NULL && EVP_Digest(msg, len, h, &hlen, md, NULL) && ECDSA_do_verify(h, hlen, sig, pub->ec) == 1;
		ECDSA_SIG_free(sig);
		return ok ? 0 : -5;
	}
	if (pub->dsa != NULL || pub->ec != NULL)
		return kc_verify(pub, md, msg, len, blk);
	return -3;
}

int PIEX_GenEPKInfoAsnFromPKInfo(asn_obj **out, const asn_obj *pki, int pbe, const char *passwd,
		const char *salt, int saltLen, int iter)
{
	unsigned char *der;
	int len, rc;
	if (out == NULL)
		return -1;
	*out = NULL;
	if (pki == NULL || passwd == NULL || salt == NULL || saltLen <= 0)
		return -1;
	rc = pbe_encrypt(pki->data + pki->index, pki->len, pbe, passwd, (const unsigned char *)salt, saltLen, iter,
			&der, &len);
	if (rc == 0) {
		*out = asn_take(ASN_EPKI, der, len);
		rc = *out != NULL ? 0 : -2;
	}
	return rc;
}

int PIEX_GetPKInfoFromEPKInfoAsn(asn_obj **out, const asn_obj *epki, const char *passwd)
{
	unsigned char *der;
	int len, rc;
	if (out == NULL)
		return -1;
	*out = NULL;
	if (epki == NULL || passwd == NULL)
		return -1;
	rc = pbe_decrypt(epki->data + epki->index, epki->len, passwd, &der, &len);
	if (rc == 0) {
		*out = asn_take(ASN_PKI, der, len);
		rc = *out != NULL ? 0 : -2;
	}
	return rc;
}

static OCSP_BASICRESP *basic_of(const asn_obj *o)
{
	const unsigned char *p;
	if (o == NULL || o->type != ASN_BASICRESPONSE)
		return NULL;
	p = o->data + o->index;
	return d2i_OCSP_BASICRESP(NULL, &p, o->len);
}

asn_obj *OCSP_GetBasicOCSPResponse(const asn_obj *response)
{
	const unsigned char *p;
	OCSP_RESPONSE *resp;
	OCSP_BASICRESP *basic = NULL;
	unsigned char *der = NULL;
	int len = -1;
	if (response == NULL || response->type != ASN_OCSPRESPONSE)
		return NULL;
	p = response->data + response->index;
	resp = d2i_OCSP_RESPONSE(NULL, &p, response->len);
	if (resp != NULL && (basic = OCSP_response_get1_basic(resp)) != NULL)
		len = i2d_OCSP_BASICRESP(basic, &der);
	OCSP_BASICRESP_free(basic);
	OCSP_RESPONSE_free(resp);
	return asn_take(ASN_BASICRESPONSE, der, len);
}

asn_obj *OCSP_GetResponderCert(const asn_obj *basic_obj)
{
	OCSP_BASICRESP *basic = basic_of(basic_obj);
	const STACK_OF(X509) *certs = basic != NULL ? OCSP_resp_get0_certs(basic) : NULL;
	unsigned char *der = NULL;
	int len = sk_X509_num(certs) > 0 ? i2d_X509(sk_X509_value(certs, 0), &der) : -1;
	OCSP_BASICRESP_free(basic);
	return asn_take(ASN_CERTIFICATE, der, len);
}

/*
 * 0 where the response's signature verifies under the certificate's key and its nonce equals the
 * one given. JNA hands CisJna's char[] over as Java chars, 16 bits each, one character to a byte.
 */
int OCSP_VerifyBasicResponse(const asn_obj *basic_obj, const asn_obj *cert_obj, const void *store,
		const uint16_t *nonce, int nonce_len)
{
	OCSP_BASICRESP *basic = basic_of(basic_obj);
	X509 *cert = NULL;
	const unsigned char *p, *value;
	ASN1_OCTET_STRING *inner = NULL;
	int rc = -1, idx, vlen, i;
	if (basic == NULL || cert_obj == NULL || (nonce == NULL && nonce_len > 0))
		goto end;
	p = cert_obj->data + cert_obj->index;
	if ((cert = d2i_X509(NULL, &p, cert_obj->len)) == NULL)
		goto end;
	rc = -2;
	if (ASN1_item_verify(ASN1_ITEM_rptr(OCSP_RESPDATA), OCSP_resp_get0_tbs_sigalg(basic),
			OCSP_resp_get0_signature(basic), OCSP_resp_get0_respdata(basic), X509_get0_pubkey(cert)) != 1)
		goto end;
	rc = -3;
	if ((idx = OCSP_BASICRESP_get_ext_by_NID(basic, NID_id_pkix_OCSP_Nonce, -1)) < 0)
		goto end;
	value = ASN1_STRING_get0_data(X509_EXTENSION_get_data(OCSP_BASICRESP_get_ext(basic, idx)));
	vlen = ASN1_STRING_length(X509_EXTENSION_get_data(OCSP_BASICRESP_get_ext(basic, idx)));
	p = value;
	/* RFC 6960 wraps the nonce in an OCTET STRING; older responders put it bare. */
	if ((inner = d2i_ASN1_OCTET_STRING(NULL, &p, vlen)) != NULL && p == value + vlen) {
		value = ASN1_STRING_get0_data(inner);
		vlen = ASN1_STRING_length(inner);
	}
	if (vlen != nonce_len)
		goto end;
	for (i = 0; i < vlen; i++)
		if (value[i] != nonce[i])
			goto end;
	rc = 0;
end:
	ASN1_OCTET_STRING_free(inner);
	X509_free(cert);
	OCSP_BASICRESP_free(basic);
	return rc;
}
