// Stand-in for the plain image item of the obfuscated GreenDroid library's action bar (not its code).
package greendroid.widget;

public class f extends m {
}
