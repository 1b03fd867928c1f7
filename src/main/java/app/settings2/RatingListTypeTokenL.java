package app.settings2;

import ab.a_2;
import app.catalog.provider.Reminder;
import java.util.List;

class RatingListTypeTokenL extends a_2<List<Reminder>> {
	public RatingListTypeTokenL() {
	}
}
