/*
 * A single-line EditText used as the game's text entry field. It caps length and restricts
 * characters through two input filters, and sets up the keyboard to show a Done action without a
 * fullscreen extract view. A back key-up while the widget is visible is reported to native code
 * through TextInputNative. setFilters must be called to install the limits; before that the widget
 * has no custom filters.
 */
package com.selrarix.gameframework;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class TextInputWidget extends EditText
{
	private TextInputNative	m_native;
	/**
	 * Read by unicodeLengthFilter; 0 until setFilters runs.
	 */
	private int							m_maxCharacterCount;
	/**
	 * null means every character is allowed.
	 */
	private String					m_allowedChars;

	/***************************************************************************************************************************************/

	private InputFilter unicodeLengthFilter = new InputFilter()
	{
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			// Deletions and empty replacements pass unchanged.
			if(end - start == 0)
			{ return null; }

			int charCount = 0;

			if(dest != null && dest.length() > 0)
			{
				String destStr = dest.toString();
				// Counts code points of the existing text that the insertion keeps, i.e. without
				// the replaced range.
				charCount = destStr.codePointCount(0, destStr.length()) - destStr.codePointCount(dstart, dend);
			}

			// Example with max 5: dest "abcd" and one char give 5>5, false, so the insert is
			// accepted. dest "abc" and a pasted "xyz" give 6>5, so the whole paste is blocked.
			if(charCount + Character.codePointCount(source, start, end) > m_maxCharacterCount)
			{
				// An empty replacement rejects the whole insertion, as an empty Spanned when the
				// source carries spans.
				StringBuilder builder = new StringBuilder("");

				if(source instanceof Spanned)
				{
					SpannableString result = new SpannableString(builder);
					TextUtils.copySpansFrom((Spanned)source, start, builder.length(), null, result, 0);
					return result;
				}
				else
				{
					return builder;
				}
			}
			else
			{
				return null;
			}
		}
	};

	/***************************************************************************************************************************************/

	private InputFilter unicodeCharFilter = new InputFilter()
	{
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			boolean keepOriginal = true;
			StringBuilder builder = new StringBuilder(end - start);

			String stringInput = source.toString();
			// Steps one code point at a time. A code point above 0xFFFF is a surrogate pair of two
			// chars, so supplementary characters are tested whole.
			for(int i = start; i < end; i += stringInput.codePointAt(i) > 0xffff ? 2 : 1)
			{
				CharSequence oneChar = stringInput.subSequence(i, stringInput.codePointAt(i) > 0xffff ? i + 2 : i + 1);

				// contains is a substring test, so a surrogate pair passes only if both halves
				// appear together in m_allowedChars.
				if(m_allowedChars == null || m_allowedChars.contains(oneChar))
					builder.append(oneChar);
				else
					keepOriginal = false;
			}

			// Returning null accepts the source unchanged. Otherwise only the allowed characters
			// are inserted, for example allowed "abc" and typed "axb" give "ab".
			if(keepOriginal)
			{
				return null;
			}
			else
			{
				if(source instanceof Spanned)
				{
					SpannableString result = new SpannableString(builder);
					TextUtils.copySpansFrom((Spanned)source, start, builder.length(), null, result, 0);
					return result;
				}
				else
				{
					return builder;
				}
			}
		}
	};

	/***************************************************************************************************************************************/

	public TextInputWidget(Context context, TextInputNative nativeInterface)
	{
		super(context);

		m_native = nativeInterface;

		// Single line, so Enter does not insert a newline.
		setSingleLine(true);
	}

	/***************************************************************************************************************************************/

	@Override
	public boolean onCheckIsTextEditor()
	{
		// Makes the view count as a text editor so an input method can attach to it.
		return true;
	}

	/***************************************************************************************************************************************/

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		InputConnection connection = super.onCreateInputConnection(outAttrs);

		// Overrides the hint, label, caps mode and initial selection that super filled in, after
		// the connection is created.
		outAttrs.hintText = "";
		outAttrs.initialCapsMode = 0;
		outAttrs.initialSelStart = -1;
		outAttrs.initialSelEnd = -1;
		outAttrs.label = "";
		// Done action, with no extract UI and no fullscreen mode, so the keyboard does not cover
		// the game with its own editing screen.
		outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;

		return connection;
	}

	/***************************************************************************************************************************************/

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Only the key-up of back reports, so one press notifies once, and only while the
			// widget is visible.
			if(event.getAction() == KeyEvent.ACTION_UP)
			{
				if(getVisibility() == View.VISIBLE)
				{
					Log.w("keen", "[onKeyPreIme] keyboardClosed");
					m_native.onKeyboardClosed();
				}
			}
			// don't mark the event as consumed, so it still reaches the rest of the view hierarchy
		}
		return false;
	}


	/***************************************************************************************************************************************/

	public void setFilters(int maxCharacterCount, String allowedChars, boolean allowAutoCorrect)
	{
		m_allowedChars = allowedChars;
		m_maxCharacterCount = maxCharacterCount;
		// The length filter runs before the character filter. Calling this again replaces any
		// earlier filter array with the new limits.
		setFilters(new InputFilter[] { unicodeLengthFilter, unicodeCharFilter });

		// Plain text class either way, with auto-correct either turned on or suggestions switched
		// off.
		int flags = allowAutoCorrect
			? InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_CLASS_TEXT
			: InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT;
		setInputType(flags);
	}

	/***************************************************************************************************************************************/

}
