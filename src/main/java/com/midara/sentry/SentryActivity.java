/*
 * Routes the app's crash and event reporting into the Sentry SDK through static entry points that
 * all delegate to one shared SentryActivityImpl. init must run first, because it stores the
 * activity, DSN, URLs and flags that the logging start methods and the feedback prompt read later.
 * Error and fatal reports from saveEvent are stored through LuaDumpHandler and sent as an event on
 * the next startJavaExceptionsLogging; lower levels are sent at once. DataWrapper is shared state:
 * while it holds an event, user, tag and extra writes go onto that event, and otherwise onto the
 * global Sentry scope. A captured error event with exceptions can launch a feedback-request
 * activity carrying the extras that Uploader reads.
 */
package com.midara.sentry;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.Nornetia.Android.ClawActivityCommon;
import com.safedk.android.utils.Logger;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryAndroid;
import io.sentry.protocol.Message;
import io.sentry.protocol.SentryException;
import io.sentry.protocol.SentryStackFrame;
import io.sentry.protocol.SentryStackTrace;
import io.sentry.protocol.User;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

public class SentryActivity {

    private static final String TAG = "SentryActivity";
    private static final boolean DEBUG = false;
    public static final int CRASH_NATIVE = 0;
    public static final int CRASH_JAVA = 1;
    /**
     * Bit in the flags passed to init. With flags 0x0002 the masked value equals this constant and
     * no feedback prompt is shown; with flags 0 the masked value is 0, so the prompt is shown.
     */
    public static final int FLAG_DO_NOT_ASK_USER = 0x0002;
    /**
     * Single instance that holds all configuration and state; every static entry point delegates
     * to it.
     */
    private static SentryActivityImpl implementation = new SentryActivityImpl();

    /**
     * Same as the overload below with flags 0, so the user is asked for feedback after reported
     * errors.
     */
    public static void init(AppCompatActivity activity, String crashlogUrl, String dsn, String feedbackUrl, String buildType, String packageShortName, String targetName) {
        implementation.init(activity, crashlogUrl, dsn, feedbackUrl, buildType, packageShortName, targetName, 0);
        LuaDumpHandler.sInstance.init(activity);
    }

    public static void init(AppCompatActivity activity, String crashlogUrl, String dsn, String feedbackUrl, String buildType, String packageShortName, String targetName, int flags) {
        implementation.init(activity, crashlogUrl, dsn, feedbackUrl, buildType, packageShortName, targetName, flags);
        LuaDumpHandler.sInstance.init(activity);
    }

    public static void updateUserData(String id) {
        implementation.updateUserData(id);
    }

    /**
     * level is an index into SentryLevel's declaration order, converted by mapLevel.
     */
    static public void captureMessage(String msg, int level) {
        Sentry.captureMessage(msg, mapLevel(level));
    }

    /**
     * Builds a dump record from parallel key and value arrays. ERROR and FATAL reports are stored
     * rather than sent, so loadEvent rebuilds them as luaCrashEvent at the next
     * startJavaExceptionsLogging; other levels become an event that is sent now.
     */
    static public void saveEvent(String msg, String release, String stackPlatform, String[] files, String[] locations, String[] messages, String[] userInfoKeys, String[] userInfoValues, String[] tagKeys, String[] tagValues, String[] extraKeys, String[] extraValues, int level) {
        LuaDumpHandler.Data data = new LuaDumpHandler.Data();
        data.mMessage = msg;
        data.mRelease = release;
        data.mStackPlatform = stackPlatform;
        data.mFiles = files;
        data.mLocations = locations;
        data.mMessages = messages;
        data.mUserInfoKeys = userInfoKeys;
        data.mUserInfoValues = userInfoValues;
        data.mTagsKeys = tagKeys;
        data.mTagsValues = tagValues;
        data.mExtraKeys = extraKeys;
        data.mExtraValues = extraValues;
        data.mLevel = level;

        SentryLevel lv = SentryActivity.mapLevel(data.mLevel);
        if(lv == SentryLevel.ERROR || lv == SentryLevel.FATAL) {
            LuaDumpHandler.sInstance.saveDump(data);
        }
        else {
            // createEvent points DataWrapper at the new event, so its tag and extra writes land on
            // this event rather than on the global scope.
            SentryEvent event = implementation.createEvent(data);
            Sentry.captureEvent(event);
        }
    }

