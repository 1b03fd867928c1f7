/*
 * Binds Recording.RecordingBuilder's self type to this class, adding nothing.
 */
package app.epg.db;

import app.catalog.provider.Recording;

public final class RecordingRecordBuilder extends Recording.RecordingBuilder<RecordingRecordBuilder>
{
}
