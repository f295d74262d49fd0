// Stand-in for the action bar activity of the GreenDroid library (not its code): the
// screen shows the bar on top and its content under it.
package greendroid.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import greendroid.R;
import greendroid.widget.ActionBar;
import greendroid.widget.NormalActionBarItem;
import greendroid.widget.ActionBarItem;

public class GDActivity extends Activity {

	/** The bar in use: the content's own bar, or the one made here. */
	private ActionBar bar;

	/** Where setActionBarContentView puts the content, when the bar was made here. */
	private FrameLayout content;

	/** How many items were added to the bar: the next item's position. */
	private int itemCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The bar is the only one: no native title or action bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * The bar, made with an empty content area under it if the screen has none yet.
	 */
	public ActionBar getGDActionBar() {
		if (bar == null)
			makeLayout();
		return bar;
	}

	/**
	 * Adds the item to the bar; a click calls onHandleActionBarItemClick(item, position), position
	 * being the order added.
	 */
	public void addActionBarItem(final ActionBarItem item) {
		final int position = itemCount++;
		View view = item.getItemView();
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onHandleActionBarItemClick(item, position);
			}
		});
		getGDActionBar().addView(view);
	}

	/**
	 * Adds an image item of the given type. The Export item's view has id btnPreviewButton.
	 */
	public ActionBarItem addActionBarItem(ActionBarItem.Type type) {
		ActionBarItem item = getGDActionBar().newActionBarItem(NormalActionBarItem.class);
		switch (type) {
		case Compose:
			item.setDrawable(R.drawable.gd_action_bar_compose);
			break;
		case Star:
			item.setDrawable(R.drawable.gd_action_bar_star);
			break;
		// The id btnPreviewButton on the Export item's view is set only in this stub; the
		// GreenDroid library gives no item view such an id.
		case Export:
			item.setDrawable(R.drawable.gd_action_bar_export);
			item.getItemView().setId(R.id.btnPreviewButton);
			break;
		case List:
			item.setDrawable(R.drawable.gd_action_bar_list);
			break;
		}
		addActionBarItem(item);
		return item;
	}

	/**
	 * Called when an added item is clicked; returns whether the click was handled.
	 */
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		return false;
	}

	/**
	 * Puts the layout under the bar.
	 */
	public void setActionBarContentView(int layoutId) {
		if (content == null)
			makeLayout();
		content.removeAllViews();
		getLayoutInflater().inflate(layoutId, content, true);
	}

	/**
	 * Puts the view under the bar.
	 */
	public void setActionBarContentView(View view) {
		if (content == null)
			makeLayout();
		content.removeAllViews();
		content.addView(view, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, new FrameLayout(this), false));
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, view.getLayoutParams() != null ? view.getLayoutParams()
				: new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * A view holding its own bar (id gd_action_bar) becomes the whole content and its bar is used;
	 * any other view goes under the bar.
	 */
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		View own = view.findViewById(R.id.gd_action_bar);
		if (own instanceof ActionBar) {
			super.setContentView(view, params);
			content = null;
			useBar((ActionBar) own);
		} else {
			if (content == null)
				makeLayout();
			content.removeAllViews();
			content.addView(view, params);
		}
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		if (bar != null)
			bar.setTitle(title);
	}

	private void makeLayout() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		ActionBar newBar = new ActionBar(this);
		newBar.setId(R.id.gd_action_bar);
		root.addView(newBar, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		content = new FrameLayout(this);
		root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		super.setContentView(root);
		useBar(newBar);
	}

	private void useBar(ActionBar newBar) {
		if (newBar != bar)
			itemCount = 0;
		bar = newBar;
		bar.setTitle(getTitle());
	}
}
