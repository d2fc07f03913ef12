package start;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs in a list and never adds their indicators to the
 * TabWidget, as a phone does. These shadows declare no method, so TabHost and its TabSpec run
 * their real code.
 * Named in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/**
	 * An empty shadow for TabSpec as well, so its real methods run alongside TabHost's.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
