// Stand-in for the quick action widget of the GreenDroid library (not its code): holds the
// actions and the listener; a subclass shows them.
package greendroid.widget;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

/**
 * Extends nothing in this stub, while the GreenDroid library's QuickActionWidget is a PopupWindow.
 */
public abstract class QuickActionWidget {

	public interface OnQuickActionClickListener {

		/** Called with the position of the action that was tapped. */
		void onQuickActionClicked(int position);
	}

	protected final Context context;

	protected final ArrayList<QuickAction> actions = new ArrayList<QuickAction>();

	private OnQuickActionClickListener listener;

	protected QuickActionWidget(Context context) {
		this.context = context;
	}

	public void addQuickAction(QuickAction action) {
		actions.add(action);
	}

	public void setOnQuickActionClickListener(OnQuickActionClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the actions near the anchor view.
	 */
	public abstract void show(View anchor);

	/**
	 * Tells the listener which action was tapped.
	 */
	protected void onActionClicked(int position) {
		if (listener != null)
			listener.onQuickActionClicked(position);
	}
}
