/*
 * Serves the reader HTTP API on a NanoHTTPD socket and routes each request to the doc or spc
 * controllers. The constructor sets the shared API key, builds both reader interfaces, starts
 * listening and resolves a printable address on another thread. serve lowercases the URI and
 * parameter names, answers CORS preflight requests directly and rejects missing or wrong keys when
 * checking is on. It then dispatches by path prefix: a controller's ResponseWrapper becomes the
 * reply, and anything unrouted gets a 400 with diagnostic text. The callback hears routed and
 * unrouted requests once as running and once as performed; preflight and key-rejected requests
 * only report performed.
 */
package de.renrator.iidservice;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import de.renrator.LibraryVersion;
import de.renrator.iidservice.controllers.DocController;
import de.renrator.iidservice.controllers.DocInterfaceController;
import de.renrator.iidservice.controllers.SpcController;
import de.renrator.iidservice.controllers.SpcInterfaceController;
import de.renrator.iidservice.readerinterfaces.DocInterface;
import de.renrator.iidservice.readerinterfaces.SpcInterface;
import de.renrator.iidservice.utils.ResponseWrapper;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class RESTfulServer extends NanoHTTPD
{
    // Interfaces:
    public interface RequestPerformedCallback { void requestPerformed(String Uri, String ApiKey, String Method, Map<String, List<String>> Parameters, int responseStatus, String responseBody); void requestRunning(String Uri, String ApiKey, String Method, Map<String, List<String>> Parameters); }

    // Members:
    private final boolean mCheckApiKey;
    private final Context mContext;
    private final RequestPerformedCallback mCallback;
    private final DocInterface mDocInterface;
    private final SpcInterface mSpcInterface;
    private String mLocalAddress;
    /**
     * Static, so every server instance shares it. A later construction with checking off or a null
     * key keeps whatever value an earlier one set.
     */
    public static String ApiKey = "YOUR_API_KEY";

    public RESTfulServer(int portnumber,boolean checkApiKey, String apikey, int deviceType, int interfaceMode, int portType, String MAC, Context context,RequestPerformedCallback callback)
    {
        super(portnumber);

        // Set member:
        mCheckApiKey = checkApiKey;
        // With checking off, the stored key is left unchanged and never compared.
        if (mCheckApiKey && apikey != null)
            ApiKey = apikey;
        mContext = context;
        mCallback = callback;

        // Create Interface Controller (before the server takes requests):
        mDocInterface = new DocInterface(context, deviceType, interfaceMode, portType, MAC);
        // Both interfaces are built before start, so the first request always finds them set.
        mSpcInterface = new SpcInterface(context, portType, MAC, false);

        // Try to start the server:
        try
        {
            // Listening begins here with NanoHTTPD's default socket read timeout and non-daemon
            // threads. A bind failure, such as an occupied port, is rethrown unchecked, so the
            // caller must catch it.
            start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);

            // Init host name:
            new Thread()
            {
                @Override
                public void run()
                {
                    // Address resolution can involve network lookups, so it runs off the calling
                    // thread. mLocalAddress stays null until it finishes.
                    initLocalAddress();
                }
            }.start();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new UncheckedIOException(e);
        }
    }

    private void initLocalAddress()
    {
        mLocalAddress = getAddress();
    }
    /**
     * Builds a " | "-separated list: the loopback URL first, then the address from
     * InetAddress.getLocalHost, then the first IPv4 address if one exists, each with the listening
     * port. With an IPv4 address found the result has three entries; without one, two. If the
     * local host cannot be resolved, the result is an empty string, including no loopback entry.
     */
    private String getAddress()
    {
        String localhost = "";
        try
        {
            // Try to get local host name:
            String HostName = InetAddress.getLocalHost().getHostAddress();
            HostName = (HostName != null) ? HostName.trim() : HostName;
            localhost = "http://" + HostName + ":" + getListeningPort();

            // Try to get local IPv4 address:
            try
            {
                InetAddress localhost4 = getIpv4();
                if (localhost4 != null)
                {
                    String HostName4 = localhost4.getHostAddress();
                    HostName4 = (HostName4 != null) ? HostName4.trim() : HostName4;
                    localhost += " | http://" + HostName4 + ":" + getListeningPort();
                }
            }
            catch (SocketException ignored) {}

            // Prepend loopback:
            localhost = "http://localhost:" + getListeningPort() + " | " + localhost;
        }
        catch (UnknownHostException e)
        {
            localhost = "";
        }
        return localhost;
    }
    /**
     * Scans interfaces in enumeration order and returns the first 4-byte address on a non-loopback
     * interface that is up; returns null when none qualifies.
     */
    private InetAddress getIpv4() throws SocketException{
        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
            NetworkInterface intf = en.nextElement();
            if (!intf.isLoopback() && intf.isUp())
                for (InterfaceAddress enumIpAddr : intf.getInterfaceAddresses()) {
                    if (enumIpAddr.getAddress().getAddress().length == 4) {
                        return enumIpAddr.getAddress();
                    }
                }
        }
        return null;
    }
    /**
     * Terminates the doc interface before NanoHTTPD closes the listening socket.
     */
    @Override
    public void stop()
    {
        // Stop Interface:
        mDocInterface.terminate();

        // Inherited:
        super.stop();
    }

    @Override
    public Response serve(IHTTPSession session)
    {
        Response resp = null;
        ResponseWrapper wrapper = null;

        // Get URI:
        String uri = session.getUri();
        // Lowercasing here makes every path comparison below case-insensitive. The controllers
        // receive the lowercased path with the prefix stripped.
        uri = uri.toLowerCase(Locale.ROOT);

        // Get Header:
        Map<String, String> headers = session.getHeaders();

        // Handle Options-Request:
        if (session.getMethod() == Method.OPTIONS)
        {
            // Update with callback:
            try { if (mCallback != null) mCallback.requestPerformed(uri, null, Method.OPTIONS.name(), null, NanoHTTPD.Response.Status.NO_CONTENT.getRequestStatus(), ""); } catch (Exception ignored) {}

            // Send OPTIONS response
            resp = newFixedLengthResponse(Response.Status.NO_CONTENT, "", "");
            // Preflight requests are answered before the key check, so they need no key. The reply
            // echoes the requested headers and method back as allowed ones and closes the
            // connection.
            resp.setKeepAlive(false);
            resp.addHeader("Access-Control-Allow-Credentials", "true");
            resp.addHeader("Access-Control-Allow-Origin", "null");

            // Use header from request:
            if (headers.containsKey("access-control-request-headers"))
                resp.addHeader("Access-Control-Allow-Headers", headers.get("access-control-request-headers"));

            // Use method from request:
            if (headers.containsKey("access-control-request-method"))
                resp.addHeader("Access-Control-Allow-Methods", headers.get("access-control-request-method"));

            return resp;
        }

        // Check if the request contains the api key:
        String RequestApiKey = headers.containsKey("ApiKey") ? headers.get("ApiKey") : headers.getOrDefault("apikey", null);

        // Do we want to check for an apikey?
        if (mCheckApiKey)
        {
            // The key is read from a header named exactly "ApiKey", else "apikey", and is null
            // when neither exists. Both rejections return 400 with an empty body and report an
            // empty method name; the mismatch case also reports the key that was sent.
            if (RequestApiKey == null)
            {
                // Create Response:
                resp = newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "");
                resp.addHeader("Access-Control-Allow-Origin", "*");

                // Update with callback:
                try { if (mCallback != null) mCallback.requestPerformed(uri, null, "", null, NanoHTTPD.Response.Status.BAD_REQUEST.getRequestStatus(), ""); } catch (Exception ignored) {}

                // Return Response:
                return resp;
            }

            // Exact, case-sensitive comparison against the static key.
            if (RequestApiKey.compareTo(ApiKey) != 0)
            {
                // Create Response:
                resp = newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "");
                resp.addHeader("Access-Control-Allow-Origin", "*");

                // Update with callback:
                try { if (mCallback != null) mCallback.requestPerformed(uri, RequestApiKey, "", null, NanoHTTPD.Response.Status.BAD_REQUEST.getRequestStatus(), ""); } catch (Exception ignored) {}

                // Return Response:
                return resp;
            }
        }

        // Get Parameters (and change the map to lowerCases):
        Map<String, List<String>> parameters = session.getParameters();
        Map<String, List<String>> lowercaseParams = new HashMap<>();
        if (parameters != null)
        {
            for (Map.Entry<String, List<String>> entry : parameters.entrySet())
            {
                String key = entry.getKey().toLowerCase(Locale.ROOT);

                // Names that differ only by case, e.g. "Id" and "id", collapse to one entry,
                // whichever the map iterates last.
                lowercaseParams.put(key, entry.getValue());
            }
        }

        // Update with callback:
        try { if (mCallback != null) mCallback.requestRunning(uri.replace("/api/iidservice/", ""), RequestApiKey, session.getMethod().name(), lowercaseParams); } catch (Exception ignored) {}

        // Handle Version Request:
        if (uri.compareTo("/api/iidservice/version") == 0)
        {
            // Only the exact path matches, and stripping leaves "version", the same form the
            // running event already received.
            uri = uri.replace("/api/iidservice/", "");

            try
            {
                // Create Response:
                JSONObject object = new JSONObject();
                object.put("libraryVersion", LibraryVersion.getVersionNumber());
                String serviceRelease = "2023-02";
                String versionNumber = "";
                try
                {
                    PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                    versionNumber = pInfo.versionName;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // If the package lookup fails, serviceVersion is sent as an empty string.
                    e.printStackTrace();
                }
                object.put("serviceVersion", versionNumber);
                object.put("serviceReleaseDate", serviceRelease);
                wrapper = new ResponseWrapper(Response.Status.OK, object.toString());
            }
            catch (Exception e)
            {
                // If building the JSON throws, wrapper stays null and the request falls through to
                // the not-found reply.
                e.printStackTrace();
            }
        }
        else
        {
            // After stripping, paths starting with "doc/interface/" go to DocInterfaceController
            // and other "doc/" paths go to DocController; spc paths split the same way below. A
            // controller that returns null also leads to the not-found reply.
            if (uri.startsWith("/api/iidservice/doc/"))
            {
                // Handle request:
                uri = uri.replace("/api/iidservice/", "");

                // Reader config:
                if (uri.startsWith("doc/interface/"))
                    wrapper = DocInterfaceController.handleRequest(uri, session.getMethod(), lowercaseParams, mDocInterface);

                    // Reader commands:
                else if (uri.startsWith("doc/"))
                    wrapper = DocController.handleRequest(uri, session.getMethod(), lowercaseParams, mDocInterface);
            }

            if (uri.startsWith("/api/iidservice/spc/"))
            {
                // Handle request:
                uri = uri.replace("/api/iidservice/", "");

                // Reader config:
                if (uri.startsWith("spc/interface/"))
                    wrapper = SpcInterfaceController.handleRequest(uri, session.getMethod(), lowercaseParams, mSpcInterface);

                    // Reader commands:
                else if (uri.startsWith("spc/"))
                    wrapper = SpcController.handleRequest(uri, session.getMethod(), lowercaseParams, mSpcInterface);
            }
        }

        // The callback reports the path as it stands (stripped for doc and spc routes) with the
        // controller's status and body; the reply then gets a wildcard CORS origin header.
        if (wrapper != null)
        {
            // Update with callback:
            try { if (mCallback != null) mCallback.requestPerformed(uri, RequestApiKey, session.getMethod().name(), lowercaseParams, wrapper.getResponse().getStatus().getRequestStatus(), wrapper.getResponseBody()); } catch (Exception ignored) {}

            wrapper.getResponse().addHeader("Access-Control-Allow-Origin", "*");
            return wrapper.getResponse();
        }

        // Not found, so return unsupported-format Response with some additional info:
        StringBuilder sb = new StringBuilder("NOT FOUND:\n");
        // Echoes the request as text. For example, parameters a=[1,2] and b=[3] become "params:
        // a___1_2|b___3" in map order, headers are listed as name___value, and trailing separators
        // are trimmed.
        if (session.getUri() != null) sb.append("uri: ").append(session.getUri()).append("\n");
        sb.append("params: ");
        Set<String> keys = lowercaseParams.keySet();
        for (String key : keys)
        {
            sb.append(key).append("___");
            List<String> vals = lowercaseParams.get(key);
            if (vals != null)
            {
                for (String val : vals)
                    sb.append(val).append("_");

                while (sb.toString().endsWith("_"))
                    sb = new StringBuilder(sb.substring(0, sb.length() - 1));
            }
            sb.append("|");
        }
        while (sb.toString().endsWith("|"))
            sb = new StringBuilder(sb.substring(0, sb.length() - 1));
        sb.append("\n");
        sb.append("headers: ");
        keys = headers.keySet();
        for (String key : keys)
            sb.append(key).append("___").append(headers.get(key)).append("|");
        while (sb.toString().endsWith("|"))
            sb = new StringBuilder(sb.substring(0, sb.length() - 1));
        // A method line is added only for GET or POST; other methods get none.
        sb.append("\n");
        if (session.getMethod() == Method.GET)
            sb.append("method: GET\n");
        if (session.getMethod() == Method.POST)
            sb.append("method: POST\n");

        // Update with callback:
        try { if (mCallback != null) mCallback.requestPerformed(uri, RequestApiKey, session.getMethod().name(), lowercaseParams, NanoHTTPD.Response.Status.BAD_REQUEST.getRequestStatus(), sb.toString()); } catch (Exception ignored) {}

        // Get response and return:
        resp = newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, sb.toString());
        resp.addHeader("Access-Control-Allow-Origin", "*");
        return resp;
    }
    /**
     * Null until the background lookup started in the constructor completes; empty if the host
     * could not be resolved.
     */
    public String getLocalAddress()
    {
        return mLocalAddress;
    }
}
