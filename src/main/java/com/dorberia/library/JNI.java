/*
 * Prints every argument of test to standard output, one value or array element per line, and for
 * each argument paired with a null-named counterpart prints a notice when that counterpart is
 * null. After printing, test writes results back through two of its arguments: B2 ends up holding
 * a fixed string's bytes and I1.mValue becomes 13, so the caller reads them after the call
 * returns. toString supplies the greeting that is printed for JNI arguments and non-null Ha
 * entries.
 */
package com.dorberia.library;

import java.io.ByteArrayOutputStream;

public class JNI {
	public JNI() {
	}
	
	/**
	 * I1, B2, H1, P1 and the first array of every pair are dereferenced without checks, so null
	 * for any of them throws NullPointerException. Only the null-named arguments and the entries
	 * of Ha are tested for null.
	 */
	public void test(boolean Bz,
			byte B1, char C1, short S,
			int I, long J, float F, double D,
			String S1, String nullS,
			IntReference I1, IntReference nullI,
			ByteArrayOutputStream B2, ByteArrayOutputStream nullB,
			JNI H1, JNI nullH,
			Pointer P1, Pointer nullP,
			boolean[] Za, boolean[] nullZs,
			byte[] Ba, byte[] nullBs,
			char[] Ca, char[] nullCs,
			short[] Sa, short[] nullSs,
			int[] Ia, int[] nullIs,
			long[] Ja, long[] nullJs,
			float[] Fa, float[] nullFs,
			double[] Da, double[] nullDs,
			String[] Sa1, String[] nullStrings,
			JNI[] Ha, JNI[] nullHs) {
		
		System.out.println(Bz);
		System.out.println(B1);
		System.out.println(C1);
		System.out.println(S);
		System.out.println(I);
		System.out.println(J);
		System.out.println(F);
		System.out.println(D);
		System.out.println(S1);
		if (nullS == null) {
			System.out.println("nullS is null");
		}
		
		System.out.println(I1.mValue);
		if (nullI == null) {
			System.out.println("nullI is null");
		}
		
		System.out.println(B2.toString());
		if (nullB == null) {
			System.out.println("nullB is null");
		}
		
		System.out.println(H1.toString());
		if (nullH == null) {
			System.out.println("nullH is null");
		}
		System.out.println(new String(P1.mValue));
		if (nullP == null) {
			System.out.println("nullP is null");
		}
		
		for (int i = 0; i < Za.length; ++i) {
			System.out.println(Za[i]);
		}
		if (nullZs == null) {
			System.out.println("nullZs is null");
		}
		
		for (int i = 0; i < Ba.length; ++i) {
			System.out.println(Ba[i]);
		}
		if (nullBs == null) {
			System.out.println("nullBs is null");
		}
		
		for (int i = 0; i < Ca.length; ++i) {
			System.out.println(Ca[i]);
		}
		if (nullCs == null) {
			System.out.println("nullCs is null");
		}
		
		for (int i = 0; i < Sa.length; ++i) {
			System.out.println(Sa[i]);
		}
		if (nullSs == null) {
			System.out.println("nullSs is null");
		}
		
		for (int i = 0; i < Ia.length; ++i) {
			System.out.println(Ia[i]);
		}
		if (nullIs == null) {
					System.out.println("nullIs is null");
		}
		
		for (int i = 0; i < Ja.length; ++i) {
			System.out.println(Ja[i]);
		}
		if (nullJs == null) {
			System.out.println("nullJs is null");
		}
		
		for (int i = 0; i < Fa.length; ++i) {
			System.out.println(Fa[i]);
		}
		if (nullFs == null) {
			System.out.println("nullFs is null");
		}
		
		for (int i = 0; i < Da.length; ++i) {
			System.out.println(Da[i]);
		}
		if (nullDs == null) {
			System.out.println("nullDs is null");
		}
		
		for (int i = 0; i < Sa1.length; ++i) {
			System.out.println(Sa1[i]);
		}
		if (nullStrings == null) {
			System.out.println("nullStrings is null");
		}
		
		// Each entry is checked because calling toString on a null entry would throw; an empty Ha
		// prints nothing.
		for (int i = 0; i < Ha.length; ++i) {
			if (Ha[i] == null) {
				System.out.println("H entry is null");
			} else {
				System.out.println(Ha[i].toString());
			}
		}
		if (nullHs == null) {
			System.out.println("nullHs is null");
		}
		
		/* Output and special arguments */
		B2.reset();
		// B2 was reset just above, so afterwards it holds only these bytes, encoded by getBytes
		// with the platform default charset.
		String str = "Duncanthrax the Bellicose";
		byte[] ba = str.getBytes();
		B2.write(ba, 0, ba.length);
		I1.mValue = 13;
	}
	
	public String toString() {
		return "Hello, JNI tester!";
	}
}
