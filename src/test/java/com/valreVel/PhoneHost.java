package com.valreVel;

import android.app.IntentService;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaFormat;
import android.net.Network;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.widget.RemoteViews;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.valreVel.cloudPlayer.ShadowSessionController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executor;

import unnamed.DnsMessage;
import unnamed.DnsQuestion;
import unnamed.DnsRecord;
import unnamed.PtrRecord;
import unnamed.SrvRecord;
import unnamed.TxtRecord;

/**
 * What a phone gives every app and Robolectric lacks, set up before each run's application is made: a raw-audio
 * (PCM) decoder in the codec list, the device's MediaStore of the audio and video files and playlists in its
 * shared storage and free space on its storage; and, registered in robolectric.properties, binding to the app's
 * own services (one instance each, as the system binds the screens' media browser to the player), Google Play
 * services, the shared storage holding the public folders and listed as the primary volume, content changes
 * reaching the observers of deeper URIs, wake locks usable from several threads (SyncedWakeLockShadow), the media
 * session service (ShadowSessionController), the Platinum library's shadows, network service discovery (NSD)
 * answered by the network's mDNS responder (NetworkServiceDiscovery) and the home screen applying widget updates on
 * its main thread (WidgetHost).
 */
public class PhoneHost implements TestEnvironmentLifecyclePlugin {
    /** The app's services that run, the binders they handed out by intent, and who is bound to them. */
    private static final Map<ComponentName, Service> running = new HashMap<>();
    private static final Map<Service, Map<Intent.FilterComparison, IBinder>> binders = new HashMap<>();
    private static final Map<ServiceConnection, Service> bound = new HashMap<>();
    private static final Set<Service> createdByBinding = new HashSet<>();

