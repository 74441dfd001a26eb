/*
 * Builds and runs one HTTP call to the app's backend on an AsyncTask, then turns the reply into a
 * typed object. A caller creates the request with a path and method, adds params, headers, an
 * image or a body object, sets listeners and calls exec. Each change to the params, the base URL
 * or the base-path flag rebuilds the URL. The background task assembles the request, adds Basic
 * auth, reads the whole body and fills the outcome fields (ok, resultCode, errorMessage,
 * moreData). It then calls the background listener, and the main listener follows in
 * onPostExecute. cancel and close stop a running task, and close also drops both listeners.
 */
package com.weldevex.missions;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.Base64;
import android.util.Pair;

import com.weldevex.missions.model.entity.User;
import com.weldevex.missions.utils.Logger;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.FilterProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class SSRequest {
    /**
     * Used by setDefaultError as the message for every failure except 401.
     */
    public static final int ERROR_MESSAGE_DEFAULT_ID = R.string.default_request_error;
    /**
     * 90 000 ms, given to createHttpClient as the connection timeout.
     */
    private static final int REQUEST_TIMEOUT_CONNECTION = 90 * 1000;
    /**
     * 90 000 ms socket read timeout.
     */
    private static final int REQUEST_TIMEOUT_RESPONSE = 90 * 1000;
    /**
     * One mapper shared by every request and exposed through getMapper. It serializes JSON bodies
     * and parses responses.
     */
    private static ObjectMapper mapper = new ObjectMapper();
    /**
     * Shared across instances. Each constructor takes the next value, so all log lines of one
     * request carry the same number, e.g. #1, #2.
     */
    private static AtomicLong requestCount = new AtomicLong(0);

    public enum SSRequestMethod {
        GET,
        POST,
        PUT,
        DELETE,
        PATCH
    }

    public interface SSFacebookAuthListener {
        void onAuthDone(boolean success, String fbToken);
    }

    /**
     * Called from the worker thread by the background listener and from the main thread by the
     * main listener. parsedObject is null when no type reference is set, the call failed or a
     * conversion error was ignored.
     */
    public interface SSRequestFinishListener {
        void onFinish(SSRequest request, String responseStr, Object parsedObject);
    }

    /**
     * An inner, non-static class, so it reads and writes the enclosing request's fields directly.
     * It yields the raw body plus the parsed object, or null once cancelled.
     */
    public class SSRequestTask extends AsyncTask<Void, Void, Pair<String, Object>> {
        @Override
        protected Pair<String, Object> doInBackground(Void... voids) {
            Object object = null;
            String jsonString = null;
            HttpClient httpClient = null;

            try {
                // Checks for cancellation before a client is built, in case cancel came before the
                // task started.
                if (isCancelled()) return null;

                StringBuilder messageLog = new StringBuilder("Sending request: ").append("\n").append(String
                        .format("#%d %s %s", requestNumber, method.toString(), URL));

                httpClient = createHttpClient();

                HttpUriRequest request;
                // Only these three methods carry a body. GET and DELETE put their params into the
                // query string in buildURL.
                if (method == SSRequestMethod.POST || method == SSRequestMethod.PUT || method == SSRequestMethod.PATCH) {
                    HttpEntityEnclosingRequestBase httpEntityRequest;
                    if (method == SSRequestMethod.POST) {
                        httpEntityRequest = new HttpPost(URL);
                    } else if (method == SSRequestMethod.PUT) {
                        httpEntityRequest = new HttpPut(URL);
                    } else {
                        httpEntityRequest = new HttpPatch(URL);
                    }

                    // Custom headers from addHeader are applied only here, so GET and DELETE
                    // requests never send them.
                    for (String header : headers.keySet()) {
                        httpEntityRequest.setHeader(header, headers.get(header));
                    }

                    // An image takes precedence over params and paramObject. The body becomes
                    // multipart with one PNG part named multipartFile. PNG is lossless, so
                    // Bitmap.compress ignores the quality of 90.
                    if (image != null) {
                        MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder.create();

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        image.compress(Bitmap.CompressFormat.PNG, 90, baos);

                        multipartBuilder.addBinaryBody("multipartFile", baos.toByteArray(), ContentType.create("image/png"), "file.png");
                        httpEntityRequest.setEntity(multipartBuilder.build());
                    } else {

                        // setHeader replaces any custom header of the same name added in the loop
                        // above.
                        httpEntityRequest.setHeader("Accept", "application/json");
                        httpEntityRequest.setHeader("Content-type", "application/json");

                        // The URL was already built with the params in the query, so the body then
                        // serializes an empty map unless a paramObject is set.
                        if (postParamsToUri) params.clear();

                        Object postObject = params;

                        // A body object, when set, replaces the params map as the JSON body.
                        if (paramObject != null) {
                            postObject = paramObject;
                        }

                        // The filter provider resolves Jackson @JsonFilter ids on the body's
                        // classes. The JSON is kept in payload for getPayload.
                        if (filterProvider != null) {
                            payload = mapper.writer(filterProvider).writeValueAsString(postObject);
                        } else {
                            payload = mapper.writeValueAsString(postObject);
                        }

                        if (isLogEnabled()) {
                            messageLog.append("\n").append(String.format("POST/PUT params (#%d): %s",
                                    requestNumber, payload));
                        }
                        httpEntityRequest.setEntity(new StringEntity(payload, HTTP.UTF_8));
                    }
                    request = httpEntityRequest;

                } else if (method == SSRequestMethod.DELETE) {
                    HttpDelete deleteRequest = new HttpDelete(URL);
                    request = deleteRequest;

                } else {
                    HttpGet httpGet = new HttpGet(URL);
                    request = httpGet;
                }

                //add user
                User usr = getUser();
                // A user set on this request wins over the logged-in user. With neither, no
                // Authorization header is sent.
                if (usr == null) usr = User.getLoggedUser();
                if (usr != null) {
                    // Basic auth over email and session key: for example "a@b:k1" is
                    // base64-encoded with NO_WRAP, so no line breaks end up inside the header.
                    String userString = usr.getEmail() + ":" + usr.getSessionKey();
                    String authHeader = "Basic " + Base64.encodeToString(userString.getBytes(), Base64.NO_WRAP);
                    request.addHeader("Authorization", authHeader);
                    // credentials are masked in the log
                    messageLog.append("\n").append("Authorization: ").append("Basic ***");
                }

                // Sent on every method, including GET and DELETE.
                String mobileHeader = String.format("Missions/%s (%s; Android %s)",
                        Config.getAppVersion(), Build.MODEL, Build.VERSION.RELEASE);
                request.setHeader("X-E3-Mobile-Source", mobileHeader);

                // The cancellation checks after each slow step let cancel(true) stop work early. A
                // cancelled task returns null, and AsyncTask then calls onCancelled instead of
                // onPostExecute.
                if (isCancelled()) return null;

                if (isLogEnabled()) Logger.logD(messageLog.toString());

                HttpResponse response = httpClient.execute(request);

                if (isCancelled()) return null;

                StatusLine statusLine = response.getStatusLine();
                // Stamped as soon as a status line arrives, whatever the status.
                lastLoad = new Date();

                // Reads the whole body as UTF-8 in 8 KB chunks until read returns -1.
                char[] buffer = new char[1024 * 8];
                StringBuilder contentBuffer = new StringBuilder();
                Reader in = new InputStreamReader(response.getEntity().getContent(), HTTP.UTF_8);
                int read;
                while((read = in.read(buffer, 0, buffer.length)) >= 0) {
                    contentBuffer.append(buffer, 0, read);
                }
                jsonString = contentBuffer.toString();

                // Computed before the status check, so the stripped text is available for both
                // debug and error logs.
                responseStringStrippedAndTruncated = createResponseStrippedAndTruncated(jsonString);

                if (isLogEnabled()) {
                    String logStr = String.format("Response to: #%d %s %s", requestNumber, method, URL);
                    logStr += "\n" + "     status: " +
                            Integer.toString(statusLine.getStatusCode());
                    logStr += "\n" + "       text: " +
                            getResponseStringStrippedAndTruncated();
                    Logger.logD("Received response: " + "\n" + logStr);
                }

                resultCode = statusLine.getStatusCode();

                // 200 and 206 count as success. 206 also sets moreData, which callers see through
                // hasMoreData.
                if (resultCode == HttpStatus.SC_OK || resultCode == HttpStatus.SC_PARTIAL_CONTENT) {
                    ok = true;
                    if (resultCode == HttpStatus.SC_PARTIAL_CONTENT) moreData = true;
                }

                if (isCancelled()) return null;

                // 4xx bodies are parsed too, so a server message can reach errorMessage. 5xx and
                // other codes skip parsing and get the default error below.
                if (ok || (resultCode >= 400 && resultCode < 500)) {
                    // A wrapped reply is a JSON object holding httpStatus, message or errMsg, and
                    // body. For example, HTTP 200 with {"httpStatus":404,"message":"x"} gives
                    // resultCode 404, ok false and errorMessage "x".
                    if (responseBodyWrapped) {
                        HashMap<String, Object> wrapObject = parseJSON(jsonString);
                        // If the httpStatus key is missing, or parseJSON returns null for text
                        // that isn't a JSON object, the call fails even on HTTP 200.
                        if (wrapObject != null && wrapObject.containsKey("httpStatus")) {
                            // A wrapped status of 0 keeps the HTTP status code.
                            int httpStatus = (int) wrapObject.get("httpStatus");
                            if (httpStatus != 0) resultCode = httpStatus;
                            errorMessage = (String) wrapObject.get("message");
                            if (errorMessage == null) errorMessage = (String) wrapObject.get("errMsg");
                            // Only a wrapped status of 200 keeps ok true.
                            if (resultCode != HttpStatus.SC_OK) ok = false;

                            Object bodyObject = wrapObject.get("body");
                            // convertValue maps the already-parsed map into the target type
                            // without reading the text again.
                            if (ok && objectTypeReference != null) {
                                try {
                                    object = mapper.convertValue(bodyObject, objectTypeReference);
                                } catch (Exception e) {
                                    // A rethrown error reaches the outer catch, which sets the
                                    // default error and clears ok.
                                    if (!ignoreObjectConversionErrors) throw e;
                                }
                            }
                        } else {
                            ok = false;
                        }
                    } else {
                        if (ok && objectTypeReference != null) {
                            try {
                                // Unwrapped replies are mapped straight from the whole response
                                // text.
                                object = mapper.readValue(jsonString, objectTypeReference);
                            } catch (Exception e) {
                                if (!ignoreObjectConversionErrors) throw e;
                            }
                        }
                    }
                }

                // Logs status and stripped text, at error level for codes of 400 and up and as a
                // warning otherwise.
                if (!ok) {
                    StringBuilder errorMsg = new StringBuilder();

                    errorMsg.append(String.format("Response to: #%d %s %s\n", requestNumber, method, URL));

                    errorMsg.append("\n");

                    errorMsg.append("\t" + "status: " + Integer.toString(statusLine.getStatusCode()));
                    errorMsg.append("\n");
                    errorMsg.append("   text: " + getResponseStringStrippedAndTruncated());

                    if (statusLine.getStatusCode() >= 400) {
                        Logger.logE(errorMsg.toString());
                    } else {
                        Logger.logW(errorMsg.toString());
                    }

                    // A message taken from the wrapper is kept. The localized default is set only
                    // when the server gave none.
                    if (errorMessage == null || errorMessage.length() == 0) {
                        setDefaultError();
                    }
                }
            } catch (Exception e) {
                // Routine network failures are logged as a one-line warning with the exception
                // text. All others are logged with the stack trace.
                boolean logStackTrace = true;
                if (e instanceof IllegalStateException ||
                        e instanceof SocketException  && (e.getMessage().contains("Socket closed") || e.getMessage().contains("ETIMEDOUT")) ||
                        e instanceof SocketTimeoutException ||
                        e instanceof UnknownHostException ||
                        e instanceof ConnectTimeoutException ||
                        e instanceof IllegalArgumentException)
                    logStackTrace = false;

                String logMessage = String.format("Error in request #%d for URL: %s", requestNumber, URL);
                if (logStackTrace) {
                    Logger.logE(logMessage, e);
                } else {
                    logMessage += ", " + e.getMessage();
                    Logger.logW(logMessage);
                }

                // After a cancel, no error fields are set.
                if (isCancelled()) return null;
                setDefaultError();
                // The raw exception text is kept apart from the user-facing message, and
                // getInternalErrorMessage prefers it.
                internalErrorMessage = e.getMessage();
            } finally {
                // Each request builds its own client, so its connection manager is shut down here
                // on every path, including exceptions.
                if (httpClient != null) httpClient.getConnectionManager().shutdown();
            }

            if (isCancelled()) return null;

            // Runs on the worker thread before onPostExecute, for failed calls as well as
            // successful ones.
            if (finishBackgroundListener != null) {
                finishBackgroundListener.onFinish(SSRequest.this, jsonString, object);
            }

            return new Pair<String, Object>(jsonString, object);
        }
        /**
         * A 401 result gets its own message, all other results the default one. The title is the
         * same in both cases.
         */
        private void setDefaultError() {
            errorTitle = Config.getApplicationContext().getString(R.string.request_error);
            if (getResultCode() == HttpStatus.SC_UNAUTHORIZED) {
                errorMessage = Config.getApplicationContext().getString(R.string.unauthorized_access);
            } else {
                errorMessage = Config.getApplicationContext().getString(ERROR_MESSAGE_DEFAULT_ID);
            }
            ok = false;
        }
        /**
         * AsyncTask calls this instead of onPostExecute for a cancelled task, so the main listener
         * is not called after a cancel.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            responseStringStrippedAndTruncated = null;
        }
        /**
         * Clears executing so exec can start again, then hands the results to the main listener on
         * the main thread. A null result passes two nulls.
         */
        @Override
        protected void onPostExecute(Pair<String, Object> result) {
            super.onPostExecute(result);
            executing = false;

            String jsonString = null;
            Object objectEntity = null;
            if (result != null) {
                jsonString = result.first;
                objectEntity = result.second;
            }

            if (finishMainListener != null) {
                finishMainListener.onFinish(SSRequest.this, jsonString, objectEntity);
            }
        }
    }

    /**
     * Called on the worker thread, so it must not touch views.
     */
    private SSRequestFinishListener finishBackgroundListener;
    /**
     * Called on the main thread after the background listener.
     */
    private SSRequestFinishListener finishMainListener;
    private String tag;
    private SSRequestMethod method = SSRequestMethod.GET;
    private User user;
    /**
     * Set by cancel, reset by exec, read by wasCancelled.
     */
    private boolean cancelled = false;
    /**
     * When true, params go into the query string even for POST, PUT and PATCH. The setter does not
     * rebuild the URL, so the query picks the params up at the next addParam, removeParam,
     * setBaseUrl or setAddBasePath.
     */
    private boolean postParamsToUri = false;
    private boolean addBasePath = true;

    /**
     * Read once per instance. setBaseUrl replaces it and rebuilds the URL.
     */
    private String baseUrl = Config.getBaseUrl();
    private Object paramObject = null;
    /**
     * The last JSON body sent, set only on the JSON path.
     */
    private String payload = null;
    private SSRequestTask requestTask;

    private boolean ignoreObjectConversionErrors = false;

    /**
     * When false, the response text itself is mapped to the type reference.
     */
    private boolean responseBodyWrapped = true;

    private FilterProvider filterProvider = null;

    private long requestNumber = 0;

    private String path;
    /**
     * Resets all outcome state, takes the next request number and builds the URL while the method
     * is still GET.
     */
    public SSRequest(String path) {
        this.path = path;
        objectTypeReference = null;
        params = new HashMap<String, Object>();
        headers = new HashMap<String, String>();
        image = null;
        URL = null;
        ok = false;
        errorTitle = "";
        errorMessage = "";
        resultCode = 0;
        lastLoad = null;
        responseStringStrippedAndTruncated = null;
        moreData = false;
        executing = false;
        requestNumber = requestCount.incrementAndGet();
        buildURL();
    }
    /**
     * params are still empty here, so the URL built under GET is the same for any method.
     */
    public SSRequest(String path, SSRequestMethod method) {
        this(path);
        this.method = method;
    }

    public User getUser() {
        return user;
    }
    public void setUser(User user) {
        this.user = user;
    }

    public FilterProvider getFilterProvider() {
        return filterProvider;
    }
    public void setFilterProvider(FilterProvider filterProvider) {
        this.filterProvider = filterProvider;
    }

    public boolean isAddBasePath() {
        return addBasePath;
    }
    /**
     * Rebuilds the URL with or without the base path from Config.
     */
    public void setAddBasePath(boolean addBasePath) {
        this.addBasePath = addBasePath;
        buildURL();
    }
    public HashMap<String, Object> getParams() {
        return params;
    }
    /**
     * Evaluated on each call: true in debug builds, or when the logged-in user's email contains a
     * fixed domain.
     */
    public boolean isLogEnabled() {
        return Config.isDebug(Config.getApplicationContext()) ||
                (User.getLoggedUser() != null &&
                        User.getLoggedUser().getEmail() != null &&
                        User.getLoggedUser().getEmail().contains("@company.example"));
    }

    public boolean isPostParamsToUri() {
        return postParamsToUri;
    }
    public void setPostParamsToUri(boolean postParamsToUri) {
        this.postParamsToUri = postParamsToUri;
    }

    /**
     * If true, response must be wrapped up in standard structure { httpStatus, message, body }.
     * Warning: error responses (>= 400) are allowed to be unwrapped as well!
     * Default: true
     */
    public void setResponseBodyWrapped(boolean responseBodyWrapped) {
        this.responseBodyWrapped = responseBodyWrapped;
    }

    public SSRequestFinishListener getFinishBackgroundListener() {
        return finishBackgroundListener;
    }
    public void setFinishBackgroundListener(SSRequestFinishListener finishBackgroundListener) {
        this.finishBackgroundListener = finishBackgroundListener;
    }
    public SSRequestFinishListener getFinishMainListener() {
        return finishMainListener;
    }
    public void setFinishMainListener(SSRequestFinishListener finishMainListener) {
        this.finishMainListener = finishMainListener;
    }
    public TypeReference<?> getObjectTypeReference() {
        return objectTypeReference;
    }
    public Object getParamObject() {
        return paramObject;
    }
    public void setParamObject(Object paramObject) {
        this.paramObject = paramObject;
    }

    public String getTag() {
        return tag;
    }
    public String getPath() {
        return path;
    }
    public String getURL() {
        return URL;
    }
    public boolean isExecuting() {
        return executing;
    }
    public Date getLastLoad() { return lastLoad; }
    public boolean isOk() {
        return ok;
    }
    public String getErrorMessage() {
        return errorMessage;
    }
    public String getInternalErrorMessage() {
        // Falls back to the user-facing message when no exception occurred.
        return internalErrorMessage!=null?internalErrorMessage:errorMessage;
    }
    public int getResultCode() {
        return resultCode;
    }
    public String getErrorTitle() {
        return errorTitle;
    }
    public boolean hasMoreData() { return moreData; }
    public boolean wasCancelled() {
        return cancelled;
    }

    /**
     * When null, the body is not mapped and the parsed object stays null.
     */
    private TypeReference<?> objectTypeReference;
    private HashMap<String, Object> params;
    private HashMap<String, String> headers;
    private Bitmap image;

    private String URL;

    private boolean ok;
    private String errorMessage;
    private String internalErrorMessage;
    private String errorTitle;
    private int resultCode;
    private Date lastLoad;
    private String responseStringStrippedAndTruncated;
    private boolean moreData;

    private boolean executing;

    public void setObjectTypeReference(TypeReference<?> objectTypeReference) {
        this.objectTypeReference = objectTypeReference;
    }
    public void setTag(String tag) {
        this.tag = tag;
    }
    /**
     * Each change rebuilds the URL so getURL stays current. A null value is left out of the query
     * but still serialized into a JSON body.
     */
    public void addParam(String name, Object object) {
        params.put(name, object);
        buildURL();
    }
    public void addParamString(String name, String string) { addParam(name, string); }
    /**
     * The URL is rebuilt only when the key was present.
     */
    public void removeParam(String name) {
        if (params.containsKey(name)) {
            params.remove(name);
            buildURL();
        }
    }
    public void addParamInt(String name, int number) {
        addParam(name, number);
    }

    /**
     * Applied only to POST, PUT and PATCH requests.
     */
    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public void removeHeader(String key) {
        headers.remove(key);
    }

    /**
     * When set, the body becomes a multipart PNG upload and params are not sent in the body.
     */
    public void setImage(Bitmap image) {
        this.image = image;
    }
    public String getBaseUrl() {
        return baseUrl;
    }
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        buildURL();
    }
    public String getPayload() { return payload; }
    /**
     * Swallows any body conversion failure, an empty body among them.
     */
    public boolean isIgnoreObjectConversionErrors() {
        return ignoreObjectConversionErrors;
    }
    public void setIgnoreObjectConversionErrors(boolean ignoreObjectConversionErrors) {
        this.ignoreObjectConversionErrors = ignoreObjectConversionErrors;
    }

    /**
     * Caps the text at 102 400 characters, adds a notice, turns HTML into plain text and strips
     * comments; (?s) lets a comment span lines. If stripping throws, the untruncated input is
     * returned. Null in gives null out.
     */
    private String createResponseStrippedAndTruncated(String str) {
        if (str != null) {
            String truncatedString = str.length() > 100*1024 ? str.substring(0, 100 * 1024) + "... (truncated due to size is greater than 100 kB)" : str;
            try {
                String stripped = Html.fromHtml(truncatedString).toString().replaceAll("(?s)<!--.*?-->", ""); // remove also html comments
                return stripped;
            } catch (Exception e) {
                Logger.logW("Error in getResponseStripped(): " + e.getMessage());
            }
            return str;
        } else {
            return null;
        }
    }

    // for HTTP error logging (html error page is stripped)
    public String getResponseStringStrippedAndTruncated() {
        return responseStringStrippedAndTruncated;
    }

    public SSRequestMethod getMethod() {
        return method;
    }

    private void buildURL() {
        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon();
        if (addBasePath) {
            uriBuilder.appendEncodedPath(Config.getBasePath());
        }
        uriBuilder.appendEncodedPath(path);

        if (method == SSRequestMethod.GET || method == SSRequestMethod.DELETE || postParamsToUri)
        for (Map.Entry<String, Object> paramEntry : params.entrySet()) {
            if (paramEntry.getValue() != null) {
                uriBuilder.appendQueryParameter(paramEntry.getKey(), paramEntry.getValue().toString());
            }
        }
        // Apostrophes are escaped by hand because the builder's encoding leaves them as they are.
        String newURL = (uriBuilder.build().toString()).replace("'", "%27");
        if (URL == null || !URL.equals(newURL)) {
            URL = newURL;
        }
    }

    /**
     * Once both listeners are null, no callback fires even if the task still finishes.
     */
    public void close() {
        cancel();

        setFinishBackgroundListener(null);
        setFinishMainListener(null);
    }

    /**
     * Ignored while a run is in progress. The reset keeps outcome fields from a previous run from
     * showing during the new one.
     */
    public void exec() {
        if (!isExecuting()) {
            executing = true;

            ok = false;
            errorTitle = "";
            errorMessage = "";
            resultCode = 0;
            lastLoad = null;
            responseStringStrippedAndTruncated = null;
            moreData = false;
            cancelled = false;

            // Locks on this, like cancel, so creating a task and cancelling it cannot interleave.
            synchronized (this) {
                requestTask = new SSRequestTask();
                try {
                    // From Honeycomb on, requests run in parallel on the thread pool. Older
                    // versions use the default execute.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { //decide for parallel or sequential execution
                        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        requestTask.execute();
                    }
                } catch (Exception e) {
                    Logger.logE(String.format("Error executing request (#%d)", requestNumber), e);
                }
            }
        }
    }

    /**
     * Acts only while executing. cancel(true) interrupts the worker thread, and onCancelled then
     * replaces onPostExecute.
     */
    public void cancel() {
        if (isExecuting()) {
            if (isLogEnabled()) Logger.logD(String.format("Cancelling request (#%d)", requestNumber));
            synchronized (this) {
                executing = false;
                cancelled = true;
                if (requestTask != null) {
                    requestTask.cancel(true);
                }
            }
        }
    }

    /**
     * Builds a fresh client per request: http on port 80, https on 443 with the default SSL
     * factory, HTTP/1.1, UTF-8 and both 90 s timeouts.
     */
    private HttpClient createHttpClient()
    {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();

        schemeRegistry.register(new Scheme("https", socketFactory, 443));

        final HttpParams httpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
        HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(httpParams, REQUEST_TIMEOUT_RESPONSE);

        final ClientConnectionManager connManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

        return new DefaultHttpClient(connManager, httpParams);
    }

    /**
     * Returns null and logs a warning when the text is not a JSON object. Jackson's defaults
     * decide the value types, e.g. whole numbers come back as Integer when they fit.
     */
    public static HashMap<String, Object> parseJSON(String json) {
        HashMap<String, Object> result = null;

        TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {};

        try {
            result = mapper.readValue(json, typeRef);
        } catch (Exception e) {
            Logger.logW("Cannot parse JSON " + json + ", " + e.getMessage());
        }

        return result;
    }

    /**
     * The mapper is shared, so configuration changed through it affects every request.
     */
    public static ObjectMapper getMapper() {
        return mapper;
    }
}
