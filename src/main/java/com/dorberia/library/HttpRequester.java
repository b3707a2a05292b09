/*
 * Sends HTTP and HTTPS requests through HttpURLConnection, each on its own worker thread, and
 * delivers the response body into a byte stream or a file. The configuration calls on the outer
 * object set fields that each later request reads when it opens its connection, so they must come
 * before a request starts. The synchronous calls build an HttpRequest and block until its thread
 * ends, returning its success flag. The asynchronous calls give it a main-looper Handler that
 * turns worker messages 0, 1 and 2 into success, failure and progress calls, reading status,
 * reason and body from the request's public fields.
 */
package com.dorberia.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;

public class HttpRequester
{
    private final String[] WHITELIST_DOMAINS = new String[] {
        "test.2.backend.example",
        "api.2.backend.example"
    };

    /**
     * Form-encodes the string as UTF-8 with URLEncoder, so spaces become '+' and reserved
     * characters become percent escapes; for example "a b&c" gives "a+b%26c". If encoding throws,
     * the exception is logged and the input is returned unchanged.
     */
    public static String uriEscape(String string)
    {
        try {
            string = URLEncoder.encode(string, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            Log.OMG(e);
        }

        return string;
    }

    /**
     * Supplies the assets for the certificate files and the private "cookies" preferences used
     * when the auth cookie is stored.
     */
    private Context mContext;
    /**
     * Key managers that present a client certificate during TLS; null means no client certificate
     * is offered.
     */
    private KeyManagerFactory mClientCertificate;
    /**
     * Trust managers built from a CA store; while null and host verification is on, the platform's
     * default trust applies.
     */
    private TrustManagerFactory mCaCertificate;
    /**
     * When true, HTTPS requests accept any server chain and any host name, and this takes
     * precedence over mCaCertificate.
     */
    private boolean mDisableHostVerification;
    /**
     * When true, requests send the saved auth cookie and save any new auth cookie found in the
     * response.
     */
    private boolean mStoreAuthCookie;

    public HttpRequester(Context context)
    {
        mContext = context;
        mClientCertificate = null;
        mCaCertificate = null;
        mDisableHostVerification = false;
        mStoreAuthCookie = false;
    }

    /**
     * Loads a PKCS12 keystore from the app's assets and builds key managers from it, using the
     * same passphrase to open the file and to unlock the key. Failures are only logged, so the
     * caller cannot tell whether a client certificate will be sent. The asset stream is passed to
     * Utils.close in every case.
     */
    public void setSslClientCertificate(String filename, String passphrase)
    {
        InputStream inputStream = null;

        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            inputStream = mContext.getResources().getAssets().open(filename);
            keyStore.load(inputStream, passphrase.toCharArray());
            mClientCertificate = KeyManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            mClientCertificate.init(keyStore, passphrase.toCharArray());
        }
        catch (CertificateException e) {
            Log.OMG(e);
        }
        catch (IOException e) {
            Log.OMG(e);
        }
        catch (KeyStoreException e) {
            Log.OMG(e);
        }
        catch (NoSuchAlgorithmException e) {
            Log.OMG(e);
        }
        catch (UnrecoverableKeyException e) {
            Log.OMG(e);
        }
        finally {
            Utils.close(inputStream);
        }
    }

    /**
     * Loads a BKS keystore of trusted CAs from the assets. The passphrase only opens the file,
     * since trust managers need no key password. Failures are logged, not thrown.
     */
    public void setSslCaCertificate(String filename, String passphrase)
    {
        InputStream inputStream = null;

        try {
            KeyStore keyStore = KeyStore.getInstance("BKS");
            inputStream = mContext.getResources().getAssets().open(filename);
            keyStore.load(inputStream, passphrase.toCharArray());
            mCaCertificate = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            mCaCertificate.init(keyStore);
        }
        catch (CertificateException e) {
            Log.OMG(e);
        }
        catch (IOException e) {
            Log.OMG(e);
        }
        catch (KeyStoreException e) {
            Log.OMG(e);
        }
        catch (NoSuchAlgorithmException e) {
            Log.OMG(e);
        }
        finally {
            Utils.close(inputStream);
        }
    }

    /**
     * Affects only requests started after this call, because communicate reads the flag when it
     * opens each connection.
     */
    public void disableHostVerification()
    {
        mDisableHostVerification = true;
    }

