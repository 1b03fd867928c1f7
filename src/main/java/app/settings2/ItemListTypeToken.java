package app.settings2;

import ab.a_2;
import app.iptv.model.StreamSource;
import java.util.List;

class ItemListTypeToken extends a_2<List<StreamSource>> {
	public ItemListTypeToken() {
	}
}
