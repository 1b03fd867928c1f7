/*
 * Global search screen whose fragment turns activity results into channel actions. The result
 * callback recovers a channel id from dialog_content or channel_id, loads the channel, and
 * dispatches on the result action. Favourite, category and manage actions go through
 * DeviceUtils.requirePlusFeature. The category_selected and category_selected_manage results carry
 * a category URI as data and either add the channel to that category and refresh its search tile,
 * or open ChannelsToCategoryActivity through the same launcher. onCreate also subscribes to the
 * shared change stream of ChannelsToCategoryActivity.
 */
package se.quanotec.sparkle;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.lifecycle.MutableLiveData;

import app.catalog.provider.Channel;
import app.catalog.provider.ChannelEntry;
import app.db.ChannelContract;
import app.epg.FavoriteToggleAction;
import app.epg.MultiTaskHandler;
import app.epg.SearchCategoryAction;
import app.epg.SearchChannelAction;
import app.settings2.DeviceUtils;

import java.util.Arrays;
import java.util.Objects;

import se.elvinix.tvlibrary.core.data.ContentHelper;
import se.elvinix.tvlibrary.core.ui.GlobalSearchActivity;
import se.elvinix.tvlibrary.core.ui.multiview.ChannelPresenter;
import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.epg.ChannelsToCategoryActivity;

@SuppressWarnings("Convert2Diamond")
public class SearchActivity extends GlobalSearchActivity
{
	@Override
	public GlobalSearchFragment newSearchFragment()
	{
		return new SearchFragment();
	}

	public static class SearchFragment extends GlobalSearchFragment
	{
		/** Read by SearchUpdateTask (an index default). */
		public static final int defaultValue = 0;

		public final Handler mainHandler = new Handler(Looper.getMainLooper());

		/**
		 * Registered in the constructor, before the fragment is created, as the result API
		 * requires; openCategoryPicker launches through it, so the picker's results come back into
		 * the same dispatch.
		 */
		public final ActivityResultLauncher<Intent> resultLauncher;

		public SearchFragment()
		{
			super();

			StartActivityForResult contract = new StartActivityForResult();
			resultLauncher = registerForActivityResult(contract, o ->
			{
				ActivityResult result = o;
				if (result == null)
					return;

				Intent resultIntent = result.getData();
				if (resultIntent == null || result.getResultCode() != Activity.RESULT_OK)
					return;

				// dialog_content wins when it is non-zero, otherwise channel_id is used;
				// dialog_content 0 with channel_id 42 gives 42. An id of 0 or less loads no
				// channel, and the result is ignored.
				long channelId = resultIntent.getLongExtra("dialog_content", 0) != 0 ?
						resultIntent.getLongExtra("dialog_content", 0) : resultIntent.getLongExtra("channel_id", 0);
				Channel channel = channelId > 0 ?
						searchRepository.getChannelInfo(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channelId)) : null;
				if (channel != null)
				{
					// Only the action strings below are handled; any other action with a valid
					// channel does nothing.
					if ("add_favorite".equals(resultIntent.getAction()))
					{
						// Favourite toggles pass 16 and the category and manage actions pass 32 to
						// requirePlusFeature, each with an action object for this channel.
						DeviceUtils.requirePlusFeature(requireActivity(), getParentFragmentManager(), 16,
								new FavoriteToggleAction(SearchFragment.this, channel, true));
					}
					else if ("remove_favorite".equals(resultIntent.getAction()))
					{
						DeviceUtils.requirePlusFeature(requireActivity(), getParentFragmentManager(), 16,
								new FavoriteToggleAction(SearchFragment.this, channel, false));
					}
					else if ("add_category".equals(resultIntent.getAction()))
					{
						DeviceUtils.requirePlusFeature(requireActivity(), getParentFragmentManager(), 32,
								new SearchCategoryAction(SearchFragment.this, channel, "category_selected"));
					}
					else if ("manage_favorite_channels".equals(resultIntent.getAction()))
					{
						DeviceUtils.requirePlusFeature(requireActivity(), getParentFragmentManager(), 32,
								new SearchChannelAction(SearchFragment.this, channel));
					}
					else if ("manage_category_channels".equals(resultIntent.getAction()))
					{
						DeviceUtils.requirePlusFeature(requireActivity(), getParentFragmentManager(), 32,
								new SearchCategoryAction(SearchFragment.this, channel, "category_selected_manage"));
					}
					else if ("category_selected".equals(resultIntent.getAction()))
					{
						// Add the current channel to the supplied category

						Uri categoryUri = resultIntent.getData();
						if (categoryUri == null)
							return;

						// Besides needing a category URI, editing needs a passed purchase check; a
						// failed check returns before any category update.
						if (!DeviceUtils.checkPurchase(requireActivity(), syncInternal,
								LibUtils.getInstance().getPurchaseState(),
								getString(R.string.notification_purchase_editing)))
							return;

						ChannelEntry categoryChannel = searchRepository.getChannel(categoryUri);
						// The message and tile refresh happen only when updateChannelCategories
						// returns a non-empty list; otherwise the UI is left as it is.
						if (categoryChannel != null && ContentHelper.updateChannelCategories(requireActivity(), Arrays.asList(channel),
								categoryChannel, true).size() > 0)
						{
							DeviceUtils.showMessage(requireActivity(), getString(R.string.notification_channel_added), null);
							refreshChannelItem(channel);
						}
					}
					else if ("category_selected_manage".equals(resultIntent.getAction()))
					{
						Uri categoryUri = resultIntent.getData();
						if (categoryUri == null)
							return;

						ChannelEntry categoryChannel = searchRepository.getChannel(categoryUri);
						// Unlike category_selected, this path runs no purchase check before
						// opening the picker.
						if (categoryChannel != null)
							openCategoryPicker(channel, categoryChannel);
					}
				}
			});
		}

