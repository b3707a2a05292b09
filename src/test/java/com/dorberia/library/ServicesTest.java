/*
 * Tests the Java services the native engine calls into: AES-256 on byte arrays and files, MD5,
 * SHA-1 and SHA-256 digests, the streaming request body, the keychain's lookup of signed packages,
 * the JNI tester and the log. Each test builds its own inputs; they share only the two fixed keys
 * and the hex helper. Files go to fresh temp locations, and packages are installed through
 * Robolectric's package manager shadow. Printed output is captured by swapping System.out, and
 * logged output through ShadowLog.
 */
package com.dorberia.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.dorberia.stubs.ShadowLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

/** The services the native engine calls into: crypto, streaming body, keychain, JNI tester, log. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Two different 32-byte keys, the key length AES-256 takes; decrypting with one what the other
     * sealed must fail.
     */
    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] WRONG_KEY = "fedcba9876543210fedcba9876543210".getBytes(StandardCharsets.US_ASCII);

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Each byte becomes two lowercase hex digits; %x on a Byte prints its unsigned value, so
        // negative bytes still give two digits.
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    @Test
    public void aes256RoundTripsBytesAndFilesAndAWrongKeyFails() throws Exception {
        byte[] secret = "The doll's secret".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = Cryptographer.EncryptAES256(secret, KEY);
        assertFalse(Arrays.equals(secret, sealed));
        assertArrayEquals(secret, Cryptographer.DecryptAES256(sealed, KEY));
        // A wrong key yields null from the byte form instead of throwing.
        assertNull(Cryptographer.DecryptAES256(sealed, WRONG_KEY));

        File dir = Files.createTempDirectory("aes").toFile();
        byte[] big = new byte[10000];
        // A fixed seed makes the 10000 random bytes the same on every run.
        new Random(7).nextBytes(big);
        File plain = new File(dir, "plain"), enc = new File(dir, "enc"), dec = new File(dir, "dec");
        Files.write(plain.toPath(), big);
        assertTrue(Cryptographer.EncryptAES256(plain.getPath(), enc.getPath(), KEY));
        // The file form must write exactly what the byte form returns, so the two produce the same
        // format.
        assertArrayEquals(Cryptographer.EncryptAES256(big, KEY), Files.readAllBytes(enc.toPath()));
        assertTrue(Cryptographer.DecryptAES256(enc.getPath(), dec.getPath(), KEY));
        assertArrayEquals(big, Files.readAllBytes(dec.toPath()));
        assertFalse(Cryptographer.DecryptAES256(enc.getPath(), dec.getPath(), WRONG_KEY));

        // A missing input fails and leaves the output alone; so does an output that can't be opened.
        assertFalse(Cryptographer.EncryptAES256(new File(dir, "missing").getPath(), enc.getPath(), KEY));
        // After the failed call with a missing input, enc still holds the earlier output
        // unchanged.
        assertArrayEquals(Cryptographer.EncryptAES256(big, KEY), Files.readAllBytes(enc.toPath()));
        assertFalse(Cryptographer.EncryptAES256(plain.getPath(), new File(dir, "no/such/dir").getPath(), KEY));
    }

    @Test
    public void hashesMatchKnownDigestsAndAMissingFileGivesNull() throws Exception {
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        // The expected strings are the standard digests of the ASCII string abc.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(Cryptographer.Md5(abc)));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(Cryptographer.Sha1(abc)));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hex(Cryptographer.Sha256(abc)));

        File f = File.createTempFile("hash", ".bin");
        byte[] big = new byte[10000];
        new Random(3).nextBytes(big);
        Files.write(f.toPath(), big);
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(big), Cryptographer.Md5File(f.getPath()));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(big), Cryptographer.Sha1File(f.getPath()));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(big), Cryptographer.Sha256File(f.getPath()));
        // A missing file gives null rather than an exception.
        assertNull(Cryptographer.Sha256File(new File(f.getParent(), "missing.bin").getPath()));
    }

    @Test
    public void aStreamingBodyHandsOnChunksInOrderUntilItIsClosed() throws Exception {
        final HttpRequestStreamingBody body = new HttpRequestStreamingBody();
        // The writer adds two chunks with a pause between them, so the reader has to wait for the
        // second chunk and still see both in order.
        Thread writer = new Thread(new Runnable() {
            public void run() {
                body.add("hello ".getBytes(StandardCharsets.US_ASCII));
                try { Thread.sleep(50); } catch (InterruptedException e) { }
                body.add("streaming world".getBytes(StandardCharsets.US_ASCII));
                body.closeStream();
            }
        });
        writer.start();
        assertEquals('h', body.read());
        byte[] rest = new byte[64];
        // The assert expects this single read to return the rest of both chunks across the
        // writer's 50 ms pause, not just the remainder of the first.
        int n = body.read(rest, 0, rest.length);
        assertEquals("ello streaming world", new String(rest, 0, n, StandardCharsets.US_ASCII));
        // Once closeStream has run and every byte is taken, read returns -1 for end of stream.
        assertEquals(-1, body.read());
        writer.join();

        // After closeStream, adding even an empty chunk returns false.
        assertFalse(body.add(new byte[0]));
        body.close();
        try {
            // close differs from closeStream: reading after close throws IOException instead of
            // returning -1.
            body.read();
            fail("read after close");
        } catch (IOException expected) {
        }

        // Closed from another thread while a reader waits: the reader wakes.
        final HttpRequestStreamingBody waiting = new HttpRequestStreamingBody();
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    waiting.read(new byte[8], 0, 8);
                } catch (IOException e) {
                }
            }
        });
        reader.start();
        // The sleep gives the reader time to block in read before close; join's 2-second limit
        // keeps a stuck reader from hanging the test.
        Thread.sleep(50);
        waiting.close();
        reader.join(2000);
        assertFalse(reader.isAlive());
    }

    @Test
    public void theKeychainFindsTheDataDirsOfPackagesSignedAsRequired() throws Exception {
        byte[] cert = java.util.Base64.getDecoder().decode(TestCertificates.CERT_BASE64);
        // The required fingerprint is the SHA-1 of the certificate in the text form that
        // Utils.bytesToFingerprint produces.
        String fingerprint = Utils.bytesToFingerprint(MessageDigest.getInstance("SHA1").digest(cert));
        install("com.dorberia.other", new Signature(cert), "/data/data/com.dorberia.other");
        install("com.dorberia.unsigned", null, "/data/data/com.dorberia.unsigned");
        install("com.elsewhere.app", new Signature(cert), "/data/data/com.elsewhere.app");

        Keychain keychain = new Keychain();
        // Only a package that has the name prefix and a signature matching a listed fingerprint
        // qualifies, so the unsigned and other-prefix packages drop out; a list with no matching
        // fingerprint gives an empty array.
        assertArrayEquals(new String[] {"/data/data/com.dorberia.other"},
                keychain.dataDirs("com.dorberia.", new String[] {"00:11", fingerprint}));
        assertArrayEquals(new String[0], keychain.dataDirs("com.dorberia.", new String[] {"00:11"}));
    }

    private static void install(String name, Signature signature, String dataDir) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        // A null signature leaves the signatures array null, a case the keychain has to skip.
        info.signatures = signature == null ? null : new Signature[] {signature};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.dataDir = dataDir;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void theJniTesterPrintsEachValueAndHandsBackItsOutputs() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is swapped to capture the tester's prints and is restored in finally even if
        // the call throws.
        System.setOut(new PrintStream(printed, true));
        IntReference i1 = new IntReference(5);
        ByteArrayOutputStream b2 = new ByteArrayOutputStream();
        b2.write('x');
        try {
            // Each value is followed by a null of the same kind: every null prints a "...is null"
            // line, and the null entry inside the JNI array prints "H entry is null".
            new JNI().test(true, (byte) 1, 'c', (short) 2, 3, 4L, 5.5f, 6.5, "s", null, i1, null, b2, null,
                    new JNI(), null, new Pointer("ptr".getBytes(StandardCharsets.UTF_8)), null,
                    new boolean[] {false}, null, new byte[] {7}, null, new char[] {'d'}, null, new short[] {8}, null,
                    new int[] {9}, null, new long[] {10}, null, new float[] {1.5f}, null, new double[] {2.5}, null,
                    new String[] {"t"}, null, new JNI[] {null, new JNI()}, null);
        } finally {
            System.setOut(out);
        }
        assertEquals(Arrays.asList("true", "1", "c", "2", "3", "4", "5.5", "6.5", "s", "nullS is null",
                "5", "nullI is null", "x", "nullB is null", "Hello, JNI tester!", "nullH is null", "ptr", "nullP is null",
                "false", "nullZs is null", "7", "nullBs is null", "d", "nullCs is null", "8", "nullSs is null",
                "9", "nullIs is null", "10", "nullJs is null", "1.5", "nullFs is null", "2.5", "nullDs is null",
                "t", "nullStrings is null", "H entry is null", "Hello, JNI tester!", "nullHs is null"),
                Arrays.asList(printed.toString().split("\\r?\\n")));
        // The tester writes back into its outputs: the byte stream's earlier x is replaced by this
        // text, and the IntReference that went in as 5 comes back as 13.
        assertEquals("Duncanthrax the Bellicose", b2.toString());
        assertEquals(13, i1.mValue);
    }

    @Test
    public void logPrintsAnExceptionsMessageAndStackTrace() {
        ShadowLog.messages.clear();
        // WTF logs two messages: first a tag in parentheses with the exception's message, then the
        // stack trace, which must include this test method's frame.
        Log.WTF(new IllegalStateException("broken doll"));
        assertEquals(2, ShadowLog.messages.size());
        assertTrue(ShadowLog.messages.get(0), ShadowLog.messages.get(0).matches("WTF: \\(\\S+\\) broken doll"));
        assertTrue(ShadowLog.messages.get(1).contains("java.lang.IllegalStateException: broken doll"));
        assertTrue(ShadowLog.messages.get(1).contains("at com.dorberia.library.ServicesTest.logPrintsAnExceptionsMessageAndStackTrace"));
    }
}
