/*
 * Runs one HTTP POST on its own worker thread, with optional retries and a watchdog that cuts
 * stalled connections, and hands the outcome back on the main looper. startRequest runs preExecute
 * on the caller's thread and starts the thread. run calls preRun, repeats execute until it
 * succeeds, tries run out or the request is cancelled, then runs postRun on the worker and posts
 * postExecute and the listener callbacks to the main thread. execute sends the body and stores the
 * response in one of three places: as text in _messageData, as bytes in avatar, or streamed to
 * downloadUri. _statusCode is shared between the worker and the main-thread callbacks and holds
 * either the HTTP code or a small internal code.
 */
package com.prireria.logic.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.prireria.logic.logger.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TMRequest extends Thread {
    private static final String TAG = "TMRequest";
    /**
     * Used as a count of chars when writing and reading text, and as a count of bytes when reading
     * binary data.
     */
    private static final int BUFFER_SIZE = 100 * 1024;
    /**
     * Reset to 0 before each attempt; a nonzero value set during the attempt (3 cancelled, 4
     * storage, 5 memory, 6 no connection) stops execute from reading the server's code.
     */
    protected int _statusCode;
    protected boolean _success = false;
    protected Context _context;
    protected String _postString;
    protected URL _url;
    protected byte[] avatar = null;
    protected Uri downloadUri;
    private ITMNetorkManager _networkManagerListener;
    private ITMRequest _listener;
    private int _id;
    /**
     * Volatile because cancelRequest runs on another thread while the worker's loops poll this
     * flag.
     */
    private volatile boolean cancelled = false;
    /**
     * Incremented only by the three-argument constructor, so IDs start at 1.
     */
    private static int counter = 0;
    protected boolean disableTimeOut;
    /**
     * Created by the first request built with the main constructor and then shared by all
     * instances; it only hosts watchdog messages.
     */
    static HandlerThread handlerThread;
    protected Object _messageData;
    private int retryNumber;

    /**
     * Only this constructor assigns an ID, context and listeners and makes sure the shared handler
     * thread is running.
     */
    protected TMRequest(final Context context, final ITMRequest listener, ITMNetorkManager networkManagerListener) {
        _id = ++counter;
        _context = context;
        _listener = listener;
        _networkManagerListener = networkManagerListener;
        if (handlerThread == null) {
            handlerThread = new HandlerThread(TAG);
            handlerThread.start();
        }

    }

    /**
     * These pass straight through to Thread and set none of the request fields.
     */
    public TMRequest(Runnable runnable) {
        super(runnable);
    }

    public TMRequest(Runnable runnable, String threadName) {
        super(runnable, threadName);
    }

    public TMRequest(String threadName) {
        super(threadName);
    }

    public TMRequest(ThreadGroup group, Runnable runnable) {
        super(group, runnable);
    }

    public TMRequest(ThreadGroup group, Runnable runnable, String threadName) {
        super(group, runnable, threadName);
    }

    public TMRequest(ThreadGroup group, Runnable runnable, String threadName, long stackSize) {
        super(group, runnable, threadName, stackSize);
    }

    public TMRequest(ThreadGroup group, String threadName) {
        super(group, threadName);
    }

    public int getID() {
        return _id;
    }

    public void setID(int id) {
        _id = id;
    }

    public void setMessageData(Object messageData) {
        _messageData = messageData;
    }

    /**
     * A malformed URL is swallowed, leaving _url at its previous value, or null if never set.
     */
    public void setUrl(String url) {
        try {
            _url = new URL(url);
        } catch (Exception ex) {
        }
    }

    @Override
    public void run() {
        try {
            preRun();
            boolean success = false;
            // With getNumberOfTries() = 3, attempt 1 runs at once and attempts 2 and 3 each follow
            // a 5 s sleep; the loop ends early when execute returns true or the request is
            // cancelled. An exception from execute counts as a failed attempt.
            while (!success && retryNumber < getNumberOfTries() && !cancelled) {
                if (retryNumber > 0) {
                    sleep(5000);
                }
                retryNumber++;
                try {
                    _statusCode = 0;
                    success = execute();
                } catch (Exception ex) {
                    Log.e(this.getClass().getName(), "run ; Exception -" + ex, ex);
                }
            }
            // postRun runs on the worker; everything after it is posted so that listeners are only
            // called on the main thread.
            if (success) {
                postRun();
                new Handler(_context.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            postExecute();
                            _networkManagerListener.onFinish(TMRequest.this);
                            if (_listener != null) {
                                // postExecute can overwrite _statusCode, for example through
                                // getJasonObject with a nonzero resultCode, so a transport that
                                // succeeded can still end in onFailure.
                                if (_statusCode == HttpURLConnection.HTTP_OK) {
                                    _listener.onSuccess(TMRequest.this);
                                } else {
                                    handleFailure();
                                }
                            }
                        } catch (Exception ex) {
                            Log.e(this.getClass().getName(), "run ; Exception -" + ex, ex);
                            handleFailure();
                        }
                    }
                });
            } else {
                new Handler(_context.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        Log.e(this.getClass().getName(), "run ; _statusCode =" + _statusCode);
                        handleFailure();
                    }
                });
            }
        } catch (Exception ex) {
            Log.e(this.getClass().getName(), "run ; Exception -" + ex, ex);
            handleFailureOnThread();
        }
    }

    private void handleFailureOnThread() {
        new Handler(_context.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                handleFailure();
            }
        });

    }

    /**
     * Must run on the main thread; the network manager is told first, and the listener only if it
     * wasn't cleared by cancelRequest.
     */
    private void handleFailure() {
        _networkManagerListener.onFinish(TMRequest.this);
        if (_listener != null) {
            _listener.onFailure(TMRequest.this);
        }
    }

    /**
     * If preExecute throws, the thread is never started and only the network manager hears about
     * it; the listener gets no callback.
     */
    public void startRequest() {
        try {
            preExecute();
            start();
        } catch (Exception ex) {
            _networkManagerListener.onFinish(TMRequest.this);
            Log.e(this.getClass().toString(), "run ; Exception -" + ex);
        }
    }

    /**
     * One attempt; returns true only when a full response has been stored.
     */
    protected boolean execute() throws Exception {
        dumpPost();
        boolean success = false;
        // Returning false here lets run retry if more tries remain.
        if (!isWifiOr3GConnection(_context)) {
            // no connection
            _statusCode = 6;
            Log.d(this.getClass().getName(), "ITMRequest.ERROR_NO_CONNECTION");
            return false;
        } else{
            // A non-null canned response from testResponse is stored as a 200 result without
            // opening a connection.
            String res  = testResponse();
            if(res != null){
                _statusCode = HttpURLConnection.HTTP_OK;
                _messageData = testResponse();
                return true;
            }
        }
        final HttpURLConnection urlConnection = (HttpURLConnection) _url.openConnection();

        // disableTimeOut drops both the connect timeout and the watchdog, but the 30 s read
        // timeout always applies.
        if (!disableTimeOut) {
            urlConnection.setConnectTimeout(30000);
        }
        urlConnection.setReadTimeout(30000);
        urlConnection.addRequestProperty("Accept", "application/json");
        urlConnection.addRequestProperty("Content-type", "application/x-www-form-urlencoded");
        Handler timeoutHandler = null;
        Message message = null;
        try {
            // The watchdog runs on the shared handler thread. When it fires, it disconnects the
            // connection so that blocked reads or writes on the worker throw, and it re-posts
            // itself every 10 s until the finally block removes it.
            timeoutHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
                /**
                 * Disconnects the connection when the timeout message arrives.
                 *
                 * @param msg A {@link Message Message} object
                 * @return True if no further handling is desired
                 */
                @Override
                public boolean handleMessage(Message msg) {
                    Log.v(this.getClass().getName(), "urlConnection.disconnect()");
                    try {
                        Handler handler = msg.getTarget();
                        Message errorMsg = handler.obtainMessage();
                        errorMsg.what = 0;
                        handler.sendMessageDelayed(errorMsg, 10000);

                        urlConnection.disconnect(); // Ongoing operations will throw IOException.
                        urlConnection.getOutputStream().close();
                        urlConnection.getInputStream().close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "Caught exception" + Arrays.toString(e.getStackTrace()));
                    }

                    return true;
                }
            });

            // The what value 0 is also used to remove both the first and the re-posted watchdog
            // messages in the finally block.
            message = timeoutHandler.obtainMessage();
            message.what = 0;
            if (!disableTimeOut) {
                timeoutHandler.sendMessageDelayed(message, 40000);
            }

            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            final OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
            if (_postString != null) {
                int offset = 0;
                final int length = _postString.length();
                // Write in chunks so upload progress can be reported
                while (offset < length) {
                    if (cancelled) {
                        // cancelled
                        _statusCode = 3;
                        break;
                    }
                    int chunkSize = BUFFER_SIZE;
                    if (offset + BUFFER_SIZE > length) {
                        chunkSize = length - offset;
                    }
                    if (chunkSize > 0) {
                        writer.write(_postString, offset, chunkSize);
                        writer.flush();
                        offset += chunkSize;
                        updateUploadProgress(offset, length);
                    }
                }
                writer.close();
            } else {
                // With no post string, the body comes from the writeOutputStream hook, which
                // writes nothing by default.
                writeOutputStream(writer);
            }

            if (_statusCode == 0) {
                _statusCode = urlConnection.getResponseCode();
            }
            if (_statusCode == HttpURLConnection.HTTP_OK) {
                InputStream is = null;

                final int totalLength = urlConnection.getContentLength();
                final String contentType = urlConnection.getContentType();
                // Text is read when no avatar buffer is set and either there is no download target
                // or the server replies with JSON. A non-null avatar asks for raw bytes; anything
                // else is streamed to downloadUri.
                if (avatar == null && (downloadUri == null || contentType.contains("application/json"))) {
                    final InputStreamReader reader = new InputStreamReader(urlConnection.getInputStream());
                    StringBuilder sb = new StringBuilder();
                    int count;
                    char[] buf = new char[BUFFER_SIZE];
                    while ((count = reader.read(buf)) != -1) {
                        sb.append(buf, 0, count);
                        // A cancel after a chunk was appended still leaves _statusCode at 3, so
                        // _messageData becomes an empty string.
                        if (cancelled) {
                            _statusCode = 3;
                            break;
                        }
                        // getContentLength returns -1 when the server sends no length, so
                        // subclasses receive -1 as the total in that case.
                        updateDownloadProgress(sb.length(), totalLength);
                    }
                    urlConnection.getInputStream().close();
                    if (_statusCode == HttpURLConnection.HTTP_OK) {
                        _messageData = sb.toString();
                        success = true;
                    } else {
                        _messageData = "";
                    }
                    dumpResponse();
                } else if (avatar != null) {
                    _messageData = null;
                    is = urlConnection.getInputStream();
                    final ByteArrayOutputStream output = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[BUFFER_SIZE];
                    int count = 0;

                    while ((count = is.read(buffer, 0, buffer.length)) != -1) {
                        output.write(buffer, 0, count);
                        if (cancelled) {
                            _statusCode = 3;
                            break;
                        }
                    }
                    avatar = output.toByteArray();
                    urlConnection.getInputStream().close();
                    success = true;
                } else {
                    _messageData = null;

                    is = urlConnection.getInputStream();
                    final byte[] buffer = new byte[BUFFER_SIZE];
                    final OutputStream os = _context.getContentResolver().openOutputStream(downloadUri);
                    int totalDown = 0;
                    int amountRead = 0;
                    try {
                        while ((amountRead = is.read(buffer)) != -1) {
                            totalDown += amountRead;
                            os.write(buffer, 0, amountRead);
                            os.flush();
                            if (cancelled) {
                                _statusCode = 3;
                                break;
                            }
                            updateDownloadProgress(totalDown, totalLength);
                        }
                    } catch (Exception ex) {
                        // storage error
                        _statusCode = 4;
                        throw ex;
                    } finally {
                        os.close();
                        // Cancellation (3) or a storage error (4) both lead to deleteFile, so a
                        // partly written target can be removed by the subclass.
                        if (_statusCode != HttpURLConnection.HTTP_OK) {
                            Log.v(this.getClass().getName(), "failed to download ");
                            deleteFile();
                        } else {
                            Log.v(this.getClass().getName(), "success to  download ");
                            success = true;
                        }
                    }

                    urlConnection.getInputStream().close();
                }
            } else {
                Log.v(this.getClass().getName(), "execute ; statusCode =" + _statusCode);
            }
        } catch (OutOfMemoryError e) {
            System.gc();
            Log.e(this.getClass().getName(), "execute ; Error!!!!!!!!!!!!!!!!!!!! OUT OF MEMORY!!!!!!!!!!!!!!!!!!!!!", e);
            // out of memory
            _statusCode = 5;
        } finally {
            // Removing the watchdog messages stops them from later disconnecting a finished
            // connection.
            timeoutHandler.removeMessages(message.what);
            urlConnection.disconnect();
        }
        return success;
    }

    protected void dumpPost() {
        String postStringDump = _postString;
        //removing all sensitive data from post string
        if (postStringDump != null) {
            // Masks the value of any password or username key, in any letter case. For example,
            // "\"Password\":\"abc\"" is logged as "\"Password\":\"****\"".
            Matcher m = Pattern.compile("\"(?i)(password|username)\":\"[\\w\\p{Punct}&&[^&]]*?\"").matcher(postStringDump);
            postStringDump = m.replaceAll("\"$1\":\"****\"");
        }
        Log.v(this.getClass().getName(), "execute ; url =" + _url.toString() + " postString = " + postStringDump);
    }

    protected void dumpResponse() {
        // Assumes _messageData holds the String stored by the text branch of execute.
        String responseStringDump = (String) _messageData;
        //removing all sensitive data from response string
        Matcher m = Pattern.compile("\"(?i)(Password|Username|password|username)\":\"[\\w\\p{Punct}&&[^&]]*?\"").matcher(responseStringDump);
        responseStringDump = m.replaceAll("\"$1\":\"****\"");
        Log.v(this.getClass().getName(), "execute ; response =" + responseStringDump);
    }

    /**
     * Overloaded by setResult(Object), which writes the same field this one returns.
     */
    protected Object setResult() {
        return _messageData;
    }

    protected void writeOutputStream(Writer writer) throws Exception {
    }

    /**
     * Subclasses return a non-null string here to skip the network and use it as a successful
     * response.
     */
    protected String testResponse() {
		return null;
	}
	
    protected void preRun() throws Exception {

    }

    protected void postRun() throws Exception {

    }

    protected void preExecute() throws Exception {

    }

    protected void postExecute() throws Exception {

    }

    protected void handleUserDisabled() {

    }

    protected void logout() {

    }

    protected void deleteFile() {
    }

    public void updateDownloadProgress(int totalDown, int totalLength) {

    }

    public void updateUploadProgress(int uploadProgress, int totalLength) {
    }

    /**
     * The flag is polled by the retry loop and by every read and write loop. Clearing the listener
     * suppresses onSuccess and onFailure, but the network manager still gets onFinish.
     */
    public void cancelRequest() {
        cancelled = true;
        _listener = null;
    }

    public ITMRequest getListener() {
        return _listener;
    }

    public boolean workSerial() {
        return false;
    }

    /**
     * Reads the first object of a JSON array response. A resultCode of 0 returns that object. Any
     * other code is copied into _statusCode, which makes the main-thread check report failure; 45
     * also calls handleUserDisabled, and null is returned.
     */
    protected JSONObject getJasonObject() throws Exception {
        JSONObject jsonObject;
        JSONArray reader = new JSONArray(getResposneString());
        jsonObject = reader.getJSONObject(0);
        int statusCode = jsonObject.getInt("resultCode");
        if (statusCode == 0) {
            return jsonObject;
        } else {
            _statusCode = statusCode;
            // user disabled
            if (_statusCode == 45) {
                handleUserDisabled();
            }
            return null;
        }
    }

    /**
     * With the default of 1, run makes a single attempt and never sleeps.
     */
    public int getNumberOfTries() {
        return 1;
    }

    public static boolean isWifiOr3GConnection(Context context) {
        boolean isNetOK = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // On Lollipop and later only the active network counts, and only if it is mobile or Wi-Fi;
        // on older versions either network being connected or connecting is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE || activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    isNetOK = true;
                }
            }
        } else {

            boolean wifiConnected = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
            boolean mobileConnected = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
            if (wifiConnected || mobileConnected) {
                isNetOK = true;
            }

        }
        return isNetOK;
    }

    /**
     * Unchecked cast; asking for the wrong type fails with ClassCastException at the caller's
     * assignment.
     */
    public <T> T getResult() {

        return (T) _messageData;

    }

    /**
     * Returns the raw message data.
     *
     * @return message data
     */
    public <T> T getExtraData() {
        return (T) _messageData;
    }

    /**
     * Returns 200 after success, otherwise an HTTP code, an internal code or a server resultCode.
     */
    public int getError() {
        return _statusCode;
    }

    public String getResposneString() {
        return (String) _messageData;
    }

    public void setPostString(String postString) {
        _postString = postString;
    }

    public void setResult(Object result) {
        _messageData = result;
    }

}
