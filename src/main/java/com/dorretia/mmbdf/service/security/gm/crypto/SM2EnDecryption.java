/*
 * Wraps Bouncy Castle's SM2 engine around one static set of curve parameters shared by all calls.
 * generateKeyPair makes a random key pair and returns both keys as hex. encrypt takes public key
 * point bytes and plaintext and returns hex ciphertext. decrypt takes private key bytes and raw
 * ciphertext bytes. Hex text from generateKeyPair or encrypt must be decoded to bytes before it is
 * passed to encrypt or decrypt.
 */
package com.dorretia.mmbdf.service.security.gm.crypto;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.BigIntegers;

/**
 * SM2公钥加密（曲线sm2p256v1，密文格式C1C3C2）<br>
 * 公钥为未压缩的椭圆曲线点（04开头），私钥为32字节，均以16进制表示
 */
public class SM2EnDecryption {

	/** 公钥在Map中的键 */
	public static final String PUBLIC_KEY = "publicKey";

	/** 私钥在Map中的键 */
	public static final String PRIVATE_KEY = "privateKey";

	/** 私钥长度（字节） */
	private static final int PRIVATE_KEY_LENGTH = 32;

	private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");

	/**
	 * Built once from the named curve and reused by every call; it holds no per-call state.
	 */
	private static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE.getCurve(), CURVE.getG(),
			CURVE.getN(), CURVE.getH());

	private SM2EnDecryption() {
	}

	/**
	 * 生成公私钥对
	 *
	 * @return 键为publicKey和privateKey的Map，值为16进制字符串
	 */
	public static Map<String, String> generateKeyPair() {
		ECKeyPairGenerator generator = new ECKeyPairGenerator();
		generator.init(new ECKeyGenerationParameters(DOMAIN, new SecureRandom()));
		AsymmetricCipherKeyPair pair = generator.generateKeyPair();
		ECPublicKeyParameters pub = (ECPublicKeyParameters) pair.getPublic();
		ECPrivateKeyParameters pri = (ECPrivateKeyParameters) pair.getPrivate();

		Map<String, String> map = new HashMap<>(4);
		// The uncompressed encoding is one 0x04 byte followed by the 32-byte X and Y coordinates.
		// That makes 65 bytes, or 130 hex characters.
		map.put(PUBLIC_KEY, Util4Hex.bytesToHexString(pub.getQ().getEncoded(false)));
		// Padding to 32 bytes keeps leading zero bytes, so the private key always comes out as 64
		// hex characters, even when d is small.
		map.put(PRIVATE_KEY, Util4Hex.bytesToHexString(BigIntegers.asUnsignedByteArray(PRIVATE_KEY_LENGTH, pri.getD())));
		return map;
	}

	/**
	 * 公钥加密
	 *
	 * @param pubKey 公钥（椭圆曲线点的编码）
	 * @param data   明文
	 * @return 16进制密文
	 */
	public static String encrypt(byte[] pubKey, byte[] data) throws InvalidCipherTextException {
		// decodePoint accepts compressed or uncompressed encodings and throws if the bytes do not
		// give a point on this curve.
		ECPublicKeyParameters pub = new ECPublicKeyParameters(CURVE.getCurve().decodePoint(pubKey), DOMAIN);
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		// A fresh random value on each call means the same plaintext encrypts to different
		// ciphertext each time.
		engine.init(true, new ParametersWithRandom(pub, new SecureRandom()));
		// The output is C1 (65 bytes), then C3 (a 32-byte SM3 hash), then C2 (the same length as
		// data). So 16 bytes of plaintext give 113 bytes, which is 226 hex characters.
		return Util4Hex.bytesToHexString(engine.processBlock(data, 0, data.length));
	}

	/**
	 * 私钥解密
	 *
	 * @param priKey 私钥
	 * @param data   密文
	 * @return 明文
	 */
	public static byte[] decrypt(byte[] priKey, byte[] data) throws InvalidCipherTextException {
		// Signum 1 reads the key bytes as an unsigned number, so a high first bit does not make
		// the key negative.
		ECPrivateKeyParameters pri = new ECPrivateKeyParameters(new BigInteger(1, priKey), DOMAIN);
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		// The mode must match encrypt's C1C3C2. Ciphertext in another order, or altered
		// ciphertext, fails the hash check and throws InvalidCipherTextException.
		engine.init(false, pri);
		return engine.processBlock(data, 0, data.length);
	}
}
