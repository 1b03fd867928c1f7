package app.settings2;

import ab.a_2;
import app.catalog.provider.Reminder;
import java.util.List;

class RatingListTypeToken extends a_2<List<Reminder>> {
	public RatingListTypeToken() {
	}
}
