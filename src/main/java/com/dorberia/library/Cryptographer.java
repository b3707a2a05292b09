/*
 * Provides AES-CBC encryption and decryption of byte arrays and whole files, plus MD5, SHA-1 and
 * SHA-256 digests of byte arrays and files. The public Encrypt and Decrypt methods differ only in
 * the Cipher mode they pass to the two private AES256 overloads, which both get their cipher from
 * getInitializedCipherInstance. The hash methods likewise delegate to HashData or HashFile by
 * algorithm name. Errors are logged and reported as a null result or false rather than thrown.
 */
package com.dorberia.library;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cryptographer
{
	
	/**
	 * Returns a cipher ready for the given mode, or null if the transformation is unavailable or
	 * the key or IV is rejected. The AES key size follows the key length of 16, 24 or 32 bytes.
	 */
	private static Cipher getInitializedCipherInstance( byte[] symmetricKey, int mode)
	{
		String algorithm = "AES/CBC/PKCS5Padding";
		Cipher cipher = null;
		
		try {
			cipher = Cipher.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			Log.OMG(e);
			return null;
		} catch (NoSuchPaddingException e) {
			Log.OMG(e);
			return null;
		}
		
		// The IV is sixteen zero bytes, one AES block, so encrypting and decrypting with the same
		// key match without an IV being stored.
		byte[] iv = new byte[16];
		Arrays.fill( iv, (byte) 0);
		SecretKeySpec key = new SecretKeySpec(symmetricKey, "AES");
		
		try {
			cipher.init(mode, key, new IvParameterSpec(iv ));
		} catch( InvalidKeyException e )
		{
			Log.OMG( e );
			return null;
		} catch (InvalidAlgorithmParameterException e) {
			Log.OMG(e);
			return null;
		}
		
		return cipher;
		
	}
	
	/**
	 * One-shot transform of the whole array; returns null if the cipher could not be made or
	 * doFinal fails.
	 */
	private static byte[] AES256( byte[] input, byte[] symmetricKey, int mode)
	{
		byte[] output = null;
		
		Cipher cipher = getInitializedCipherInstance(symmetricKey, mode);
		if (cipher != null)
		{
			try 
			{
				output = cipher.doFinal( input );
			} 
			catch (IllegalBlockSizeException e) 
			{
				Log.OMG(e);
			} catch (BadPaddingException e) 
			{
				// this could be a good marker that the key is invalid
				Log.FYI( e );
			}
			catch( IllegalStateException e )
			{
				Log.OMG( e );
			}
		}

		return output;
	}
	
	/**
	 * Streams one file into another through the cipher and returns true only when every read,
	 * update, final block and close succeeds. A missing input file returns false before the output
	 * file is created.
	 */
	private static boolean AES256( String inputFilePath, String outputFilePath, byte[] symmetricKey, int mode)
	{
		Cipher cipher = getInitializedCipherInstance(symmetricKey, mode);
		if (cipher == null)
		{
			return false;
		}
		else
		{
			File inputFile = new File(inputFilePath);
			File outputFile = new File(outputFilePath);
			FileInputStream inputStream = null;
			try 
			{
				inputStream = new FileInputStream(inputFile);
			} catch (FileNotFoundException e) 
			{
				Log.OMG(e);
				return false;
			}
			FileOutputStream outputStream = null;
			try
			{
				outputStream = new FileOutputStream(outputFile);
			} catch (FileNotFoundException e)
			{
				Log.OMG(e);
				Utils.close(inputStream);
				return false;
			}
			
			int chunkSize = 256 * 1024;
			// With 16-byte AES blocks, the input buffer is 262144 / 16 = 16384 bytes and the
			// output buffer is 16400 bytes.
			int inputChunkSize = chunkSize / cipher.getBlockSize();
			int bufferSize = inputChunkSize + cipher.getBlockSize();		// we need a bit extra in the output buffer
			byte[] inputBuffer = new byte[ inputChunkSize ];
			byte[] outputBuffer = new byte[ bufferSize ];
			
			try 
			{
				while(true)
				{
					int bytesRead = 0;
					try 
					{
						// Each read takes at most 2048 bytes. A read of 0 bytes matches neither
						// branch, so the loop simply reads again.
						bytesRead = inputStream.read( inputBuffer, 0, 2048);
					} 
					catch (IOException e) 
					{
						Log.OMG(e);
						return false;
					}
					
					if (bytesRead > 0) 
					{
						int bytesDecrypted = 0;
						try
						{
							// update may emit fewer or more bytes than were read, because the
							// cipher holds back a partial block and, when decrypting, the last
							// block; only the count it returns is written.
							bytesDecrypted = cipher.update(inputBuffer, 0, bytesRead, outputBuffer, 0);
						} 
						catch (ShortBufferException e) 
						{
							Log.OMG(e);
							return false;
						}
						catch (IllegalStateException e)
						{
							Log.OMG( e );
							return false;
						}
						catch( IllegalArgumentException e )
						{
							Log.OMG( e );
							return false;
						}
						
						try 
						{
							outputStream.write(outputBuffer, 0, bytesDecrypted);
						} 
						catch (IOException e) 
						{
							Log.OMG( e );
							return false;
						}
					}
					else if( bytesRead == -1 )
					{
						// End of input: doFinal flushes the held bytes and adds or strips PKCS5
						// padding, so a 2048-byte plaintext encrypts to 2064 bytes. Any failure
						// here is stored in ex and logged once.
						Exception ex = null;
						int bytesDecrypted = 0;
						try
						{
							bytesDecrypted = cipher.doFinal(outputBuffer, 0);
						} 
						catch (IllegalBlockSizeException e) 
						{
							ex = e;
							bytesDecrypted = 0;
						} 
						catch (ShortBufferException e) 
						{
							ex = e;
							bytesDecrypted = 0;
						} 
						catch (BadPaddingException e) 
						{
							ex = e;
							bytesDecrypted = 0;
						}
						catch( IllegalStateException e )
						{
							ex = e;
							bytesDecrypted = 0;
						}
						catch( IllegalArgumentException e )
						{
							ex = e;
							bytesDecrypted = 0;
						}
													
						if (ex != null)
						{
							Log.OMG(ex);
							return false;
						}
						try
						{
							outputStream.write(outputBuffer, 0, bytesDecrypted);
						}
						catch( IOException e )
						{
							Log.OMG( e );
							return false;
						}
						break;
					}
				}				
			}
			finally {
			    // Closing the output flushes it; a close failure makes the method return false
			    // even after all data was written.
			    try {
			        inputStream.close();
			        outputStream.close();
			    } catch (IOException e) {
                    Log.OMG(e);
                    return false;
                }
			}
		}
		return true;
	}
	
	public static byte[] DecryptAES256( byte[] data, byte[] symmetricKey )
	{
		return AES256( data, symmetricKey, Cipher.DECRYPT_MODE );
	}
	
	public static boolean DecryptAES256( String inputFilePath, String outputFilePath, byte[] symmetricKey)
	{
		return AES256(inputFilePath, outputFilePath, symmetricKey, Cipher.DECRYPT_MODE );
	}
	
	public static byte[] EncryptAES256( byte[] data, byte[] symmetricKey )
	{
		return AES256(data, symmetricKey, Cipher.ENCRYPT_MODE );
	}
	
	public static boolean EncryptAES256( String inputFilePath, String outputFilePath, byte[] symmetricKey)
	{
		return AES256(inputFilePath, outputFilePath, symmetricKey, Cipher.ENCRYPT_MODE );
	}
	
	
	public static byte[] Md5(byte[] input)
	{
		return HashData( "MD5", input );
	}
	
	public static byte[] Md5File(String inputPath)
	{
		return HashFile( "MD5", inputPath );
	}
	
	public static byte[] Sha1(byte[] input)
	{
		return HashData( "SHA-1", input );
	}
	
	public static byte[] Sha1File(String inputPath)
	{
		return HashFile( "SHA-1", inputPath );
	}
	
	public static byte[] Sha256(byte[] input)
	{
		return HashData( "SHA-256", input );
	}
	
	public static byte[] Sha256File(String inputPath)
	{
		return HashFile( "SHA-256", inputPath );
	}
	
	/**
	 * Returns null only if the algorithm name is not supported.
	 */
	private static byte[] HashData( String algorithm, byte[] input )
	{
		MessageDigest md = null;
		byte[] result = null;
		
		try 
		{
			md = MessageDigest.getInstance(algorithm);
			md.update( input );
			result = md.digest();
		} 
		catch (NoSuchAlgorithmException e) 
		{
			Log.OMG( e );
		}
		
		return result;
		
	}
	
	/**
	 * Digests the file in 4 KB reads; returns null if getting the algorithm, opening the file, a
	 * read, an update or the close fails.
	 */
	private static byte[] HashFile( String algorithm, String fileName )
	{
		MessageDigest md = null;
		try 
		{
			 md = MessageDigest.getInstance( algorithm );
		} 
		catch (NoSuchAlgorithmException e) 
		{
			Log.OMG( e );
			return null;
		}
		File file = new File( fileName );
		
		FileInputStream stream;
		try 
		{
			stream = new FileInputStream( file );
		} 
		catch (FileNotFoundException e) 
		{
			Log.OMG( e );
			return null;
		}
		
		byte[] buffer = new byte[4*1024];
		int bytesRead;
		
		try
		{
			while(true)
			{
				try 
				{
					bytesRead = stream.read(buffer, 0, buffer.length);
				}
				catch( IOException e )
				{
					Log.OMG( e );
					return null;
				}
				// read returns -1 only at the end of the file.
				if( bytesRead == -1 ) break;
				try 
				{
					md.update(buffer, 0, bytesRead );
				} 
				catch (IllegalArgumentException e) 
				{
					Log.OMG( e );
					return null;
				}
			}
		}
		finally 
		{
			try
			{
				stream.close();
			} 
			catch (IOException e) 
			{
				Log.OMG( e );
				return null;
			}
		}
		
		return md.digest();
		
	}

}
