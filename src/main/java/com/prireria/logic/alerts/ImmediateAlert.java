/*
 * Counts a one-second Timer down from the wait time. Once it reaches zero, it notifies a
 * CountdownEvents listener through handleCountdown and posts a reset to a Handler. That reset
 * cancels the timer and refills the count, as stopAlerting also does, so the next startAlerting
 * waits the full time again.
 */
package com.prireria.logic.alerts;

import android.content.Context;
import android.os.Handler;

import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.logger.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class ImmediateAlert extends AlertsManager
{
    public static final String PTT = "PTT#";
    public static final String LOCATION = "LOC";
    public static final int TICK_INTERVAL = ( 1 *  1000);
    private Timer _timeTicker;
    private int _timeTickDown;
    private TimerTask _tick;
    /**
     * Created with no Looper argument, so it runs updateTimeout on the thread that built this
     * object, while the listener is called on the Timer's own thread.
     */
    private Handler _timerHandler = new Handler();
    private CountdownEvents mListener;

    private Long _intervalForSms;
    private Context _context;

    long _startTime;
    long _endTime;

    private Runnable doUpdateTimeout = new Runnable()
    {
        @Override
        public void run() {
            updateTimeout();
        }
    };

    private int _totalTicks;

    public ImmediateAlert(Context context, int waitTimeInSeconds)
    {
        super(context);
        this._timeTickDown = waitTimeInSeconds;
        _totalTicks = waitTimeInSeconds;
        _context = context;
        // Long.parseLong throws NumberFormatException when the send.interval setting is missing or
        // not a number, which makes construction fail.
        _intervalForSms = Long.parseLong(((SEAApplication)_context.getApplicationContext()).getSettings().getSetting("send.interval"));
    }

    @Override
    public void startAlerting() {
        _startTime = System.currentTimeMillis();
        _timeTicker = new Timer();
        _tick = new TimerTask() {
            @Override
            public void run() {
                tickTask();
            }
        };
        Logger.log(Logger.LogLevel.INFO, "Start action down. at time: " + _startTime);
        _timeTicker.scheduleAtFixedRate(_tick, 0, TICK_INTERVAL);
    }

    private void startCountdown()
    {
        if (mListener != null)
            mListener.onCountdownStarted();
    }

    @Override
    public void stopAlerting() {
        if (_timeTicker != null)
            _timeTicker.cancel();

        _timeTickDown = _totalTicks;
        Logger.log(Logger.LogLevel.INFO, "Stopping Immediate Alert");
    }

    /**
     * With a wait of 3, the ticks at 0, 1 and 2 seconds take the count to 0 and the tick at 3
     * seconds fires the listener, so it fires about wait seconds after start.
     */
    protected void tickTask() {
        if (_timeTickDown == 0)
        {
            Logger.log(Logger.LogLevel.INFO, "Immediate Alert is out of ticks.");

            _timerHandler.post(doUpdateTimeout);
            handleCountdown();
        }
        else
        {
            _timeTickDown--;
        }
    }

    @Override
    public boolean sendAlert() {
        return true;
    }

    @Override
    public void handleCountdown() {
        startCountdown();
    }

    private void updateTimeout()
    {
        _timeTicker.cancel();
        _timeTickDown = _totalTicks;
    }

    @Override
    public String getAlertsClassName() {
        return getClass().getName();
    }

    public void setStartCountdownEventListener(CountdownEvents listener)
    {
        mListener = listener;
    }

    public interface CountdownEvents
    {
        void onCountdownStarted();
    }
}
