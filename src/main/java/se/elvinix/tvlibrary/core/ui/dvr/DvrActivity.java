package se.elvinix.tvlibrary.core.ui.dvr;

import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.catalog.provider.ChannelItem;
import app.catalog.provider.ContentItem;
import app.catalog.provider.RecordingSchedule;
import app.catalog.provider.RecordingTimer;
import app.catalog.provider.TvRepository;
import app.contenturi.ScheduleContract;
import app.dvr.AddTimerCardPresenter;
import app.dvr.ItemComparator;
import app.dvr.GridClockRunner;
import app.dvr.PayloadRow;
import app.dvr.RecordingCardPresenter;
import app.dvr.RecordingComparator;
import app.dvr.RecordingOrderComparator;
import app.dvr.ScheduledRunner;
import app.dvr.TimerCardPresenter;
import app.settings.KeyNavigationActivity;
import app.ui.HeaderItem;
import dvr.ScheduleRecordingItem;
import se.elvinix.tvlibrary.core.ui.view.ItemList;
import se.elvinix.tvlibrary.core.ui.view.NavigationFragment;
import se.quanotec.sparkle.R;

/**
 * DVR browser: a list of categories (recordings, series schedules, timers) and a grid with the
 * items of the selected category. Extra "sync_internal" is passed on to every screen it opens.
 */
