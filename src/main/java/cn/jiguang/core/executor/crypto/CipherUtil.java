/*
 * Provides symmetric encryption helpers for strings and for framed packets. encrypt and decrypt
 * take a 16-character key that serves as both key bytes and IV, and they exchange ciphertext as
 * Base64. decryptData and encryptPacket init the cipher with the key alone, without an IV.
 * encryptPacket derives its key through buildKey from either ConfigStore.getUid() or the value
 * given to setTimeOffset, and buildKey also records that key for getCurrentKey. Algorithm,
 * transformation and charset names all come from the STRINGS table that the static initializer
 * fills.
 */
package cn.jiguang.core.executor.crypto;

import android.util.Base64;

import cn.jiguang.core.storage.ConfigStore;
import cn.jiguang.reflect.ReflectUtil;
import cn.jiguang.util.DeviceUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加解密工具
 */
public final class CipherUtil
{
	/**
	 * Indexed table read by the cryptographic methods: index 0 prefixes the digest input in
	 * buildKey, 1 and 5 are charset names for key bytes, 2 is the key algorithm, and 3, 4 and 6
	 * are cipher transformations.
	 */
	private static final String[] STRINGS;

	/**
	 * Holds the result of the most recent buildKey call, so getCurrentKey returns the last packet
	 * key built, not a key for the current seed.
	 */
	private static String currentKey = "";
	/**
	 * Seed used by encryptPacket when encodeType is 0; it is widened to long when passed to
	 * buildKey.
	 */
	private static int    timeOffset = 0;

	/**
	 * 获得key
	 * @return key
	 */
	public static String getCurrentKey()
	{
		return currentKey;
	}

	/**
	 * Picks a multiplier and modulus from the last decimal digit of timeOffset. For 123 the kept
	 * digits are "23", 23 % 10 = 3, so j = 369 and k = 73; 123 % 73 = 50, and the digest input is
	 * the prefix followed by "419".
	 */
	private static String buildKey( long timeOffset )
	{
		String digits = String.valueOf( timeOffset );
		int length = digits.length();
		if ( length >= 2 )
		{
			// Keeps only the last two characters. A negative single digit such as -5 keeps its
			// sign, so lastDigits % 10 is negative and falls through to the default case.
			digits = digits.substring( length - 2, length );
		}
		int lastDigits = Integer.parseInt( digits );
		long j;
		long k;
		switch ( lastDigits % 10 )
		{
		case 1:
			j = ( 5L * timeOffset );
			k = 88L;
			break;
		case 2:
			j = ( 23L * timeOffset );
			k = 15L;
			break;
		case 3:
			j = ( 3L * timeOffset );
			k = 73L;
			break;
		case 4:
			j = ( 13L * timeOffset );
			k = 96L;
			break;
		case 5:
			j = ( 17L * timeOffset );
			k = 49L;
			break;
		case 6:
			j = ( 7L * timeOffset );
			k = 68L;
			break;
		case 7:
			j = ( 31L * timeOffset );
			k = 39L;
			break;
		case 8:
			j = ( 29L * timeOffset );
			k = 41L;
			break;
		case 9:
			j = ( 37L * timeOffset );
			k = 91L;
			break;
		default:
			j = ( 8L * timeOffset );
			k = 74L;
			break;
		}
		// Also stores the digest in currentKey as a side effect, which overwrites the previous
		// value.
		currentKey = DeviceUtils.digestHexChars( STRINGS[ 0 ] + String.valueOf( j + ( timeOffset % k ) ) );
		return currentKey;
	}

