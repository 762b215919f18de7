/*
 * Stand-in for the native cis_ce-3.3 library: password-based encryption of a PrivateKeyInfo into
 * a PKCS #8 EncryptedPrivateKeyInfo and back, under the library's PBE numbers (CisNid ordinals).
 * PKCS #5 PBES1 and PKCS #12 PBE go through OpenSSL (DES and RC2 from its legacy provider) with
 * nettle for MD2; SEED-CBC is written as PKCS #5 PBES2 (PBKDF2) with libgcrypt's SEED. See cis.h.
 */
#include <stdlib.h>
#include <string.h>
#include <gcrypt.h>
#include <nettle/md2.h>
#include <openssl/evp.h>
#include <openssl/objects.h>
#include <openssl/pkcs12.h>
#include <openssl/rand.h>
#include <openssl/x509.h>
#include "cis.h"

#define OID_SEED_CBC "1.2.410.200004.1.4"

static const struct pbe_scheme {
	int pbe;
	int nid;
	const char *hash;   /* PBES1 and PBES2: the digest; NULL for PKCS #12 */
	const char *cipher; /* PBES1: the cipher */
} schemes[] = {
	{ 59, NID_pbeWithMD2AndDES_CBC, "MD2", "DES-CBC" },
	{ 60, NID_pbeWithMD5AndDES_CBC, "MD5", "DES-CBC" },
	{ 61, NID_pbeWithMD2AndRC2_CBC, "MD2", "RC2-64-CBC" },
	{ 62, NID_pbeWithMD5AndRC2_CBC, "MD5", "RC2-64-CBC" },
	{ 63, NID_pbeWithSHA1AndDES_CBC, "SHA1", "DES-CBC" },
	{ 64, NID_pbeWithSHA1AndRC2_CBC, "SHA1", "RC2-64-CBC" },
	{ 86, NID_pbe_WithSHA1And3_Key_TripleDES_CBC, NULL, NULL },
	{ 87, NID_pbe_WithSHA1And2_Key_TripleDES_CBC, NULL, NULL },
	{ 88, NID_pbe_WithSHA1And128BitRC2_CBC, NULL, NULL },
	{ 89, NID_pbe_WithSHA1And40BitRC2_CBC, NULL, NULL },
	{ 208, NID_pbes2, "SHA1", NULL },
	{ 399, NID_pbes2, "SHA256", NULL },
};

#define SCHEMES (int)(sizeof(schemes) / sizeof(schemes[0]))

/* PBKDF1: T = H(P || S), hashed again for each further iteration; key and IV are its first 16 bytes. */
static int pbkdf1(const char *hash, const char *pass, const unsigned char *salt, int saltlen, int iter,
		unsigned char *dk)
{
	unsigned char t[EVP_MAX_MD_SIZE];
	unsigned int tlen = MD2_DIGEST_SIZE;
	int i, ok = 1;
	if (strcmp(hash, "MD2") == 0) {
		struct md2_ctx ctx;
		md2_init(&ctx);
		md2_update(&ctx, strlen(pass), (const uint8_t *)pass);
		md2_update(&ctx, saltlen, salt);
		md2_digest(&ctx, tlen, t);
		for (i = 1; i < iter; i++) {
			md2_update(&ctx, tlen, t);
			md2_digest(&ctx, tlen, t);
		}
	} else {
		const EVP_MD *md = EVP_get_digestbyname(hash);
		EVP_MD_CTX *ctx = EVP_MD_CTX_new();
		ok = md && ctx && EVP_DigestInit_ex(ctx, md, NULL) && EVP_DigestUpdate(ctx, pass, strlen(pass))
			&& EVP_DigestUpdate(ctx, salt, saltlen) && EVP_DigestFinal_ex(ctx, t, &tlen);
		for (i = 1; ok && i < iter; i++)
			ok = EVP_Digest(t, tlen, t, &tlen, md, NULL);
		EVP_MD_CTX_free(ctx);
	}
	memcpy(dk, t, 16);
	return ok && tlen >= 16;
}

static int cipher_run(const char *name, int enc, const unsigned char *key, const unsigned char *iv,
		const unsigned char *in, int inlen, unsigned char **out, int *outlen)
{
	EVP_CIPHER *cipher = EVP_CIPHER_fetch(NULL, name, NULL);
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	int n = 0, m = 0;
	int ok = cipher && ctx && (*out = malloc(inlen + 16)) != NULL
		&& EVP_CipherInit_ex(ctx, cipher, NULL, key, iv, enc)
		&& EVP_CipherUpdate(ctx, *out, &n, in, inlen) && EVP_CipherFinal_ex(ctx, *out + n, &m);
	EVP_CIPHER_CTX_free(ctx);
	EVP_CIPHER_free(cipher);
	*outlen = n + m;
	return ok;
}

