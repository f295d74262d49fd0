// Stand-in for the action bar item of the GreenDroid library (not its code): an image
// button shown in the bar once the screen adds the item.
package greendroid.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class ActionBarItem {

	/** The types the screen adds with addActionBarItem; each is an image item with its own icon. */
	public enum Type {
		/**
		 * This stub has only these four types, while the GreenDroid library's ActionBarItem.Type
		 * has many more, such as Search, Share and Refresh.
		 */
		Compose, Star, Export, List
	}

	/** Set by the bar that makes the item. */
	Context context;

	private Drawable drawable;

	private ImageButton view;

	public ActionBarItem setDrawable(int drawableId) {
		return setDrawable(context.getDrawable(drawableId));
	}

	public ActionBarItem setDrawable(Drawable drawable) {
		this.drawable = drawable;
		if (view != null)
			view.setImageDrawable(drawable);
		return this;
	}

	/**
	 * The item's view, made on first use.
	 */
	public View getItemView() {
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
