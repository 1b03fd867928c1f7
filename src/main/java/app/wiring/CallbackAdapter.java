/*
 * Lets one object serve several callback interfaces, each method casting target to the type that
 * callback needs. The kind field picks the branch in d and g. In d, kind 0 reads a
 * FunctionsClient's context and any other kind counts down a CountDownLatch. In g, kind 2 reacts
 * to a channel change in a ProgramGuideManager and any other kind updates a series list after a
 * series changes. The other methods ignore kind, so each interface use must come with a target of
 * the matching type.
 */
package app.wiring;

import app.callbacks.VodRefreshRunnable;
import app.catalog.provider.Series;
import app.catalog.provider.SeriesCategory;
import app.catalog.provider.TvRepository;
import app.catalog.query.SeriesSelection;
import app.epg.ProgramGuideManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import m8.i0_2;
import m8.j0_2;
import m8.n0_2;
import m8.o0_2;
import m8.t0;
import se.elvinix.tvlibrary.core.ui.vod.SeriesDetailsActivity;
import se.elvinix.tvlibrary.core.ui.vod.SeriesFragment;
import se.quanotec.sparkle.epg.ChannelsToCategoryActivity;
import v1.w0_2;

public final class CallbackAdapter implements
    k8.a_2,
    androidx.lifecycle.r_2,
    androidx.media3.datasource.a_2.a_3,
    l8.e_2,
    o0_2.b_2,
    q1.p_2.a_2 {
  public final Object target;
  public final int kind;

  public CallbackAdapter(final int kind, final Object target) {
    this.kind = kind;
    this.target = target;
  }

  /**
   * Both branches ignore the task; the latch branch releases one count and returns null.
   */
  @Override
  public Object d(final k8.i_2 task) {
    switch(kind) {
      case 0:
        return ((FunctionsClient)target).contextProvider.getContext();
      default: {
        ((CountDownLatch)target).countDown();
        return null;
      }
    }
  }

  /**
   * Null stays null, and an item becomes null when bit 1024 of config.b is set and q1.g_2.f
   * accepts item.g; otherwise it passes unchanged. Example: b = 1025 has that bit set, while b = 1
   * does not.
   */
  @Override
  public Object apply(final Object arg) {
    final n3.g_2 config = (n3.g_2)target;
    n3.l_2 item = (n3.l_2)arg;
    if(item == null) {
      config.getClass();
      item = null;
    }
    else if((config.b & 1024) != 0 && q1.g_2.f(item.g)) {
      item = null;
    }
    return item;
  }

  @Override
  public void b(final Object listener) {
    final w0_2 info = (w0_2)target;
    ((n1.u_2.b_2)listener).z(info.n);
  }

  @Override
  public Object c(final Object key, final Object values) {
    final t0 multimap = (t0)target;
    final List list = (List)values;
    final n0_2 transformer = multimap.x;
    return i0_2.b(list, new j0_2(transformer, key));
  }

  @Override
  public void g(final Object arg) {
    final int currentKind = kind;
    final Object obj = target;
    switch(currentKind) {
      case 2: {
        ProgramGuideManager manager = (ProgramGuideManager)obj;
        ChannelsToCategoryActivity.ChannelsFragment.ChangeEvent event = (ChannelsToCategoryActivity.ChannelsFragment.ChangeEvent)arg;
        manager.getClass();
        if(event != null) {
          long channelId = event.channelId;
          // Long.valueOf(...).equals compares by value, so a null selected or editing id never
          // matches; a change to channel 7 reloads only when channel 7 is selected or being
          // edited.
          if((Long.valueOf(channelId).equals(manager.getSelectedId())) || (Long.valueOf(channelId).equals(manager.getEditingId()))) {
            manager.reload();
            manager.refresh();
            manager.setSelected(null);
          }
        }
        return;
      }
      default: {
        SeriesFragment.VodLoadTask adapter = (SeriesFragment.VodLoadTask)obj;
        SeriesDetailsActivity.SeriesDetailsFragment.SeriesHolder holder = (SeriesDetailsActivity.SeriesDetailsFragment.SeriesHolder)arg;
        if(holder != null) {
          Series series = holder.series;
          int index = 0;
          // Without a category filter the series is only updated where it is shown
          if(!adapter.filterActive && adapter.categoryId == null) {
            // Stops at the first shown position with the same id, replaces the matching entry in
            // that position's group list and reports position as one changed item. It returns
            // after that position even when no entry matches.
            for(int position = 0; position < adapter.k(); position++) {
              if((Series)adapter.a(position) != null && ((Series)adapter.a(position)).id.equals(series.id)) {
                Integer groupKey = adapter.getGroupKey(position);
                if(adapter.groupItems.get(groupKey) != null) {
                  List items = (List)adapter.groupItems.get(groupKey);
                  for(; index < items.size(); index++) {
                    if(((Series)items.get(index)).id.equals(series.id)) {
                      items.set(index, series);
                      adapter.b(position, 1);
                      return;
                    }
                  }
                  return;
                }
                return;
              }
            }
            return;
          }
          // Category handling runs only when groupItems has the null-keyed group and groupLoaders
          // maps null to null; in any other state the list stays as it is.
          if(adapter.groupItems.containsKey(null) && adapter.groupLoaders.containsKey(null) && adapter.groupLoaders.get(null) == null) {
            SeriesCategory category = adapter.category;
            String categoryKey;
            if(category != null) {
              categoryKey = category.key;
            }
            else {
              categoryKey = null;
            }
            // A categoryId overrides the adapter's category key; if the repository has no category
            // for that id, nothing changes.
            Long categoryId = adapter.categoryId;
            if(categoryId != null) {
              SeriesCategory selectedCategory = adapter.repository.getSeriesCategory(categoryId);
              if(selectedCategory == null) {
                return;
              }
              categoryKey = selectedCategory.key;
            }

            String[] keys = series.categoryKeys;
            if(keys != null && Arrays.asList(keys).contains(categoryKey)) {
              int position = 0;
              while(position < adapter.k()) {
                // Skips empty slots, ids of 0 or less and other series, so position ends at the
                // first match or equal to k().
                if((Series)adapter.a(position) == null || ((Series)adapter.a(position)).id <= 0L
                    || !((Series)adapter.a(position)).id.equals(series.id)) {
                  position++;
                  continue;
                }
                // In this category the series moves to the front when it heads the query result
                if(position > 0 && "b0ba1bd1-de0f-485f-b968-b9146328e96e".equals(categoryKey)) {
                  TvRepository repository = adapter.repository;
                  Integer sourceId = adapter.sourceId;
                  // The query is limited to the adapter's source when one is set, plus its filter
                  // and categoryId; the series is promoted only if it comes first in that result.
                  ArrayList results = repository.querySeries(SeriesSelection.build(sourceId != null ? new Integer[]{sourceId} : null,
                      null, adapter.queryFilter, Boolean.TRUE, adapter.categoryId, null, null, null));
                  if(!results.isEmpty() && ((Series)results.get(0)).id.equals(series.id)) {
                    Integer groupKey = adapter.getGroupKey(position);
                    if(adapter.groupItems.get(groupKey) != null) {
                      List items = (List)adapter.groupItems.get(groupKey);
                      for(int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
                        if(((Series)items.get(itemIndex)).id.equals(series.id)) {
                          // Removal and reinsertion at index 0 happen under the adapter's lock, so
                          // code synchronizing on it never sees the entry missing.
                          synchronized(adapter) {
                            items.remove(itemIndex);
                            items.add(0, series);
                          }
                          // The move from position to 0 is reported through s.b, then position 0
                          // through b as one changed item.
                          adapter.s.b(position, 0);
                          adapter.b(0, 1);
                          break;
                        }
                      }
                    }
                  }
                }
                // Any match, promoted or not, ends the scan, so the insertion below runs only when
                // no match was found.
                break;
              }
              // Not shown yet: insert at the top
              if(position == adapter.k()) {
                synchronized(adapter) {
                  ((List)adapter.groupItems.get(null)).add(0, series);
                }
                // Reported through s.d as one item at position 0; the method returns before the
                // empty-list check.
                adapter.s.d(0, 1);
                return;
              }
            }

            // No longer in the category: remove it
            String[] currentKeys = series.categoryKeys;
            // index is still 0 here, because the earlier scan belongs to the branch that always
            // returns. Only the first shown entry with the series id is removed, and it is
            // reported through c as one removed item.
            if(currentKeys == null || !Arrays.asList(currentKeys).contains(categoryKey)) {
              for(; index < adapter.k(); index++) {
                if((Series)adapter.a(index) != null && ((Series)adapter.a(index)).id.equals(series.id)) {
                  synchronized(adapter) {
                    ((List)adapter.groupItems.get(null)).remove((Series)adapter.a(index));
                  }
                  adapter.c(index, 1);
                  break;
                }
              }
            }

            // An empty list, which the promotion path can also reach, posts a VodRefreshRunnable
            // of kind 4 to the adapter's handler instead of refreshing inline.
            if(adapter.k() == 0) {
              adapter.handler.post(new VodRefreshRunnable(4, adapter));
            }
          }
        }
        return;
      }
    }
  }

  @Override
  public androidx.media3.datasource.a_2 a() {
    return ((b2.j_2)this.target).a();
  }

  /**
   * Sets kind to 0, so d on this adapter returns the client's context.
   */
  public CallbackAdapter(final FunctionsClient target, final TimeoutConfig options) {
    this.kind = 0;
    this.target = target;
  }
}
