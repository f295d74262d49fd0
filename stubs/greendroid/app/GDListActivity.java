// Stand-in for the list activity of the GreenDroid library (not its code): a list under
// the action bar.
package greendroid.app;

import android.widget.ListAdapter;
import android.widget.ListView;

public class GDListActivity extends GDActivity {

	/**
	 * The list: the content's @android:id/list if it has one (a layout set with setContentView),
	 * else a list made here and put under the bar.
	 */
	public ListView getListView() {
		ListView list = (ListView) findViewById(android.R.id.list);
		if (list == null) {
			list = new ListView(this);
			list.setId(android.R.id.list);
			setActionBarContentView(list);
		}
		return list;
	}

	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}
}
