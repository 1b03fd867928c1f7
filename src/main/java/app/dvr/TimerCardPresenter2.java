/*
 * Binds recording timers to schedule cards showing a time range, title, duration in minutes and a
 * recording-state icon, and makes each card toggle its timer when clicked. A click deletes an
 * active recording or schedules an inactive one through a record source, after purchase and
 * permission checks, with an overlay fragment shown while the request runs. formatTime labels
 * times as today or tomorrow, otherwise as a full date and time.
 */
package app.dvr;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import ui.cards.ProgramCardView;
import app.catalog.provider.RecordingTimer;
import app.sourcefactory.ChannelKind;
import app.tvrating.TvRatingManager;
import app.settings.BaseActivity;
import app.settings.TvSettings;
import app.epg2.EpgSource;
import app.ui.BackStackTag;
import app.ui.FragmentTransactionAction;
import app.settings2.DeviceUtils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import se.elvinix.tvlibrary.core.ui.dvr.ScheduleTimersActivity;
import se.elvinix.tvlibrary.core.ui.dvr.ScheduleTimersResultCallback;
import se.elvinix.tvlibrary.core.ui.dvr.ScheduleTimersToggleCallback;
import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.R;

public final class TimerCardPresenter2 extends Presenter {

	public final ContextThemeWrapper themeContext;
	public final ScheduleTimersActivity.ScheduleTimersFragment fragment;

	public final TvSettings helper;

	public TimerCardPresenter2(androidx.fragment.app.FragmentActivity context, ScheduleTimersActivity.ScheduleTimersFragment fragment) {
		super();
		// The themed context is built once and reused for every card, string and drawable, so all
		// cards share one theme.
		themeContext = new ContextThemeWrapper(context, R.style.Theme_TvLibrary_DvrScheduleTimerCard);
		this.fragment = fragment;
		helper = new TvSettings(context);
		TvSettings.applyTheme(themeContext);
	}

