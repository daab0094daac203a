package com.obdarel.filemanager;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.TextureView;

import com.obdarel.filemanager.shadows.MediaContainer;
import com.obdarel.filemanager.shadows.MediaProviderStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * The host's set-up shared by the tests and the start.
 */
public class TestHost {

    /**
     * The gallery's host: storage(), the media provider stand-in, file tasks run by
     * runFileTasks(), and no private album or camera picture left by an earlier test.
     */
    public static void gallery() {
        storage();
        media();
        fileTasks();
        com.obdarel.filemanager.utils.FileUtils.delete(
                com.obdarel.filemanager.utils.gallery.BucketNames.PRIVATE_FOLDER_PATH);
        com.obdarel.filemanager.utils.FileUtils.delete("/storage/emulated/0/DCIM");
    }

    /** Registers the media provider stand-in for authority "media". */
    public static void media() {
        Robolectric.setupContentProvider(MediaProviderStandIn.class, MediaProviderStandIn.AUTHORITY);
    }

    /** Adds a file's row to the media provider; returns its Uri. */
    public static Uri addMedia(String path, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        Uri table = mimeType != null && mimeType.startsWith("image/")
                ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : mimeType != null && mimeType.startsWith("video/")
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Files.getContentUri("external");
        return RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
    }

    /** Adds a picture's or video's row with its date taken and size in pixels; returns its Uri. */
    public static Uri addMedia(String path, String mimeType, long dateTaken, int width, int height) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put("datetaken", dateTaken);
        values.put(MediaStore.MediaColumns.WIDTH, width);
        values.put(MediaStore.MediaColumns.HEIGHT, height);
        Uri table = mimeType.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        return RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
    }

    /**
     * Writes a video at path as a device would record it (a video track of fps frames a second
     * with a sync frame every 30, and, if asked, an AAC track of 1024-sample stereo frames at
     * 48 kHz), registers its metadata and a frame every 100 ms with the retriever, and the codecs
     * the engine uses (pass-through, as Robolectric's codecs are).
     */
    public static File video(String path, long durationUs, int fps, boolean withAudio, int rotation) throws java.io.IOException {
        mediaCodecs();
        File file = new File(path);
        file.getParentFile().mkdirs();
        java.util.List<MediaContainer.Track> tracks = new java.util.ArrayList<MediaContainer.Track>();
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        video.setLong(MediaFormat.KEY_DURATION, durationUs);
        MediaContainer.Track videoTrack = new MediaContainer.Track(video);
        for (int i = 0; i * 1000000L / fps < durationUs; i++) {
            videoTrack.samples.add(new MediaContainer.Sample(i * 1000000L / fps, i % 30 == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0, new byte[]{(byte) i, 1, 2, 3}));
        }
        tracks.add(videoTrack);
        if (withAudio) {
            MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
            audio.setLong(MediaFormat.KEY_DURATION, durationUs);
            MediaContainer.Track audioTrack = new MediaContainer.Track(audio);
            for (long t = 0; t < durationUs; t += 21333) {
                byte[] pcm = new byte[4096];
                for (int i = 0; i < pcm.length; i += 2) {
                    pcm[i + 1] = (byte) (Math.sin((t + i) / 50.0) * 100);
                }
                audioTrack.samples.add(new MediaContainer.Sample(t, MediaExtractor.SAMPLE_FLAG_SYNC, pcm));
            }
            tracks.add(audioTrack);
        }
        MediaContainer.write(file, tracks);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(rotation));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationUs / 1000));
        for (long t = 0; t < durationUs; t += 100000) {
            Bitmap frame = Bitmap.createBitmap(rotation % 180 == 0 ? 320 : 180, rotation % 180 == 0 ? 180 : 320, Bitmap.Config.ARGB_8888);
            frame.eraseColor(0xff000000 | (int) (t * 0xff / durationUs));
            ShadowMediaMetadataRetriever.addFrame(path, t, frame);
        }
        return file;
    }

    /** Pass-through decoders and encoder with buffers large enough for 4096-byte PCM frames. */
    public static void mediaCodecs() {
        ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(8192, 8192, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }
        });
        ShadowMediaCodec.addDecoder("video/avc", config);
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", config);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", config);
    }

    /** Gives a TextureView the surface a device's compositor would, and tells its listener. */
    public static void surface(TextureView view) {
        view.setSurfaceTexture(new SurfaceTexture(0));
        if (view.getSurfaceTextureListener() != null) {
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), 1280, 720);
        }
    }

    /** Runs the main looper until the condition holds or timeoutMs passes (background work goes on). */
    public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return condition.call();
    }

    /**
     * Lets the named HandlerThreadPool workers finish the work they were given and the main
     * looper run what they post back, round after round, until neither has anything left (or
     * timeoutMs passes). The workers are static and outlive a test, and the main looper's queue
     * is emptied when a test ends: work left running would drop some of its posts there and
     * deliver the rest into the next test's main looper, to the old activity's views.
     */
    public static boolean settle(long timeoutMs, String... workers) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        android.os.Looper main = android.os.Looper.getMainLooper();
        while (System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(main).idle();
            boolean idle = true;
            for (String worker : workers) {
                android.os.Handler handler = com.dranoto.util.HandlerThreadPool.getHandler(worker);
                java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
                handler.post(done::countDown);
                if (!done.await(Math.max(1, end - System.currentTimeMillis()), java.util.concurrent.TimeUnit.MILLISECONDS)) {
                    return false;
                }
                idle &= handler.getLooper().getQueue().isIdle();
            }
            if (idle && main.getQueue().isIdle()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The file screens' host: storage() with the storage permissions granted and the private
     * zone's (empty) folders made.
     */
    public static void files() {
        storage();
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        com.obdarel.filemanager.utils.CommonUtils.makeDirs();
    }

    /** Phone storage at the app's fixed root /storage/emulated/0, mounted, without the private zone's files. */
    public static void storage() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        new File("/storage/emulated/0").mkdirs();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(new File("/storage/emulated/0").toPath());
        com.obdarel.filemanager.utils.FileUtils.delete("/storage/emulated/0/Locker");
    }

    private static final java.util.List<Runnable> sFileTasks = new java.util.ArrayList<Runnable>();

    /**
     * File tasks (AsyncTasks) wait until runFileTasks() instead of running on their own thread,
     * and no task, popup or notification is left from an earlier test.
     */
    public static void fileTasks() {
        sFileTasks.clear();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(sFileTasks::add);
        com.obdarel.filemanager.singleton.WaitingTaskList.clearWaitingTask();
        com.obdarel.filemanager.singleton.ExecuteTaskMap.clearFinishTask();
        com.obdarel.filemanager.singleton.NotificationMap.clearAllNotification();
        com.obdarel.filemanager.singleton.TaskInfoMap.clearAllTaskInfo();
    }

    /** Runs the queued file tasks, and the ones they start, to their end. */
    public static void runFileTasks() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        while (!sFileTasks.isEmpty()) {
            sFileTasks.remove(0).run();
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    /** A device with fingerprint hardware, with a finger enrolled or none. */
    public static void fingerprint(boolean enrolled) {
        org.robolectric.shadows.ShadowFingerprintManager fp = org.robolectric.shadow.api.Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(android.hardware.fingerprint.FingerprintManager.class));
        fp.setIsHardwareDetected(true);
        fp.setHasEnrolledFingerprints(enrolled);
    }

    /** Installs an app with a launcher activity, labelled with its package name. */
    public static void launcherApp(String packageName) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        android.content.pm.ResolveInfo launcher = new android.content.pm.ResolveInfo();
        launcher.nonLocalizedLabel = packageName;
        launcher.activityInfo = new android.content.pm.ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        org.robolectric.shadows.ShadowPackageManager pm = org.robolectric.Shadows.shadowOf(
                RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        pm.addResolveInfoForIntent(new android.content.Intent(android.content.Intent.ACTION_MAIN)
                .addCategory(android.content.Intent.CATEGORY_LAUNCHER), launcher);
        pm.addResolveInfoForIntent(new android.content.Intent(android.content.Intent.ACTION_MAIN)
                .addCategory(android.content.Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }

    /** Writes a plain picture of the given size and colour as a PNG file at path. */
    public static File picture(String path, int width, int height, int color) throws java.io.IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.FileOutputStream out = new java.io.FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file;
    }

    /**
     * Puts key=value pairs (true/false and whole numbers as such, the rest as text) in the private
     * zone's store, as data an earlier run left on the device.
     */
    public static void prefs(String pairs) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        for (String pair : pairs.split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            if (value.equals("true") || value.equals("false")) {
                com.obdarel.filemanager.utils.SpUtil.putBoolean(context, key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d{1,9}")) {
                com.obdarel.filemanager.utils.SpUtil.putInt(context, key, Integer.parseInt(value));
            } else {
                com.obdarel.filemanager.utils.SpUtil.putString(context, key, value);
            }
        }
    }

    /** A private zone already set up: introduction seen and the password's hash stored. */
    public static void privateZone(String password) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        com.obdarel.filemanager.utils.SpUtil.putBoolean(context, "private_zone_first_run", true);
        com.obdarel.filemanager.utils.SpUtil.putString(context, "private_zone_psd",
                com.obdarel.filemanager.utils.Md5Util.encoderSHA2(password));
    }

    /** The device's app-lock states as after a restart (they live as long as the process). */
    public static void appLockStates() {
        com.obdarel.filemanager.applicationlock.ApplicationLockState.reset();
    }

    /**
     * Delivers a broadcast as the system would to the receivers the manifest declares for it
     * (Robolectric leaves manifest receivers out of sendBroadcast).
     */
    public static void broadcast(android.content.Intent intent) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        for (android.content.pm.ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((android.content.BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance())
                    .onReceive(app, intent);
        }
    }

    /**
     * Launches an activity as a device does: created, and, unless it finished in onCreate (a
     * device then never resumes it), started, resumed and shown.
     */
    public static <T extends android.app.Activity> org.robolectric.android.controller.ActivityController<T> launch(
            Class<T> cls, android.content.Intent intent) {
        org.robolectric.android.controller.ActivityController<T> controller =
                Robolectric.buildActivity(cls, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller;
    }

    /** The picture grouping's index marks media rows 1 to count as pictures of faces taken on day. */
    public static void faces(int count, long day) {
        java.util.Map<String, long[]> faces = new java.util.HashMap<String, long[]>();
        for (long id = 1; id <= count; id++) {
            faces.put(String.valueOf(id), new long[] {com.obdarel.filemanager.picturegrouping.ExifInfoFilter.TYPE_FACE, day});
        }
        FileManagerApplication.getInstance().getDataBaseManager().saveTypes(faces);
    }

    /** The face show and video story apps' stand-ins (stubs/test), answering their actions. */
    public static void dranotoApps() {
        appFor("com.dranoto.faceshow.FACE_SHOW_AUTO", com.dranoto.faceshow.FaceShowApp.class);
        appFor(com.dranoto.faceshow.FaceShowApp.ACTION, com.dranoto.faceshow.FaceShowApp.class);
        appFor(com.dranoto.videostory.VideoStoryApp.ACTION, com.dranoto.videostory.VideoStoryApp.class);
    }

    /** Installs an app whose activity answers the given action (as the face show app does). */
    private static void appFor(String action, Class<? extends android.app.Activity> activity) {
        android.content.ComponentName component = new android.content.ComponentName(
                activity.getPackage().getName(), activity.getName());
        org.robolectric.shadows.ShadowPackageManager pm = org.robolectric.Shadows.shadowOf(
                RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(component);
        android.content.IntentFilter filter = new android.content.IntentFilter(action);
        filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(component, filter);
    }

    /** Lays a list out on a 480 x 4000 screen and returns its laid-out rows of the given class. */
    public static <T extends android.view.View> java.util.List<T> rows(android.view.ViewGroup list, Class<T> type) {
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        java.util.List<T> rows = new java.util.ArrayList<T>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (type.isInstance(list.getChildAt(i))) {
                rows.add(type.cast(list.getChildAt(i)));
            }
        }
        return rows;
    }

    /** Waits until the activity's list (R.id.recycler_view) holds count rows. */
    public static boolean waitForRows(final android.app.Activity activity, final int count) throws Exception {
        return waitFor(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView)
                        activity.findViewById(R.id.recycler_view);
                return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == count;
            }
        }, 10000);
    }
}
