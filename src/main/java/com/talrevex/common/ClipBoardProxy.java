/*
 * Gives native code access to the system clipboard as plain text. Below Honeycomb the constructor
 * keeps the text-only android.text manager, and otherwise the clip-based android.content manager,
 * so at most one of the two fields is set. getText and setText check the old manager first and
 * fall through to the new one. The constructor ends by calling the native JNIInit.
 */
package com.talrevex.common;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public class ClipBoardProxy 
{
    private android.content.ClipboardManager      mClipboardManager = null;
	private android.text.ClipboardManager         mClipboardManagerOld = null;

	private Activity                              mContext          = null;

	public ClipBoardProxy(final Activity context)
	{
        mContext = context;

		// Both branches ask for the same service, and only the cast and the field differ, because
		// the pre-Honeycomb API has no ClipData.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			mClipboardManagerOld = (android.text.ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		}
		else
		{
			mClipboardManager = (android.content.ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		}

		JNIInit();
	}

	public String getText()
	{
        String result = "";

		if (mClipboardManagerOld != null)
		{
            // The old manager gives null text while the clipboard is empty.
            final CharSequence text = mClipboardManagerOld.getText();
            if (text != null)
                result = text.toString();
			Log.d("Old Clipboard", "getText="+result);
		}
		else if (mClipboardManager != null)
		{
            final ClipData clip = mClipboardManager.getPrimaryClip();
			if (clip != null)
			{
                final ClipDescription description = mClipboardManager.getPrimaryClipDescription();
				// Plain-text clips are read directly from their first item. Any other clip, such
				// as a URI or intent item, is turned into text by coerceToText with this activity
				// as context.
				if (description != null && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
				{
					result = clip.getItemAt(0).getText().toString();
					Log.d("New Clipboard", "TEXTPLAIN getText="+result);
				}
				else
				{
					result = clip.getItemAt(0).coerceToText(mContext).toString();
					Log.d("New Clipboard", "other getText="+result);
				}
			}
		}
        return result;
	}

	public boolean setText(final String text)
	{
		if (mClipboardManagerOld != null)
		{
			mClipboardManagerOld.setText(text);
			return true;
		}
		else if (mClipboardManager != null)
		{
            // newPlainText takes a label and the text, and both are given the same string.
            final ClipData clip = ClipData.newPlainText(text, text);
			mClipboardManager.setPrimaryClip(clip);
			return true;
		}
        // Reached only when getSystemService returned no manager, so native code learns that
        // nothing was copied.
        return false;
	}

	private native void JNIInit();
}
