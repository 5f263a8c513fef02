package unnamed;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.common.collect.Multimap;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Blocking HTTP GET, POST and DELETE against one base URL with retries, redirects and gzip
 * handling. The async variants run the call on a new thread and post the result through a Handler.
 */
public final class WebserviceHelper
{
    /**
     * Timeouts are kept in seconds and multiplied by 1000 when applied to a connection.
     */
    private static final int    DEFAULT_CONNECT_TIMEOUT = 30;   // 30 seconds

    private static final int    DEFAULT_READ_TIMEOUT = 30;      // 30 seconds

    public interface ResultCallback
    {
        void onResult(WebserviceResponse response);
    }

    // Class to return to callers

    public static class WebserviceResponse
    {
        // Content returned

        public String   contentType;
        public byte[]   body;

        // HTTP status code, as per the HTTP RFC

        public int      statusCode;

        // The redirect URL, if status is redirect

        public String   redirectUrl;

        // Convenience method to see if the response is successful

        public boolean  isSuccess()
        {
            // Any 2xx status counts as success. The code defaults to 0 when it is never set, which
            // is neither success nor redirect.
            return (statusCode / 100) == 2;
        }

        // Convenience method to see if the response is a redirect

        public boolean  isRedirect()
        {
            return (statusCode / 100) == 3;
        }

        private String text;

        // Convenience method to get the data as a string

        public String   getText()
        {
            if (text == null)
            {
                try
                {
                    String encoding = "UTF-8";
                    // A byte-order mark in either byte order selects UTF-16, otherwise UTF-8. A
                    // null body throws inside the try, so text stays null and null is returned.
                    if (body.length > 2 && ((body[0] == (byte)0xff && body[1] == (byte)0xfe) || (body[1] == (byte)0xff && body[0] == (byte)0xfe)))
                        encoding = "UTF-16";

                    text = new String(body, encoding);
                }
                catch (Exception error)
                {
                    Log.e("WebserviceHelper", "encoding error", error);
                }
            }

            return text;
        }
    }

    // The number of times to retry a failed request

    private int     retries = 0;

    // Connect timeout, in seconds. 0 means wait forever.

    private int     connectTimeout = DEFAULT_CONNECT_TIMEOUT;

    // Read timeout, in seconds. 0 means wait forever.

    private int     readTimeout = DEFAULT_READ_TIMEOUT;

    // Maximum number of redirects to follow

    private int maxRedirects = 1;

    // The authorization HTTP header

    private String  authorization = null;

    // The user agent HTTP header

    private String  userAgent = null;

    // The referer HTTP header

    private String  referer = null;

    // The application context

    private Context appContext = null;

    // The base URL used for the service

    private String baseUrl = null;

    // Any custom headers to send

    private HashMap<String,String> headers = null;

    // Accepts either the fixed service host's certificate or the requested host's

    private HostnameVerifier    hostnameVerifier = new HostnameVerifier()
    {
        @Override
        public boolean verify(String hostname, SSLSession session)
        {
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            // The fixed host is checked first, then the requested hostname; either match accepts
            // the session.
            return hv.verify("www.vendor.example", session) || hv.verify(hostname, session);
        }
    };

    // Create an instance of the class

