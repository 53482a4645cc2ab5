/*
 * Connects an Agora RTC engine to native code for voice and video calls. Every public method is
 * static and works on one engine held by a private singleton, so Initialize must succeed before
 * the others and Destroy clears it. Engine events arrive through the handler field, which forwards
 * channel, remote user and token events to the native methods declared at the end. Video frames
 * reach native code through ClawVideoFrameObserver instances registered on joining a channel and
 * when a remote user joins.
 */
package com.midara;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.Nornetia.Android.ClawActivityCommon;

import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoEncoderConfiguration;

import java.util.Vector;

public class ClawAgora
{
    private static final String TAG = "AgoraSdk";
    private static final boolean DEBUG = false;

    /**
     * Holds the engine and handler; the static methods reach both through this one instance.
     */
    private static final ClawAgora mAgora = new ClawAgora();

    private RtcEngine mRtcEngine;

    /**
     * Each callback logs and then forwards to a native method, except onError, which only logs the
     * code.
     */
    private final IRtcEngineEventHandler mHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed)
        {
            log("onJoinChannelSuccess uid: " + uid + " elapsed: " + elapsed);

            OnJoinChannel(channel, uid);
        }

        @Override
        public void onLeaveChannel(RtcStats stats)
        {
            log("onLeaveChannel");

            OnLeaveChannel();
        }

        @Override
        public void onUserJoined(int uid, int elapsed)
        {
            log("onUserJoined uid: " + uid + " elapsed: " + elapsed);

            // A new observer tagged with the remote uid is registered on each remote join; render
            // callbacks still pass their own uid to native code.
            ClawVideoFrameObserver AgoraFrameObserver = new ClawVideoFrameObserver(uid);
            mAgora.mRtcEngine.registerVideoFrameObserver(AgoraFrameObserver);

            OnRemoteUserJoin(uid);
        }

        @Override
        public void onUserOffline(int uid, int reason)
        {
            log("onUserOffline uid: " + uid + " reason: " + reason);

            OnRemoteUserLeave(uid);
        }

        @Override
        public void onRequestToken()
        {
            log("onRequestToken");

            // false marks a token that has already expired, true one that is about to; a new token
            // is applied through RenewToken.
            OnTokenExpired(false);
        }

        @Override
        public void onTokenPrivilegeWillExpire(String token)
        {
            log("onTokenPrivilegeWillExpire");

            OnTokenExpired(true);
        }

        @Override
        public void onError(int errorCode)
        {
            log(errorCode);
        }
    };
    private static void log(String message)
    {
        if (DEBUG)
            Log.d(TAG, message);
    }

    /**
     * Unlike the String overload, this one logs at error level whether or not DEBUG is set.
     */
    private static void log(int errorCode)
    {
        Log.e(TAG, "error code:" + errorCode);
    }

    /**
     * Collects only the permissions that are currently denied and asks for them in one request
     * with code 1; nothing is requested when all are granted.
     */
    private static void RequestBroadcasterPermissions()
    {
        log("RequestBroadcasterPermissions");

        String[] neededPermissions = {Manifest.permission.RECORD_AUDIO,
                                      Manifest.permission.CAMERA,
                                      Manifest.permission.WRITE_EXTERNAL_STORAGE};

        Context context = ClawActivityCommon.mActivity.getApplicationContext();

        Vector<String> permissions = new Vector<>(neededPermissions.length);

        PackageManager pm = context.getPackageManager();

        for(String neededPermission : neededPermissions)
        {
            if (pm.checkPermission(neededPermission, context.getPackageName()) == PackageManager.PERMISSION_DENIED)
                permissions.add(neededPermission);
        }
        if (!permissions.isEmpty())
            ActivityCompat.requestPermissions(ClawActivityCommon.mActivity, permissions.toArray(new String[permissions.size()]), 1);
    }

    /**
     * Uses the shared activity's application context; any exception from create yields false and
     * leaves the engine field as it was.
     */
    public static boolean Initialize(String appId)
    {
        log("Initialize appid: " + appId);

        try
        {
            mAgora.mRtcEngine = RtcEngine.create(ClawActivityCommon.mActivity.getApplicationContext(), appId, mAgora.mHandler);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    /**
     * Destroys the engine and drops the reference, so Initialize must run again before any other
     * call.
     */
    public static void Destroy()
    {
        log("Destroy");

        RtcEngine.destroy();
        mAgora.mRtcEngine = null;
    }

    public static boolean SetRole(boolean isBroadcaster)
    {
        log("SetRole isBroadcaster: " + isBroadcaster);

        if (isBroadcaster)
        {
            // The permission request is asynchronous, so the role is set at once without waiting
            // for the user's answer.
            RequestBroadcasterPermissions();
        }

        return mAgora.mRtcEngine.setClientRole(isBroadcaster ? Constants.CLIENT_ROLE_BROADCASTER : Constants.CLIENT_ROLE_AUDIENCE) == Constants.ERR_OK;
    }
    /**
     * Width, height and bitrate pass through unchanged, while fps maps to the smallest supported
     * rate not below it, capped at 60: 25 gives 30, 20 gives 24, 12 gives 15, 5 or 0 gives 10, and
     * 45 or 90 gives 60.
     */
    public static boolean EnableVideo(int width, int height, int fps, int bitrate)
    {
        log("EnableVideo w: " + width + " h: " + height + " fps: " + fps + " bitrate: " + bitrate);

        VideoEncoderConfiguration ve = new VideoEncoderConfiguration();
        ve.dimensions.width = width;
        ve.dimensions.height = height;
        ve.bitrate = bitrate;

        if (fps > 30)
        {
            ve.frameRate = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_60.getValue();
        }
        else
        if (fps > 24)
        {
            ve.frameRate = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30.getValue();
        }
        else
        if (fps > 15)
        {
            ve.frameRate = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_24.getValue();
        }
        else
        if (fps > 10)
        {
            ve.frameRate = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15.getValue();
        }
        else
        {
            ve.frameRate = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_10.getValue();
        }

        // The encoder settings are applied before enableVideo; if they fail, false is returned and
        // video is not enabled.
        if (mAgora.mRtcEngine.setVideoEncoderConfiguration(ve) != Constants.ERR_OK)
        {
            return false;
        }
        return mAgora.mRtcEngine.enableVideo() == Constants.ERR_OK;
    }
    public static boolean JoinChannel(String channel, int UID, String token)
    {
        log("JoinChannel channel: " + channel + " uid: " + UID + " token: " + token);

        // The local observer is registered before joining so captured frames reach native code
        // from the start; if registration fails, the join is not attempted.
        ClawVideoFrameObserver AgoraFrameObserver = new ClawVideoFrameObserver(UID);

        if (mAgora.mRtcEngine.registerVideoFrameObserver(AgoraFrameObserver) != Constants.ERR_OK)
            return false;

        // The null argument is the optional info string; ERR_OK means only that the join was
        // accepted, as success is reported later through onJoinChannelSuccess.
        if (mAgora.mRtcEngine.joinChannel(token, channel, null, UID) != Constants.ERR_OK)
            return false;
        return true;
    }
    public static boolean LeaveChannel()
    {
        log("LeaveChannel");

        // Observers are unregistered first so no frames reach native code while and after leaving.
        if (mAgora.mRtcEngine.registerVideoFrameObserver(null) != Constants.ERR_OK)
            return false;

        if (mAgora.mRtcEngine.leaveChannel() != Constants.ERR_OK)
            return false;
        return true;
    }

    public static boolean RenewToken(String token)
    {
        log("RenewToken token: " + token);

        return mAgora.mRtcEngine.renewToken(token) == Constants.ERR_OK;
    }

    public static boolean SetAudioVolume(int volume)
    {
        log("SetAudioVolume volume: " + volume);

        // The volume goes unchecked to adjustPlaybackSignalVolume, which scales the playback of
        // remote audio.
        return mAgora.mRtcEngine.adjustPlaybackSignalVolume(volume) == Constants.ERR_OK;
    }

    /**
     * These are implemented natively and called from the handler above, so they must be linked
     * before any engine event fires.
     */
    private static native void OnJoinChannel(String channel, int UID);
    private static native void OnLeaveChannel();
    private static native void OnRemoteUserJoin(int UID);
    private static native void OnRemoteUserLeave(int UID);
    private static native void OnTokenExpired(boolean will);
}
