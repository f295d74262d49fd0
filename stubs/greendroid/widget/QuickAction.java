// Stand-in for the quick action of the GreenDroid library (not its code): an icon and a
// title.
package greendroid.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class QuickAction {

	/** The icon. */
	public Drawable mDrawable;

	/** The title. */
	public CharSequence mTitle;

	public QuickAction(Context context, int drawableId, CharSequence title) {
		mDrawable = context.getDrawable(drawableId);
		mTitle = title;
	}
}
