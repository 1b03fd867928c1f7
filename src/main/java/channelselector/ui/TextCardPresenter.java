/*
 * Presents channel entries as text cards in a leanback row: the constructor builds one themed
 * context, each created view holder gets a new TextCardView on that context, and binding sets only
 * the card's title from the entry name.
 */
package channelselector.ui;

import android.view.ContextThemeWrapper;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.Presenter;

import app.catalog.provider.ChannelEntry;
import app.settings.TvSettings;

import se.quanotec.sparkle.R;

import ui.cards.TextCardView;

public final class TextCardPresenter extends Presenter {

    public final ContextThemeWrapper themedContext;

    public TextCardPresenter(FragmentActivity context) {
        int cardThemeResId = R.style.Theme_TvLibrary_TextCard;
        // Built once here, so TvSettings.applyTheme runs on the shared context before any card is
        // created from it.
        themedContext = new ContextThemeWrapper(context, cardThemeResId);
        TvSettings.applyTheme(themedContext);
    }

    @Override
    public final Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        TextCardView cardView = new TextCardView(themedContext);
        return new Presenter.ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        // Items that are not a ChannelEntry are skipped, so a reused card keeps its earlier title.
        if (item instanceof ChannelEntry) {

            ChannelEntry channel = (ChannelEntry) item;
            TextCardView itemCardView = (TextCardView) viewHolder.view;

            itemCardView.setTitleText(channel.name);
        }
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }
}
