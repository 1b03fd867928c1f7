package app.settings2;

import ab.a_2;
import java.util.List;

class StringListTypeToken extends a_2<List<String>> {
	public StringListTypeToken() {
	}
}
