package app.settings2;

import ab.a_2;
import locations.WebLocation;
import java.util.List;

class TagListTypeTokenJ extends a_2<List<WebLocation>> {
	public TagListTypeTokenJ() {
	}
}
