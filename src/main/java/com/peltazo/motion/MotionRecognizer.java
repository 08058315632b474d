/*
 * Turns accelerometer readings into an on-screen cursor, edge scrolling and discrete gesture
 * events. onSensorChanged only stores the latest scaled sample; a Handler message chain runs
 * processSensorData about 8 ms after each previous run, feeds the sample into two filters, then
 * calls updateCursor and updateMotionHistory. updateCursor maps tilt angles to a cursor position
 * and scroll offset. updateMotionHistory turns filtered acceleration into per-axis direction
 * signs, asks classifyMotion for taps and classifySimpleEvent for longer patterns, and reports
 * results through Listener callbacks. start must run before the tick does any work, because it
 * sets context, parentView and started; the tap history lives in static fields shared by every
 * instance.
 */
package com.peltazo.motion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class MotionRecognizer implements SensorEventListener {
	/**
	 * Event ids passed to Listener.onCaptureMotion; MotionWalkingEnd and MotionWalkingEnd2 share
	 * the value 9.
	 */
	public static final int MotionNoEvent = 0;
	public static final int MotionThumbFinger = 1;
	public static final int MotionIndexFinger = 2;
	public static final int MotionPrevious = 3;
	public static final int MotionNext = 4;
	public static final int MotionClose = 5;
	public static final int MotionZoomIn = 6;
	public static final int MotionZoomOut = 7;
	public static final int MotionWalkingStart = 8;
	public static final int MotionWalkingEnd = 9;
	public static final int MotionWalkingEnd2 = 9;

	public static final int MODE_HOME = 0;
	public static final int MODE_WEB = 1;
	public static final int MODE_SHARE = 2;
	public static int MODE = MODE_HOME;

	static int maxFrames = 30;

	/**
	 * Scaled filtered acceleration per axis: cur is this frame, prev is one frame back, and
	 * History2 to History6 are two to six frames back. classifyMotion shifts every chain by one
	 * slot per call.
	 */
	static double curDz = 0, prevDz = 0, dzHistory2 = 0, dzHistory3 = 0, dzHistory4 = 0, dzHistory5 = 0, dzHistory6 = 0;
	static double curDx = 0, prevDx = 0, dxHistory2 = 0, dxHistory3 = 0, dxHistory4 = 0, dxHistory5 = 0, dxHistory6 = 0;
	static double curDy = 0, prevDy = 0, dyHistory2 = 0, dyHistory3 = 0, dyHistory4 = 0, dyHistory5 = 0, dyHistory6 = 0;

	/**
	 * Frames during which classifyMotion reports nothing. It is set to 10 after a reported tap and
	 * 5 after a rejected one, and is decremented on each early-exit frame, so it drifts below zero
	 * while idle.
	 */
	static int tapCooldown = 0;
	/**
	 * Number of times in a row that a rejected tap candidate may rewrite the history with its peak
	 * values and be examined again on the next frame. It returns to 2 once a frame runs to the end
	 * of classifyMotion.
	 */
	static int dismissBudget = 2;

	/**
	 * onAccelerated fires twice per tick (in processSensorData and in updateMotionHistory).
	 * onUpdateCursorPos gets direction 1 for plain movement, 2 or 3 for left or right edge
	 * scrolling, and 4 or 5 for up or down. onNeedScrollContentSize expects the listener to fill
	 * the Point with the content size.
	 */
	public interface Listener {
		void onCaptureMotion(int motionId);

		void onAccelerated(double x, double y, double z);

		void onUpdateCursorPos(int direction, double x, double y);

		void onControlPadClick(int x, int y);

		void onNeedScrollContentSize(Point point);
	}

	/**
	 * SMouseLeftScroll turns off both tilt cursor movement and tap classification. state drives
	 * handleState: controlPadTouch sets it to 0, 1 or 2, and handleState brings it back to 3.
	 */
	int mouseType = SMouseRightScroll;
	int state = 3;
	/**
	 * Set when a tap is reported, so that the next quiet period clears the history without also
	 * reporting a simple event.
	 */
	boolean needsReset = true;
	/**
	 * Points at the most recently constructed instance.
	 */
	public static MotionRecognizer recognizer;

	public static final int SMouseGeneral = 1;
	public static final int SMouseLeftScroll = 2;
	public static final int SMouseRightScroll = 3;
	public static final int SMouseUpScroll = 4;
	public static final int SMouseDownScroll = 5;
	/**
	 * Grows by 0.05 on each handleState call made in state 3, and is cleared when a tap is
	 * counted.
	 */
	static double tiltAccumulator;
	static boolean idle = true;

	static int tapCount = 0;
	static int moveCount = 0;
	static boolean mouseModeChanged = true;

	/**
	 * Both filters get the same gain settings. firstFrame is declared false further down, so
	 * setting it here is what makes the first updateCursor place the cursor at the view centre.
	 */
	public MotionRecognizer() {
		accelFilter = new AdaptiveFilter();
		accelFilter.updateGain(120, 5);
		tiltFilter = new SwitchableFilter();
		tiltFilter.updateGain(120, 5);
		accelHistory = new ArrayList<Vector3D>();
		scrollView = null;
		cursorView = null;
		cursorPos = new Point();
		started = false;
		hasRestarted = false;
		needsRecenter = false;
		firstFrame = true;
		recognizer = this;
	}

	// Detects a single tap gesture from the recent filtered acceleration samples
	int classifyMotion(double dx, double dy, double dz) {
		int result = 0;
		// Walking doubles both thresholds, so the shaking of a walk is not read as a tap.
		final double lowerMotionThreshold = walkingMode ? 0.2 : 0.1;
		final double motionThreshold = walkingMode ? 0.4 : 0.2;

		// These are the same axis weights that updateMotionHistory uses, so thresholds compare
		// like with like.
		curDx = 2 * dx;
		curDz = 2 * dz;
		curDy = 1.6 * dy;
		double absThreshold = 0.2;

		// These are the peak magnitudes over the current frame and the two frames before it.
		double maxX = Math.max(Math.max(Math.abs(curDx), Math.abs(prevDx)), Math.abs(dxHistory2));
		double maxZ = Math.max(Math.max(Math.abs(curDz), Math.abs(prevDz)), Math.abs(dzHistory2));
		// A candidate is examined only when all of these hold: historyIndex is 0 to 3 (the first
		// frames after a history reset), the cooldown is over, x peaked at 0.16 or more or z at
		// 0.2 or more, z was not below -1 for two frames running, and the sample three frames back
		// is quiet on every axis. Any other frame just shifts the history and reports nothing.
		if (historyIndex > 3 || tapCooldown > 0 || (maxX < 0.8 * absThreshold && maxZ < 0.2) || (curDz < -1 && prevDz < -1) || Math.abs(dxHistory3) > lowerMotionThreshold || Math.abs(dzHistory3) > lowerMotionThreshold || Math.abs(dyHistory3) > lowerMotionThreshold) {
			dzHistory6 = dzHistory5;
			dzHistory5 = dzHistory4;
			dzHistory4 = dzHistory3;
			dxHistory6 = dxHistory5;
			dxHistory5 = dxHistory4;
			dxHistory4 = dxHistory3;
			dyHistory6 = dyHistory5;
			dyHistory5 = dyHistory4;
			dyHistory4 = dyHistory3;
			dzHistory3 = dzHistory2;
			dzHistory2 = prevDz;
			prevDz = curDz;

			dxHistory3 = dxHistory2;
			dxHistory2 = prevDx;
			prevDx = curDx;

			dyHistory3 = dyHistory2;
			dyHistory2 = prevDy;
			prevDy = curDy;

			tapCooldown--;
			return result;
		}

		// The quiet sample three frames back serves as the baseline that the peak is measured
		// from.
		double baseDx = dxHistory3;
		double baseDy = dyHistory3;
		double baseDz = dzHistory3;

		// The peak is whichever of the samples one and two frames back lies farther from the
		// baseline. prevMax is whichever later sample fell farthest from that peak. Example:
		// baseline 0, two back 0.5, one back 0.1, current 0.05 gives peak 0.5 and prevMax 0.05.
		double maxDx = Math.abs(prevDx - dxHistory3) > Math.abs(dxHistory2 - dxHistory3) ? prevDx : dxHistory2;
		double maxDy = Math.abs(prevDy - dyHistory3) > Math.abs(dyHistory2 - dyHistory3) ? prevDy : dyHistory2;
		double maxDz = Math.abs(prevDz - dzHistory3) > Math.abs(dzHistory2 - dzHistory3) ? prevDz : dzHistory2;
		double prevMaxDx = Math.abs(maxDx - prevDx) > Math.abs(maxDx - curDx) ? prevDx : curDx;
		double prevMaxDy = Math.abs(maxDy - prevDy) > Math.abs(maxDy - curDy) ? prevDy : curDy;
		double prevMaxDz = Math.abs(maxDz - prevDz) > Math.abs(maxDz - curDz) ? prevDz : curDz;

		// The score blends 40% of the fall after the peak with 60% of the rise from the baseline.
		// Continuing the example: 0.45*0.4 + 0.5*0.6 = 0.48.
		double mainDx = (maxDx - prevMaxDx) * 0.4 + (maxDx - baseDx) * 0.6;
		double mainDy = (maxDy - prevMaxDy) * 0.4 + (maxDy - baseDy) * 0.6;
		double mainDz = (maxDz - baseDz) * 0.6 + (maxDz - prevMaxDz) * 0.4;

		// x counts in either direction, but z counts only as a dip. Both the rise and the blend
		// must pass half the threshold (0.1, or 0.2 when walking). In the example, 0.48 > 0.1 sets
		// dxMain.
		boolean dxMain = Math.abs(maxDx - baseDx) > 0.5 * motionThreshold && Math.abs(mainDx) > 0.5 * motionThreshold;
		boolean zMain = maxDz - baseDz < -0.5 * motionThreshold && mainDz < -0.5 * motionThreshold;

		// These sums estimate per-axis activity over the window; their shares pick which finger
		// tapped.
		double sumDx = Math.abs(curDx) + Math.abs(prevDx) + Math.abs(dxHistory2 - dxHistory3) + Math.abs(maxDx);
		double sumDy = Math.abs(curDy) + Math.abs(prevDy) + Math.abs(dyHistory2 - dyHistory3) + Math.abs(maxDy);
		double sumDz = Math.abs(maxDz) + (Math.abs(curDz) + Math.abs(prevDz) + Math.abs(dzHistory2 - dzHistory3));

		if (!dxMain && !zMain) {
			result = 0;
		} else if (walkingMode) {
			// This uses the same 0.65 and 0.4 shares as the normal branch. Example: sums x=1,
			// y=0.2, z=0.3 give a y+z share of 0.33, which is below 0.65, and an x share of 0.67,
			// which is above 0.4, so the result is MotionThumbFinger.
			final double indexShare = 0.45 + 0.2;
			if ((sumDz + sumDy) / (sumDx + sumDy + sumDz) > indexShare) {
				result = MotionIndexFinger;
			} else if (sumDx / (sumDx + sumDy + sumDz) > 0.4) {
				result = MotionThumbFinger;
			} else {
				result = 0;
			}
		} else {
			final double indexShare = 0.65;
			if ((sumDz + sumDy) / (sumDx + sumDy + sumDz) > indexShare) {
				result = MotionIndexFinger;
			} else if (sumDx / (sumDx + sumDy + sumDz) > 0.4) {
				result = MotionThumbFinger;
			} else {
				result = 0;
			}
		}

		if (result != 0) {
			if (result == MotionThumbFinger) {
				// A thumb tap must fall back from its peak by at least 0.2 of the threshold: a
				// positive peak must drop afterwards, and a negative peak must rise.
				if ((maxDx - baseDx > 0 && maxDx - prevMaxDx < 0.2 * motionThreshold) || (maxDx - baseDx < 0 && maxDx - prevMaxDx > 0 - 0.2 * motionThreshold)) {
					Log.d("MotionController", String.format("case3: MotionThumbFinger is dismissed"));
					result = 0;
					if (dismissBudget > 0) {
						// While budget remains, the peak and baseline are written back into the
						// slots the next frame reads as one and two back. The next call then
						// re-tests the same peak against one more sample, and returns without
						// shifting or starting a cooldown. y is left as it is.
						prevDx = prevMaxDx;
						dxHistory2 = maxDx;
						dxHistory3 = baseDx;

						prevDz = prevMaxDz;
						dzHistory2 = maxDz;
						dzHistory3 = baseDz;

						dismissBudget--;
						return result;
					}
				}
			}
			if (result == MotionIndexFinger) {
				// An index tap must be a z dip (peak below the baseline) that recovers by at least
				// 0.2 of the threshold.
				if (maxDz - prevMaxDz > -0.2 * motionThreshold || maxDz - baseDz > 0) {
					Log.d("MotionController", String.format("case4: MotionIndexFinger is dismissed"));
					result = 0;
					if (dismissBudget > 0) {
						prevDx = prevMaxDx;
						dxHistory2 = maxDx;
						dxHistory3 = baseDx;

						prevDz = prevMaxDz;
						dzHistory2 = maxDz;
						dzHistory3 = baseDz;

						dismissBudget--;
						return result;
					}
				}
			}
			// This is reached when a candidate is rejected after its dismiss budget is used up; a
			// short 5-frame cooldown follows.
			if (result == 0) {
				Log.d("MotionController", String.format("NO EVENT: TapMotion(%.2f,%.2f, %.2f)", sumDx / (sumDx + sumDy + sumDz), sumDy / (sumDx + sumDy + sumDz), sumDz / (sumDx + sumDy + sumDz)));
				tapCooldown = 5;
			}
		}

		if (result != 0) {
			Log.d("MotionController", String.format("dx(%.2f):%.2f = %.2f, %.2f, %.2f, %.2f, %.2f, %.2f, %.2f", sumDx / (sumDx + sumDy + sumDz), sumDx, curDx, prevDx, dxHistory2, dxHistory3, dxHistory4, dxHistory5, dxHistory6));
			Log.d("MotionController", String.format("dz(%.2f):%.2f = %.2f, %.2f, %.2f, %.2f, %.2f, %.2f, %.2f", sumDz / (sumDx + sumDy + sumDz), sumDz, curDz, prevDz, dzHistory2, dzHistory3, dzHistory4, dzHistory5, dzHistory6));
			Log.d("MotionController", String.format("dy(%.2f):%.2f = %.2f, %.2f, %.2f, %.2f, %.2f, %.2f, %.2f", sumDy / (sumDx + sumDy + sumDz), sumDy, curDy, prevDy, dyHistory2, dyHistory3, dyHistory4, dyHistory5, dyHistory6));
			Log.d("MotionController", String.format("TapMotion(%d)(dy:%.2f)(r:%.2f)(m:%.2f)", result, sumDy / (sumDx + sumDy + sumDz), 0.0, motionLevel));
			// An accepted tap blocks further taps for 10 frames.
			tapCooldown = 10;
		}

		// This is the normal one-frame shift, identical to the one on the early exit.
		dzHistory6 = dzHistory5;
		dzHistory5 = dzHistory4;
		dzHistory4 = dzHistory3;
		dxHistory6 = dxHistory5;
		dxHistory5 = dxHistory4;
		dxHistory4 = dxHistory3;
		dyHistory6 = dyHistory5;
		dyHistory5 = dyHistory4;
		dyHistory4 = dyHistory3;
		dzHistory3 = dzHistory2;
		dzHistory2 = prevDz;
		prevDz = curDz;

		dxHistory3 = dxHistory2;
		dxHistory2 = prevDx;
		prevDx = curDx;

		dyHistory3 = dyHistory2;
		dyHistory2 = prevDy;
		prevDy = curDy;

		dismissBudget = 2;
		return result;
	}

	/**
	 * Classifies a finished gesture from the totals gathered since the last reset: magnitude is
	 * the squared length of the net signed motion, and the d values are each axis's share of total
	 * absolute motion. sum is positive here, because the caller needs a recorded direction, and
	 * that requires a sample above a positive threshold.
	 */
	int classifySimpleEvent(int historyIndex) {
		double magnitude = sumAxis[0] * sumAxis[0] + sumAxis[1] * sumAxis[1] + sumAxis[2] * sumAxis[2];
		double sum = absoluteX[0] + absoluteX[1] + absoluteX[2];
		double dx = absoluteX[0] / sum;
		double dy = absoluteX[1] / sum;
		double dz = absoluteX[2] / sum;
		Log.d("MotionController", String.format("%d,%d>%.2f:%.2f>> dirx(%.2f),diry(%.2f),dirz(%.2f) d:%.2f,%.2f,%.2f|| dx:%.2f,%.2f,%.2f || ddx: %.2f %.2f %.2f", historyIndex, (centered ? 1 : 0), magnitude, sum, sumAxis[0], sumAxis[1], sumAxis[2], absoluteY[0], absoluteY[1], absoluteY[2], dx, dy, dz, absoluteX[0], absoluteX[1], absoluteX[2]));
		int pattern = 0;
		// historyIndex has already been advanced for this frame, so 17 here means a gesture of
		// about 17 frames. Short, small gestures are sorted by axis share. Example: shares x 0.2,
		// y 0.3, z 0.5 with net z above -0.1 give MotionIndexFinger.
		if (mouseType != SMouseLeftScroll && magnitude < 5 && sum < 10 && historyIndex <= 17) {
			if (sumAxis[2] > -0.1 && dz > 0.45) {
				pattern = MotionIndexFinger;
			} else if (dx > 0.35) {
				pattern = MotionThumbFinger;
			} else if (dy < 0.45 && dx > dz + 0.05) {
				pattern = MotionThumbFinger;
			} else if (dy < 0.45 && dz > dx + 0.05) {
				pattern = MotionIndexFinger;
			} else {
				pattern = 0;
			}
		} else if (!centered && historyIndex > 17 && magnitude < 1000 && dx > 0.35) {
			// Slot 3 keeps the -10 reset marker unless x changed direction at least four times.
			// Such a back-and-forth gives MotionClose; otherwise the sign of the net x motion
			// picks MotionPrevious or MotionNext.
			if (history[3][0] != -10) {
				pattern = MotionClose;
			} else if (sumAxis[0] < 0) {
				pattern = MotionPrevious;
			} else {
				pattern = MotionNext;
			}
		}

		Log.d("MotionController", String.format("simple EVENT_ID = %d", pattern));
		return pattern;
	}

	/**
	 * At these ranges, 18 degrees of roll moves the cursor from the anchor by half the view width,
	 * and 15 degrees of pitch moves it by half the view height.
	 */
	void setDefaultRange() {
		rangeX = 18;
		rangeY = 15;
	}

	/**
	 * Scales a view-space point into content space and scrolls so it sits mid-view, clamped to the
	 * content. Example: view 1000, content 3000, point.x 500 maps to 1500 and scrolls to 1000.
	 * Integer arithmetic truncates each step.
	 */
	void centerScroll(Point point) {
		double cx = viewWidth / 2;
		double cy = viewHeight / 2;
		double x = point.x * contentWidth / viewWidth;
		double y = point.y * contentHeight / viewHeight;
		int sx = (int) (x - cx);
		int sy = (int) (y - cy);
		if (sx < 0) sx = 0;
		if (sy < 0) sy = 0;
		if (contentWidth - sx < viewWidth) sx = contentWidth - viewWidth;
		if (contentHeight - sy < viewHeight) sy = contentHeight - viewHeight;
		scrollView.scrollTo(sx, sy);
	}

	/**
	 * Scrolls when the cursor comes within a quarter of its own size of a view edge. At the top or
	 * bottom it scrolls vertically toward the cursor and horizontally by 3*dx; at the left or
	 * right it scrolls horizontally toward it and vertically by 4*dy. At a corner the left/right
	 * branch runs second and sets both values.
	 */
	void moveCursorWithScroll(Point pos, double dx, double dy) {
		if (scrollView != null) {
			double viewW = scrollView.getWidth();
			double viewH = scrollView.getHeight();
			Point mouseScroll = new Point();
			mouseScroll.x = scrollView.getScrollX();
			mouseScroll.y = scrollView.getScrollY();
			double scrollDx = 0;
			double scrollDy = 0;
			double hm = cursorView.getWidth() / 4;
			double vm = cursorView.getHeight() / 4;
			if (pos.y <= vm) {
				scrollDx = 3 * dx;
				// Example: cursor height 40 and pos.y 5 give scrollDy = 5 - 80 = -75, so the view
				// scrolls up.
				scrollDy = pos.y - cursorView.getHeight() * 2;
			} else if (pos.y >= viewH - cursorView.getHeight() - vm) {
				scrollDx = 3 * dx;
				scrollDy = pos.y - viewH + cursorView.getHeight() * 3;
			}
			if (pos.x <= hm) {
				scrollDy = 4 * dy;
				scrollDx = pos.x - cursorView.getWidth() * 2;
			} else if (pos.x >= viewW - cursorView.getWidth() - hm) {
				scrollDy = 4 * dy;
				scrollDx = pos.x - viewW + cursorView.getWidth() * 3;
			}

			mouseScroll.x += scrollDx;
			Point content = new Point();

			listener.onNeedScrollContentSize(content);
			// Raising the content size to at least the view size keeps the upper clamps below from
			// producing a negative scroll.
			if(content.x < viewW){
				content.x = (int) viewW;
			}
			if(content.y < viewH){
				content.y = (int) viewH;
			}

			if (mouseScroll.x < 0) mouseScroll.x = 0;
			else if (mouseScroll.x + viewW > content.x)
				mouseScroll.x  = (int) (content.x - viewW);
			mouseScroll.y += scrollDy;
			if (mouseScroll.y < 0) mouseScroll.y = 0;
			else if (mouseScroll.y + viewH > content.y)
				mouseScroll.y  = ((int) (content.y - viewH));

			scrollView.scrollTo(mouseScroll.x, mouseScroll.y);
		}
	}

	void scheduleTick() {
		// handleMessage runs one tick and calls this again, so the chain keeps going until
		// removeMessages(1) in stopSensor or startSensor.
		Message msg = handler.obtainMessage(1);
		handler.sendMessageDelayed(msg, 8);
	}

	void setClickState(int state) {
		// A repeated value is ignored. clickState 1 is what makes updateControlPad report a click.
		if (clickState == state) return;
		clickState = state;
		if (clickState == 1) {

		} else if (clickState == 0) {

		}
	}

	void setCursorPos(Point point) {
		cursorPos = point;
	}

	void startSensor() {
		// context must already be set, which start does before calling this. A delay of 0 asks the
		// sensor for its fastest rate.
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(this, sensor, 0);
		// One tick chain at a time, also when a restart starts the sensor again.
		handler.removeMessages(1);
		scheduleTick();
	}

	void layoutCursor(Point pt) {
		// The cursor is placed through RelativeLayout margins, so its layout params must be
		// RelativeLayout.LayoutParams or the cast fails.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cursorView.getLayoutParams();
		params.leftMargin = pt.x;
		params.topMargin = pt.y;
		cursorView.setLayoutParams(params);
	}

	/**
	 * Action 0 pauses tilt tracking, action 1 drags the cursor with the finger, and action 2 hands
	 * the cursor's final position back to tilt tracking. Nothing happens until both the cursor
	 * view and the scroll view are set.
	 */
	public void controlPadTouch(int action, Point point) {
		if (cursorView == null || scrollView == null) return;
		switch (action) {
			case 0: {
				touchDownX = point.x;
				touchDownY = point.y;
				Log.d("MotionController", String.format("%2d, %2d", point.x, point.y));

				// This keeps the previous gesture's last point before the new gesture overwrites
				// lastTouch.
				startTouchX = lastTouchX;
				startTouchY = lastTouchY;

				stop();
				moveCount = 0;
				state = 0;
				break;
			}
			case 1: {
				moveCount++;
				// The first three events only record the finger position, so the first delta is
				// measured inside this gesture.
				if (moveCount < 4) {
					lastTouchX = point.x;
					lastTouchY = point.y;
				} else {
					state = 1;
					Log.d("MotionController", String.format("%2d, %2d", point.x, point.y));
					// The cursor follows the finger, amplified 3x horizontally and 4x vertically:
					// a 10 px finger move to the right moves it 30 px right.
					double dx = lastTouchX - point.x;
					double dy = lastTouchY - point.y;
					Point mouse = new Point();
					mouse.x = (int) cursorView.getX();
					mouse.y = (int) cursorView.getY();
					mouse.x += -3 * dx;
					mouse.y += -4 * dy;
					// Edge scrolling sees the unclamped position, so an overshoot past an edge
					// still scrolls.
					moveCursorWithScroll(mouse, -3 * dx, -4 * dy);
					mouse.x = mouse.x < 0 ? 0 : mouse.x;
					mouse.x = mouse.x + cursorView.getWidth() > scrollView.getWidth() ? scrollView.getWidth() - cursorView.getWidth() : mouse.x;
					// The cursor is kept two cursor heights above the pad. The zero clamp runs
					// last and wins if the pad is near the top.
					mouse.y = mouse.y > (int) controlPad.getY() - cursorView.getHeight() * 2 ? (int) controlPad.getY() - cursorView.getHeight() * 2 : mouse.y;
					mouse.y = mouse.y < 0 ? 0 : mouse.y;
					layoutCursor(mouse);

					// The pad is recentred under the finger.
					Point pad = new Point();
					pad.x = point.x - controlPad.getWidth() / 2;
					pad.y = point.y - controlPad.getHeight() / 2;
					layoutControlPad(pad);

					lastTouchX = point.x;
					lastTouchY = point.y;
				}
				break;
			}
			case 2: {
				state = 2;
				Point mouse = new Point();
				mouse.x = (int) cursorView.getX();
				mouse.y = (int) cursorView.getY();
				// restart sets hasRestarted, so updateCursor offsets the tilt reference to keep
				// the cursor where the drag left it, instead of re-centring it.
				setCursorPos(mouse);
				restart();
				break;
			}
		}
	}

	void stopSensor() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this, sensor);
			sensorManager = null;
			sensor = null;
		}
		handler.removeMessages(1);
	}

	void layoutControlPad(Point pt) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controlPad.getLayoutParams();
		params.leftMargin = pt.x;
		params.topMargin = pt.y;
		controlPad.setLayoutParams(params);
	}

	public void emulateClickEvent(Window window, int x, int y) {
		// Both events carry the same down time and an event time 100 ms later, dispatched as an
		// immediate pair at window coordinates.
		long downTime = SystemClock.uptimeMillis();
		long eventTime = SystemClock.uptimeMillis() + 100;

		MotionEvent downEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, 0);
		window.getDecorView().dispatchTouchEvent(downEvent);

		MotionEvent upEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x, y, 0);
		window.getDecorView().dispatchTouchEvent(upEvent);
	}

	void processSensorData() {
		// Nothing runs before start and before the first sensor sample arrives.
		if (started == false || acceleration == null) return;
		if (needsRecenter) {
			// The tilt filter is re-seeded here. needsRecenter itself is cleared later in
			// updateCursor, which then captures the reference angles from the re-seeded filter.
			tiltFilter.reStart(acceleration.x, acceleration.y, acceleration.z);
		}
		int type = SwitchableFilter.MODE_NORMAL;
		// Floating takes priority over walking when choosing the filter mode.
		if (floating) {
			type = SwitchableFilter.MODE_FLOATING;
		} else if (walkingMode) {
			type = SwitchableFilter.MODE_WALKING;
		}
		accelFilter.addAcceleration(acceleration.x, acceleration.y, acceleration.z);
		tiltFilter.addAcceleration(type, acceleration.x, acceleration.y, acceleration.z);

		if(listener != null) {
			listener.onAccelerated(accelFilter.x, accelFilter.y, accelFilter.z);
		}
		updateCursor();
		updateMotionHistory();
	}

	void updateControlPad() {
		// A pending click (clickState 1) is reported at the cursor's current view position.
		if(cursorView != null) {
			double viewW = parentView.getWidth();
			double viewH = parentView.getHeight();

			Point mouse = new Point();
			mouse.x = (int) cursorView.getX();
			mouse.y = (int) cursorView.getY();
			setCursorPos(mouse);
			if (clickState == 1) {
				listener.onControlPadClick(mouse.x, mouse.y);
			}

			// The pad is kept at least one pad width inside the parent. Example: parent 1080 wide
			// and pad 200 wide allow x from 200 to 680.
			int margin = (int) (1 * controlPad.getWidth());
			Point pad = new Point();
			pad.x = (int) controlPad.getX();
			pad.y = (int) controlPad.getY();
			if (pad.x < margin) pad.x = margin;
			else if (pad.x > viewW - controlPad.getWidth() - margin)
				pad.x = (int) (viewW - controlPad.getWidth() - margin);

			if (pad.y < margin) pad.y = margin;
			else if (pad.y > viewH - controlPad.getHeight() - margin)
				pad.y = (int) (viewH - controlPad.getHeight() - margin);

			layoutControlPad(pad);
		}
	}

	/**
	 * historyIndex counts frames since the last history reset and indexes the 240-slot ring
	 * axisHistory; historyWrapped records that the ring wrapped. The historyCount fields are the
	 * lengths of each axis column in history.
	 */
	int historyIndex;
	int historyCountX;
	int historyCountY;
	int historyCountZ;
	int historyWrapped;
	/**
	 * Frames since the last reported event. In walking mode it is also reset whenever motion stays
	 * above the exit level.
	 */
	int framesSinceEvent;
	/**
	 * Consecutive frames with motionLevel above 0.06; more than 240 of them switch walking mode
	 * on.
	 */
	int shakeFrames = 0;
	boolean lastWalking = false;
	Vector3D acceleration;
	/**
	 * history holds, per axis column, the sequence of direction signs with repeats removed; -10
	 * marks an empty slot. axisHistory holds each frame's quantised sign (-1, 0, 1) per axis.
	 */
	int[][] history = new int[60 * 4][3];
	int[][] axisHistory = new int[60 * 4][3];
	/**
	 * absoluteY sums magnitudes only from frames above the threshold, absoluteX sums magnitudes
	 * from every frame, and sumAxis is the signed net total.
	 */
	double[] absoluteY = new double[3];
	double[] absoluteX = new double[3];
	double[] sumAxis = new double[3];
	Context context;
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			processSensorData();
			scheduleTick();
		};
	};
	Activity activity;
	Listener listener;
	AdaptiveFilter accelFilter;
	SwitchableFilter tiltFilter;
	ArrayList<Vector3D> accelHistory;
	View parentView, scrollView, cursorView, controlPad;
	Point cursorPos;
	SensorManager sensorManager;
	Sensor sensor;
	boolean started;
	boolean hasRestarted;
	boolean needsRecenter;
	boolean floating;
	/**
	 * These bits allow edge scrolling: 0x0001 left, 0x0010 right, 0x0100 up, 0x1000 down. start
	 * enables all four.
	 */
	int scrollFlags;
	double motionLevel = 0;
	/**
	 * Starting at -1 lets the first setClickState call take effect whatever its value.
	 */
	int clickState = -1;
	/**
	 * Sets where a floating restart puts the cursor: 0 at the centre of the visible content, 1 at
	 * the top-left, 2 where it already is.
	 */
	int cursorMode = 0;
	int viewWidth, viewHeight;
	int contentWidth, contentHeight;
	double startTouchX, startTouchY;
	double touchDownX, touchDownY;
	double lastTouchX, lastTouchY;
	/**
	 * These are the reference tilt angles at which the cursor sits on the anchor point.
	 */
	double pitch, roll;
	double rangeX, rangeY;
	double anchorX, anchorY;
	boolean centered;
	boolean walkingMode;
	boolean firstFrame = false;
	/**
	 * stillFrames counts frames the cursor is pressed against an edge without the scroll changing.
	 */
	int stillFrames, stationaryFrames;

	public void setControlPadView(View pad) {
		this.controlPad = pad;
	}

	public void setCursorView(View view) {
		this.cursorView = view;
	}

	public void setParentView(View view) {
		this.parentView = view;
	}

	public void setScrollView(View view) {
		this.scrollView = view;
	}

	public void setMotionRecognizerListener(Listener listener) {
		this.listener = listener;
	}

	public void setMouseType(int value) {
		// Leaving SMouseGeneral runs one step of handleState.
		if ((value != SMouseGeneral) && (mouseType == SMouseGeneral)) {
			mouseModeChanged = true;
			handleState();
		} else if ((value == SMouseGeneral) && (mouseType != SMouseGeneral)) {
			mouseModeChanged = false;
		}
		mouseType = value;
	}

	public void start(Context context, View parentView) {
		// Stopping first avoids a second registration of the sensor listener. context is assigned
		// before startSensor needs it. The final cast requires the context to be an Activity.
		stop();
		resetHistory();
		setDefaultRange();
		this.context = context;
		started = true;
		needsRecenter = true;
		floating = false;
		hasRestarted = false;
		this.parentView = parentView;
		// Enables edge scrolling on all four sides.
		scrollFlags = 0x0100 | 0x1000 | 0x0001 | 0x0010;
		startSensor();
		activity = (Activity) context;
	}

	public void startFloatingViewOnTop() {
		this.cursorMode = 1;
		startFloatingView();
	}

	public void startFloatingViewOnCurrent() {
		this.cursorMode = 2;
		startFloatingView();
	}

	public void startFloatingViewOnCenter() {
		this.cursorMode = 0;
		startFloatingView();
	}

	public void startFloatingView() {
		// This reuses the context and parentView from an earlier start, so start must have run
		// once already. floating is set after restart because restart clears it.
		stop();
		start(context, parentView);
		restart();
		floating = true;
		setDefaultRange();
	}

	public void stopFloatingView() {
		floating = false;
		setDefaultRange();
	}

	public void stop() {
		if (started) {
			stopSensor();
			started = false;
			// hasRestarted is cleared, so a later start re-centres the cursor instead of keeping
			// it.
			hasRestarted = false;
		}
	}

	public void restart() {
		// hasRestarted makes updateCursor keep the current cursor position and adjust the tilt
		// reference to match. The history is not reset.
		needsRecenter = true;
		hasRestarted = true;
		floating = false;
		started = true;
		setDefaultRange();
		startSensor();
	}

	public void restartFloatingView() {
		restart();
		floating = true;
		// Mode 0 makes the recentre step place the cursor at the centre of the visible content.
		cursorMode = 0;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		double x = event.values[0];
		double y = event.values[1];
		double z = event.values[2];
		// Dividing by -9 turns m/s² into roughly g units with the sign flipped; a resting reading
		// of 9.81 becomes about -1.09. Only the latest sample is kept, so samples arriving between
		// ticks are overwritten.
		x /= -9;
		y /= -9;
		z /= -9;
		if (acceleration == null) {
			acceleration = new Vector3D();
		}
		acceleration.x = x;
		acceleration.y = y;
		acceleration.z = z;
	}

	public boolean isStarted() {
		return started;
	}

	void updateCursor() {
		viewWidth = parentView.getWidth();
		viewHeight = parentView.getHeight();
		// A width of 0 means the parent has not been laid out yet.
		if (viewWidth == 0) return;
		Point point = new Point();
		listener.onNeedScrollContentSize(point);

		// Content is treated as at least as large as the view, so scroll clamps stay non-negative.
		contentWidth = point.x < viewWidth ? viewWidth : point.x;
		contentHeight = point.y < viewHeight ? viewHeight : point.y;
		if (mouseType == SMouseLeftScroll) {
			return;
		}
		// The integer division happens before the conversion to double.
		double centerX = viewWidth / 2;
		double centerY = viewHeight / 2;
		// Each angle is the atan of one axis over half the sum of the other two magnitudes, in
		// degrees. Example: x=0.5, y=0, z=-1 gives atan(0.5/0.5) = 45. A zero denominator is
		// nudged so 0/0 cannot give NaN.
		double denomZ = Math.abs(tiltFilter.z) + Math.abs(tiltFilter.y);
		double denomY = Math.abs(tiltFilter.z) + Math.abs(tiltFilter.x);
		if (denomZ == 0) denomZ += 0.00000000001;
		if (denomY == 0) denomY += 0.00000000001;
		double tiltX = 180 * Math.atan(tiltFilter.x / (denomZ / 2)) / 3.141592;
		double tiltY = 180 * Math.atan(tiltFilter.y / (denomY / 2)) / 3.141592;
		if (tiltFilter.z > 0) {
			// When filtered z is positive, tiltY becomes -(180 + tiltY); for example 10 becomes
			// -190.
			tiltY = -(180 + tiltY);
		}

		if (firstFrame) {
			cursorPos.x = (int) centerX;
			cursorPos.y = (int) centerY;
			firstFrame = false;
		}
		// The current tilt becomes the reference. On a fresh start the cursor jumps to the centre.
		// After a restart, roll and pitch are shifted so the current tilt maps to the current
		// cursor. Example: centerX 500, cursor x 250, rangeX 18 add 9 to roll, and computedX = 500
		// - 9/18*500 = 250.
		if (needsRecenter) {
			needsRecenter = false;
			pitch = tiltY;
			roll = tiltX;
			stillFrames = 0;
			if (hasRestarted == false) {
				centered = true;
				walkingMode = false;
				anchorX = centerX;
				anchorY = centerY;
				cursorPos.x = (int) anchorX;
				cursorPos.y = (int) anchorY;
			} else {
				if (floating) {
					if (cursorMode == 1) {
						cursorPos.x = 0;
						cursorPos.y = 0;
					} else if (cursorMode == 0) {
						// The centre of the visible region in content space is mapped back into
						// view coordinates.
						cursorPos.x = (int) ((scrollView.getScrollX() + centerX) / contentWidth * viewWidth);
						cursorPos.y = (int) ((scrollView.getScrollY() + centerY) / contentHeight * viewHeight);
					} else if (cursorMode == 2) {
					}
				}
				anchorX = centerX;
				anchorY = centerY;
				roll += (centerX - cursorPos.x) / centerX * rangeX;
				pitch -= (centerY - cursorPos.y) / centerY * rangeY;
			}

			listener.onUpdateCursorPos(1, cursorPos.x, cursorPos.y);
		} else {
			double dy = pitch - tiltY;
			double dx = tiltX - roll;
			int direction = 1;
			Point scroll = new Point();
			scroll.x = 0;
			scroll.y = 0;
			// This is the same Point object as cursorPos, so writes to cursor update cursorPos at
			// once.
			Point cursor = cursorPos;
			if (scrollView != null) {
				scroll.x = scrollView.getScrollX();
				scroll.y = scrollView.getScrollY();
			}

			double ux = cursor.x;
			double uy = cursor.y;
			double startScrollX = scroll.x;
			double startScrollY = scroll.y;
			boolean isTouchPoint = false;
			double padX = 0;
			// These default sizes apply only when no cursor view is set.
			int cursorWidth = 13, cursorHeight = 20;
			if (cursorView != null) {
				cursorWidth = cursorView.getWidth();
				cursorHeight = cursorView.getHeight();
			}
			double computedX = anchorX + dx / rangeX * centerX;
			double computedY = anchorY + dy / rangeY * centerY;
			// Near an edge the cursor jumps straight to the tilt position. Elsewhere it moves 20%
			// of the way there each frame: from 400 toward 500 it lands on 420.
			if (ux < 1 || ux > viewWidth - cursorWidth - 2 || uy < 1 || uy > viewHeight - cursorHeight - 2) {
				cursor.x = (int) computedX;
				cursor.y = (int) computedY;
			} else {
				cursor.x = (int) (0.8 * ux + 0.2 * computedX);
				cursor.y = (int) (0.8 * uy + 0.2 * computedY);
			}
			// Horizontal overshoot past an enabled edge becomes padX; the view scrolls by a third
			// of it. Example: 30 px over the right edge scrolls 10 px right.
			int maxRight = viewWidth - cursorWidth;
			if (cursor.x < 0) {
				if ((scrollFlags & 0x0001) != 0) {
					padX = cursor.x;
				}
				cursor.x = 0;
			} else if (cursor.x > maxRight) {
				if ((scrollFlags & 0x0010) != 0) {
					padX = cursor.x - maxRight;
				}
				cursor.x = maxRight;
			}
			// A cursor at or below the bottom of the view cancels horizontal scrolling.
			if (cursor.y >= viewHeight) {
				padX = 0;
			}
			if ((int) padX != 0) {
				isTouchPoint = true;
				if (padX < 0) {
					direction = 2;
				} else {
					direction = 3;
				}

				if (scrollView != null) {
					scroll.x = (int) (scroll.x + padX / 3.0);
					if (scroll.x < 0) {
						scroll.x = 0;
						isTouchPoint = true;
					} else if (scroll.x + viewWidth > contentWidth) {
						scroll.x = contentWidth - viewWidth;
					}
				}
			}
			// Vertical handling matches the horizontal. Because it runs second, its direction (4
			// or 5) replaces 2 or 3 when both apply.
			double padY = 0;
			int maxBottom = viewHeight - cursorHeight;
			if (cursor.y < 0) {
				if ((scrollFlags & 0x0100) != 0) {
					padY = cursor.y;
				}
				cursor.y = 0;
				// At the top, edge contact counts only once the view is already scrolled to the
				// top.
				if ((int) startScrollY == 0) {
					isTouchPoint = true;
				}
			} else if (cursor.y > maxBottom) {
				if ((scrollFlags & 0x1000) != 0) {
					padY = cursor.y - maxBottom;
				}
				isTouchPoint = true;
				cursor.y = maxBottom;
			}
			if ((int) padY != 0) {
				if (padY < 0) {
					direction = 4;
				} else {
					direction = 5;
				}
				if (scrollView != null) {
					scroll.y = (int) (padY / 3.0 + scroll.y);
					if (scroll.y < 0) {
						scroll.y = 0;
					} else if (scroll.y > contentHeight - viewHeight) {
						scroll.y = contentHeight - viewHeight;
					}
				}
			}
			if (scrollView != null) {
				// When the scroll moved, the edge counter restarts. When it did not, each frame
				// pressed against an edge adds one. Floating mode scrolls through centerScroll
				// instead.
				if ((int) startScrollX != scroll.x || (int) startScrollY != scroll.y) {
					stillFrames = 0;
					if (!floating) {
						scrollView.scrollTo(scroll.x, scroll.y);
					}
				} else {
					if (isTouchPoint == true) {
						stillFrames++;
					} else {
						stillFrames = 0;
					}
				}
			} else {
				direction = 1;
				if (isTouchPoint == true) {
					stillFrames++;
				}
			}
			if (stillFrames == 0 && Math.abs(ux - cursor.x) < 2 && Math.abs(uy - cursor.y) < 2) {
				stationaryFrames += 1;
			} else {
				stationaryFrames = 0;
			}

			// Cursor stuck at an edge for a while: re-anchor the tilt so it can move back in
			if (stillFrames > 60) {
				if (!floating) {
					int xo = 0, yo = 0;
					if ((int) padX != 0) {
						if (cursor.x <= 0) {
							xo = 5;
						} else if (cursor.x >= maxRight - 1) {
							xo = -5;
						}
					} else {
						if (cursor.y <= 0) {
							yo = 7;
						} else if (cursor.y >= maxBottom - 1) {
							yo = -7;
						}
					}
					roll = tiltX + (centerX - cursor.x - xo) / centerX * rangeX;
					pitch = tiltY - (centerY - cursor.y - yo) / centerY * rangeY;
				}
				stillFrames = 0;
			}

			cursorPos = cursor;

			if (floating == true) {
				// In floating mode the content scrolls to keep the cursor mid-view. At an edge the
				// reference is reset so the present tilt maps to the present position.
				centerScroll(cursorPos);
				if (cursorPos.x <= 0 || cursorPos.x >= viewWidth - cursorWidth - 2 || cursorPos.y <= 0 || cursorPos.y >= viewHeight - cursorHeight - 2) {
					roll = tiltX + (centerX - cursorPos.x) / centerX * rangeX;
					pitch = tiltY - (centerY - cursorPos.y) / centerY * rangeY;
					anchorX = centerX;
					anchorY = centerY;
				}
			}

			listener.onUpdateCursorPos(direction, cursorPos.x, cursorPos.y);
		}
	}

	void resetHistory() {
		for (int i = 0; i < 60 * 4; i++) {
			axisHistory[i][0] = 0;
			axisHistory[i][1] = 0;
			axisHistory[i][2] = 0;

			// -10 marks an empty slot; recordHistory compares against it, and classifySimpleEvent
			// tests slot 3 for it.
			history[i][0] = -10;
			history[i][1] = -10;
			history[i][2] = -10;
		}
		historyCountX = 0;
		historyCountY = 0;
		historyCountZ = 0;
		historyIndex = 0;
		historyWrapped = 0;
		sumAxis[0] = 0;
		sumAxis[1] = 0;
		sumAxis[2] = 0;
		absoluteY[0] = 0;
		absoluteY[1] = 0;
		absoluteY[2] = 0;
		absoluteX[0] = 0;
		absoluteX[1] = 0;
		absoluteX[2] = 0;
	}

	void updateMotionHistory() {
		listener.onAccelerated(accelFilter.x, accelFilter.y, accelFilter.z);
		// This is a running average of |z| weighted 1/30: a steady 0.3 from a level of 0 gives
		// 0.01 after one frame.
		motionLevel = (motionLevel * 29 + Math.abs(accelFilter.z) * 1) / 30;
		double tappedX = 2 * accelFilter.x;
		double tappedY = 2 * accelFilter.y;
		double tappedZ = 1.6 * accelFilter.z;
		// Strong motion on any axis ends the centred state, which raises the sign threshold from
		// 0.2 to 0.4.
		if (Math.abs(tappedX) > 0.4 || Math.abs(tappedY) > 0.4 || Math.abs(tappedZ) > 0.4) {
			if (centered) {
				centered = false;
			}
		}
		double w = centered ? 0.2 : 0.4;

		// The ring wraps after 240 frames, and the wrap blocks the next simple event.
		if (historyIndex >= 60 * 4) {
			historyIndex = 0;
			historyWrapped = 1;
		}

		if (tappedX > w) {
			axisHistory[historyIndex][0] = 1;
		} else if (tappedX < -w) {
			axisHistory[historyIndex][0] = -1;
		} else {
			axisHistory[historyIndex][0] = 0;
		}
		if (tappedY > w) {
			axisHistory[historyIndex][1] = 1;
		} else if (tappedY < -w) {
			axisHistory[historyIndex][1] = -1;
		} else {
			axisHistory[historyIndex][1] = 0;
		}
		if (walkingMode) {
			// While walking, the z threshold is 0.4 plus motionLevel, capped at 0.7 once the level
			// exceeds 0.3; a level of 0.1 gives 0.5.
			w = motionLevel > 0.3 ? 0.7 : 0.4 + motionLevel;
		}
		if (tappedZ > w) {
			axisHistory[historyIndex][2] = 1;
		} else if (tappedZ < -w) {
			axisHistory[historyIndex][2] = -1;
		} else {
			axisHistory[historyIndex][2] = 0;
		}

		sumAxis[0] += tappedX;
		sumAxis[1] += tappedY;
		sumAxis[2] += tappedZ;

		if (axisHistory[historyIndex][0] != 0) {
			absoluteY[0] += Math.abs(tappedX);
		}
		if (axisHistory[historyIndex][1] != 0) {
			absoluteY[1] += Math.abs(tappedY);
		}
		if (axisHistory[historyIndex][2] != 0) {
			absoluteY[2] += Math.abs(tappedZ);
		}
		absoluteX[0] += Math.abs(tappedX);
		absoluteX[1] += Math.abs(tappedY);
		absoluteX[2] += Math.abs(tappedZ);

		// After a reset, slot 239 holds 0, so frame 0 is compared with a quiet frame.
		int old = historyIndex == 0 ? 60 * 4 - 1 : historyIndex - 1;

		// Only sign changes are recorded, and recordHistory drops changes to 0, so each column
		// becomes a list of alternating directions.
		if (((axisHistory[historyIndex][0] != axisHistory[old][0]) || (axisHistory[historyIndex][1] != axisHistory[old][1]) || (axisHistory[historyIndex][2] != axisHistory[old][2]))) {
			if (axisHistory[historyIndex][0] != axisHistory[old][0]) {
				recordHistory(0, axisHistory[historyIndex][0]);
			}
			if (axisHistory[historyIndex][1] != axisHistory[old][1]) {
				recordHistory(1, axisHistory[historyIndex][1]);
			}
			if (axisHistory[historyIndex][2] != axisHistory[old][2]) {
				recordHistory(2, axisHistory[historyIndex][2]);
			}
		}
		int result = 0;
		if (mouseType != SMouseLeftScroll) {
			result = classifyMotion(accelFilter.x, accelFilter.y, accelFilter.z);
		}
		// A reported tap marks the gesture so the coming quiet period does not also report a
		// simple event.
		if (result != 0) {
			listener.onCaptureMotion(result);
			framesSinceEvent = 0;
			needsReset = true;
		}

		int count = 0;
		int index = historyIndex;
		// This counts trailing quiet frames backwards through the ring, stopping at 12.
		while (count < 60 / 5 && axisHistory[index][0] == 0 && axisHistory[index][1] == 0 && axisHistory[index][2] == 0) {
			count++;
			index--;
			if (index < 0) {
				index = 60 * 4 - 1;
			}
		}

		historyIndex++;
		framesSinceEvent++;
		// If the frame counter overflows to a negative value, it restarts at 1200 so it stays
		// larger than the 50 and 120 frame checks.
		if (framesSinceEvent < 0) {
			framesSinceEvent = 1200;
		}
		// Twelve quiet frames end a gesture. A simple event, possibly 0, is computed only for an
		// untapped, unwrapped gesture with at least one recorded direction. It is reported only
		// after more than 50 frames since the last event, or while walking. The history is then
		// cleared in every case.
		if (count == 60 / 5) {
			if (needsReset == false && historyWrapped == 0 && (historyCountX != 0 || historyCountY != 0 || historyCountZ != 0)) {
				int simpleEvent = classifySimpleEvent(historyIndex);
				if (framesSinceEvent > 50 || walkingMode) {
					listener.onCaptureMotion(simpleEvent);
				}
				framesSinceEvent = 0;
			}
			resetHistory();
			needsReset = false;
			centered = true;
		}

		// Walking ends after more than 120 frames with motionLevel below 0.04. It begins after
		// more than 240 consecutive frames above 0.06; the gap between the two levels keeps the
		// mode from flickering.
		if (walkingMode) {
			w = 0.04;
			if (motionLevel < w) {
				if (framesSinceEvent > 60 * 2) {
					walkingMode = false;

				}
			} else {
				framesSinceEvent = 0;
			}
		} else {
			w = 0.06;
			if (motionLevel > w) {
				shakeFrames++;
				if (shakeFrames > 240) {
					walkingMode = true;
					shakeFrames = 0;
					centered = false;
				}
			} else {
				shakeFrames = 0;
			}
		}
		// Each switch in walking mode is reported once.
		if (lastWalking != walkingMode) {
			if (walkingMode) {
				listener.onCaptureMotion(MotionWalkingStart);
			} else {
				listener.onCaptureMotion(MotionWalkingEnd2);
			}
		}
		lastWalking = walkingMode;

		if (walkingMode) {
			centered = false;
		}

	}

	// Appends a new direction value to the per-axis history, skipping repeats
	void recordHistory(int dirIndex, int value) {
		if (value != 0) {
			// With an empty column the index is 0, which holds the -10 marker, so the first value
			// is always stored. Example: x signs +1, 0, +1, -1 are stored as 1, -1.
			int lastX = historyCountX > 0 ? historyCountX - 1 : 0;
			int lastY = historyCountY > 0 ? historyCountY - 1 : 0;
			int lastZ = historyCountZ > 0 ? historyCountZ - 1 : 0;
			if (dirIndex == 0 && history[lastX][0] != value) {
				history[historyCountX][0] = value;
				historyCountX++;
			} else if (dirIndex == 1 && history[lastY][1] != value) {
				history[historyCountY][1] = value;
				historyCountY++;
			} else if (dirIndex == 2 && history[lastZ][2] != value) {
				history[historyCountZ][2] = value;
				historyCountZ++;
			}
		}
	}

	/**
	 * Each call advances one step using state as set by controlPadTouch. Step 0 counts a tap and
	 * goes idle; step 1 clears the click and leaves idle; step 2 either counts a tap or refreshes
	 * the pad, and then always returns to 3. In step 3, two counted taps while idle produce a
	 * click through clickState 1 and updateControlPad.
	 */
	void handleState() {
		switch (state) {
			case MotionNoEvent:
				idle = true;
				tiltAccumulator = 0;
				tapCount += 1;
				state = 3;

				break;
			case MotionThumbFinger:
				if (idle) {
					tiltAccumulator = 0;
				}
				setClickState(0);
				idle = false;
				break;
			case MotionIndexFinger:
				if (tapCount == 0 && idle) {
					setClickState(0);
				} else if (idle) {
					tapCount += 1;
				} else {
					updateControlPad();
					setClickState(0);
					tapCount = 0;
				}
				if (tapCount == 4) {
					tapCount = 0;
					state = 3;
				}
				state = 3;
				break;
			case 3:
				tiltAccumulator += 0.05;
				if (tapCount == 2 && idle) {
					setClickState(1);
					updateControlPad();
					setClickState(0);
					idle = false;
					tapCount = 0;
				} else if (tiltAccumulator > 0.3 && tapCount == 1 && idle) {

				} else if (tiltAccumulator > 0.5 && clickState == 0) {
				}
				break;
			default:
				break;
		}
	}
}