    public static void StartJavaExceptionsLogging() {
        implementation.startJavaExceptionsLogging();
    }

    public static void StartNativeCrashesLogging() {
        implementation.startNativeCrashesLogging();
    }

    public static void dispose() {
        cleanup();
    }

    /**
     * Renders the full printStackTrace output, including causes, into a single string.
     */
    public static String getStackTrace(final Throwable throwable) {
        final StringWriter writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        return writer.getBuffer().toString();
    }

    /**
     * Treats level as an ordinal of SentryLevel.values(). Out-of-range values, such as -1 or any
     * number not below the count of levels, fall back to INFO.
     */
    public static io.sentry.SentryLevel mapLevel(int level) {
        io.sentry.SentryLevel[] levels = io.sentry.SentryLevel.values();

        if(0 <= level && level < levels.length) {
            return levels[level];
        }
        return SentryLevel.INFO;
    }

    /**
     * Native crash-handler setup that receives the cache directory; startNativeCrashesLogging
     * calls it once, before the worker thread starts.
     */
    private static native void setup(String cacheDirPath);

    /**
     * Invoked by dispose.
     */
    private static native void cleanup();

    /**
     * Called on the worker thread. A null result means there is no minidump path, and
     * notifyMinidumpProcessed is then skipped.
     */
    private static native String getMinidump();

    private static native void notifyMinidumpProcessed(String minidumpPath);

    /**
     * Holds the configuration from init and runs the native minidump check on its own thread
     * through run.
     */
    public static class SentryActivityImpl implements Runnable {
        /**
         * Weak reference, so holding it does not keep the activity alive.
         */
        public WeakReference<AppCompatActivity> activity;
        public Thread thread;
        public String crashlogUrl;
        public String dsn;
        public String feedbackUrl;
        public String buildType;
        public String packageShortName;
        public String targetName;
        public int flags;
        public User user = null;
        /**
         * Event rebuilt from a dump saved in an earlier run. loadEvent sets it,
         * startJavaExceptionsLogging sends it, and a feedback task clears it.
         */
        public SentryEvent luaCrashEvent = null;
        /**
         * Last feedback-prompt task; while it is not done, new prompts are dropped.
         */
        public FutureTask futureTask = null;

        /**
         * Shared-preferences key under which the user id persists across runs.
         */
        public static final String PREF_USER_ID = "sentry_user_id";


        private SentryActivityImpl() {
        }

        /**
         * Only stores references; nothing is sent to Sentry until one of the start methods runs.
         */
        public void init(AppCompatActivity activity, String crashlogUrl, String dsn, String feedbackUrl, String buildType, String packageShortName, String targetName, int flags) {
           Log.d(TAG, "Initializing SentryActivity crashlog.");

           this.activity = new WeakReference<>(activity);
           this.flags = flags;
           this.crashlogUrl = crashlogUrl;
           this.dsn = dsn;
           this.feedbackUrl = feedbackUrl;
           this.buildType = buildType;
           this.packageShortName = packageShortName;
           this.targetName = targetName;
        }

        /**
         * The id is written to preferences first, so on the first call readUserId returns the id
         * just stored; later calls update the existing User object.
         */
        public void updateUserData(String id) {
           writeUserId(id);

           if(user == null) {
               user = new User();
               user.setId(readUserId());
           }
           else {
               user.setId(id);
           }

           // Clearing the current event makes setUser apply to the global Sentry scope instead of
           // to a previously built event.
           DataWrapper.sInstance.setSentryEvent(null);
           DataWrapper.sInstance.setUser(user);
        }

