package app.settings2;

import ab.a_2;
import locations.NetworkLocation;
import java.util.List;

class PhraseListTypeTokenI extends a_2<List<NetworkLocation>> {
	public PhraseListTypeTokenI() {
	}
}