	@Override
	public final void onBindViewHolder(ViewHolder vh, Object item) {
		if (!(item instanceof RecordingTimer)) {
			// If the object is not a RecordingTimer, do not proceed.
			return;
		}

		final RecordingTimer timer = (RecordingTimer) item;

		// isActive, duration and startTime are unboxed below, so each must be non-null.
		Integer isActive = timer.isActive;
		Long duration = timer.duration;
		Long episodeNumber = timer.episodeDisplayNumber;
		Long startTime = timer.startTime;
		Long seasonNumber = timer.seasonDisplayNumber;

		final boolean isBlocked = TvRatingManager.getInstance().isRatingBlocked(themeContext, timer.contentRating);

		// The episode title, when present, replaces the show title; season and episode numbers are
		// then added as ", {season label}2 {episode label}5", with the comma moving before the
		// episode part when no season is set.
		String title = timer.episodeTitle != null
				? timer.episodeTitle : timer.title;

		if (seasonNumber != null) {
			title = String.format(Locale.getDefault(), "%s, %s%d", title,
					themeContext.getString(R.string.recording_details_season),
					seasonNumber);
		}
		if (episodeNumber != null) {
			title = String.format(Locale.getDefault(), "%s%s %s%d", title,
					(seasonNumber != null) ? "" : ",",
					themeContext.getString(R.string.recording_details_episode),
					episodeNumber);
		}

		final ProgramCardView card = (ProgramCardView) vh.view;
		card.animateAlpha(helper.getTextScale());
		card.setTag(item);
		String time = formatTime(startTime);
		String startTimeDay = DeviceUtils.formatDayOfMonth(startTime);
		String endTimeDay = DeviceUtils.formatDayOfMonth(startTime + duration);
		String endTime;
		// The end shows only a clock time when it falls on the same day as the start; otherwise it
		// gets its own day label. A start today at 20:00 lasting 5,400,000 ms reads {today label},
		// 20:00-21:30.
		if (startTimeDay.equals(endTimeDay)) {
			endTime = DeviceUtils.formatTime(themeContext, (startTime + duration));
		} else {
			endTime = formatTime(startTime + duration);
		}
		card.setTime(time + "-" + endTime);
		card.setTitle(isBlocked ? themeContext.getString(R.string.epg_blocked_program) : title);
		// Integer division truncates: 5,400,000 ms gives 90 minutes and 89,999 ms gives 1.
		card.setDuration(String.format("%d minutes", duration / 1000 / 60));
		// An active timer whose start has passed shows the recording icon, an active future one
		// the timer icon, and an inactive one no icon.
		card.setImage(isActive == 1
				? startTime < System.currentTimeMillis()
				? themeContext.getDrawable(R.drawable.recording_icon)
				: themeContext.getDrawable(R.drawable.timer_icon)
				: null);
		card.setActive(isActive == 1);
		vh.view.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				final ScheduleTimersActivity.ScheduleTimersFragment fragment = TimerCardPresenter2.this.fragment;

				// Nothing happens unless the fragment exists and the purchase check passes; a null
				// record source or a refused permission request also ends the click silently.
				if (fragment != null && DeviceUtils.checkPurchase(fragment.requireActivity(), fragment.mSyncInternal, LibUtils.getInstance().a(),
						fragment.getString(R.string.notification_purchase_timers))) {
					final androidx.fragment.app.FragmentActivity activity = fragment.requireActivity();
					final EpgSource source = ChannelKind.createRecord(
							activity, new TvSettings(fragment.requireActivity()), null, timer.sourceId.intValue());

					if (source != null) {
						final androidx.fragment.app.FragmentActivity hostActivity = fragment.requireActivity();

						if (!(hostActivity instanceof BaseActivity)
								|| ((BaseActivity) hostActivity).requestPermissions(0)) {
							final androidx.fragment.app.FragmentManager fragmentManager = fragment.getParentFragmentManager();
							// The card is made unclickable and an overlay is added before the
							// request, so repeated clicks cannot start a second one; the callbacks
							// receive the view, fragment manager and overlay.
							v.setClickable(false);
							final BackStackTag progBar = new BackStackTag();
							// Add the overlay fragment on top of the content.
							FragmentTransactionAction.addFragment(fragmentManager, android.R.id.content, progBar, null, 1).commit();

							// timer.isActive is read again at click time, so the action follows
							// the timer's state as it is then.
							if (timer.isActive == 1) {
								source.deleteRecording(timer.timerId, timer.scheduleId, false,
										new ScheduleTimersToggleCallback(
												fragment, hostActivity, v, fragmentManager, progBar, timer));
							} else {
								// Scheduling needs the channel id looked up from the timer's
								// channel row, and its end time is start plus duration.
								String channelUrl = fragment.mScheduleManager.getChannelInfoById(timer.channelId).channelId;
								source.searchPrograms(channelUrl,
										timer.programId, timer.title, timer.description, timer.startTime,
										timer.startTime + timer.duration, null, timer.thumbnailUri,
										timer.contentRating, timer.episodeTitle, timer.seasonDisplayNumber,
										timer.episodeDisplayNumber,
										new ScheduleTimersResultCallback(
												fragment, hostActivity, v, fragmentManager, progBar, timer));
							}
						}
					}
				}
			}
		});
	}

	@Override
	public final ViewHolder onCreateViewHolder(ViewGroup parent) {
		ProgramCardView card = new ProgramCardView(themeContext, R.attr.baseCardViewStyle);
		card.setFocusable(true);
		card.setFocusableInTouchMode(true);
		LayoutInflater inflater = LayoutInflater.from(card.getContext());
		// The layout is inflated into the card itself, and its child views are stored in the
		// card's fields before any bind.
		inflater.inflate(R.layout.timer_card_view, card);
		card.mView = card.findViewById(R.id.container);
		card.mTimeText = card.findViewById(R.id.time);
		card.mTitleText = card.findViewById(R.id.title);
		card.mDurationText = card.findViewById(R.id.duration);
		card.mImageView = card.findViewById(R.id.image);
		card.animateAlpha(new TvSettings(themeContext).getTextScale());
		return new ViewHolder(card);
	}

	@Override
	public final void onUnbindViewHolder(ViewHolder vh) {
	}

	public final String formatTime(long dateTime) {
		long currentTime = System.currentTimeMillis();
		// Tomorrow is now plus 24 hours, and days are matched by comparing formatted day-of-month
		// strings.
		long tomorrowTime = currentTime + TimeUnit.DAYS.toMillis(1);
		String currentDay = DeviceUtils.formatDayOfMonth(currentTime);
		String tomorrowDay = DeviceUtils.formatDayOfMonth(tomorrowTime);
		String timerDay = DeviceUtils.formatDayOfMonth(dateTime);
		if (currentDay.equals(timerDay)) {
			return themeContext.getString(R.string.schedule_timers_time_today)
					+ ", " + DeviceUtils.formatTime(themeContext, dateTime);
		} else if (tomorrowDay.equals(timerDay)) {
			return themeContext.getString(R.string.schedule_timers_time_tomorrow)
					+ ", " + DeviceUtils.formatTime(themeContext, dateTime);
		} else {
			return DeviceUtils.formatDateTime(themeContext, dateTime);
		}
	}
}
