package com.dorberia.library;

import java.io.ByteArrayOutputStream;

/**
 * Fixed toString output lets H1 and each non-null Ha entry print a known line.
 */
public class JNI {
	public JNI() {
	}
	
	/**
	 * Each argument type comes in a pair. The first of each pair is printed and so must be
	 * non-null, arrays included. The second is only checked and reported when it is null. Entries
	 * of Ha may be null, while elements of the other arrays are printed as they are.
	 */
	public void test(boolean Bz,
			byte B1, char C1, short S,
			int I, long J, float F, double D,
			String S1, String S2,
			IntReference I1, IntReference I2,
			ByteArrayOutputStream B2, ByteArrayOutputStream B3,
			JNI H1, JNI H2,
			Pointer P1, Pointer P2,
			boolean[] Za, boolean[] Zb,
			byte[] Ba, byte[] Bb,
			char[] Ca, char[] Cb,
			short[] Sa, short[] Sb,
			int[] Ia, int[] Ib,
			long[] Ja, long[] Jb,
			float[] Fa, float[] Fb,
			double[] Da, double[] Db,
			String[] Sa1, String[] Sa2,
			JNI[] Ha, JNI[] Hb) {
		
		System.out.println((boolean)Bz);
		System.out.println((byte)B1);
		System.out.println((char)C1);
		System.out.println((short)S);
		System.out.println((int)I);
		System.out.println((long)J);
		System.out.println((float)F);
		System.out.println((double)D);
		System.out.println((String)S1);
		if (S2 == null) {
			System.out.println((String)"nullS is null");
		}
		
		System.out.println(I1.mValue);
		if (I2 == null) {
			System.out.println((String)"nullI is null");
		}
		
		System.out.println((String)B2.toString());
		if (B3 == null) {
			System.out.println((String)"nullB is null");
		}
		
		System.out.println((String)H1.toString());
		if (H2 == null) {
			System.out.println((String)"nullH is null");
		}
		System.out.println((String)new String(P1.mValue));
		if (P2 == null) {
			System.out.println((String)"nullP is null");
		}
		
		for (int i = 0; i < Za.length; ++i) {
			System.out.println((boolean)Za[i]);
		}
		if (Zb == null) {
			System.out.println((String)"nullZs is null");
		}
		
		for (int i = 0; i < Ba.length; ++i) {
			System.out.println((byte)Ba[i]);
		}
		if (Bb == null) {
			System.out.println((String)"nullBs is null");
		}
		
		for (int i = 0; i < Ca.length; ++i) {
			System.out.println((char)Ca[i]);
		}
		if (Cb == null) {
			System.out.println((String)"nullCs is null");
		}
		
		for (int i = 0; i < Sa.length; ++i) {
			System.out.println((short)Sa[i]);
		}
		if (Sb == null) {
			System.out.println((String)"nullSs is null");
		}
		
		for (int i = 0; i < Ia.length; ++i) {
			System.out.println((int)Ia[i]);
		}
		if (Ib == null) {
					System.out.println((String)"nullIs is null");
		}
		
		for (int i = 0; i < Ja.length; ++i) {
			System.out.println((long)Ja[i]);
		}
		if (Jb == null) {
			System.out.println((String)"nullJs is null");
		}
		
		for (int i = 0; i < Fa.length; ++i) {
			System.out.println((float)Fa[i]);
		}
		if (Fb == null) {
			System.out.println((String)"nullFs is null");
		}
		
		for (int i = 0; i < Da.length; ++i) {
			System.out.println((double)Da[i]);
		}
		if (Db == null) {
			System.out.println((String)"nullDs is null");
		}
		
		for (int i = 0; i < Sa1.length; ++i) {
			System.out.println((String)Sa1[i]);
		}
		if (Sa2 == null) {
			System.out.println((String)"nullStrings is null");
		}
		
		for (int i = 0; i < Ha.length; ++i) {
			if (Ha[i] == null) {
				System.out.println((String)"H entry is null");
			} else {
				System.out.println((String)Ha[i].toString());
			}
		}
		if (Hb == null) {
			System.out.println((String)"nullHs is null");
		}
		
		/* Output and special arguments */
		B2.reset();
		// B2 and I1 also act as outputs. B2 is cleared and refilled with this string's bytes in
		// the platform default charset, and I1.mValue becomes 13, so the caller can check both
		// after return.
		String str = "Duncanthrax the Bellicose";
		byte[] ba = str.getBytes();
		B2.write(ba, 0, ba.length);
		I1.mValue = 13;
	}
	
	public String toString() {
		return "Hello, JNI tester!";
	}
}
