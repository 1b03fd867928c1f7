package app.settings2;

import ab.a_2;
import locations.WebLocation;
import java.util.List;

class TagListTypeTokenK extends a_2<List<WebLocation>> {
	public TagListTypeTokenK() {
	}
}