	/**
	 * 加密
	 * @param plainText 明文
	 * @param key 密钥
	 * @return 加密后字符串
	 * @throws UnsupportedEncodingException
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	public static String encrypt( String plainText, String key )
			throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
			       NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		// A key that is not exactly 16 chars yields null instead of an exception; a null key
		// throws NullPointerException here.
		if ( key.length() != 16 )
		{
			return null;
		}
		byte[] keyBytes = getKeyBytes( key, STRINGS[ 5 ] );
		Cipher cipher = Cipher.getInstance( STRINGS[ 4 ] );
		// The key bytes double as the IV, so the same key always gives the same ciphertext for the
		// same plain text.
		cipher.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( keyBytes, STRINGS[ 2 ] ), createIvSpec( keyBytes ) );
		// getBytes without an argument uses the platform default charset; decrypt rebuilds the
		// string the same way.
		byte[] cipherData = cipher.doFinal( plainText.getBytes() );
		return Base64.encodeToString( cipherData, Base64.NO_WRAP );
	}

	/**
	 * 解密数据
	 * @param key 密钥
	 * @param data 密文
	 * @return 明文，失败时为null
	 */
	public static byte[] decryptData( String key, byte[] data )
	{
		try
		{
			// Uses charset index 1, as encryptPacket does, rather than index 5 used by encrypt and
			// decrypt.
			byte[] keyBytes = getKeyBytes( key, STRINGS[ 1 ] );
			SecretKeySpec keySpec = new SecretKeySpec( keyBytes, STRINGS[ 2 ] );
			Cipher cipher = Cipher.getInstance( STRINGS[ 6 ] );
			cipher.init( Cipher.DECRYPT_MODE, keySpec );
			return cipher.doFinal( data );
		}
		catch ( Exception e )
		{
			// Every failure, including a bad key or bad padding, collapses to null.
			return null;
		}
	}

	/**
	 * Concatenates the encodings of the two halves of key into an array sized by the character
	 * count; for key "abcd" the halves are "ab" and "cd". Each char must encode to exactly one
	 * byte, or the copy overruns and throws IndexOutOfBoundsException.
	 */
	private static byte[] getKeyBytes( String key, String charsetName ) throws UnsupportedEncodingException
	{
		byte[] keyBytes = new byte[ key.length() ];
		byte[] firstHalf = key.substring( 0, key.length() / 2 ).getBytes( charsetName );
		byte[] secondHalf = key.substring( key.length() / 2 ).getBytes( charsetName );
		System.arraycopy( firstHalf, 0, keyBytes, 0, firstHalf.length );
		System.arraycopy( secondHalf, 0, keyBytes, firstHalf.length, secondHalf.length );
		return keyBytes;
	}

