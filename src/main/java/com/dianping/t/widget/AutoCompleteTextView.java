/*
 * An email input that suggests domain suffixes from a string resource once the user types '@'. Its
 * tokenizer treats the text from the last '@' before the cursor to the end as the token, so a
 * chosen suggestion replaces that part.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.MultiAutoCompleteTextView;

import com.dianping.t.R;
import com.dianping.t.util.Utils;

public class AutoCompleteTextView extends MultiAutoCompleteTextView {

	/**
	 * Loaded from resources by the first instance created and shared by all later ones.
	 */
	private static String[] suggests;

	public AutoCompleteTextView(Context context) {
		this(context, null);
	}

	public AutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In a layout editor preview the suggestions and adapter are skipped.
		if (isInEditMode()) {
			return;
		}
		if (suggests == null) {
			suggests = getResources().getStringArray(R.array.email_suffix_suggest);
		}
		init(context);
	}

	private void init(Context context) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.auto_com_text_item, suggests);
		setAdapter(adapter);
		setThreshold(0);
		setDropDownVerticalOffset(Utils.dip2px(context, 4));
		setTokenizer(new AtTokenizer());
	}

	private class AtTokenizer implements MultiAutoCompleteTextView.Tokenizer {

		@Override
		public int findTokenStart(CharSequence text, int cursor) {
			int start = cursor;
			// Walks back to just after the nearest '@' before the cursor, then steps onto the '@'
			// itself so the token includes it. Example: "ab@gm" with cursor 5 gives start 2 and
			// token "@gm"; with no '@' start is 0 and the whole text is the token.
			while (start > 0 && text.charAt(start - 1) != '@') {
				start--;
			}
			if (start > 0 && text.charAt(start - 1) == '@') {
				start--;
			}
			return start;
		}

		@Override
		public int findTokenEnd(CharSequence text, int cursor) {
			// The token always runs to the end of the text whatever the cursor, and terminateToken
			// adds nothing, so a chosen suffix is inserted as is.
			return text.length();
		}

		@Override
		public CharSequence terminateToken(CharSequence text) {
			return text;
		}
	}
}
