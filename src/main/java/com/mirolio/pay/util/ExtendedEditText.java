/*
 * Keeps its own list of added watchers next to the framework's, since TextView offers no public
 * way to list them.
 */
package com.mirolio.pay.util;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * 可以一次去掉所有TextWatcher的EditText（列表行复用时去掉上一行的监听）。
 */
public class ExtendedEditText extends EditText {
	private ArrayList<TextWatcher> watchers;

	public ExtendedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addTextChangedListener(TextWatcher watcher) {
		if (watchers == null) {
			watchers = new ArrayList<TextWatcher>();
		}
		watchers.add(watcher);
		super.addTextChangedListener(watcher);
	}

	@Override
	public void removeTextChangedListener(TextWatcher watcher) {
		if (watchers != null) {
			watchers.remove(watcher);
		}
		super.removeTextChangedListener(watcher);
	}

	public void clearTextChangedListeners() {
		if (watchers != null) {
			for (TextWatcher watcher : watchers) {
				// Calls super directly so the list does not change while it is being iterated,
				// which would throw ConcurrentModificationException.
				super.removeTextChangedListener(watcher);
			}
			watchers.clear();
		}
	}
}