        /**
         * Must run after init. It loads any saved dump first, so luaCrashEvent already exists when
         * the beforeSend callback that inspects it is installed.
         */
        public void startJavaExceptionsLogging() {
            loadEvent();
            Context context =  activity.get().getApplication();
            String packageName;
            // Stays at this default if the package lookup fails.
            String packageVersion="version_unknown";

            try {
                packageName = context.getPackageName();
                packageVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Sentry package name not found: version_unknown set.");
                e.printStackTrace();
            }

            if(user == null) {
                user = new User();
                user.setId(readUserId());
            }

            final String releaseVersion = packageVersion;
            SentryAndroid.init(context, options -> {
                options.setDebug(DEBUG);

                options.setDsn(dsn);
                options.setEnvironment(DataWrapper.JAVA_ENV);
                // The release is packageShortName, then targetName, a dash and the version name;
                // for example "game" + "Android" + "-" + "1.2" gives "gameAndroid-1.2".
                options.setRelease(packageShortName + targetName + "-" + releaseVersion);
                options.setAnrEnabled(true);
                // An app-not-responding report fires after the main thread has been blocked for
                // 5000 ms.
                options.setAnrTimeoutIntervalMillis(5 * 1000);
                options.setAttachThreads(true);

                // Runs for every outgoing event. Pointing DataWrapper at the event makes
                // setCustomData write tags and extras onto it, unless it already carries the
                // internal mark.
                options.setBeforeSend( (event, hint) -> {
                    DataWrapper.sInstance.setSentryEvent(event);
                    setCustomData(false);
                    SentryLevel lv = event.getLevel();
                    // useWarning is true for any level other than ERROR and FATAL. Such events
                    // never start the feedback prompt, and neither do events without exceptions.
                    boolean useWarning = (lv != SentryLevel.ERROR) && (lv != SentryLevel.FATAL);
                    boolean noExceptions = event.getExceptions() == null;

                    // Lua crashes already pending from a previous run are not reported through the feedback form
                    if( (DataWrapper.NATIVE_ENV.compareTo(event.getEnvironment()) != 0 || luaCrashEvent == null) && !noExceptions && !useWarning ) {
                        startTask(event.getEventId().toString());
                    }
                    return event;
                });

                // A session ends once the app has been in the background for 90 seconds.
                options.setSessionTrackingIntervalMillis(90 * 1000);
                options.setEnableSessionTracking(true);
            });

            // With no current event, setCustomData writes the user, tags and extras to the global
            // scope and sets the mark there to INIT.
            DataWrapper.sInstance.setSentryEvent(null);
            setCustomData(false);
            // Sends the event that loadEvent rebuilt from a saved dump.
            Sentry.captureEvent(luaCrashEvent);
        }

        /**
         * Checking thread inside the synchronized block means repeated calls run the native setup
         * and start the worker only once.
         */
        public void startNativeCrashesLogging() {
            synchronized (this) {
                if (this.thread == null) {
                    setup(activity.get().getCacheDir().toString());

                    this.thread = new Thread(this);
                    this.thread.start();
                }
            }
        }

        @Override
        public void run() {
            // Runs on the thread started by startNativeCrashesLogging.
            String minidumpFileName = getMinidump();
            if (minidumpFileName != null) {
                notifyMinidumpProcessed(minidumpFileName);
            }
        }

        /**
         * Skips the prompt while an earlier task is still pending. The task is executed with run()
         * on the calling thread, so its one-second sleep blocks the beforeSend callback before the
         * prompt is posted to the UI thread.
         */
        private void startTask(String eventId) {
            if(this.futureTask != null && !this.futureTask.isDone()) {
                Log.e(TAG, "Handling of previosu feedback form is not finished. Hence following event is ignored "+eventId);
            }
            else {
                Log.d(TAG, "Creating task");
                this.futureTask = new FutureTask(() -> {

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Clearing luaCrashEvent lets later native-environment events pass the
                    // beforeSend condition and reach the prompt again.
                    this.luaCrashEvent = null;
                    // Posts showReportRequest to the UI thread.
                    ClawActivityCommon.mActivity.runOnUiThread(() -> showReportRequest(eventId));
                    return null;
                });

                Log.d(TAG, "Starting task");
                this.futureTask.run();
            }
        }

