// Stand-in for the action bar item of the obfuscated GreenDroid library (not its code): an image
// button shown in the bar once the screen adds the item.
package greendroid.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class m {

	/** Set by the bar that makes the item. */
	Context context;

	private Drawable drawable;

	private ImageButton view;

	public m a(int drawableId) {
		return a(context.getDrawable(drawableId));
	}

	public m a(Drawable drawable) {
		this.drawable = drawable;
		if (view != null)
			view.setImageDrawable(drawable);
		return this;
	}

	/**
	 * The item's view, made on first use.
	 */
	public View f() {
		if (view == null) {
			int size = (int) (48 * context.getResources().getDisplayMetrics().density + 0.5f);
			view = new ImageButton(context);
			view.setBackgroundColor(Color.TRANSPARENT);
			view.setPadding(0, 0, 0, 0);
			view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			view.setImageDrawable(drawable);
			view.setLayoutParams(new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		return view;
	}
}
