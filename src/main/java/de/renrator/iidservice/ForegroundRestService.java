/*
 * Runs the REST server as an Android foreground service and passes each handled request on to a
 * bound client. onStartCommand reads the reader and port settings from the start intent, replaces
 * any earlier RESTfulServer, posts a low-importance notification and only then sets isRunning. If
 * building the server throws, it schedules stopExecution instead. The server reports through
 * mServerCallback, which stores finished requests in mLastRequest and forwards running and
 * finished events to the RestServiceCallback that setCallback last installed. stopExecution, also
 * reached from onDestroy, leaves foreground mode, stops the service and the server, and clears the
 * running flag.
 */
package de.renrator.iidservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import de.renrator.iidservice.utils.LastRequestInformation;
import de.renrator.iidservice.utils.RestServiceBinder;

import java.util.List;
import java.util.Map;

public class ForegroundRestService extends Service
{
    // Inner Types:
    public interface RestServiceCallback
    {
        /**
         * Receives a finished request with its real HTTP status and body; the same object is also
         * kept as the last request.
         */
        void requestServiced(LastRequestInformation requestData);
        /**
         * Receives a request before it is routed; its status is Integer.MIN_VALUE and its body is
         * empty, which tells it apart from a finished one.
         */
        void requestRunning(LastRequestInformation requestData);
    }

    // Constants:
    private static final int mNotificationID = 7;

    // Members:
    private boolean isRunning = false;
    private final IBinder mBinder;
    private RESTfulServer mServer;
    private LastRequestInformation mLastRequest;
    /**
     * Only one client callback is held; setCallback replaces it, and null stops forwarding without
     * affecting mLastRequest.
     */
    private RestServiceCallback mCallback;

    public static Intent getIntent(Context context)
    {
        return new Intent(context,ForegroundRestService.class);
    }

    public ForegroundRestService()
    {
        super();

        // Create Binder:
        mBinder = new RestServiceBinder(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The same binder instance, made once in the constructor, is handed to every client that
        // binds.
        return mBinder;
    }

    @Override
    public void onDestroy()
    {
        // Stop Activities:
        stopExecution();

        // Inherited:
        super.onDestroy();
    }

    /**
     * Each start clears the last request first, so getLastRequestInfo never shows one from a
     * previous server run. It then swaps in a new server before going foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Reset Data:
        mLastRequest = null;

        // Get extras from start command:
        try
        {
            // A null intent makes these reads throw NullPointerException, which the catch below
            // turns into a stop. Missing extras fall back to -1 for reader port and type, 19813
            // for the service port and true for API-key checking, while the MAC and key stay null.
            String readerMAC = intent.getStringExtra(getString(R.string.prefkey_mac));
            int readerPort = intent.getIntExtra(getString(R.string.prefkey_porttype), -1);
            int readerType = intent.getIntExtra(getString(R.string.prefkey_interfacetype), -1);
            int servicePort = intent.getIntExtra(getString(R.string.prefkey_serviceportnum),19813);
            boolean UseApiKey = intent.getBooleanExtra(getString(R.string.prefkey_useApiKey), true);
            String apiKeyValue = intent.getStringExtra(getString(R.string.prefkey_apiKeyValue));
            // Interface mode depends on the reader type:
            int interfaceMode = (readerType == 868) ? 4 : 3;
            // A server from an earlier start is stopped before the new one takes its place:
            if (mServer != null)
                mServer.stop();
            // The constructor starts listening immediately. An IOException from binding the port
            // arrives here as UncheckedIOException, so the notification and the running flag are
            // skipped.
            mServer = new RESTfulServer(servicePort, UseApiKey, apiKeyValue, readerType, interfaceMode, readerPort, readerMAC, getApplicationContext(), mServerCallback);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            // Stop Activities (and this start, which stopExecution skips while not running):
            Handler handler = new Handler(getMainLooper());
            // The delayed call runs on the main looper about one second later. If an earlier start
            // left isRunning true, it also ends foreground mode then.
            handler.postDelayed(this::stopExecution, 1000);
            stopSelf(startId);

            // Inherited:
            return super.onStartCommand(intent, flags, startId);
        }

        // Create Notification to run as Foreground Service:
        final String NOTIFICATION_CHANNEL_ID = getPackageName();
        final String channelName = "iID®service (RESTful) Foreground Service";
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        // Notification channels exist only from Android O; older versions use the builder without
        // a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(notificationChannel);

            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }

        Notification notification = builder.setSmallIcon(R.drawable.icon_iidservice).setContentTitle(getString(R.string.notification_title)).setContentText(getString(R.string.notification_text)).setContentIntent(pendingIntent).setTicker(getString(R.string.notification_ticker)).build();
        // Each successful start reuses the fixed id, so it replaces the same notification rather
        // than adding another.
        startForeground(mNotificationID, notification);

        // Set flag:
        isRunning = true;

        // Inherited:
        return super.onStartCommand(intent, flags, startId);
    }

    public boolean isRunning()
    {
        return isRunning;
    }
    public String getHostName()
    {
        // Returns an empty string before any server exists. Right after a start it can return
        // null, because the server fills its address on a background thread.
        return (mServer != null) ? mServer.getLocalAddress() : "";
    }

    public void stopExecution()
    {
        // Only a started service leaves foreground mode and stops itself. The server is stopped in
        // every case, so an instance left behind by a failed start is also shut down.
        if (isRunning)
        {
            // Stop Foreground Service:
            try { stopForeground(Service.STOP_FOREGROUND_REMOVE); } catch (Exception ignored) {}
            stopSelf();
        }

        // Stop Server:
        try
        {
            if (mServer != null)
                mServer.stop();
        }
        catch (Exception ignored) {}

        // Reset flag:
        isRunning = false;
    }
    public LastRequestInformation getLastRequestInfo()
    {
        return mLastRequest;
    }
    public void setCallback(RestServiceCallback callback)
    {
        mCallback = callback;
    }

    // Callback:
    private final RESTfulServer.RequestPerformedCallback mServerCallback = new RESTfulServer.RequestPerformedCallback()
    {
        // Called from inside RESTfulServer.serve for every completed request, including rejected
        // and not-found ones. A throwing client callback is swallowed so the HTTP response still
        // goes out.
        @Override
        public void requestPerformed(String uri, String ApiKey, String method, Map<String, List<String>> parameters, int responseStatus, String responseBody)
        {
            // Set Data:
            mLastRequest = new LastRequestInformation(uri, ApiKey, method, parameters, responseStatus, responseBody);

            // Update per Callback:
            try { if (mCallback != null) mCallback.requestServiced(mLastRequest); } catch (Exception ignored) {}
        }

        // Does not touch mLastRequest, so getLastRequestInfo keeps showing the previous finished
        // request while this one runs.
        @Override
        public void requestRunning(String uri, String ApiKey, String method, Map<String, List<String>> parameters)
        {
            // Update per Callback:
            try { if (mCallback != null) mCallback.requestRunning(new LastRequestInformation(uri, ApiKey, method, parameters, Integer.MIN_VALUE, "")); } catch (Exception ignored) {}
        }
    };
}
