// Stand-in for the plain image item of the GreenDroid library's action bar (not its code).
package greendroid.widget;

public class NormalActionBarItem extends ActionBarItem {
}
