/*
 * Stand-in for the native cis_cc-3.3 library: the hash and public-key algorithm descriptors
 * that common.cis.CisJna reads by name. See cis.h.
 */
#include "cis.h"

cis_desc popsha1 = { DESC_HASH, HASH_SHA1 };
cis_desc pcis_sha224 = { DESC_HASH, HASH_SHA224 };
cis_desc pcis_sha256 = { DESC_HASH, HASH_SHA256 };
cis_desc pcis_sha384 = { DESC_HASH, HASH_SHA384 };
cis_desc pcis_sha512 = { DESC_HASH, HASH_SHA512 };
cis_desc pcis_rsa = { DESC_PKALG, ALG_RSAPSS };
cis_desc poprsa15 = { DESC_PKALG, ALG_RSA15 };
cis_desc pcis_kcdsa = { DESC_PKALG, ALG_KCDSA };
cis_desc pcis_ecdsa = { DESC_PKALG, ALG_ECDSA };
cis_desc pcis_eckcdsa = { DESC_PKALG, ALG_ECKCDSA };
