// Stand-in for the action bar view of the GreenDroid library (not its code): a row with
// the home button, the up icon, the title and the items the screen adds.
package greendroid.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import greendroid.R;

public class ActionBar extends LinearLayout {

	private TextView title;

	public ActionBar(Context context) {
		this(context, null);
	}

	/**
	 * Children declared in a layout are added after the ones made here, so they follow the title.
	 */
	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		if (getBackground() == null)
			setBackgroundColor(0xff33475f);
		if (getMinimumHeight() == 0)
			setMinimumHeight(dp(48));

		// The home button goes back to the launcher screen.
		ImageButton home = new ImageButton(context);
		home.setId(R.id.gd_action_bar_home_item);
		home.setImageResource(R.drawable.gd_action_bar_home);
		home.setBackgroundColor(Color.TRANSPARENT);
		home.setPadding(0, 0, 0, 0);
		home.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// A home click here starts the package's launch intent; in the GreenDroid library,
		// GDActivity instead starts the class from GDApplication.getHomeActivityClass() with
		// FLAG_ACTIVITY_CLEAR_TOP.
		home.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Context c = getContext();
				Intent intent = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
				if (intent != null) {
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					c.startActivity(intent);
				}
			}
		});
		addView(home, new LayoutParams(dp(48), LayoutParams.MATCH_PARENT));

		// The up icon has no image, and so takes no room, until a screen gives it one; it goes back.
		ImageButton up = new ImageButton(context);
		up.setId(R.id.gd_action_bar_up_icon);
		up.setBackgroundColor(Color.TRANSPARENT);
		up.setPadding(0, 0, 0, 0);
		up.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (getContext() instanceof Activity)
					((Activity) getContext()).onBackPressed();
			}
		});
		addView(up, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		title = new TextView(context);
		title.setTextColor(Color.WHITE);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setPadding(dp(8), 0, dp(8), 0);
		addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	/**
	 * Makes a new item of the given type for this bar; the screen adds it with its addActionBarItem.
	 */
	public ActionBarItem newActionBarItem(Class<? extends ActionBarItem> type) {
		try {
			ActionBarItem item = type.getDeclaredConstructor().newInstance();
			item.context = getContext();
			return item;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void setTitle(CharSequence text) {
		title.setText(text);
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}
}