/* SEED-CBC with PKCS #7 padding, through libgcrypt. */
static int seed_run(int enc, const unsigned char *key, const unsigned char *iv, const unsigned char *in, int inlen,
		unsigned char **out, int *outlen)
{
	gcry_cipher_hd_t h;
	int pad = 16 - inlen % 16, len = enc ? inlen + pad : inlen, ok;
	if (!gcry_check_version(NULL) || (!enc && (inlen == 0 || inlen % 16)) || (*out = malloc(len)) == NULL)
		return 0;
	memcpy(*out, in, inlen);
	if (enc)
		memset(*out + inlen, pad, pad);
	ok = gcry_cipher_open(&h, GCRY_CIPHER_SEED, GCRY_CIPHER_MODE_CBC, 0) == 0;
	if (ok) {
		ok = gcry_cipher_setkey(h, key, 16) == 0 && gcry_cipher_setiv(h, iv, 16) == 0
			&& (enc ? gcry_cipher_encrypt(h, *out, len, NULL, 0) : gcry_cipher_decrypt(h, *out, len, NULL, 0)) == 0;
		gcry_cipher_close(h);
	}
	if (ok && !enc) {
		pad = (*out)[len - 1];
		ok = pad >= 1 && pad <= 16;
		len -= pad;
	}
	*outlen = len;
	return ok;
}

static const EVP_MD *prf_md(const X509_ALGOR *prf)
{
	const ASN1_OBJECT *oid = NULL;
	if (prf != NULL)
		X509_ALGOR_get0(&oid, NULL, NULL, prf);
	return oid != NULL && OBJ_obj2nid(oid) == NID_hmacWithSHA256 ? EVP_sha256() : EVP_sha1();
}

/* PBES2 { PBKDF2 with HMAC over the scheme's hash, SEED-CBC with a random IV }. */
static int pbes2_encrypt(X509_ALGOR *alg, const struct pbe_scheme *s, const char *pass,
		const unsigned char *salt, int saltlen, int iter, const unsigned char *in, int inlen,
		unsigned char **out, int *outlen)
{
	const EVP_MD *md = strcmp(s->hash, "SHA256") == 0 ? EVP_sha256() : EVP_sha1();
	unsigned char key[16], ivb[16];
	PBE2PARAM *p2 = PBE2PARAM_new();
	ASN1_OCTET_STRING *iv = ASN1_OCTET_STRING_new();
	ASN1_STRING *packed = NULL;
	int ok = p2 && iv && RAND_bytes(ivb, 16) == 1 && ASN1_OCTET_STRING_set(iv, ivb, 16)
		&& PKCS5_PBKDF2_HMAC(pass, strlen(pass), salt, saltlen, iter, md, 16, key)
		&& seed_run(1, key, ivb, in, inlen, out, outlen);
	if (ok) {
		X509_ALGOR_free(p2->keyfunc);
		p2->keyfunc = PKCS5_pbkdf2_set(iter, (unsigned char *)salt, saltlen, EVP_MD_get_type(md) == NID_sha256
				? NID_hmacWithSHA256 : NID_hmacWithSHA1, 16);
		ok = p2->keyfunc && X509_ALGOR_set0(p2->encryption, OBJ_txt2obj(OID_SEED_CBC, 1), V_ASN1_OCTET_STRING, iv);
		iv = NULL;
	}
	if (ok && (packed = ASN1_item_pack(p2, ASN1_ITEM_rptr(PBE2PARAM), NULL)) != NULL)
		ok = X509_ALGOR_set0(alg, OBJ_nid2obj(NID_pbes2), V_ASN1_SEQUENCE, packed);
	else
		ok = 0;
	ASN1_OCTET_STRING_free(iv);
	PBE2PARAM_free(p2);
	return ok;
}

static int pbes2_decrypt(const void *params, const char *pass, const unsigned char *in, int inlen,
		unsigned char **out, int *outlen)
{
	PBE2PARAM *p2 = ASN1_item_unpack(params, ASN1_ITEM_rptr(PBE2PARAM));
	PBKDF2PARAM *kdf = NULL;
	const ASN1_OBJECT *enc_oid = NULL, *kdf_oid = NULL;
	const void *ivv = NULL, *kdfv = NULL;
	int ivtype = 0, kdftype = 0, ok = 0;
	unsigned char key[16];
	char txt[64] = "";
	if (p2 == NULL)
		return 0;
	X509_ALGOR_get0(&enc_oid, &ivtype, &ivv, p2->encryption);
	X509_ALGOR_get0(&kdf_oid, &kdftype, &kdfv, p2->keyfunc);
	OBJ_obj2txt(txt, sizeof(txt), enc_oid, 1);
	if (strcmp(txt, OID_SEED_CBC) == 0 && ivtype == V_ASN1_OCTET_STRING && ASN1_STRING_length(ivv) == 16
			&& OBJ_obj2nid(kdf_oid) == NID_id_pbkdf2 && kdftype == V_ASN1_SEQUENCE
			&& (kdf = ASN1_item_unpack(kdfv, ASN1_ITEM_rptr(PBKDF2PARAM))) != NULL
			&& kdf->salt->type == V_ASN1_OCTET_STRING) {
		ok = PKCS5_PBKDF2_HMAC(pass, strlen(pass), ASN1_STRING_get0_data(kdf->salt->value.octet_string),
				ASN1_STRING_length(kdf->salt->value.octet_string), ASN1_INTEGER_get(kdf->iter),
				prf_md(kdf->prf), 16, key)
			&& seed_run(0, key, ASN1_STRING_get0_data(ivv), in, inlen, out, outlen);
	}
	PBKDF2PARAM_free(kdf);
	PBE2PARAM_free(p2);
	return ok;
}