	private static IvParameterSpec createIvSpec( byte[] iv )
	{
		try
		{
			// Creates the spec through ReflectUtil. Each of the four reflection failures prints
			// its trace, and the method then returns null, which is passed on to Cipher.init.
			return ReflectUtil
					.newInstance( IvParameterSpec.class, new Object[] { iv }, new Class[] { byte[].class } );
		}
		catch ( NoSuchMethodException e )
		{
			e.printStackTrace();
		}
		catch ( IllegalAccessException e )
		{
			e.printStackTrace();
		}
		catch ( InvocationTargetException e )
		{
			e.printStackTrace();
		}
		catch ( InstantiationException e )
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sets the time offset.
	 *
	 * @param newTimeOffset the new time offset
	 */
	public static void setTimeOffset( int newTimeOffset )
	{
		// Affects only later encryptPacket calls with encodeType 0.
		timeOffset = newTimeOffset;
	}

	/**
	 * 将数据包加密，加密的key来源于时间
	 * @param payload 数据包
	 * @param encodeType 加密方式
	 * @return 密文
	 */
	public static byte[] encryptPacket( byte[] payload, int encodeType )
	{
		// 明文data的长度
		int payloadLength = payload.length - 24;
		// 消息头
		byte[] headerByte = new byte[ 24 ];

		// A payload shorter than 24 bytes gives a negative size here, which throws before the try
		// block is reached.
		byte[] payLoadByte = new byte[ payloadLength ];
		System.arraycopy( payload, 0, headerByte, 0, 24 );
		System.arraycopy( payload, 24, payLoadByte, 0, payloadLength );
		long time = 0;
		String localKey = "";

		// encodeType 1 seeds the key from ConfigStore.getUid() and 0 from timeOffset; any other
		// value skips buildKey and leaves localKey as initialized.
		if ( encodeType == 1 )
		{
			time = ConfigStore.getUid();
			localKey = buildKey( time );
		}
		else if ( encodeType == 0 )
		{
			time = timeOffset;
			localKey = buildKey( time );
		}

		byte[] encryptData = null;
		try
		{
			byte[] keyData = getKeyBytes( localKey, STRINGS[ 1 ] );
			SecretKeySpec keySpecData = new SecretKeySpec( keyData, STRINGS[ 2 ] );
			Cipher cipher = Cipher.getInstance( STRINGS[ 3 ] );
			// 使用加密key进行加密
			cipher.init( Cipher.ENCRYPT_MODE, keySpecData );
			byte[] cipherData = cipher.doFinal( payLoadByte );

			int totalLength = cipherData.length + 24;
			encryptData = new byte[ totalLength ];
			System.arraycopy( headerByte, 0, encryptData, 0, 24 );
			System.arraycopy( cipherData, 0, encryptData, 24, cipherData.length );
			// Overwrites bytes 0 and 1 of the copied header with the big-endian total length, then
			// sets the top bit. For a 40-byte ciphertext, totalLength is 64, giving byte 0 = 0x80
			// and byte 1 = 0x40.
			encryptData[ 0 ] = ( byte ) ( ( totalLength >>> 8 ) & 0xff );
			encryptData[ 1 ] = ( byte ) ( totalLength & 0xff );
			encryptData[ 0 ] = ( byte ) ( encryptData[ 0 ] | 0x80 );
		}
		catch ( Exception e )
		{
			// On any failure the trace is printed and null is returned.
			e.printStackTrace();
		}
		return encryptData;
	}

	/**
	 * 解密
	 * @param cipherText 密文
	 * @param key 密钥
	 * @return 明文
	 */
	public static String decrypt( String cipherText, String key )
	{
		if ( key == null )
		{
			return null;
		}
		String decryptPlainText = null;
		try
		{
			// The length check sits inside the try, so a wrong length and any crypto or Base64
			// error all return null.
			if ( key.length() != 16 )
			{
				return null;
			}
			byte[] keyBytes = getKeyBytes( key, STRINGS[ 5 ] );
			Cipher cipher = Cipher.getInstance( STRINGS[ 4 ] );
			cipher.init( Cipher.DECRYPT_MODE, new SecretKeySpec( keyBytes, STRINGS[ 2 ] ), createIvSpec( keyBytes ) );
			byte[] plainData = cipher.doFinal( Base64.decode( cipherText, Base64.NO_WRAP ) );

			decryptPlainText = new String( plainData );
		}
		catch ( Exception e )
		{
			return null;
		}
		return decryptPlainText;
	}

	/**
	 * 还原混淆的字符串
	 */
	private static String decode( String encoded )
	{
		// XORs each char with a mask that cycles through five values by position, then interns the
		// result.
		char[] chars = encoded.toCharArray();
		for ( int i = 0; i < chars.length; i++ )
		{
			int mod = i % 5;
			int mask = mod == 0 ? 10 : ( mod == 1 ? 51 : ( mod == 2 ? 70 : ( mod == 3 ? 25 : 102 ) ) );
			chars[ i ] = ( char ) ( chars[ i ] ^ mask );
		}
		return new String( chars ).intern();
	}

	/**
	 * Fills STRINGS before any method can use it and resets both key fields to their defaults.
	 */
	static
	{
		String[] encoded = { "", "", "", "", "", "", "" };
		String[] decoded = new String[ encoded.length ];
		for ( int index = 0; index < encoded.length; index++ )
		{
			decoded[ index ] = decode( encoded[ index ] );
		}
		STRINGS = decoded;
		currentKey = "";
		timeOffset = 0;
	}
}