public class DvrActivity extends KeyNavigationActivity {
    public static final long CATEGORY_RECORDINGS = 1;
    public static final long CATEGORY_SCHEDULES = 2;
    public static final long CATEGORY_TIMERS = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dvr_browse);
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putInt("sync_internal", getIntent().getIntExtra("sync_internal", 0));
            Fragment fragment = new DvrFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.dvr_browse_container, fragment, null).commit();
        }
    }

    /** The browser as NavigationFragment opens it inside the main screen. */
    public static class DvrFragment extends CategoryFragment {
    }

    /** Category list on the left, the selected category's items beside it. */
    public static class CategoryFragment extends BrowseFragment {
        public static final GenreMap genreIds = new GenreMap();

        public int syncInternal;
        public ItemList categoriesList;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            syncInternal = getArguments() != null ? getArguments().getInt("sync_internal", 0) : 0;
        }

        @Override
        public List<Integer> getNavigationIds() {
            return Arrays.asList(R.id.dvr_categories, R.id.dvr_items_container);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = super.onCreateView(inflater, container, savedInstanceState);
            inflater.inflate(R.layout.dvr_navigation, (ViewGroup) root.findViewById(R.id.navigation_container));

            genreIds.clear();
            genreIds.put(CATEGORY_RECORDINGS, getString(R.string.dvr_category_recordings));
            genreIds.put(CATEGORY_SCHEDULES, getString(R.string.dvr_category_schedules));
            genreIds.put(CATEGORY_TIMERS, getString(R.string.dvr_category_timers));

            ArrayList<Object> headers = new ArrayList<>();
            for (Long id : genreIds.keySet()) {
                headers.add(new HeaderItem(genreIds.get(id), id));
            }
            ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
            presenterSelector.addClassPresenter(HeaderItem.class, new app.ui.NavigationHeaderPresenter());
            categoriesList = (ItemList) root.findViewById(R.id.dvr_categories);
            categoriesList.setPresenterSelector(presenterSelector);
            DvrItemListListener listener = new DvrItemListListener(this);
            categoriesList.setItemListener(listener);
            categoriesList.setItems(headers);
            // The first category's items show until another category is selected.
            if (savedInstanceState == null)
                listener.onItemSelect(0, headers.get(0));
            return root;
        }
    }

    /** Holds the grid fragments of the browser; CategoryFragment is the one in use. */
    public abstract static class BrowseFragment extends NavigationFragment {
        /** Maps category ids to their titles, in list order. */
        public static final class GenreMap extends LongStringMap {
        }

        /**
         * Grid of DVR items. The presenters and comparators of app.dvr read its maps and adapter.
         */
        public static class ItemsFragment extends VerticalGridSupportFragment implements TvRepository.ProgramListener, TvRepository.TimerListener {
            public interface ItemChangeListener {
                void onItemChanged(Object item);
            }

            public int syncInternal;
            public ArrayObjectAdapter adapter;
            public int selectedPosition = -1;
            public final ArrayList<ItemChangeListener> listeners = new ArrayList<>();
            public ItemChangeListener itemChangeListener;
            public final HashMap<String, ChannelItem> seriesPrograms = new HashMap<>();
            public final HashMap<String, RecordingTimer> seriesRecordings = new HashMap<>();
            public TvRepository repository;
            public long categoryId;

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                syncInternal = getArguments().getInt("sync_internal", 0);
                categoryId = getArguments().getLong("category_id", CATEGORY_RECORDINGS);

                VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
                gridPresenter.setNumberOfColumns(4);
                setGridPresenter(gridPresenter);

                ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
                presenterSelector.addClassPresenter(ChannelItem.class, new RecordingCardPresenter(syncInternal));
                presenterSelector.addClassPresenter(RecordingTimer.class, new app.dvr.RecordingPresenter(syncInternal));
                presenterSelector.addClassPresenter(RecordingSchedule.class, new TimerCardPresenter(requireActivity(), syncInternal));
                presenterSelector.addClassPresenter(ScheduleRecordingItem.class, new AddTimerCardPresenter());
                adapter = new ArrayObjectAdapter(presenterSelector);
                setAdapter(adapter);
                setOnItemViewClickedListener(new DvrClickListener(this));
                setOnItemViewSelectedListener(new DvrSelectionListener(this));

                repository = new TvRepository(requireActivity());
                reload();
                repository.addProgramListener(this);
                repository.addTimerListener(this);
                repository.registerObservers();
            }

            @Override
            public void onDestroy() {
                if (repository != null) {
                    repository.removeProgramListener(this);
                    repository.removeTimerListener(this);
                    repository.unregisterObservers();
                    repository = null;
                }
                super.onDestroy();
            }

            /** Fills the grid with the items of this fragment's category. */
            public void reload() {
                ArrayList<Object> items = new ArrayList<>();
                ArrayList<ChannelItem> recordings = repository.getAllPrograms();
                ArrayList<RecordingTimer> timers = repository.getAllTimers();
                if (categoryId == CATEGORY_SCHEDULES) {
                    seriesPrograms.clear();
                    seriesRecordings.clear();
                    for (Object schedule : repository.loadSchedules(true, ScheduleContract.scheduleUri)) {
                        String scheduleId = ((RecordingSchedule) schedule).scheduleId;
                        items.add(schedule);
                        // The newest recording and the next active timer of each series.
                        for (ChannelItem recording : recordings) {
                            ChannelItem known = seriesPrograms.get(scheduleId);
                            if (scheduleId != null && scheduleId.equals(recording.intentUri) && (known == null || known.sortKey == null || (recording.sortKey != null && recording.sortKey > known.sortKey)))
                                seriesPrograms.put(scheduleId, recording);
                        }
                        for (RecordingTimer timer : timers) {
                            RecordingTimer known = seriesRecordings.get(scheduleId);
                            if (scheduleId != null && scheduleId.equals(timer.scheduleId) && timer.isActive != null && timer.isActive == 1 && (known == null || timer.startTime < known.startTime))
                                seriesRecordings.put(scheduleId, timer);
                        }
                    }
                    items.sort(new RecordingComparator(this));
                    items.add(new ScheduleRecordingItem());
                } else if (categoryId == CATEGORY_TIMERS) {
                    for (RecordingTimer timer : timers) {
                        if (timer.isActive != null && timer.isActive == 1)
                            items.add(timer);
                    }
                    items.sort(new ItemComparator(0));
                } else {
                    items.addAll(recordings);
                    items.sort(new RecordingOrderComparator(this));
                }
                adapter.setItems(items, null);
                new Handler().post(new GridClockRunner(0, this));
                new Handler().post(new ScheduledRunner(0, this));
            }

            @Override
            public void onProgramsAdded(ChannelItem... programs) {
                reload();
            }

            @Override
            public void onProgramsUpdated(ChannelItem... programs) {
                reload();
            }

            @Override
            public void onProgramsRemoved(ChannelItem... programs) {
                reload();
            }

            @Override
            public void onTimersAdded(RecordingTimer... timers) {
                reload();
            }

            @Override
            public void onTimersUpdated(RecordingTimer... timers) {
                reload();
            }

            @Override
            public void onTimersRemoved(RecordingTimer... timers) {
                reload();
            }
        }

        /** The grid put into dvr_items_container for the selected category. */
        public static class CategoryContentFragment extends ItemsFragment {
            public DvrItemListHolder listenerHolder;
        }
    }

    /** Shows the artwork of the item the details screen is about. */
    public static class BackgroundFragment extends Fragment {
        public ImageView imageView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.dvr_background, container, false);
            imageView = (ImageView) root.findViewById(R.id.dvr_background_image);
            return root;
        }

        public void setItem(Object item) {
            String uri = null;
            if (item instanceof ChannelItem)
                uri = ((ChannelItem) item).posterArtUri != null ? ((ChannelItem) item).posterArtUri : ((ChannelItem) item).thumbnailUri;
            else if (item instanceof ContentItem)
                uri = ((ContentItem) item).posterArtUri;
            else if (item instanceof RecordingTimer)
                uri = ((RecordingTimer) item).thumbnailUri;
            else if (item instanceof RecordingSchedule)
                uri = ((RecordingSchedule) item).thumbnailUri;
            if (imageView == null)
                return;
            if (uri == null)
                imageView.setImageDrawable(null);
            else
                Glide.with(this).load(uri).into(imageView);
        }

        public void updateBackground(Object item) {
            setItem(item);
        }

        public void setSchedule(Object schedule) {
            setItem(schedule);
        }

        public void updateRecording(Object recording) {
            setItem(recording);
        }
    }

    /**
     * Details pane of one DVR item: a PayloadRow shown by createPresenter's presenter, then any
     * list rows a subclass adds to adapter. Argument "type" is the presenter's display mode.
     */
    public abstract static class HeaderFragment extends DetailsFragment {
    }

    /** Base of HeaderFragment. */
    public abstract static class DetailsFragment extends RowsSupportFragment {
        public ArrayObjectAdapter adapter;

        public abstract DvrDetailsPresenter createPresenter(int displayMode);

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
            presenterSelector.addClassPresenter(PayloadRow.class, createPresenter(getArguments().getInt("type", 0)));
            presenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());
            adapter = new ArrayObjectAdapter(presenterSelector);
            setAdapter(adapter);
        }

        public void setClickListener(androidx.leanback.widget.BaseOnItemViewClickedListener listener) {
            setOnItemViewClickedListener(listener);
        }

        /** Puts item into the details row, the first row. */
        public void setItem(Object item) {
            if (adapter == null || item == null)
                return;
            if (adapter.size() > 0 && adapter.get(0) instanceof PayloadRow)
                adapter.replace(0, new PayloadRow(item));
            else
                adapter.add(0, new PayloadRow(item));
        }

        public void updateDetails(Object item) {
            setItem(item);
        }

        public void refreshDetails(Object item) {
            setItem(item);
        }

        public void setSchedule(Object schedule) {
            setItem(schedule);
        }

        public void updateRecording(Object recording) {
            setItem(recording);
        }

        public void updateProgram(Object program) {
            setItem(program);
        }
    }

    /** Binds title, time and description of the payload; subclasses add the action buttons. */
    public static class RecordingPresenter extends DvrDetailsPresenter {
        public RecordingPresenter(int displayMode) {
            super(displayMode);
        }

        @Override
        public void onBindRowViewHolder(RowPresenter.ViewHolder vh, Object item) {
            super.onBindRowViewHolder(vh, item);
            DvrDetailsViewHolder holder = (DvrDetailsViewHolder) vh;
            Object payload = ((PayloadRow) item).payload;
            String title = null;
            String description = null;
            Long start = null;
            Long end = null;
            if (payload instanceof ChannelItem) {
                // A recording row (RecordingMapper): its title in description, the episode in
                // thumbnailUri, the description in country, start and end in sortKey and
                // lastPlaybackPosition.
                ChannelItem recording = (ChannelItem) payload;
                title = recording.thumbnailUri != null ? recording.description + " - " + recording.thumbnailUri : recording.description;
                description = recording.country;
                start = recording.sortKey;
                end = recording.lastPlaybackPosition;
            } else if (payload instanceof ContentItem) {
                ContentItem program = (ContentItem) payload;
                title = program.title;
                description = program.description;
                start = program.sortKey;
                end = program.durationMillis;
            } else if (payload instanceof RecordingTimer) {
                RecordingTimer timer = (RecordingTimer) payload;
                title = timer.episodeTitle != null ? timer.title + " - " + timer.episodeTitle : timer.title;
                description = timer.description;
                start = timer.startTime;
                end = timer.startTime != null && timer.duration != null ? timer.startTime + timer.duration : null;
            } else if (payload instanceof RecordingSchedule) {
                RecordingSchedule schedule = (RecordingSchedule) payload;
                title = schedule.title;
                description = schedule.description;
            }
            holder.titleView.setText(title);
            holder.descriptionView.setText(description);
            holder.detailsView.setText(start != null && end != null
                    ? DateUtils.formatDateRange(holder.view.getContext(), start, end, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY)
                    : null);
            holder.progressView.setVisibility(View.GONE);
            holder.action1Button.setVisibility(View.GONE);
            holder.action2Button.setVisibility(View.GONE);
            holder.action3Button.setVisibility(View.GONE);
        }
    }
}