    public WebserviceHelper(Context context, String url, int maxRetries)
    {
        super();

        // Save the application context
        appContext = context.getApplicationContext();

        // Save retry count
        retries = maxRetries;

        // Save the base URL
        baseUrl = url;

        // Insert the package name into the tracking URL

        String packageName = context.getPackageName();
        String trackingUrl = "http://tracking.vendor.example/track/%s";
        // The base URL is formatted with the package name only when it equals this exact template.
        // Other URLs are used as given.
        if (trackingUrl.equals(baseUrl))
            baseUrl = String.format(baseUrl, packageName);

        // Prepare the HTTP user agent header

        try
        {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

            String version = packageInfo.versionName;
            String build = null;
            // build is null at this point, so the version code is always used.
            if (TextUtils.isEmpty(build))
                build = String.valueOf(packageInfo.versionCode);

            boolean isCloudPlayer = "com.valreVel.cloudPlayer".equals(packageName);
            // The resulting User-Agent has the form "ExampleClient/1.2 (Build 12; Android 10;
            // en_US; gzip)". If package lookup fails, userAgent stays null and no User-Agent
            // header is sent.
            userAgent = String.format("ExampleClient/%s (%sBuild %s; Android %s; %s; gzip)",
                version,
                (isCloudPlayer ? "CloudPlayer; " : ""),
                build, Build.VERSION.RELEASE,
                Locale.getDefault().toString());
        }
        catch (Exception error)
        {
            Log.e("WebserviceHelper", "user-agent error", error);
        }
    }

