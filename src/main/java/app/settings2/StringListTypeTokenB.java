package app.settings2;

import ab.a_2;
import java.util.List;

class StringListTypeTokenB extends a_2<List<String>> {
	public StringListTypeTokenB() {
	}
}