        /**
         * Does nothing if the activity has been collected or the do-not-ask bit is set in flags.
         */
        private void showReportRequest(String eventId) {
            AppCompatActivity activity = this.activity.get();
            if (activity != null) {
                if (FLAG_DO_NOT_ASK_USER != (this.flags & FLAG_DO_NOT_ASK_USER)) {
                    Intent intent = new Intent(activity, ReportRequest.class);
                    // EXCLUDE_FROM_RECENTS keeps the prompt out of the recent-apps list.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    // The event id, DSN and feedback URL are the extras that Uploader reads to
                    // post the user's comment.
                    intent.putExtra(Uploader.EXTRA_EVENT_ID, eventId);
                    intent.putExtra(Uploader.EXTRA_DSN, dsn);
                    intent.putExtra(Uploader.EXTRA_FEEDBACK_URL, feedbackUrl);

                    safedkContextStartActivity(activity, intent);
                }
            }
        }

        /**
         * A null dump leaves luaCrashEvent unchanged.
         */
        private void loadEvent() {
            LuaDumpHandler.Data data = LuaDumpHandler.sInstance.loadDump();
            if(data != null) {
                this.luaCrashEvent = createEvent(data);
            }
        }

        /**
         * Sets DataWrapper's current event before setCustomData and the tag and extra loops, so
         * all of those writes target the new event; setCustomData(true) gives it the lua
         * environment.
         */
        private SentryEvent createEvent(LuaDumpHandler.Data data) {
            SentryEvent event = new SentryEvent();

            io.sentry.SentryLevel lv = SentryActivity.mapLevel(data.mLevel);
            event.setLevel(lv);
            DataWrapper.sInstance.setSentryEvent(event);

            setCustomData(true);

            Message msg = new Message();
            msg.setMessage(data.mMessage);
            event.setMessage(msg);

            SentryException exception = new SentryException();
            // The dump message also serves as the exception type.
            exception.setType(data.mMessage);

            List<SentryStackFrame> frames = new ArrayList<>();
            // Frame i takes its filename from mFiles and its context line from mMessages;
            // mMessages and mLocations must be no shorter than mFiles.
            for(int i = 0; i < data.mFiles.length; ++i) {
                SentryStackFrame frame = new SentryStackFrame();
                String frameString = data.mFiles[i];
                if (null == frameString) {
                    frameString = new String("");
                }
                frame.setFilename(frameString);

                Integer frameInt;
                // A location is parsed only if it is an optionally negative run of digits: "42"
                // gives 42, "-3" gives -3, and "12a" or null gives 0.
                if (data.mLocations[i] != null && data.mLocations[i].matches("-?\\d+")) {
                    frameInt = Integer.valueOf(data.mLocations[i]);
                }
                else {
                    frameInt = Integer.valueOf(0);
                }

                frame.setLineno( frameInt );
                frame.setInstructionAddr("");
                frame.setContextLine( data.mMessages[i] );

                frames.add(frame);
            }

            SentryStackTrace stackTrace = new SentryStackTrace(frames);

            exception.setStacktrace(stackTrace);

            List<SentryException> exceptions = new ArrayList<>();
            exceptions.add(exception);
            event.setExceptions(exceptions);

            // Tag, extra and user-info values are read at the same index as their keys, so each
            // value array must be at least as long as its key array.
            for(int i = 0; i < data.mTagsKeys.length; ++i) {
                DataWrapper.sInstance.setTag(data.mTagsKeys[i], data.mTagsValues[i]);
            }

            for(int i = 0; i < data.mExtraKeys.length; ++i) {
                DataWrapper.sInstance.setExtra(data.mExtraKeys[i], data.mExtraValues[i]);
            }

            // User-info pairs are stored as extras, not on the User object.
            for(int i = 0; i < data.mUserInfoKeys.length; ++i) {
                DataWrapper.sInstance.setExtra(data.mUserInfoKeys[i], data.mUserInfoValues[i]);
            }


            return event;
        }


