package common;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * 개인키를 비밀번호로 암호화한 EncryptedPrivateKeyInfo 를 만들고 파일로 쓴다.
 * PBES1, PBES2 어느 쪽이든 pbeAlg 로 PTEncryptedKey 가 경로를 정한다.
 */
public class PBEPrivateKeyMaker {

	public enum ENCODING {
		PEM,
		DER
	}

	/**
	 * @return DER 또는 PEM(ENCRYPTED PRIVATE KEY) 바이트, 만들지 못하면 null
	 */
	public byte[] makePbePrivateKeyBytes(PrivateKey privateKey, int pbeAlg, char[] password, ENCODING encoding) {
		try {
			byte[] der = new PTEncryptedKey().getEncryptedPrivateKey(privateKey, password, pbeAlg);
			if (der == null || encoding == ENCODING.DER) {
				return der;
			}
			StringWriter pem = new StringWriter();
			PemWriter writer = new PemWriter(pem);
			writer.writeObject(new PemObject("ENCRYPTED PRIVATE KEY", der));
			writer.close();
			return pem.toString().getBytes(StandardCharsets.US_ASCII);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public int writePbePrivateKeytoFile(String dir, String fileName, byte[] pbePrivateKeyBytes, ENCODING format) {
		return new X509FileMaker().writePbePrivateKeytoFile(dir, fileName, pbePrivateKeyBytes, format);
	}
}
