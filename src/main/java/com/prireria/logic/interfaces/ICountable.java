/*
 * Callbacks for a countdown: ticks with milliseconds left, then finish.
 */
package com.prireria.logic.interfaces;

public interface ICountable
{
    void onCounterTick(long millisUntilFinished);

    void onCounterFinish();
}
