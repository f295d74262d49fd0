/*
 * A quick-action entry that passes its context, id and text unchanged to QuickAction.
 */
package com.lorvitix.craigslist.activity;

import android.content.Context;

import greendroid.widget.QuickAction;

final class ItemLabel extends QuickAction {

	public ItemLabel(Context context, int id, CharSequence text) {
		super(context, id, text);
	}
	
}
