/*
 * Stand-in for the WhisperLink platform service of Amazon's WhisperPlay SDK (not served). Binding
 * starts the platform in this process: the app is the platform's app id, this device gets a uuid
 * kept in the app's preferences, the in-memory channel carries local connections, and the
 * registrar (RegistrarService) is served on that channel under WhisperLinkUtil.REGISTRAR_SID. The
 * listener hears onConnected on the WhisperLink thread; as with an Android service connection, an
 * unbind the app asks for reports no disconnect (onDisconnected is for a platform lost unasked).
 */
package com.amazon.whisperlink.services.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.DiscoveryStore;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.transport.TThreadPoolServer2;
import com.amazon.whisperlink.transport.TTransportManager;
import com.amazon.whisperlink.transport.memory.TWpMemoryChannelFactory;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.UUID;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;

public class WhisperLinkPlatform {

    private static final String PREFS = "whisperlink_platform";
    private static final String KEY_UUID = "uuid";
    private static final String MEMORY_CHANNEL = "memory";
    private static final String TAG = "WhisperLinkPlatform";

    private static RegistrarService sRegistrar;
    private static TThreadPoolServer2 sRegistrarServer;

    /** The registrar of the platform started here, or null. */
    public static synchronized RegistrarService getRegistrar() {
        return sRegistrar;
    }

    public static boolean bind(Context context, final WhisperLinkPlatformListener listener) {
        if (context == null || listener == null) {
            return false;
        }
        synchronized (WhisperLinkPlatform.class) {
            if (PlatformManager.getPlatformManager() == null) {
                SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String uuid = prefs.getString(KEY_UUID, null);
                if (uuid == null) {
                    uuid = UUID.randomUUID().toString();
                    prefs.edit().putString(KEY_UUID, uuid).apply();
                }
                Device local = new Device();
                local.setUuid(uuid);
                local.setFriendlyName(Build.MODEL);
                PlatformCoreManager platform = new PlatformCoreManager(context.getPackageName(), local, MEMORY_CHANNEL);
                TWpMemoryChannelFactory memory = new TWpMemoryChannelFactory();
                memory.start();
                platform.addInternalChannel(memory);
                PlatformManager.setPlatformManager(platform);
                if (!startRegistrar(memory)) {
                    PlatformManager.setPlatformManager(null);
                    return false;
                }
            }
        }
        ThreadUtils.postToWPThread("WhisperLinkPlatform_bind", new Runnable() {
            @Override
            public void run() {
                listener.onConnected();
            }
        });
        return true;
    }

    private static boolean startRegistrar(TWpMemoryChannelFactory memory) {
        Description description = new Description();
        description.setSid(WhisperLinkUtil.REGISTRAR_SID);
        description.setAccessLevel(AccessLevel.LOCAL.getValue());
        try {
            TServerTransport serverTransport =
                    TTransportManager.getTransportManager().getInternalServerTransport(description, memory, 0);
            sRegistrar = new RegistrarService(new DiscoveryStore());
            // Listening before bind reports the platform connected: a connection to the registrar made
            // after that reaches this registrar, not none (serve's own listen then changes nothing).
            serverTransport.listen();
            sRegistrarServer = new TThreadPoolServer2(new TThreadPoolServer2.Args(serverTransport)
                    .processor(new Registrar.Processor<Registrar.Iface>(sRegistrar)));
        } catch (TTransportException e) {
            Log.error(TAG, "Cannot start the registrar", e);
            return false;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                sRegistrarServer.serve();
            }
        }, "WPRegistrar");
        t.setDaemon(true);
        t.start();
        return true;
    }

    public static void unbind(WhisperLinkPlatformListener listener) {
        // The platform stays up in this process for the next bind; the app gets no callback.
    }
}