        /**
         * commit() writes synchronously, so a readUserId call right afterwards sees the new id.
         */
        private void writeUserId(String id)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.get());
            prefs.edit().putString(PREF_USER_ID, id).commit();
        }

        /**
         * Returns "unknown-id" when no id has ever been stored.
         */
        private String readUserId()
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.get());
            return prefs.getString(PREF_USER_ID, "unknown-id");
        }

        /**
         * Returns early when the current event already has the claw.data_source extra, so these
         * values are written once per event. If the package lookup fails, every value falls back
         * to its placeholder, for example version code -1.
         */
        private void setCustomData(boolean isLua) {

            if(DataWrapper.sInstance.isInternalMarkSet()) {
                return;
            }

            // Get app info
            String packageName = "package_name_unknown";
            String buildVersionName = "version_unknown";
            String appVersionName = "version_name_unknown";
            int appVersionCode = -1;
            try {
                packageName = activity.get().getPackageName();
                PackageManager pm = activity.get().getApplication().getPackageManager();
                buildVersionName = pm.getPackageInfo(packageName, 0).versionName;
                appVersionName = pm.getPackageInfo(packageName, 0).versionName;
                appVersionCode = pm.getPackageInfo(packageName, 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Sentry package name not found: version_unknown set.");
                e.printStackTrace();
                appVersionCode = -1;
                buildVersionName = "version_unknown";
                appVersionName = "version_name_unknown";
                packageName = "package_name_unknown";
            }

            // TAGS
            DataWrapper.sInstance.setUser(user);
            // setEnvironment changes only a current event, never the global scope.
            DataWrapper.sInstance.setEnvironment(isLua);
            DataWrapper.sInstance.setTag("build.type", buildType);
            DataWrapper.sInstance.setTag("build.version", buildVersionName);
            // EXTRAS
            DataWrapper.sInstance.setInternalMark();
            DataWrapper.sInstance.setExtra("sdk_version", String.valueOf(Build.VERSION.SDK_INT));
            DataWrapper.sInstance.setExtra("build_type", Build.TYPE);
            DataWrapper.sInstance.setExtra("abi", Build.CPU_ABI);
            DataWrapper.sInstance.setExtra("fingerprint", Build.FINGERPRINT);
            DataWrapper.sInstance.setExtra("serial", Build.SERIAL);

            DataWrapper.sInstance.setExtra("app.project", packageName);
            DataWrapper.sInstance.setExtra("app.app_build", appVersionName);
            DataWrapper.sInstance.setExtra("app.app_version", appVersionName);
            DataWrapper.sInstance.setExtra("app.version_code", String.valueOf(appVersionCode));
        }

        /**
         * Logs the call, ignores a null intent, and otherwise starts the activity from the given
         * context.
         */
        public static void safedkContextStartActivity(Context context, Intent intent) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
            if (intent == null) {
                return;
            }
            context.startActivity(intent);
        }
    }

    /**
     * Routes user, tag and extra writes to mEvent when it is set, and otherwise to the global
     * Sentry scope; callers choose the target by calling setSentryEvent first.
     */
    public static class DataWrapper {
        final public static String NATIVE_ENV = "native";
        final public static String JAVA_ENV = "java";
        final public static String LUA_ENV = "lua";
        public SentryEvent mEvent;
        /**
         * Single shared instance, so mEvent is the same for every caller.
         */
        public static DataWrapper sInstance = new DataWrapper();

        public void setSentryEvent(SentryEvent event) {
           mEvent = event;
        }

        public void setUser(User user) {
            if(mEvent != null) {
                mEvent.setUser(user);
            } else {
                Sentry.setUser(user);
            }
        }

        /**
         * Checks only mEvent; with no current event it returns false, even if the global scope
         * carries the mark.
         */
        public boolean isInternalMarkSet(){
            if( mEvent != null && mEvent.getExtra("claw.data_source") != null) {
                return true;
            }
            return false;
        }

        public void setInternalMark() {
            if(mEvent != null) {
                mEvent.setExtra("claw.data_source", "BSE");
            } else {
                Sentry.setExtra("claw.data_source", "INIT");
            }
        }

        /**
         * Does nothing without a current event; the global environment comes from
         * options.setEnvironment instead.
         */
        public void setEnvironment(boolean isLua) {
            if(mEvent != null) {
                if(isLua) {
                    mEvent.setEnvironment(LUA_ENV);
                } else {
                    mEvent.setEnvironment(NATIVE_ENV);
                }
            }
        }

        public void setTag(String key, String value) {
            if(mEvent != null) {
                mEvent.setTag(key, value);
            } else {
                Sentry.setTag(key, value);
            }
        }

        public void setExtra(String key, String value) {
            if(mEvent != null) {
                mEvent.setExtra(key, value);
            } else {
                Sentry.setExtra(key, value);
            }
        }
    }
}