    @Override
    public void onSetupApplicationState() {
        synchronized (running) {
            running.clear();
            binders.clear();
            bound.clear();
            createdByBinding.clear();
        }
        ShadowSessionController.reset();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.raw.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44100, 2)).build())
                .build());
        ShadowMediaCodec.addDecoder("host.raw.decoder",
                new ShadowMediaCodec.CodecConfig(64000, 64000, (in, out) -> out.put(in)));
        System.setProperty("robolectric.installFakeMediaProvider", "false"); // an empty one, in place of this
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new DeviceMediaStore());
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20); // 4 GB free (Robolectric's default: none)
    }

    /** A service of the app runs from its onCreate to its onDestroy. */
    @Implements(Service.class)
    public static class RunningService extends ShadowService {
        @RealObject
        private Service service;

        @Implementation
        protected void onCreate() {
            synchronized (running) {
                running.put(new ComponentName(service, service.getClass()), service);
            }
        }

        @Override
        @Implementation
        protected void onDestroy() {
            super.onDestroy();
            synchronized (running) {
                running.remove(new ComponentName(service, service.getClass()), service);
                binders.remove(service);
            }
        }
    }

    /** The same for an IntentService (in place of Robolectric's shadow of it, which would not take the above). */
    @Implements(IntentService.class)
    public static class RunningIntentService extends RunningService {
    }

    /**
     * Binding to one of the app's own services reaches its running instance, created when none runs; onBind is
     * asked once per intent, and the last unbinding destroys a service that only the binding created.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Binding extends ShadowContextImpl {
        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            return bindOwn(intent, connection, flags, null) || super.bindService(intent, connection, flags);
        }

        @Implementation
        protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
            return bindOwn(intent, connection, flags, executor) || super.bindService(intent, flags, executor, connection);
        }

        @Implementation
        protected void unbindService(ServiceConnection connection) {
            synchronized (running) {
                Service service = bound.remove(connection);
                if (service == null) {
                    super.unbindService(connection);
                } else if (createdByBinding.contains(service) && !bound.containsValue(service)) {
                    createdByBinding.remove(service);
                    Set<Intent.FilterComparison> given = new HashSet<>(binders.getOrDefault(service, new HashMap<>()).keySet());
                    new Handler(Looper.getMainLooper()).post(() -> {
                        for (Intent.FilterComparison intent : given) service.onUnbind(intent.getIntent());
                        service.onDestroy();
                    });
                }
            }
        }

        /** As the system does, on the main thread: creates the service if needed, asks onBind, connects. */
        private static boolean bindOwn(Intent intent, ServiceConnection connection, int flags, Executor executor) {
            Context app = RuntimeEnvironment.getApplication();
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName)) return false;
            ComponentName component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            synchronized (running) {
                if (!running.containsKey(component) && (flags & Context.BIND_AUTO_CREATE) == 0) return false;
            }
            Intent.FilterComparison key = new Intent.FilterComparison(new Intent(intent));
            new Handler(Looper.getMainLooper()).post(() -> {
                Service service;
                synchronized (running) {
                    service = running.get(component);
                }
                if (service == null) {
                    service = Robolectric.buildService(serviceClass(component), intent).create().get();
                    synchronized (running) {
                        createdByBinding.add(service);
                    }
                }
                Service target = service;
                IBinder binder;
                synchronized (running) {
                    bound.put(connection, target);
                    binder = binders.computeIfAbsent(target, s -> new HashMap<>()).get(key);
                }
                if (binder == null) {
                    binder = target.onBind(key.getIntent());
                    synchronized (running) {
                        binders.get(target).put(key, binder);
                    }
                }
                IBinder given = binder;
                Runnable connect = () -> connection.onServiceConnected(component, given);
                if (executor != null) executor.execute(connect);
                else connect.run();
            });
            return true;
        }

        @SuppressWarnings("unchecked")
        private static Class<? extends Service> serviceClass(ComponentName component) {
            try {
                return (Class<? extends Service>) Class.forName(component.getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Google Play services are installed on the device. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesPresent {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** The shared storage holds the public folders (Music, Podcasts ...), as on a phone, not a folder apart from them. */
    @Implements(Environment.class)
    public static class SharedStorage extends ShadowEnvironment {
        @Implementation
        protected static File getExternalStorageDirectory() {
            return getExternalStoragePublicDirectory(null);
        }
    }

    /** The storage volumes list the shared storage as the primary volume. */
    @Implements(StorageManager.class)
    public static class PrimaryVolume extends ShadowStorageManager {
        @Implementation
        @Override
        protected List<StorageVolume> getStorageVolumes() {
            if (super.getStorageVolumes().isEmpty()) {
                addStorageVolume(new StorageVolumeBuilder("emulated", Environment.getExternalStorageDirectory(),
                        "Internal shared storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setIsPrimary(true).setIsEmulated(true).build());
            }
            return super.getStorageVolumes();
        }
    }

    /**
     * Network service discovery (NsdManager) finds and resolves what the network's mDNS responder announces, as the
     * phone's own responder would: a PTR query for the type, then an ANY query for each service found. The network
     * is where the "zeroconf.address" setting points (a stand-in responder on this machine); without it none answers.
     */
    @Implements(NsdManager.class)
    public static class NetworkServiceDiscovery extends ShadowNsdManager {
        @Implementation
        @Override
        protected void discoverServices(String serviceType, int protocol, Network network, Executor executor,
                NsdManager.DiscoveryListener listener) {
            super.discoverServices(serviceType, protocol, network, executor, listener);
            String type = serviceType.replaceFirst("\\.$", "") + ".local";
            new Thread(() -> {
                for (DnsRecord record : ask(type, DnsRecord.DnsType.PTR)) {
                    if (record.getType() != DnsRecord.DnsType.PTR) continue;
                    String name = ((PtrRecord) record.getRecordData()).getDomainName();
                    if (!name.endsWith("." + type)) continue;
                    NsdServiceInfo found = new NsdServiceInfo();
                    found.setServiceName(name.substring(0, name.length() - type.length() - 1));
                    found.setServiceType(serviceType);
                    if (getDiscoveryListenerServiceType(listener) == null) return; // discovery stopped
                    executor.execute(() -> listener.onServiceFound(found));
                }
            }, "host-nsd").start();
        }

        @Implementation
        @Override
        protected void resolveService(NsdServiceInfo service, NsdManager.ResolveListener listener) {
            String name = service.getServiceName() + "." + service.getServiceType().replaceFirst("\\.$", "") + ".local";
            new Thread(() -> {
                NsdServiceInfo resolved = new NsdServiceInfo();
                resolved.setServiceName(service.getServiceName());
                resolved.setServiceType(service.getServiceType());
                for (DnsRecord record : ask(name, DnsRecord.DnsType.ANY)) {
                    try {
                        if (record.getType() == DnsRecord.DnsType.SRV) {
                            resolved.setPort(((SrvRecord) record.getRecordData()).getPort());
                        } else if (record.getType() == DnsRecord.DnsType.TXT) {
                            Map<String, byte[]> txt = ((TxtRecord) record.getRecordData()).getAttributes();
                            for (String key : txt.keySet()) {
                                byte[] value = txt.get(key);
                                resolved.setAttribute(key, value == null ? null : new String(value, StandardCharsets.UTF_8));
                            }
                        } else if (record.getType() == DnsRecord.DnsType.A) {
                            resolved.setHost(InetAddress.getByAddress(record.getRecordData().getData()));
                        }
                    } catch (IOException e) {
                        // an address that is none leaves the service unresolved
                    }
                }
                if (resolved.getHost() != null && resolved.getPort() > 0) listener.onServiceResolved(resolved);
                else listener.onResolveFailed(service, NsdManager.FAILURE_INTERNAL_ERROR);
            }, "host-nsd").start();
        }

        /** The records, answers and additional ones, the network's responder gives for the question (none in 2 s). */
        private static List<DnsRecord> ask(String name, DnsRecord.DnsType type) {
            List<DnsRecord> records = new ArrayList<>();
            String target = System.getProperty("zeroconf.address");
            if (target == null || target.lastIndexOf(':') <= 0) return records;
            int colon = target.lastIndexOf(':');
            try (DatagramSocket socket = new DatagramSocket()) {
                DnsQuestion question = new DnsQuestion();
                question.setDnsClass(DnsRecord.DnsClass.IN);
                question.setType(type);
                question.setName(name);
                DnsMessage query = new DnsMessage();
                query.setQuestions(new DnsQuestion[] {question});
                byte[] data = query.toBytes();
                socket.send(new DatagramPacket(data, data.length,
                        new InetSocketAddress(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)))));
                socket.setSoTimeout(2000);
                byte[] buffer = new byte[9000];
                socket.receive(new DatagramPacket(buffer, buffer.length));
                DnsMessage answer = DnsMessage.parse(buffer);
                records.addAll(Arrays.asList(answer.getAnswers()));
                records.addAll(Arrays.asList(answer.getAdditionalRecords()));
            } catch (IOException e) {
                // no answer: nothing announced
            }
            return records;
        }
    }

    /**
     * A change reaches, as on a phone, the observers of deeper URIs too (a change of .../podcasts those of
     * .../podcasts/subscribed), not only those of the same URI or of a URI above that asked for descendants.
     */
    @Implements(ContentResolver.class)
    public static class DeeperObservers extends ShadowContentResolver {
        @Implementation
        @Override
        protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
            super.notifyChange(uri, observer, flags);
            String below = Objects.toString(uri.getPath(), "") + "/";
            for (Object entry : ReflectionHelpers.<List<?>>getStaticField(ShadowContentResolver.class, "contentObservers")) {
                Uri watched = ReflectionHelpers.getField(entry, "uri");
                ContentObserver other = ReflectionHelpers.getField(entry, "observer");
                if (other != observer && Objects.equals(watched.getScheme(), uri.getScheme())
                        && Objects.equals(watched.getAuthority(), uri.getAuthority())
                        && Objects.toString(watched.getPath(), "").startsWith(below)) {
                    other.dispatchChange(false, uri);
                }
            }
        }
    }

    /**
     * The home screen applies a widget's views on its own main thread, whichever thread of the app sent them (the
     * player sends them from its worker), as Robolectric does not: it applied them on the sending thread, while a test
     * read the widget on the main thread.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        @Override
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            if (Looper.myLooper() == Looper.getMainLooper()) super.updateAppWidget(appWidgetId, views);
            else new Handler(Looper.getMainLooper()).post(() -> super.updateAppWidget(appWidgetId, views));
        }
    }

    /**
     * The device's media index (MediaStore), read-only: the audio and video files of the shared storage, and its
     * playlist files (.m3u) as playlists whose members are the files they name.
     */
    public static class DeviceMediaStore extends ContentProvider {
        private static final String AUDIO = ".mp3 .m4a .aac .flac .ogg .opus .wav";
        private static final String VIDEO = ".mp4 .m4v .mkv .webm .3gp";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> path = uri.getPathSegments();
            String[] columns = projection != null ? projection : new String[] {"_id", "_data", "title"};
            MatrixCursor cursor = new MatrixCursor(columns);
            if (path.size() < 3) return cursor;
            if (path.get(2).equals("playlists")) {
                List<File> playlists = files(".m3u .m3u8");
                if (path.size() == 3) {
                    for (int i = 0; i < playlists.size(); i++) add(cursor, i + 1, playlists.get(i), i);
                } else if (path.size() == 5 && path.get(4).equals("members")) {
                    int id = Integer.parseInt(path.get(3));
                    if (id >= 1 && id <= playlists.size()) {
                        List<File> members = members(playlists.get(id - 1));
                        for (int i = 0; i < members.size(); i++) add(cursor, i + 1, members.get(i), i);
                    }
                }
            } else if (path.get(2).equals("media")) {
                List<File> media = files(path.get(1).equals("video") ? VIDEO : AUDIO);
                for (int i = 0; i < media.size(); i++) add(cursor, i + 1, media.get(i), i);
            }
            return cursor;
        }

        private static void add(MatrixCursor cursor, long id, File file, int order) {
            String name = file.getName().replaceFirst("\\.[^.]*$", "");
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add("_id", id).add("_data", file.getPath()).add("title", name).add("name", name)
                    .add("is_music", 1).add("play_order", order);
        }

        /** The files of the shared storage with one of the extensions. */
        private static List<File> files(String extensions) {
            Set<File> found = new TreeSet<>();
            collect(Environment.getExternalStorageDirectory(), extensions, found);
            return new ArrayList<>(found);
        }

        private static void collect(File dir, String extensions, Set<File> found) {
            File[] children = dir.listFiles();
            if (children == null) return;
            for (File child : children) {
                String name = child.getName().toLowerCase(Locale.ROOT);
                int dot = name.lastIndexOf('.');
                if (child.isDirectory() && !name.equals("android")) collect(child, extensions, found); // not the apps' own folders
                else if (dot > 0 && (extensions + " ").contains(name.substring(dot) + " ")) found.add(child);
            }
        }

        /** The files a playlist names, relative to its folder unless absolute. */
        private static List<File> members(File playlist) {
            List<File> members = new ArrayList<>();
            try {
                for (String line : Files.readAllLines(playlist.toPath(), StandardCharsets.UTF_8)) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    File file = new File(line);
                    members.add(file.isAbsolute() ? file : new File(playlist.getParentFile(), line));
                }
            } catch (IOException e) {
                // an unreadable playlist keeps the members read so far
            }
            return members;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
