/*
 * On every global layout pass, measures the decor view's visible display frame and compares its
 * height with the previous pass. A drop by more than MIN_KEYBOARD_HEIGHT_IN_PX counts as the
 * keyboard opening, and a rise by that much as it closing. The result lives in one Rect returned
 * by reference, so callers see later updates in place.
 */
package com.selrarix.gameframework;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

// Tracks the on-screen keyboard area from changes of the visible window height.
class VirtualKeyboardHandler implements ViewTreeObserver.OnGlobalLayoutListener
{
	/**
	 * Height changes of 150 px or less leave the area's top unchanged.
	 */
	private static final int	MIN_KEYBOARD_HEIGHT_IN_PX	= 150;

	private GameActivity			m_activity							= null;
	private final Rect				m_windowVisibleDisplayFrame			= new Rect();
	private int								m_lastVisibleDecorViewHeight		= 0;
	/**
	 * top stays 0 until the first change above the threshold is seen.
	 */
	private Rect							m_virtualKeyboardArea						= new Rect();

	/**********************************************************************************************/

	public VirtualKeyboardHandler(GameActivity activity)
	{
		m_activity = activity;
	}

	/**********************************************************************************************/

	public Rect getVirtualKeyboardArea()
	{
		return m_virtualKeyboardArea;
	}

	/**********************************************************************************************/

	@Override
	public void onGlobalLayout()
	{
		final View decorView = m_activity.getWindow().getDecorView();
		decorView.getWindowVisibleDisplayFrame(m_windowVisibleDisplayFrame);
		final int visibleDecorViewHeight = m_windowVisibleDisplayFrame.height();
		m_virtualKeyboardArea.left = m_windowVisibleDisplayFrame.left;
		m_virtualKeyboardArea.right = m_windowVisibleDisplayFrame.right;
		m_virtualKeyboardArea.bottom = decorView.getHeight();

		// The first pass only records a baseline.
		if(m_lastVisibleDecorViewHeight != 0)
		{
			// Example: previous 2000, now 1200; 2000 > 1350, so top becomes the visible frame's
			// bottom. At 1900 neither branch runs and top keeps its value.
			if(m_lastVisibleDecorViewHeight > visibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_IN_PX)
			{
				// showing keyboard
				m_virtualKeyboardArea.top = m_windowVisibleDisplayFrame.bottom;
			}
			else if(m_lastVisibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_IN_PX < visibleDecorViewHeight)
			{
				// hiding keyboard
				m_virtualKeyboardArea.top = decorView.getHeight();
			}
		}
		// Updated on every pass, so a shrink made in steps of 150 px or less is never detected.
		m_lastVisibleDecorViewHeight = visibleDecorViewHeight;
	}
}