    /**
     * Turns on the auth cookie round trip for every later request through this object; no call
     * here turns it off.
     */
    public void storeAuthCookie()
    {
        mStoreAuthCookie = true;
    }

    /**
     * Blocks the caller until the worker thread ends. On return, status holds the HTTP code, or
     * keeps its earlier value if no reply arrived. The result is true only when the whole body was
     * read and the status was outside 400 to 599.
     */
    public boolean requestSync
        (
            final String verb,
            final String url,
            final String user,
            final String password,
            final String[] headers,
            final byte [] requestBody,
            final ByteArrayOutputStream responseBody,
            final IntReference status,
            final double timeout
        )
    {
        // Clears earlier content so that responseBody holds only this response.
        responseBody.reset();
        HttpRequest request = new HttpRequest(verb, url, user, password, headers, requestBody, null, responseBody, null, status, timeout);
        return request.runSync();
    }

    /**
     * Works like requestSync but writes the body into responseFilename, which communicate opens
     * and truncates. On any failure, including a 4xx or 5xx reply whose body was already written,
     * the file is deleted.
     */
    public boolean requestSyncToFile
        (
            final String verb,
            final String url,
            final String user,
            final String password,
            final String[] headers,
            final byte[] requestBody,
            final String responseFilename,
            final IntReference status,
            final double timeout
        )
    {
        HttpRequest request = new HttpRequest(verb, url, user, password, headers, requestBody, null, null, responseFilename, status, timeout);
        boolean returnValue = request.runSync();
        if (returnValue == false) {
            new File(responseFilename).delete();
        }
        return returnValue;
    }

