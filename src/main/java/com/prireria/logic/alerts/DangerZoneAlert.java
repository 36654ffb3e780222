/*
 * Runs a danger-zone check-in timer. A one-second Timer counts a seconds counter down from the
 * wait time and beeps on each of the final ticks with the music stream raised to its maximum. The
 * user's volume is put back when the count is done or the alert stops. sendAlert and stopAlerting
 * both run the DangerZoneSMS request, the latter after setting its status to STOP_CHECK, and both
 * publish it as the sent alert. The counter is reset to the full wait by sendAlert and by
 * stopTimerTicks, and it is written on the timer thread while getTimeCounterValue may read it from
 * others.
 */
package com.prireria.logic.alerts;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.prireria.R;
import com.prireria.logic.logger.Logger;
import com.prireria.logic.senddata.sms.DangerZoneSMS;

import java.util.Timer;
import java.util.TimerTask;

public class DangerZoneAlert extends AlertsManager {

    /**
     * Beeping starts once the counter drops below this value, so ticks 9 down to 1 beep, giving
     * nine beeps per round.
     */
    private static final int WARN_WITH_TICKS_FOR = 10;
    private AudioManager _audioManager;

    private MediaPlayer _mediaplayer;
    private boolean _makeBeeps;
    private Timer _timeTicker;
    private Long _timeCounterInSeconds;
    public static final int TICK_INTERVAL = ( 1 *  1000);

    private Long _totalTimeInSeconds;
    private TimerTask _tick;

    /**
     * -1 means no volume has been saved yet. A level is only saved at counter 9, so with a wait
     * under 10 seconds this stays -1 and the volume is never changed.
     */
    private int _userVolume;
    DangerZoneSMS _dangerZoneSms;

    public DangerZoneAlert(Context context, long waitTimeInSeconds) {
        super(context);
        _totalTimeInSeconds = waitTimeInSeconds;
        _timeCounterInSeconds = waitTimeInSeconds;
        _mediaplayer = MediaPlayer.create(context,R.raw.beep);
        _audioManager = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
        // Beeps follow the user's beep setting, as the alert service's beeps do.
        _makeBeeps = _context.getSharedPreferences("CallFrom", Context.MODE_PRIVATE).getBoolean("makeBeepsSounds", true);
        _userVolume = -1;
    }

    @Override
    public void startAlerting() {
    }

    @Override
    public void stopAlerting() {
        Logger.log(Logger.LogLevel.INFO, "Stopping Danger Zone alert");

        _dangerZoneSms.setStatus(DangerZoneSMS.UserStatus.STOP_CHECK);
        _dangerZoneSms.runRequest();

        stopTimerTicks();

        _sendAlert = _dangerZoneSms;

        if (_userVolume != -1)
            _audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, _userVolume, AudioManager.FLAG_PLAY_SOUND);
    }

    @Override
    public boolean sendAlert() {
        Logger.log(Logger.LogLevel.INFO, "Sending Danger Zone alert");

        boolean isAlertSend = _dangerZoneSms.runRequest();
        _timeCounterInSeconds = _totalTimeInSeconds;
        _sendAlert = _dangerZoneSms;

        return isAlertSend;
    }

    @Override
    public void handleCountdown() {

    }

    public void startCountingTime()
    {
        Logger.log(Logger.LogLevel.INFO, "Starting Danger Zone timer");

        // A cancelled Timer can't be scheduled again, so each start builds a fresh Timer and task.
        // The zero delay makes the first tick see the full wait.
        this._timeTicker = new Timer();
        this._tick = new TimerTask() {
            @Override
            public void run() {
                tickTask();
            }
        };
        _timeTicker.scheduleAtFixedRate(_tick, 0, TICK_INTERVAL);
    }

    public void stopTimerTicks()
    {
        Logger.log(Logger.LogLevel.INFO, "Stopping Danger Zone timer");
        if (_timeTicker != null)
            _timeTicker.cancel();
        _timeCounterInSeconds = _totalTimeInSeconds;
        Logger.log(Logger.LogLevel.INFO, "Canceling Danger Zone Timer");
    }

    public Long getTimeCounterValue()
    {
        return _timeCounterInSeconds;
    }

    protected void tickTask()
    {
        // At zero the counter is not decremented, so each later tick lands here again and only
        // restores the volume until the timer is stopped or sendAlert resets the count.
        if (_timeCounterInSeconds == 0)
        {
            Logger.log(Logger.LogLevel.INFO, "Danger zone is out of ticks, check-in was not made");
            if ((_userVolume != -1) && _makeBeeps)
                _audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, _userVolume, AudioManager.FLAG_PLAY_SOUND);
        }
        else
        {
            if (_timeCounterInSeconds < WARN_WITH_TICKS_FOR && _makeBeeps) {
                if (_timeCounterInSeconds == (WARN_WITH_TICKS_FOR - 1))
                {
                    // The player of the constructor or of an earlier round is released before it
                    // is replaced.
                    if (_mediaplayer != null)
                        _mediaplayer.release();
                    _mediaplayer = MediaPlayer.create(_context,R.raw.beep);
                    // Saves the user's level before raising it to the maximum, so the zero tick or
                    // stopAlerting can put it back.
                    _userVolume = _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                    _audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            _audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND);
                }

                _mediaplayer.start();
                // Rewinding on completion keeps the player prepared for the next tick's start call.
                _mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.seekTo(0);
                    }
                });
            }

            if (_timeCounterInSeconds == _totalTimeInSeconds) {
                if ((_userVolume != -1) && _makeBeeps)
                    _audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, _userVolume, AudioManager.FLAG_PLAY_SOUND);
            }

            _timeCounterInSeconds--;
        }
    }

    @Override
    public String getAlertsClassName() {
        return getClass().getName();
    }

}
