// Stand-in for the quick action widget of the obfuscated GreenDroid library (not its code): holds the
// actions and the listener; a subclass shows them.
package greendroid.widget;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

public abstract class e {

	protected final Context context;

	protected final ArrayList<i> actions = new ArrayList<i>();

	private d listener;

	protected e(Context context) {
		this.context = context;
	}

	public void a(i action) {
		actions.add(action);
	}

	public void a(d listener) {
		this.listener = listener;
	}

	/**
	 * Shows the actions near the anchor view.
	 */
	public abstract void a(View anchor);

	/**
	 * Tells the listener which action was tapped.
	 */
	protected void onActionClicked(int position) {
		if (listener != null)
			listener.a(position);
	}
}
