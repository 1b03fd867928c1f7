package app.settings2;

import ab.a_2;
import locations.NetworkLocation;
import java.util.List;

class PhraseListTypeTokenH extends a_2<List<NetworkLocation>> {
	public PhraseListTypeTokenH() {
	}
}