    /**
     * Returns at once, while the request runs on a worker thread. The handler uses the main
     * looper, so every observer call happens on the main thread. Progress messages arrive before
     * the final result because the worker posts all of them to the same queue in order.
     */
    public void requestAsync
        (
            final String verb,
            final String url,
            final String user,
            final String password,
            final String[] headers,
            final byte[] completeRequestBody,
            final InputStream streamingRequestBody,
            final Pointer observer,
            final Pointer closure,
            final double timeout)
    {
        final HttpRequestObserver wrapper = new HttpRequestObserver(observer);
        // With a null response body and file, the constructor creates a ByteArrayOutputStream,
        // which the handler casts back to get the bytes. Status is null too, so the request owns
        // its own IntReference.
        final HttpRequest request = new HttpRequest(verb, url, user, password, headers, completeRequestBody, streamingRequestBody, null, null, null, timeout);
        final Handler handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                case 0:
                    // toByteArray stays usable even after the stream is closed, because closing a
                    // ByteArrayOutputStream has no effect.
                    wrapper.httpRequestSucceeded(request.mVerb, request.mUrl, request.mHeaders, request.mCompleteRequestBody, ((ByteArrayOutputStream)request.mResponseBody).toByteArray(), closure);
                    break;

                case 1:
                    wrapper.httpRequestFailed(request.mVerb, request.mUrl, request.mHeaders, request.mCompleteRequestBody, request.mReason, request.mStatus.mValue, ((ByteArrayOutputStream)request.mResponseBody).toByteArray());
                    break;

                case 2:
                    // arg1 carries the size of one chunk just written, at most READ_BUFFER_SIZE
                    // bytes, not a running total.
                    wrapper.bytesReceived(request.mVerb, request.mUrl, request.mHeaders, request.mCompleteRequestBody, msg.arg1);
                    break;
                }
            }
        };

        request.runAsync(handler);
    }

    /**
     * Asynchronous variant that writes the body to responseFilename and gives the observer the
     * file name instead of bytes. Unlike requestSyncToFile, a failed request leaves the file in
     * place.
     */
    public void requestAsyncToFile
        (
            final String verb,
            final String url,
            final String user,
            final String password,
            final String[] headers,
            final byte[] completeRequestBody,
            final InputStream streamingRequestBody,
            final String responseFilename,
            final Pointer observer,
            final Pointer closure,
            final double timeout)
    {
        final HttpRequestObserver wrapper = new HttpRequestObserver(observer);
        final HttpRequest request = new HttpRequest(verb, url, user, password, headers, completeRequestBody, streamingRequestBody, null, responseFilename, null, timeout);
        final Handler handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                case 0:
                    wrapper.httpRequestSucceeded(request.mVerb, request.mUrl, request.mHeaders, request.mCompleteRequestBody, responseFilename, closure);
                    break;

                case 1:
                    wrapper.httpRequestFailed(request.mVerb, request.mUrl, request.mHeaders, request.mCompleteRequestBody, request.mReason, request.mStatus.mValue, responseFilename);
                    break;

                case 2:
                    wrapper.bytesReceived(request.mVerb, request.mUrl, request.mHeaders, request.mCompleteRequestBody, msg.arg1);
                    break;
                }
            }
        };

        request.runAsync(handler);
    }

    private native void nativeRegisterGeneralRequestTimeout();
    /**
     * Called from communicate's IOException handling when a whitelisted https host cannot be
     * reached.
     */
    private native void nativeSetNetworkStatus(int status);

    /**
     * Trust manager that accepts any client or server chain by never throwing, and reports no
     * accepted issuers. It is used only when host verification is disabled.
     */
    private static class NullX509TrustManager
        implements X509TrustManager
    {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    }

    /**
     * Holds one request's inputs and results in public fields, so the outer Handler can read them
     * after the worker finishes. Create one per call; mHandler decides whether run posts messages.
     */
    private class HttpRequest
        implements Runnable
    {
        /**
         * Chunk size for copying both the streamed upload and the response.
         */
        public static final int READ_BUFFER_SIZE = 4096;

        public String mVerb;
        public String mUrl;
        public String mUser;
        public String mPassword;
        public String[] mHeaders;
        public byte[] mCompleteRequestBody;
        public InputStream mStreamingRequestBody;
        /**
         * Holds the caller's stream, a file stream opened in communicate, or a buffer created by
         * the constructor.
         */
        public OutputStream mResponseBody;
        public String mResponseFilename;
        public IntReference mStatus;
        public double mTimeout;

        /**
         * Set to true only after the whole body was read and the status was outside 400 to 599.
         */
        public boolean mSuccess;
        /**
         * Null for synchronous runs, which post no messages.
         */
        public Handler mHandler;
        /**
         * Holds "Error code N" for an HTTP error, the exception text after an exception, and
         * otherwise stays empty.
         */
        public String mReason;

        public HttpRequest
        (
            final String verb,
            final String url,
            final String user,
            final String password,
            final String[] headers,
            final byte[] completeRequestBody,
            final InputStream streamingRequestBody,
            final OutputStream responseBody,
            final String responseFilename,
            final IntReference status,
            final double timeout
        )
        {
            mVerb = verb;
            mUrl = url;
            mUser = user;
            mPassword = password;
            mHeaders = headers;
            mCompleteRequestBody = completeRequestBody;
            if (streamingRequestBody != null) {
                mStreamingRequestBody = streamingRequestBody;
            }
            else {
                mStreamingRequestBody = null;
            }
            mResponseBody = responseBody;
            mResponseFilename = responseFilename;
            mStatus = status;
            mTimeout = timeout;

            mSuccess = false;
            mHandler = null;

            // With neither a stream nor a file given, the body is buffered in memory so it can
            // still be handed to an observer.
            if (mResponseBody == null && mResponseFilename == null) {
                mResponseBody = new ByteArrayOutputStream();
            }

            // Callers may pass no status; this private holder keeps mStatus.mValue readable in the
            // failure callback.
            if (mStatus == null) {
                mStatus = new IntReference(0);
            }

            mReason = "";
        }

        private void disconnect(HttpURLConnection conn)
        {
            if (conn != null) {
                conn.disconnect();
            }
        }

        /**
         * Runs the whole exchange on the current thread: it opens the connection, applies TLS,
         * headers, auth and cookie, sends the body, records the status and cookie, and copies the
         * response into mResponseBody. Results go only into fields. Exceptions are logged and
         * turned into mReason.
         */
        private void communicate()
        {
            HttpURLConnection conn = null;
            OutputStream os = null;
            InputStream is = null;
            byte[] buffer = new byte[READ_BUFFER_SIZE];

            try {
                // prepare for writing to the response file
                if (mResponseBody == null && mResponseFilename != null) {
                    // FileOutputStream truncates an existing file, and the file exists from here
                    // on even if the request later fails.
                    mResponseBody = new FileOutputStream(mResponseFilename);
                }

                // Converts seconds to milliseconds, so 2.5 becomes 2500. A value of 0 gives 0,
                // which HttpURLConnection treats as no timeout. The same value applies to
                // connecting and to each read.
                int timeout = (int)(mTimeout * 1000.0);

                // open the connection, send the request body
                URL url = new URL(mUrl);
                conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod(mVerb);
                // Custom TLS applies only to https URLs and only when some option is set;
                // otherwise the connection keeps its default socket factory and host name check.
                if (conn instanceof HttpsURLConnection) {
                    SSLContext sc = SSLContext.getInstance("TLS");
                    TrustManager[] trust = null;
                    // Chooses trust in this order: accept everything when verification is
                    // disabled, else the CA store's managers, else null, which makes SSLContext
                    // use the default trust.
                    if (mDisableHostVerification) {
                        trust = new TrustManager[1];
                        trust[0] = new NullX509TrustManager();
                    }
                    else if (mCaCertificate != null) {
                        trust = mCaCertificate.getTrustManagers();
                    }
                    if (mClientCertificate != null) {
                        sc.init(mClientCertificate.getKeyManagers(), trust, null);
                    }
                    else if (mCaCertificate != null || mDisableHostVerification) {
                        sc.init(null, trust, null);
                    }
                    if (mClientCertificate != null || mCaCertificate != null || mDisableHostVerification) {
                        HttpsURLConnection hs = (HttpsURLConnection)conn;
                        hs.setSSLSocketFactory(sc.getSocketFactory());
                        if (mDisableHostVerification) {
                            hs.setHostnameVerifier(new AllowAllHostnameVerifier());
                        }
                    }
                }
                conn.setReadTimeout(timeout);
                conn.setConnectTimeout(timeout);

                // mHeaders is a flat list of name and value pairs. For example, with 5 entries the
                // pairs at 0 and 2 are set and the name left over at index 4 is ignored.
                for (int i = 0; i < mHeaders.length && i + 1 < mHeaders.length; i += 2) {
                    conn.setRequestProperty(mHeaders[i], mHeaders[i+1]);
                }
                // Basic auth is added only when both user and password are non-empty; for example,
                // user "u" and password "p" give "Basic dTpw".
                if (mUser.length() > 0 && mPassword.length() > 0) {
                    String userPassword = mUser + ":" + mPassword;
                    String authHeader = "Basic " + Base64.encodeToString(userPassword.getBytes(), Base64.NO_WRAP);
                    conn.setRequestProperty("Authorization", authHeader);
                }
                // Sends the auth cookie saved from an earlier response as "Cookie: auth=<value>";
                // nothing is sent while none is stored.
                if (mStoreAuthCookie) {
                    SharedPreferences sharedPreferences = mContext.getSharedPreferences("cookies", Context.MODE_PRIVATE);
                    String cookieValue = sharedPreferences.getString("auth", "");
                    if (cookieValue.length() > 0) {
                        String name = String.format("auth=%s", cookieValue);
                        conn.setRequestProperty("Cookie", name);
                    }
                }

                conn.setDoInput(true);
                if (mCompleteRequestBody != null || mStreamingRequestBody != null) {
                    conn.setDoOutput(true);
                }

                if (mCompleteRequestBody != null) {
                    // A fixed length sets Content-Length from the array so the body is not
                    // buffered. A stream of unknown length is sent chunked instead, and 0 selects
                    // the default chunk size.
                    conn.setFixedLengthStreamingMode(mCompleteRequestBody.length);
                }
                else if (mStreamingRequestBody != null) {
                    conn.setChunkedStreamingMode(0); // use default chunk length
                }

                // The streaming mode must be chosen before connect; the body is written after it.
                conn.connect();

                if (mCompleteRequestBody != null) {
                    os = conn.getOutputStream();
                    os.write(mCompleteRequestBody);
                }
                else if (mStreamingRequestBody != null) {
                    os = conn.getOutputStream();
                    int numBytesRead = mStreamingRequestBody.read(buffer);
                    while (numBytesRead != -1) {
                        os.write(buffer, 0, numBytesRead);
                        numBytesRead = mStreamingRequestBody.read(buffer);
                    }
                    // The caller's upload stream is closed once it has been fully sent, and it is
                    // passed to Utils.close again in finally.
                    mStreamingRequestBody.close();
                }

                if (os != null) {
                    os.close();
                }

                // receive the response
                boolean errorFlag = false;
                // getResponseCode waits for the server's reply. A status from 400 to 599 marks the
                // request as failed, but the body is still read so that error content reaches the
                // caller.
                mStatus.mValue = conn.getResponseCode();
                if (mStatus.mValue >= 400 && mStatus.mValue < 600) {
                    errorFlag = true;
                    mReason = "Error code " + mStatus.mValue;
                }

                // Saves every auth cookie found in the Set-Cookie headers; if several appear, the
                // last one wins. commit writes synchronously, so the next request reads the new
                // value.
                if (mStoreAuthCookie) {
                    Map<String, List<String>> headerFields = conn.getHeaderFields();
                    List<String> cookies = headerFields.get("Set-Cookie");
                    if (cookies != null) {
                        for (String v : cookies) {
                            List<HttpCookie> domainCookies = HttpCookie.parse(v);
                            if (domainCookies != null) {
                                for (HttpCookie cookie : domainCookies) {
                                    if (cookie.getName().equals("auth")) {
                                        String cookieValue = cookie.getValue();
                                        SharedPreferences sharedPreferences = mContext.getSharedPreferences("cookies", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putString("auth", cookieValue);
                                        editor.commit();
                                    }
                                }
                            }
                        }
                    }
                }

                // Each chunk is written to the response target and reported to the handler as
                // message 2 with its byte count.
                try {
                    is = new BufferedInputStream(conn.getInputStream());
                    int numBytesRead = is.read(buffer);
                    while (numBytesRead != -1) {
                        mResponseBody.write(buffer, 0, numBytesRead);
                        if (mHandler != null) {
                            mHandler.sendMessage(Message.obtain(mHandler, 2, numBytesRead, 0, null));
                        }
                        numBytesRead = is.read(buffer);
                    }

                    if (errorFlag == false) {
                        mSuccess = true;
                    }
                }
                catch (FileNotFoundException e) {
                    // no response body to read; the request counts as failed without a new reason
                }
            }
            catch (FileNotFoundException e) {
                // Reached, for example, when the response file cannot be opened; the reason
                // becomes the exception text.
                mReason = "" + e;
                Log.OMG(e);
            }
            catch (IOException e) {
                mReason = "" + e;
                Log.OMG(e);
                for (String domain : WHITELIST_DOMAINS) {
                    String match = "https://" + domain;
                    if (mUrl.toLowerCase().indexOf(match) == 0) {
                        if (e instanceof NoRouteToHostException || e instanceof UnknownHostException) {
                            nativeSetNetworkStatus(1);
                        }
                    }
                }
            }
            catch (KeyManagementException e) {
                mReason = "" + e;
                Log.OMG(e);
            }
            catch (NoSuchAlgorithmException e) {
                mReason = "" + e;
                Log.OMG(e);
            }
            finally {
                // Runs before run posts the final message, so the observer is called only after
                // these streams are handed to Utils.close and the connection is disconnected.
                Utils.close(mStreamingRequestBody);
                Utils.close(os);
                Utils.close(is);
                Utils.close(mResponseBody);
                disconnect(conn);
            }
        }

        /**
         * Entry point for the worker thread. After communicate, an asynchronous run posts exactly
         * one final message, 0 for success or 1 for failure, after all of its progress messages.
         */
        public void run()
        {
            communicate();

            if (mHandler != null) {
                if (mSuccess) {
                    mHandler.sendEmptyMessage(0);
                }
                else {
                    mHandler.sendEmptyMessage(1);
                }
            }
        }

        /**
         * Starts a worker and joins it, so the caller blocks for the whole exchange. mSuccess is
         * read after join, which makes the worker's writes visible. If the wait is interrupted,
         * the result is false.
         */
        public boolean runSync()
        {
            boolean result;
            try {
                Thread thread = new Thread(this);
                thread.start();
                thread.join();
                result = mSuccess;
            }
            catch (InterruptedException e) {
                Log.OMG(e);
                result = false;
            }
            return result;
        }

        /**
         * Stores the handler before the thread starts, so the worker sees it, and then returns at
         * once.
         */
        public void runAsync(Handler handler)
        {
            mHandler = handler;
            Thread thread = new Thread(this);
            thread.start();
        }
    }
}