int pbe_encrypt(const unsigned char *pki, int pkilen, int pbe, const char *pass,
		const unsigned char *salt, int saltlen, int iter, unsigned char **out, int *outlen)
{
	const struct pbe_scheme *s = NULL;
	const unsigned char *p = pki;
	PKCS8_PRIV_KEY_INFO *p8 = d2i_PKCS8_PRIV_KEY_INFO(NULL, &p, pkilen);
	X509_SIG *sig = NULL;
	X509_ALGOR *alg;
	ASN1_OCTET_STRING *data;
	unsigned char dk[16], *enc = NULL;
	int i, enclen = 0, ok = 0;
	for (i = 0; i < SCHEMES; i++)
		if (schemes[i].pbe == pbe)
			s = &schemes[i];
	*out = NULL;
	if (s == NULL || p8 == NULL) {
		PKCS8_PRIV_KEY_INFO_free(p8);
		return s == NULL ? -10 : -11;
	}
	if (s->hash == NULL) {
		ok = (sig = PKCS8_encrypt(s->nid, NULL, pass, strlen(pass), (unsigned char *)salt, saltlen, iter, p8)) != NULL;
	} else if ((sig = X509_SIG_new()) != NULL) {
		X509_SIG_getm(sig, &alg, &data);
		if (s->nid == NID_pbes2)
			ok = pbes2_encrypt(alg, s, pass, salt, saltlen, iter, pki, pkilen, &enc, &enclen);
		else
			ok = pbkdf1(s->hash, pass, salt, saltlen, iter, dk)
				&& cipher_run(s->cipher, 1, dk, dk + 8, pki, pkilen, &enc, &enclen)
				&& PKCS5_pbe_set0_algor(alg, s->nid, iter, salt, saltlen);
		ok = ok && ASN1_OCTET_STRING_set(data, enc, enclen);
	}
	*outlen = ok ? i2d_X509_SIG(sig, out) : -1;
	free(enc);
	X509_SIG_free(sig);
	PKCS8_PRIV_KEY_INFO_free(p8);
	return *outlen > 0 ? 0 : -12;
}

int pbe_decrypt(const unsigned char *epki, int epkilen, const char *pass, unsigned char **out, int *outlen)
{
	const unsigned char *p = epki;
	X509_SIG *sig = d2i_X509_SIG(NULL, &p, epkilen);
	const X509_ALGOR *alg;
	const ASN1_OCTET_STRING *data;
	const ASN1_OBJECT *oid;
	const void *params;
	const struct pbe_scheme *s = NULL;
	PKCS8_PRIV_KEY_INFO *p8 = NULL;
	unsigned char dk[16], *dec = NULL;
	int i, ptype, declen = 0;
	*out = NULL;
	if (sig == NULL)
		return -11;
	X509_SIG_get0(sig, &alg, &data);
	X509_ALGOR_get0(&oid, &ptype, &params, alg);
	for (i = 0; i < SCHEMES && s == NULL; i++)
		if (schemes[i].nid == OBJ_obj2nid(oid))
			s = &schemes[i];
	if (s == NULL || (s->hash != NULL && ptype != V_ASN1_SEQUENCE)) {
		/* not one of the schemes */
	} else if (s->hash == NULL) {
		p8 = PKCS8_decrypt(sig, pass, strlen(pass));
	} else if (s->nid == NID_pbes2) {
		if (pbes2_decrypt(params, pass, ASN1_STRING_get0_data(data), ASN1_STRING_length(data), &dec, &declen))
			p = dec, p8 = d2i_PKCS8_PRIV_KEY_INFO(NULL, &p, declen);
	} else {
		PBEPARAM *pp = ASN1_item_unpack(params, ASN1_ITEM_rptr(PBEPARAM));
		if (pp != NULL && pbkdf1(s->hash, pass, ASN1_STRING_get0_data(pp->salt), ASN1_STRING_length(pp->salt),
				ASN1_INTEGER_get(pp->iter), dk)
				&& cipher_run(s->cipher, 0, dk, dk + 8, ASN1_STRING_get0_data(data), ASN1_STRING_length(data),
					&dec, &declen))
			p = dec, p8 = d2i_PKCS8_PRIV_KEY_INFO(NULL, &p, declen);
		PBEPARAM_free(pp);
	}
	*outlen = p8 != NULL ? i2d_PKCS8_PRIV_KEY_INFO(p8, out) : -1;
	free(dec);
	PKCS8_PRIV_KEY_INFO_free(p8);
	X509_SIG_free(sig);
	return *outlen > 0 ? 0 : -13;
}
