package app.epg;

import android.content.Intent;

import app.catalog.provider.Channel;
import app.ui.PinDialogFragment;
import se.quanotec.sparkle.SearchActivity;
import se.quanotec.sparkle.epg.CategorySelectorActivity;

/**
 *  A channel category selection action.
 */
public final class SearchCategoryAction implements PinDialogFragment.PinResultListener
{
    public final SearchActivity.SearchFragment host;
    public final Channel channel;
    public final String resultAction;

    /**
     *  Creates a new category selection action.
     *
     * @param host The hosting fragment.
     * @param channel The impacted channel.
     * @param resultAction The result action.
     */
    public SearchCategoryAction(SearchActivity.SearchFragment host, Channel channel, String resultAction) {
        this.host = host;
        this.channel = channel;
        this.resultAction = resultAction;
    }

    /**
     *  Selects a new channel category.
     */
    @Override
    public final void onPinAccepted() {
        // Open the category picker
        Intent intent = new Intent(host.getActivity(), CategorySelectorActivity.class);
        // This runs only after the PIN is accepted. The picker receives the channel id and result
        // action, and its result returns through host.resultLauncher.
        intent.putExtra("channel_id", channel.id);
        intent.putExtra("result_action", resultAction);
        host.resultLauncher.launch(intent);
    }
}
