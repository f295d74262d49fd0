// Stand-in for the quick action grid of the GreenDroid library (not its code): a dialog
// with a grid of icons and titles, placed under the anchor.
package greendroid.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

public class QuickActionGrid extends QuickActionWidget {

	public QuickActionGrid(Context context) {
		super(context);
	}

	@Override
	public void show(View anchor) {
		// The grid shows in a Dialog in this stub, while the GreenDroid library's quick action
		// widgets are popup windows.
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		GridView grid = new GridView(context);
		grid.setNumColumns(3);
		grid.setBackgroundColor(0xf0222222);
		grid.setAdapter(new BaseAdapter() {
			public int getCount() {
				return actions.size();
			}

			public Object getItem(int position) {
				return actions.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				QuickAction action = actions.get(position);
				TextView cell = new TextView(context);
				// A copy of the icon, so the same icon can also show elsewhere (e.g. in the bar).
				Drawable icon = action.mDrawable;
				if (icon != null && icon.getConstantState() != null)
					icon = icon.getConstantState().newDrawable(context.getResources());
				cell.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
				cell.setText(action.mTitle);
				cell.setTextColor(0xffffffff);
				cell.setGravity(Gravity.CENTER);
				cell.setPadding(8, 16, 8, 16);
				return cell;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap always dismisses the grid here; the GreenDroid library lets
				// setDismissOnClick turn that off.
				dialog.dismiss();
				onActionClicked(position);
			}
		});
		dialog.setContentView(grid);

		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (anchor != null) {
			int[] location = new int[2];
			anchor.getLocationOnScreen(location);
			WindowManager.LayoutParams params = window.getAttributes();
			params.gravity = Gravity.TOP;
			params.y = location[1] + anchor.getHeight();
			window.setAttributes(params);
		}
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
}
