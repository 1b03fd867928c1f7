/*
 * Gives each child thread its own HashMap copy of the parent's map, so later puts and removes on
 * either side stay separate; a null parent value stays null.
 */
package logging;

import java.util.HashMap;
import java.util.Map;

public final class MapInheritableThreadLocal extends InheritableThreadLocal {
	@Override
	public final Object childValue(Object parentValue) {
		Map map = (Map) parentValue;
		if (map == null) {
			return null;
		}
		return new HashMap<>(map);
	}
}