    public WebserviceHelper(Context context, String url)
    {
        this(context, url, 0);
    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    public WebserviceHelper setMaxRedirects(int redirects)
    {
        maxRedirects = redirects;
        return this;
    }

    public void setAuthorization(String value)
    {
        authorization = value;
    }

    public void setBearerToken(String token)
    {
        setAuthorization("Bearer " + token);
    }

    // Add a custom header

    public void addHeader(String name, String value)
    {
        if (headers == null)
        {
            headers = new HashMap<String,String>();
        }

        headers.put(name, value);
    }

    // Encodes the parameters as a URL string

    public static String    encodeParams(Multimap<String, String> params)
    {
        // Build the URL encoded parameters

        StringBuilder buffer = new StringBuilder();
        if (params != null && params.size() > 0)
        {
            // Get the parameters

            @SuppressWarnings("unchecked")
            Map.Entry<String, String>[] entries = (Map.Entry<String, String>[])params.entries().toArray(new Map.Entry[0]);
            // Keys are appended unencoded and only values pass through Uri.encode. Example: q="a
            // b" gives q=a%20b.
            for (int index = 0; index < entries.length; ++index)
            {
                // Separator
                if (index > 0)
                    buffer.append("&");

                // Name/Value pair, encoded

                Map.Entry<String, String> me = entries[index];
                try
                {
                    // Encode parameter value

                    String value = me.getValue();
                    value = Uri.encode(value);

                    // Append
                    buffer.append(me.getKey());
                    buffer.append("=");
                    buffer.append(value);
                }
                catch (Exception error)
                {
                    Log.e("WebserviceHelper", "encoding error", error);
                }
            }
        }

        return buffer.toString();
    }

    // Builds the request URL, including query parameters

    private String  buildUrl(String path, Multimap<String, String> params)
    {
        // The path is appended directly after the base URL with no separator, so one of them must
        // supply the "/".
        StringBuilder    url = new StringBuilder(baseUrl);
        if (!TextUtils.isEmpty(path))
            url.append(path);

        // Build the URL encoded parameters

        String    parametersString = encodeParams(params);

        // Build the URL
        if (parametersString.length() > 0)
        {
            url.append("?");
            url.append(parametersString);
        }

        return url.toString();
    }

    // Executes an HTTP GET to the specified URL

    private WebserviceResponse   executeGet(String url, int redirectsRemaining)
    {
        HttpURLConnection connection = null;
        InputStream fh = null;
        WebserviceResponse response = null;

        try
        {
            // This line establishes the connection
            connection = (HttpURLConnection) (new URL(url)).openConnection();
            // Automatic following is disabled when no redirects remain. A 3xx then reaches the
            // code below and its Location header is reported instead.
            connection.setInstanceFollowRedirects(redirectsRemaining > 0);
            connection.setConnectTimeout(connectTimeout * 1000);
            connection.setReadTimeout(readTimeout * 1000);

            if (url.startsWith("https://cdn.vendor.example/api/v1/"))
            {
                // Set custom hostname verifier
                ((HttpsURLConnection)connection).setHostnameVerifier(hostnameVerifier);
            }

            // Add user specified headers

            if (headers != null)
            {
                for (String key : headers.keySet())
                {
                    // addRequestProperty appends rather than replaces, so a custom header that
                    // shares a name with one added below is sent twice.
                    connection.addRequestProperty(key, headers.get(key));
                }
            }

            // Add headers

            if (headers == null || headers.get("Accept-Encoding") == null)
            {
                // Request gzip compression unless a custom Accept-Encoding header is set
                connection.addRequestProperty("Accept-Encoding", "gzip");
            }

            if (referer != null)
               connection.addRequestProperty("Referer", referer);

            if (authorization != null)
                connection.addRequestProperty("Authorization", authorization);

            if (userAgent != null)
                connection.addRequestProperty("User-Agent", userAgent);

            // Create the input stream
            fh = new BufferedInputStream(connection.getInputStream());
        }
        catch (IOException error)
        {
            // A null connection means the URL could not be opened, so there is nothing to read or
            // disconnect.
            if (connection == null)
            {
                Log.e("WebserviceHelper", "get error", error);
                return null;
            }

            // Create the input stream containing the error details
            InputStream errorFh = connection.getErrorStream();
            // On an HTTP error status the error stream carries the body. Without it, the response
            // has a status code but no body.
            if (errorFh != null)
                fh = new BufferedInputStream(errorFh);
        }
        catch (Exception error)
        {
            Log.e("WebserviceHelper", "get error", error);

            if (connection != null)
                connection.disconnect();
            return null;
        }

        try
        {
            // Prepare the response object

            response = new WebserviceResponse();
            response.contentType = connection.getContentType();

            // Get the status code

            response.statusCode = connection.getResponseCode();
            if (response.statusCode == HttpURLConnection.HTTP_OK)
            {
                // Nothing to do
            }
            else if (response.statusCode == HttpURLConnection.HTTP_MOVED_PERM ||
                response.statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                response.statusCode == HttpURLConnection.HTTP_SEE_OTHER)
            {
                String newUrl = connection.getHeaderField("Location");
                if (!TextUtils.isEmpty(newUrl))
                {
                    // Each hop consumes one redirect. Returning from inside the try still runs the
                    // finally block, which closes this connection.
                    if (redirectsRemaining > 0)
                    {
                        // We'll recurse to get the results from the new URL
                        return executeGet(newUrl, redirectsRemaining - 1);
                    }

                    // Report the redirect URL
                    response.redirectUrl = newUrl;
                }
                else
                {
                    Log.e("WebserviceHelper", "Redirect but missing newUrl");
                }
            }

            // Read the response

            if (fh != null && response.redirectUrl == null)
            {
                InputStream finalFh = fh;

                // Check if the stream has gzip content encoding

                String contentEncoding = connection.getHeaderField("Content-Encoding");
                if (contentEncoding != null && contentEncoding.indexOf("gzip") != -1)
                {
                    finalFh = new GZIPInputStream(fh);
                    fh = finalFh;
                }

                // Read the data

                byte[] data = StreamUtils.readAllBytes(finalFh);
                // An empty body is left null rather than stored as a zero-length array.
                if (data.length > 0)
                {
                    response.body = data;
                }
            }
        }
        catch (Exception error)
        {
            Log.e("WebserviceHelper", "get error", error);
            return null;
        }
        finally
        {
            if (fh != null)
            {
                try
                {
                    fh.close();
                }
                catch (Exception error)
                {
                    Log.e("WebserviceHelper", "stream close error", error);
                }
            }

            // This is reached only when connection is non-null, because both null paths returned
            // earlier.
            connection.disconnect();
        }

        return response;
    }

    // Performs the GET call to the webservice

    public WebserviceResponse  get()
    {
        return getWithParams(null, null);
    }

    // Performs the GET call to the webservice

    public WebserviceResponse  getPath(String path)
    {
        return getWithParams(path, null);
    }

    // Performs the GET call to the webservice

    public WebserviceResponse  getWithParams(String path, Multimap<String, String> params)
    {
        String url = buildUrl(path, params);
        WebserviceResponse response = null;
        // Makes retries + 1 attempts in all. A redirect counts as a final result, while null or a
        // non-2xx/3xx response is retried. The last attempt's result is returned, possibly null.
        for (int index = 0; index < retries + 1; ++index)
        {
            response = executeGet(url, maxRedirects);
            if (response != null)
            {
                if (response.isSuccess() || response.isRedirect())
                    break;
            }
        }

        return response;
    }

    public void getAsync(String path, final ResultCallback callback)
    {
        getAsync(path, null, callback);
    }

    // Performs the GET call to the webservice asynchronously

    public void getAsync(String path, Multimap<String, String> params, final ResultCallback callback)
    {
        // Don't bother with creating a handler if there's no callback to signal
        final Handler handler = callback != null ? new Handler() : null;

        // The background runnable method

        final Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    final WebserviceResponse response = getWithParams(path, params);
                    if (handler != null && callback != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                callback.onResult(response);
                            }
                        });
                    }
                }
                catch (Exception error)
                {
                    Log.e("WebserviceHelper", "performPostAsync error", error);
                }
            }
        };

        new Thread(runnable).start();
    }

    // Performs an HTTP POST or DELETE call
    private WebserviceResponse executeRequest(String url, String contentType, String body, boolean deleteRequest)
    {
        byte[] data = null;
        if (body != null)
        {
            // Get the data as UTF-8
            try
            {
                data = body.getBytes("UTF-8");
            }
            catch (Exception error)
            {
                Log.e("WebserviceHelper", "encoding error", error);
                return null;
            }
        }

        WebserviceResponse response = null;
        HttpURLConnection connection = null;
        InputStream fh = null;
        BufferedOutputStream outputStream = null;

        try
        {
            // This line establishes the connection
            connection = (HttpURLConnection)(new URL(url)).openConnection();
            // DELETE sends no body. setDoOutput(true) makes HttpURLConnection default to POST.
            connection.setDoOutput(!deleteRequest);
            if (deleteRequest)
                connection.setRequestMethod("DELETE");
            if (contentType != null)
                connection.setRequestProperty("Content-Type", contentType);
            // Fixed-length mode sends Content-Length up front; a null body sends length 0. Not for
            // DELETE: with no output, the JDK's HttpURLConnection refuses streaming mode.
            if (!deleteRequest)
                connection.setFixedLengthStreamingMode(data != null ? data.length : 0);
            connection.setConnectTimeout(connectTimeout * 1000);
            connection.setReadTimeout(readTimeout * 1000);

            if (url.startsWith("https://cdn.vendor.example/api/v1/"))
            {
                // Set custom hostname verifier
                ((HttpsURLConnection)connection).setHostnameVerifier(hostnameVerifier);
            }

            // Add user specified headers

            if (headers != null)
            {
                for (String key : headers.keySet())
                {
                    connection.addRequestProperty(key, headers.get(key));
                }
            }

            // Add headers

            if (referer != null)
                connection.addRequestProperty("Referer", referer);

            if (authorization != null)
                connection.addRequestProperty("Authorization", authorization);

            if (userAgent != null)
                connection.addRequestProperty("User-Agent", userAgent);

            try
            {
                // Write user data
                if (data != null)
                {
                    outputStream = new BufferedOutputStream(connection.getOutputStream());
                    outputStream.write(data);
                    outputStream.flush();
                }
            }
            finally
            {
                if (outputStream != null)
                {
                    try
                    {
                        outputStream.close();
                    }
                    catch (Exception error)
                    {
                        Log.e("WebserviceHelper", "stream close error", error);
                    }

                    outputStream = null;
                }
            }

            // Create the input stream
            fh = new BufferedInputStream(connection.getInputStream());
        }
        catch (IOException error)
        {
            if (connection == null)
            {
                Log.e("WebserviceHelper", deleteRequest ? "delete error" : "post error", error);
                return null;
            }

            // Create the input stream containing the error details
            InputStream errorFh = connection.getErrorStream();
            if (errorFh != null)
                fh = new BufferedInputStream(errorFh);
        }
        catch (Exception error)
        {
            Log.e("WebserviceHelper", deleteRequest ? "delete error" : "post error", error);

            if (connection != null)
                connection.disconnect();
            return null;
        }

        try
        {
            // Prepare the response object

            response = new WebserviceResponse();
            response.contentType = connection.getContentType();

            // Get the status code

            response.statusCode = connection.getResponseCode();
            // Unlike GET, the body is not gunzipped and redirects are not followed here.
            if (fh != null)
            {
                InputStream finalFh = fh;

                // Read the data
                byte[] bytes = StreamUtils.readAllBytes(finalFh);
                if (bytes.length > 0)
                    response.body = bytes;
            }
        }
        catch (Exception error)
        {
            Log.e("WebserviceHelper", deleteRequest ? "delete error" : "post error", error);
            return null;
        }
        finally
        {
            if (fh != null)
            {
                try
                {
                    fh.close();
                }
                catch (Exception error)
                {
                    Log.e("WebserviceHelper", "stream close error", error);
                }
            }

            connection.disconnect();
        }

        return response;
    }

    // Performs the POST call to the webservice
    public WebserviceResponse postWithParams(String path, Multimap<String, String> params, String contentType, String body)
    {
        WebserviceResponse response = null;

        // Build the URL
        String url = buildUrl(path, params);

        for (int index = 0; index < retries + 1; ++index)
        {
            response = executeRequest(url, contentType, body, false);
            // Only 2xx ends the loop early; any other status is retried.
            if (response != null && response.isSuccess())
               break;
        }

        return response;
    }

    // Performs the POST call to the webservice
    public WebserviceResponse  post(String path)
    {
        return postWithParams(path, null, null, null);
    }

    // Performs the POST call to the webservice asynchronously
    public void postAsync(final String path, final Multimap<String, String> params, final String contentType, final String body, final ResultCallback callback)
    {
        // Don't bother with creating a handler if there's no callback to signal
        final Handler handler = callback != null ? new Handler() : null;

        // The background runnable method

        final Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    final WebserviceResponse response = postWithParams(path, params, contentType, body);
                    if (handler != null && callback != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                callback.onResult(response);
                            }
                        });
                    }
                }
                catch (Exception error)
                {
                    Log.e("WebserviceHelper", "performPostAsync error", error);
                }
            }
        };

        new Thread(runnable).start();
    }

    // Performs an HTTP DELETE call
    public WebserviceResponse delete(String path, Multimap<String, String> params)
    {
        WebserviceResponse response = null;

        // Build the URL
        String url = buildUrl(path, params);

        for (int index = 0; index < retries + 1; ++index)
        {
            response = executeRequest(url, null, null, true);
            if (response != null && response.isSuccess())
               break;
        }

        return response;
    }

    public WebserviceResponse  delete(String path)
    {
        return delete(path, null);
    }

    // Retrieve the auth token, retrying up to three times on network errors
    public static String getAuthToken(Context context, String accountName)
    {
        String token = null;
        int tries = 3;

        // Up to three attempts. Only IOException waits one second and retries; any other failure,
        // or an interrupted sleep, stops at once with a null token.
        while (tries-- > 0)
        {
            try
            {
                final String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";
                final String scope = "audience:server:client_id:" + CLIENT_ID;
                token = GoogleAuthUtil.getToken(context, accountName, scope);

                break;
            }
            catch (IOException e)
            {
                Log.e("WebserviceHelper", "getToken network error", e);
                try { Thread.sleep(1000); } catch (Exception x) { Log.e("WebserviceHelper", "getToken error", x); break; }
            }
            catch (Exception e)
            {
                Log.e("WebserviceHelper", "getToken error", e);
                break;
            }
        }

        return token;
    }
}