		@Override
		public ChannelPresenter createMultiView(FragmentActivity fragmentManager, int syncInternal)
		{
			return new SearchResultPresenter(this, fragmentManager, syncInternal);
		}

		public void openCategoryPicker(Channel channel, ChannelEntry category)
		{
			// Without a previous search query nothing opens, since lastQuery is passed as
			// selection_query.
			if (TextUtils.isEmpty(lastQuery))
				return;

			Intent intent = new Intent(requireActivity(), ChannelsToCategoryActivity.class);

			intent.putExtra("sync_internal", syncInternal);
			intent.putExtra("channel_id", channel.id);
			intent.putExtra("category_id", category.id);
			intent.putExtra("selection_query", lastQuery);
			resultLauncher.launch(intent);
		}

		/**
		 * Scans each ListRow backed by an ArrayObjectAdapter for the first Channel whose id equals
		 * the given one, replaces it with freshly loaded info and stops. Other row types and
		 * non-Channel items are skipped, and nothing changes if the channel is not shown.
		 */
		public void refreshChannelItem(Channel channel)
		{
			Long channelId = channel.id;

			for (int i = 0; i < rowsAdapter.size(); i++)
			{
				if (!(rowsAdapter.get(i) instanceof ListRow))
					continue;

				if (!(((ListRow)rowsAdapter.get(i)).getAdapter() instanceof ArrayObjectAdapter))
					continue;

				ArrayObjectAdapter adapter = (ArrayObjectAdapter) ((ListRow)rowsAdapter.get(i)).getAdapter();
				for (int j = 0; j < adapter.size(); j++)
				{
					if (!(adapter.get(j) instanceof Channel))
						continue;

					if (Objects.equals(((Channel)adapter.get(j)).id, channelId))
					{
						adapter.replace(j, searchRepository.getChannelInfoById(channelId));
						return;
					}
				}
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			// Observe channel updates from the category editor
			MutableLiveData liveData = ChannelsToCategoryActivity.ChannelUpdates.getInstance().changes;
			// Only when no observer is active is a leftover non-null value reset with
			// postValue(null) before this fragment subscribes.
			if (!liveData.hasActiveObservers())
				if (liveData.getValue() != null)
					liveData.postValue(null);
			// observe(this, ...) ties the MultiTaskHandler to this fragment's lifecycle, so it
			// stops receiving changes when the fragment is destroyed.
			liveData.observe(this, new MultiTaskHandler(1, this));
		}
	}
}
