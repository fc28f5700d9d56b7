/*
 * Gives a message alert as a sound, a vibration or both, based on two flags stored in the
 * "settingFile" shared preferences. StartAudio is the entry point. It uses the static
 * lastAudioTime to drop the sound when calls come close together. When sound plays, it first sets
 * the music stream to maximum volume, then plays the given resource. Vibration is handled on its
 * own by startVIBRATE and ignores the timing check.
 */
package com.welvivo.qcxxandroid.chat.xmpp;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.welvivo.qcxxandroid.util.DateTimeUtil;
import com.welvivo.qcxxandroid.util.SoundPlay;

import org.apache.commons.lang.StringUtils;

public class PlayMsgToast {

    /**
     * Time of the previous StartAudio call as a formatted string. It is null before the first
     * call, so the first call never has its sound dropped.
     */
    private static String lastAudioTime;
    SoundPlay play;

    public static void StartAudio(Context context, int sound) {

        SharedPreferences shares = context.getSharedPreferences("settingFile",
                Context.MODE_PRIVATE);
        // When the flags are unset, sound is on and vibration is off.
        boolean soundFlag = shares.getBoolean("soundFlag", true);
        boolean vibrateFlag = shares.getBoolean("vibrateFlag", false);

        if (!StringUtils.isEmpty(lastAudioTime)) {
            long sinceLast = DateTimeUtil.getTimeInterval(
                    DateTimeUtil.getNowDateTime(), lastAudioTime,
                    "yyyy-MM-dd HH:mm:ss");
            // Sound is dropped when the last call was less than 3000 ms ago.
            if (sinceLast < 3000)
                soundFlag = false;
        }
        // This is updated even when the sound was dropped, so calls every two seconds keep the
        // sound muted indefinitely.
        lastAudioTime = DateTimeUtil.getNowDateTime();
        if (soundFlag) {
            // This changes the device's music volume on every played alert.
            initPlayWork(context);
            MediaPlayer player = MediaPlayer.create(context, sound);
            // MediaPlayer.create gives null when the resource cannot be prepared, and then nothing
            // plays.
            if (player != null) {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                player.start();
            }
        }
        // The vibration does not depend on the timing check above.
        if (vibrateFlag) {
            startVIBRATE(context);
        }
    }

    private static void initPlayWork(Context context) {
        AudioManager audioMgr = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioMgr
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume,
                AudioManager.FLAG_PLAY_SOUND);
    }

    /**
     * 自定义震动
     */
    public static void startVIBRATE(Context mContext) {
        Vibrator vibrator = (Vibrator) mContext
                .getSystemService(Context.VIBRATOR_SERVICE);
        // Waits 500 ms, vibrates 400 ms, pauses 100 ms, then vibrates 400 ms, for 1400 ms in
        // total.
        long[] pattern = {500, 400, 100, 400}; // OFF/ON/OFF/ON...
        vibrator.vibrate(pattern, -1); // -1: 不重复
    }

}
