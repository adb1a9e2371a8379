/*
 * Hosts the game's drawing surface: it forwards SurfaceHolder lifecycle events and touch events to
 * the GameActivity and computes screen geometry. getSafeArea compares the display's app area with
 * the full physical screen to derive an inset for each edge. The holder callback is registered in
 * the constructor, so surface events start arriving as soon as the view gets a surface.
 */
package com.selrarix.gameframework;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class GameView extends SurfaceView implements SurfaceHolder.Callback
{
	GameActivity m_activity;

	/***************************************************************************************************************************************/

	public GameView(GameActivity activity)
	{
		super(activity);

		Log.d("keen", "[GameView] New");

		m_activity = activity;

		getHolder().addCallback(this);
	}

	/***************************************************************************************************************************************/

	public Rect getRealDisplayRect()
	{
		// getDisplay returns null while the view is not attached to a window, so this needs an
		// attached view.
		Display display = getDisplay();
		Point displaySize = new Point();
		display.getRealSize(displaySize);

		Rect screenRect = new Rect();
		screenRect.left = 0;
		screenRect.top = 0;
		screenRect.right = displaySize.x;
		screenRect.bottom = displaySize.y;
		return screenRect;
	}

	/***************************************************************************************************************************************/

	public Rect getSafeArea(boolean isLandscape)
	{
		Rect safeAreaRect = new Rect();
		Rect displayRect = new Rect();

		Rect screenRealRect = getRealDisplayRect();

		getDisplay().getRectSize(displayRect);

		// When the app area sits at the origin but is smaller than the real screen, it is treated
		// as centred and moved by half the size difference; the float result is truncated back
		// to int. Example: real 2280x1080 and app 2160x1080 give left 60, top 0, right 2220.
		if(displayRect.left == 0 && displayRect.top == 0 && !displayRect.equals(screenRealRect))
		{
			displayRect.offset((int)((screenRealRect.width() - displayRect.width()) * 0.5f),
				(int)((screenRealRect.height() - displayRect.height()) * 0.5f));
		}

		// offsetting by the distance from the real screen left/top corner
		safeAreaRect.right = screenRealRect.right - displayRect.right;
		// Continuing the example: right inset 2280-2220=60, bottom inset 0, top 0, left 60.
		safeAreaRect.bottom = screenRealRect.bottom - displayRect.bottom;
		safeAreaRect.top = displayRect.top;
		safeAreaRect.left = displayRect.left;

		if(isLandscape)
		{
			// In the example adjustedRight is 2280-60=2220, so min(60, 2220) sets both horizontal
			// insets to 60.
			int adjustedRight = screenRealRect.right - safeAreaRect.right;
			// forcing symmetrical safe area
			safeAreaRect.right = safeAreaRect.left = Math.min(safeAreaRect.left, adjustedRight);
		}

		return safeAreaRect;
	}

	/***************************************************************************************************************************************/

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		Log.d("keen", "[GameView] onAttachedToWindow");
	}

	/***************************************************************************************************************************************/

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		Log.d("keen", "[GameView] onDetachedFromWindow");
	}

	/***************************************************************************************************************************************/

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touch handling is fully delegated; the activity's return value decides whether the event
		// is consumed.
		return m_activity.onTouchEvent(event);
	}

	/***************************************************************************************************************************************/

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log.d("keen", "[GameView] surfaceChanged  format:" + format + "  size:" + width + "x" + height + "  orient:"
			+ getResources().getConfiguration().orientation);

		// Every size or format change is passed on, including ones caused by rotation.
		m_activity.onSurfaceChanged(format, width, height);
	}

	/***************************************************************************************************************************************/

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.d("keen", "[GameView] surfaceCreated");
		m_activity.onSurfaceCreated();
	}

	/***************************************************************************************************************************************/

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.d("keen", "[GameView] surfaceDestroyed");
		m_activity.onSurfaceDestroyed();
	}
}
