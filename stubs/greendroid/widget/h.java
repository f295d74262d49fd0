// Stand-in for the item types of the obfuscated GreenDroid library's action bar (not its code); each
// type is an image item with its own icon.
package greendroid.widget;

public enum h {
	Compose, Star, Export, List
}
