/*
 * Gives Gson the full generic type List<StreamSource> for deserializing lists.
 */
package se.elvinix.tvlibrary.core.ui;

import java.util.List;

import app.iptv.model.StreamSource;

class ChannelListTypeToken extends com.google.gson.reflect.TypeToken<List<StreamSource>> {
    public ChannelListTypeToken() {}
}
