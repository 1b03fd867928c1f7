/*
 * Groups unrelated callbacks behind one class: a JSON reader that builds a rollout assignment, a
 * mapper that turns stored work status rows into WorkStatus objects, a listener hook, an extractor
 * for the app's target SDK version, and two static helpers. The constructor used decides kind: 6
 * or 5 for the callback-taking constructors, and the given value otherwise. Only invoke reads
 * kind.
 */
package app.callbacks;

import analytics.ErrorListener;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.JsonReader;

import androidx.media3.exoplayer.drm.DrmSession;

import collections.CollectionUtils;

import func.Mapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import json.JsonCodec;

import libinfo.LibraryVersion;

import loading.LoadEventInfo;

import mediautil.ListenerRegistry;

import rollouts.RolloutAssignment;
import rollouts.RolloutVariant;

import work.WorkStatus;

import workdb.WorkRecord;

public final class ConfigParser implements Mapper, JsonCodec.ObjectReader, LibraryVersion.Extractor,
    ListenerRegistry.ChangeListener {
  public final int kind;
  
  public ConfigParser(int i) {
    kind = i;
  }
  
  @Override
  public Object read(JsonReader jsonReader) throws IOException {
    RolloutAssignment.Builder builder = new RolloutAssignment.Builder();
    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      switch (jsonReader.nextName()) {
      case "rolloutVariant": {
        jsonReader.beginObject();
        String rId = null;
        String vId = null;
        while (jsonReader.hasNext()) {
          switch (jsonReader.nextName()) {
            case "rolloutId": {
              rId = jsonReader.nextString();
              if (rId == null) {
                throw new NullPointerException("Null rolloutId");
              }
              break;
            }
            case "variantId": {
              vId = jsonReader.nextString();
              if (vId == null) {
                throw new NullPointerException("Null variantId");
              }
              break;
            }
            default: {
              jsonReader.skipValue();
            }
          }
        }
        jsonReader.endObject();
        // Collects the names of every absent field so that a single exception lists them all. For
        // example, an object holding only rolloutId gives "Missing required properties:
        // variantId".
        String missing = "";
        if (rId == null) missing += " rolloutId";
        if (vId == null) missing += " variantId";
        if (!missing.isEmpty()) {
          throw new IllegalStateException("Missing required properties:".concat(missing));
        }
        builder.variant = new RolloutVariant(rId, vId);
      } break;
      case "parameterKey": {
        builder.parameterKey = jsonReader.nextString();
        if (builder.parameterKey == null) {
          throw new NullPointerException("Null parameterKey");
        }
      } break;
      case "parameterValue": {
        builder.parameterValue = jsonReader.nextString();
        if (builder.parameterValue == null) {
          throw new NullPointerException("Null parameterValue");
        }
      } break;
      case "templateVersion": {
        builder.templateVersion = jsonReader.nextLong();
        // Bit 0 of setFlags records that templateVersion was present, because a primitive long has
        // no null to mark absence.
        builder.setFlags |= 1;
      } break;
      default: jsonReader.skipValue();
      }
    }
    jsonReader.endObject();
    return builder.build();
  }
  
  @Override
  public Object apply(Object i) {
    
    ArrayList<WorkStatus> arrayList = null;
    List<WorkRecord.StatusRow> rows =
        (List<WorkRecord.StatusRow>) i;
    if (rows != null) {
      arrayList = new ArrayList<>(CollectionUtils.sizeOrDefault(rows, 10));
      for (WorkRecord.StatusRow row : rows) {
        List<androidx.work.c_2> list = row.progress;
        WorkStatus.State state = row.state;
        // Progress falls back to c_2.b when the row has none. Periodicity is set only for a
        // non-zero interval. A next run time is computed only for ENQUEUED rows; other rows get
        // Long.MAX_VALUE. The first argument to nextRunTime is true only for an enqueued row with
        // at least one attempt, so runAttemptCount 2 gives true and 0 gives false.
        arrayList.add(new WorkStatus(
            UUID.fromString(row.id),
            state,
            new HashSet<>(row.tags),
            row.output,
            !list.isEmpty() ? list.get(0) : androidx.work.c_2.b,
            row.runAttemptCount,
            row.generation,
            row.constraints,
            row.initialDelay,
            row.interval != 0 ? new WorkStatus.Periodicity(row.interval,
                row.flexInterval) : null,
            state == WorkStatus.State.ENQUEUED ? (WorkRecord.Scheduler.nextRunTime(
            state == WorkStatus.State.ENQUEUED && row.runAttemptCount > 0,
            row.runAttemptCount,
            row.backoffMode,
            row.backoffDelay,
            row.lastEnqueueTime,
            row.periodCount,
            row.interval != 0,
            row.initialDelay,
            row.flexInterval,
            row.interval,
            row.scheduleOverride))
                : Long.MAX_VALUE,
            row.stopReason));
      }
    }
    return arrayList;
  }
  
  @Override
  public void invoke(Object listener) {
    ErrorListener errorListener = (ErrorListener) listener;
    // Both branches only dereference the listener. A null listener therefore throws
    // NullPointerException, and kind 5 behaves like every other kind.
    switch (kind) {
      case 5: {
        errorListener.getClass();
        break;
      }
      default: {
        errorListener.getClass();
      }
    }
  }
  
  @Override
  public String extract(Context ctx) {
    ApplicationInfo info = ctx.getApplicationInfo();
    // A missing ApplicationInfo yields an empty string instead of a version number.
    return info != null ? String.valueOf(info.targetSdkVersion) : "";
  }
  
  public ConfigParser(
      ErrorListener.ErrorCallback errorCallback,
      androidx.media3.exoplayer.source.e_2 mediaSourceList,
      LoadEventInfo loadEventInfo) {
    this.kind = 6;
  }
  
  public ConfigParser(
    ErrorListener.ErrorCallback errorCallback, boolean b, int i) {
    this.kind = 5;
  }
  
  /**
   * Appends the decimal form of the long, so ("id=", 42) gives "id=42".
   */
  public static String concatWithLong(String arg0, long arg1) {
    return new StringBuilder(arg0).append(arg1).toString();
  }
  
  /**
   * Nothing happens when both arguments are the same reference, including two nulls. Otherwise a
   * non-null otherSession gets a(null) first, then a non-null session gets d(null).
   */
  public static void releaseSessionIfChanged(DrmSession session, DrmSession otherSession) {
    if (session != otherSession) {
      if (otherSession != null) {
        otherSession.a(null);
      }
      if (session != null) {
        session.d(null);
      }
    }
  }
}
