// Stand-in for a callback interface of the GreenDroid library (not its code); the
// stand-in itself never calls it.
package greendroid.widget;

public interface c {

	void a();
}
