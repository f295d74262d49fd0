// Stand-in for the quick action listener of the obfuscated GreenDroid library (not its code).
package greendroid.widget;

public interface d {

	/** Called with the position of the action that was tapped. */
	void a(int position);
}
