/*
 * A TextView that is its own Runnable timer: after a delay posted on its Handler, it calls the
 * registered OnTimeoutListener. setExpireTime stores a wall-clock deadline, and onAttachedToWindow
 * turns it into a remaining delay. Detaching removes every pending callback. A listener must be
 * set before a countdown starts, or nothing is posted.
 */
package com.telravio.directcontrol.activity.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import app.log.LogUtil;

public class CounterTextView extends TextView implements Runnable {
    Handler handler = new Handler();

    OnTimeoutListener timeoutListener;

    long expireTime;

    public CounterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void cancelCountdown() {
        handler.removeCallbacksAndMessages(null);
    }

    public void startCountdown(long timeLeft) {
        LogUtil.debug("CounterTextView", "startTimeDown " + timeLeft);
        this.cancelCountdown();
        // Without a listener nothing is scheduled, and a zero or negative delay schedules nothing
        // either, but the earlier cancel still removes any pending timeout.
        if (timeoutListener != null){
            if (timeLeft > 0 )
                handler.postDelayed(this,timeLeft);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (expireTime > 0){
            // For example, an expiry 5000 ms after now posts the timeout 5000 ms later, while an
            // expiry already past starts nothing.
            long timeLeft = expireTime - System.currentTimeMillis();
            if (timeLeft > 0)
                startCountdown(timeLeft);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.cancelCountdown();
        LogUtil.debug("CounterTextView", "onDetachedFromWindow");
    }

    @Override
    public void run() {
        if (timeoutListener != null)
            timeoutListener.onTimeout();
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setTimeOutListener(OnTimeoutListener timeOutListener) {
        this.timeoutListener = timeOutListener;
    }

    public interface OnTimeoutListener{
        void onTimeout();
    }

}
