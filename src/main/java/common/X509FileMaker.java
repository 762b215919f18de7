package common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

import util.Base64;

@SuppressWarnings("restriction")
public class X509FileMaker {
	
	/**
	 * PEM output is Base64 text between ASCII header and footer lines, so US-ASCII covers every
	 * character the writer emits.
	 */
	public final Charset ASCII = Charset.forName("US-ASCII"); 
	
	/**
	 * 
	 * @param dir
	 * @param fileName
	 * @param pbePrivateKeyBytes
	 * @param format
	 * @return  0 : 성공
	 * 			-1 : 지원하지 않는 포맷
	 * 			-2 : 파일 쓰기 실패
	 */
	public int writePbePrivateKeytoFile(String dir, String fileName, byte[] pbePrivateKeyBytes, PBEPrivateKeyMaker.ENCODING format) {
		// Return codes: -1 for a format other than PEM or DER, -2 for a caught IOException; 0 on
		// every other path, including null bytes.
		try {
			// With null bytes nothing is created or written, not even the directory.
			if (pbePrivateKeyBytes != null) {
				File dirs = new File(dir);
				if (!dirs.exists()) {
					dirs.mkdirs();
				}

				String fileFullPath = null;

				if (format.equals(PBEPrivateKeyMaker.ENCODING.PEM)) {
					// Byte[] -> File ({FileName}_pem.key)
					fileFullPath = dir + "/" + fileName + "_pem.key";
				} else if (format.equals(PBEPrivateKeyMaker.ENCODING.DER)) {
					// Byte[] -> File (*.key)
					fileFullPath = dir + "/" + fileName + ".key";
				} else {
					return -1;
				}
				
				// Files.write with no options creates the file or truncates an existing one, so a
				// rerun replaces the earlier key file.
				Files.write(Paths.get(fileFullPath), pbePrivateKeyBytes);
			}
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return -2;
		}
	}
	

	/**
	 * @return 0 on success, -1 for a format other than PEM or DER, -2 when encoding or writing
	 *         fails
	 */
	public int writeCertificateToFile(String filePath, String fileName, X509Certificate cert, PBEPrivateKeyMaker.ENCODING format) {
		try {
			File dirs = new File(filePath);
			if (!dirs.exists())
				dirs.mkdirs();

			// Certificate files use upper-case extensions (.PEM, .DER), unlike the key files
			// above.
			if (format.equals(PBEPrivateKeyMaker.ENCODING.PEM)) {

				String fileFullPath = filePath + "/" + fileName + ".PEM";

				try (final OutputStream os = new FileOutputStream(fileFullPath);
						final JcaPEMWriter writer = new JcaPEMWriter(new OutputStreamWriter(os, ASCII))) {
					writer.writeObject(cert);
					writer.flush();
				}
				
			} else if (format.equals(PBEPrivateKeyMaker.ENCODING.DER)) {

				String fileFullPath = filePath + "/" + fileName + ".DER";
				try (OutputStream os = new FileOutputStream(fileFullPath)) {
					os.write(cert.getEncoded());
					os.flush();
				}

			} else {
				return -1;
			}
			return 0;
		} catch (CertificateException e) {
			e.printStackTrace();
			return -2;
		} catch (IOException e) {
			e.printStackTrace();
			return -2;
		}
	}
	

	/**
	 * @return 0 on success, -1 for a format other than PEM or DER, -2 when the bytes are no
	 *         certificate or writing fails
	 */
	public int writeCertificateToFile(String filePath, String fileName, byte[] certBytes, PBEPrivateKeyMaker.ENCODING format) {
		try {
			File dirs = new File(filePath);
			if (!dirs.exists())
				dirs.mkdirs();
			
			// The bytes are parsed before any file is opened, so undecodable input throws
			// CertificateException and leaves no file. The X.509 factory accepts DER or PEM input,
			// so either can be rewritten in either format.
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			InputStream in = new ByteArrayInputStream(certBytes);
			X509Certificate certificate = (X509Certificate)certFactory.generateCertificate(in);
			
			if (format.equals(PBEPrivateKeyMaker.ENCODING.PEM)) {
				
				String fileFullPath = filePath + "/" + fileName + ".PEM";
				try (OutputStream os = new FileOutputStream(fileFullPath);
						final JcaPEMWriter writer = new JcaPEMWriter(new OutputStreamWriter(os, ASCII))) {
					writer.writeObject(certificate);
					writer.flush();
				}
				
			} else if (format.equals(PBEPrivateKeyMaker.ENCODING.DER)) {
				
				String fileFullPath = filePath + "/" + fileName + ".DER";
				try (OutputStream os = new FileOutputStream(fileFullPath)) {
					os.write(certificate.getEncoded());
					os.flush();
				}
				
			} else {
				return -1;
			}
			return 0;
		} catch (CertificateException e) {
			e.printStackTrace();
			return -2;
		} catch (IOException e) {
			e.printStackTrace();
			return -2;
		}
	}
	
	/**
	 * @return 0 on success, -1 for a format other than PEM or DER, -2 when encoding or writing
	 *         fails
	 */
	public int writeCrlFile(String filePath, String fileName, X509CRL crl, PBEPrivateKeyMaker.ENCODING format) {
		try {
			File dirs = new File(filePath);
			if (!dirs.exists())
				dirs.mkdirs();
			
			if (format.equals(PBEPrivateKeyMaker.ENCODING.PEM)) {
				
				String fileFullPath = filePath + "/" + fileName + ".PEM";
				String pemString = getPEMStringFromCRL(crl.getEncoded());
				try (OutputStream os = new FileOutputStream(fileFullPath)) {
					os.write(pemString.getBytes());
				}
				
			} else if (format.equals(PBEPrivateKeyMaker.ENCODING.DER)) {
				
				String fileFullPath = filePath + "/" + fileName + ".DER";
				try (OutputStream os = new FileOutputStream(fileFullPath)) {
					os.write(crl.getEncoded());
					os.flush();
				}
				
			} else {
				return -1;
			}
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return -2;
		} catch (CRLException e) {
			e.printStackTrace();
			return -2;
		}
	}
	
	
	private String getPEMStringFromCRL(byte[] crlBytes) {

		StringBuffer pem = new StringBuffer();
		byte[] base64Encoding = Base64.encode(crlBytes, 0);

		try {
			pem.append("-----BEGIN X509 CRL-----\n");
			for (int i = 0; i < base64Encoding.length; i++) {
				pem.append((char) base64Encoding[i]);
				// Breaks after every 64th character: 100 characters give lines of 64 and 36. The
				// last character is left to the break before the END line, so an exact multiple
				// such as 128 leaves no empty line.
				if ((i + 1) % 64 == 0 && i + 1 < base64Encoding.length) {
					pem.append("\n");
				}
			}

			pem.append("\n-----END X509 CRL-----\n");

		} catch (Exception e) {
			return null;
		}
		return pem.toString();
	}
	
}
