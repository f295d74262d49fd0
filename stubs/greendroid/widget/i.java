// Stand-in for the quick action of the obfuscated GreenDroid library (not its code): an icon and a
// title.
package greendroid.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class i {

	/** The icon. */
	public Drawable a;

	/** The title. */
	public CharSequence b;

	public i(Context context, int drawableId, CharSequence title) {
		a = context.getDrawable(drawableId);
		b = title;
	}
}
