/*
 * Replaces the text field of an edit-text preference dialog with an auto-complete field whose
 * suggestions come from the subclass. When the dialog is built, the stock field's text, hint and
 * input type are copied onto a new AutoCompleteTextView backed by a cursor adapter. Each keystroke
 * filters getItems() by substring into an in-memory cursor. On save, setText takes whatever the
 * auto-complete field holds over the value passed in.
 */
package org.l6n.dyndns.library;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorAdapter;

public abstract class AutoCompleteEditTextPreference extends EditTextPreference {

	private AutoCompleteTextView mView;

	public AutoCompleteEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAddEditTextToDialogView(View dialogView,
			EditText editText) {
		mView = new AutoCompleteTextView(getContext());
		mView.setText(editText.getText());
		mView.setHint(editText.getHint());
		mView.setInputType(editText.getInputType());
		// A threshold of 1 makes suggestions appear after the first typed character.
		mView.setThreshold(1);
		mView.setAdapter(getAdapter());
		super.onAddEditTextToDialogView(dialogView, mView);
		// The stock EditText stays in the dialog, hidden, because showDialog asks it for the
		// window's insets controller.
		editText.setVisibility(View.GONE);
		super.onAddEditTextToDialogView(dialogView, editText);
	}

	@Override
	public void setText(String text) {
		// mView is null until a dialog has been built, so the passed text is stored then.
		// Afterwards the field's content wins: with "home" typed and "old" passed, "home" is
		// saved.
		String t = getMyText();
		if (t == null) {
			t = text;
		}
		super.setText(t);
	}
	
	private String getMyText() {
		String text = null;
		if (mView != null) {
			Editable t = mView.getText();
			if (t != null) {
				text = t.toString();
			}
		}
		return text;
	}
	
	private CursorAdapter getAdapter() {
		String[] from = new String[] {"text" };
		int[] to = new int[] {android.R.id.text1};
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, null, from, to);
		// Column 1 is "text" in the cursor built by runQuery (column 0 is _id), so picking a
		// suggestion inserts its text.
		adapter.setStringConversionColumn(1);
		adapter.setFilterQueryProvider(new MyFilterQueryProvider());
		return adapter;
	}
	
	private class MyFilterQueryProvider implements FilterQueryProvider {

		/* (non-Javadoc)
		 * @see android.widget.FilterQueryProvider#runQuery(java.lang.CharSequence)
		 */
		@Override
		public Cursor runQuery(CharSequence charSequence) {
			String constraint;
			if (charSequence == null) {
				// A null constraint becomes "", and indexOf("") is 0 for every string, so every
				// item is offered.
				constraint = "";
			} else {
				// Only the typed text is lower-cased; items are compared exactly as getItems()
				// returns them.
				constraint = charSequence.toString().toLowerCase();
			}
			String[] cols = new String[] {"_id", "text"};
			MatrixCursor result = new MatrixCursor(cols);
			int id = 0;
			for (String s : getItems()) {
				if (s.indexOf(constraint) != -1) {
					// Ids count matching rows from 1, filling the _id column that CursorAdapter
					// requires.
					result.addRow(new String[] { Integer.toString(++id), s });
				}
			}
			return result;
		}
		
	}
	
	/**
	 * The source of suggestion strings, read again on every filter run.
	 */
	protected abstract Iterable<String> getItems();
}
