/*
 * Checks a purchase signature with the standard Java security classes: the key is decoded from
 * Base64 as an X.509 RSA public key, the UTF-8 bytes of the purchase JSON are checked against the
 * Base64 signature with SHA1withRSA, and any empty input or exception gives false.
 */
package moc.choppertaro.util;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * 購入データの署名確認
 */
public class Security {
	private static final String TAG = "Security";

	/**
	 * 購入データ(JSON)の署名をライセンスキー(公開鍵)で確認する
	 *
	 * @param base64PublicKey Base64の公開鍵 (X.509)
	 * @param signedData      購入データ
	 * @param signature       Base64の署名 (SHA1withRSA)
	 * @return 署名が正しい時だけ true
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// TextUtils.isEmpty treats null and empty alike, so a missing argument returns false
		// before any decoding.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			Logger.d(TAG, "verifyPurchase: missing data");
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The bytes must match the purchase string exactly as signed; any change to the JSON
			// text makes verification fail.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// 鍵、署名の形式不正など
			Logger.d(TAG, "verifyPurchase: " + e);
			return false;
		}
	}
}
