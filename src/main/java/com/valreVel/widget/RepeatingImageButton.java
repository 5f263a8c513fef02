/*
 * Turns a long press into a stream of repeat callbacks that stops on release. performLongClick
 * records the start time and posts repeatRunnable, which reports and reposts itself every
 * repeatInterval while the view stays pressed. A touch ACTION_UP or a DPAD_CENTER or ENTER key up
 * removes it and sends one final report.
 */
package com.valreVel.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class RepeatingImageButton extends DTImageView {

	public interface OnRepeatListener {
		void onRepeat(final View view, final long howLong, final int repeatCount);
	}
	private OnRepeatListener listener;
	/**
	 * Elapsed realtime of the long press, or 0 when no repeat runs; the release paths test it so
	 * the final report fires once.
	 */
	private long pressStartTime;
	private long repeatInterval = 500;
	private int repeatCount;
	
	public RepeatingImageButton(final Context context) {
		this(context, null, 0);
	}

	public RepeatingImageButton(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RepeatingImageButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		setFocusable(true);
		setLongClickable(true);
	}

	/**
	 * Reports the time since the long press and a count running 0, 1, 2 per repeat; done sends -1
	 * instead, marking the final call.
	 */
	private void notifyRepeat(final boolean done) {
		final long now = SystemClock.elapsedRealtime();
		if (listener != null) {
			listener.onRepeat(this, now - pressStartTime, done ? -1 : repeatCount++);
		}
	}

	public void setOnRepeatListener(final OnRepeatListener listener, final long interval) {
		this.listener = listener;
		// The interval is in milliseconds, as postDelayed uses it, and stays 500 until set here.
		repeatInterval = interval;
	}

	private Runnable repeatRunnable = new Runnable() {
		@Override
		public void run() {
			notifyRepeat(false);
			if (isPressed()) {
				postDelayed(this, repeatInterval);
			}
		}
	};

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			super.onKeyDown(keyCode, event);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			removeCallbacks(repeatRunnable);
			if (pressStartTime != 0) {
				notifyRepeat(true);
				pressStartTime = 0;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			removeCallbacks(repeatRunnable);
			if (pressStartTime != 0) {
				notifyRepeat(true);
				pressStartTime = 0;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performLongClick() {
		// Keeps the parent from taking over the touch stream, so the ACTION_UP that ends the
		// repeats reaches this view.
		getParent().requestDisallowInterceptTouchEvent(true);
		pressStartTime = SystemClock.elapsedRealtime();
		repeatCount = 0;
		post(repeatRunnable);
		return true;
	}
}
