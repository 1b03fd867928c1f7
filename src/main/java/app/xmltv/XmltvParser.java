/*
 * Streams an XMLTV document with a pull parser and reports each channel and programme to a
 * callback as soon as its closing tag is read. Each child element being built is held in its own
 * local variable, which is non-null only while that element is open. Text events fill whichever
 * variable is set, and end tags attach it to the enclosing channel or programme and clear it.
 * Before every event the callback is asked whether to stop, and for each programme whether its
 * channel is wanted. Unwanted programmes and channels without an id are jumped over with
 * skipSubtree.
 */
package app.xmltv;

import android.text.TextUtils;

import epg.Category;
import epg.Channel;
import epg.Description;
import epg.DisplayName;
import epg.EpisodeNum;
import epg.ProgramData;
import epg.SubTitle;
import epg.TextValue;
import epg.Title;

import icons.Icon;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import logging.LogHelper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.welvaza.Rating;

import stars.StarRating;

public final class XmltvParser {
    public final LogHelper logger;

    public XmltvParser(LogHelper logger) {
        this.logger = logger;
    }

    /**
     * These are the hooks parse calls while streaming: isCancelled before each event,
     * acceptsChannel with each programme's channel attribute (possibly null), onChannel at each
     * closing channel tag, and onProgramme at each accepted closing programme tag.
     */
    public interface XmltvCallback {
        void onChannel(Channel channel);
        void onProgramme(ProgramData programData);
        boolean acceptsChannel(String channelId);
        boolean isCancelled();
    }

    /**
     * Must be called on a start tag (event 2), otherwise it throws IllegalStateException. It
     * counts nested start and end tags until the count is back to zero, leaving the parser on the
     * element's own end tag; for <a><b/></a>, starting at a, the depth goes 1, 2, 1, 0.
     */
    public static void skipSubtree(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != 2) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            int i = parser.next();
            if (i == 2) {
                depth++;
            } else if (i == 3) {
                depth--;
            }
        }
    }

    /**
     * Returns normally at the end of the document or after logging a parse or I/O error, so
     * callbacks delivered before an error stand. A cancel surfaces as InterruptedException.
     */
    public final void parse(InputStream inputStream, XmltvCallback obj) throws InterruptedException {
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser parser = parserFactory.newPullParser();
            // A null encoding lets the pull parser work out the document's encoding itself.
            parser.setInput(inputStream, null);
            int eventType = parser.getEventType();
            ProgramData programData = null;
            Channel channel = null;
            DisplayName displayName = null;
            Title title = null;
            SubTitle subTitle = null;
            Description description = null;
            EpisodeNum episodeNum = null;
            Category category = null;
            TextValue country = null;
            Rating rating = null;
            TextValue value = null;
            StarRating starRating = null;
            Icon icon = null;
            // Event codes follow XmlPullParser: 1 is end of document, 2 start tag, 3 end tag and 4
            // text.
            while (eventType != 1) {
                // This is checked before every event, so a cancel stops the parse at the next tag
                // or text chunk.
                if (obj.isCancelled()) {
                    throw new InterruptedException();
                }
                // getName is null for text events, which is why name is only compared in the start
                // and end branches.
                String name = parser.getName();
                if (eventType != 2) {
                    if (eventType != 3) {
                        // Text goes to the first open element in this order. It replaces rather
                        // than appends, so if one element yields several text events, the last one
                        // is kept.
                        if (eventType == 4) {
                            if (displayName != null) {
                                displayName.text = parser.getText();
                            } else if (title != null) {
                                title.text = parser.getText();
                            } else if (subTitle != null) {
                                subTitle.text = parser.getText();
                            } else if (description != null) {
                                description.text = parser.getText();
                            } else if (episodeNum != null) {
                                episodeNum.text = parser.getText();
                            } else if (category != null) {
                                category.text = parser.getText();
                            } else if (country != null) {
                                country.text = parser.getText();
                            } else {
                                TextValue ratingValue;
                                // Rating text is only taken once a value tag inside the rating has
                                // created its TextValue; text directly inside the rating tag is
                                // not stored in the rating.
                                if (rating != null && (ratingValue = (TextValue) rating.value) != null) {
                                    ratingValue.text = parser.getText();
                                    rating.value = ratingValue;
                                } else if (value != null) {
                                    value.text = parser.getText();
                                }
                            }
                        }
                    } else {
                        // A closed element is attached to its channel or programme and its
                        // variable is reset to null, so the next sibling of the same kind starts
                        // fresh.
                        if (channel != null) {
                            if (name.equalsIgnoreCase("channel")) {
                                // The channel is delivered at its end tag, after all its display
                                // names and its icon have been attached.
                                obj.onChannel(channel);
                                channel = null;
                            } else if (name.equalsIgnoreCase("display-name")) {
                                channel.displayNames.add(displayName);
                                displayName = null;
                            } else if (name.equalsIgnoreCase("icon")) {
                                channel.icon = icon;
                                icon = null;
                            }
                        }
                        if (programData != null) {
                            if (name.equalsIgnoreCase("programme")) {
                                obj.onProgramme(programData);
                                programData = null;
                            } else if (name.equalsIgnoreCase("title")) {
                                // Lists are created on the first child of their kind, so a null
                                // list means the programme had none.
                                if (programData.titles == null) {
                                    programData.titles = new ArrayList<>();
                                }
                                programData.titles.add(title);
                                title = null;
                            } else if (name.equalsIgnoreCase("sub-title")) {
                                if (programData.subTitles == null) {
                                    programData.subTitles = new ArrayList<>();
                                }
                                programData.subTitles.add(subTitle);
                                subTitle = null;
                            } else if (name.equalsIgnoreCase("desc")) {
                                if (programData.descriptions == null) {
                                    programData.descriptions = new ArrayList<>();
                                }
                                programData.descriptions.add(description);
                                description = null;
                            } else if (name.equalsIgnoreCase("episode-num")) {
                                if (programData.episodeNums == null) {
                                    programData.episodeNums = new ArrayList<>();
                                }
                                programData.episodeNums.add(episodeNum);
                                episodeNum = null;
                            } else if (name.equalsIgnoreCase("category")) {
                                if (programData.categories == null) {
                                    programData.categories = new ArrayList<>();
                                }
                                programData.categories.add(category);
                                category = null;
                            } else if (name.equalsIgnoreCase("icon")) {
                                // An icon that closes while a rating is open stays out of the
                                // programme, but it is still cleared.
                                if (icon != null) {
                                    if (rating == null) {
                                        programData.icon = icon;
                                    }
                                    icon = null;
                                }
                            } else if (name.equalsIgnoreCase("country")) {
                                if (country != null) {
                                    country = null;
                                }
                            } else if (name.equalsIgnoreCase("rating")) {
                                programData.rating = rating;
                                rating = null;
                            } else if (name.equalsIgnoreCase("star-rating")) {
                                programData.starRating = starRating;
                                starRating = null;
                            } else if (name.equalsIgnoreCase("value") && value != null) {
                                starRating.values.add(value);
                                value = null;
                            }
                        }
                    }
                } else if (name.equalsIgnoreCase("channel")) {
                    // TextUtils.isEmpty covers both a missing and an empty id. Such a channel is
                    // skipped whole, and the parser.next below moves past its end tag, so the
                    // end-tag branch never sees it.
                    String attributeValue = parser.getAttributeValue("", "id");
                    if (TextUtils.isEmpty(attributeValue)) {
                        skipSubtree(parser);
                    } else {
                        channel = new Channel();
                        channel.id = attributeValue;
                    }
                } else if (name.equalsIgnoreCase("display-name")) {
                    displayName = new DisplayName();
                    parser.getAttributeValue("", "lang");
                } else if (name.equalsIgnoreCase("icon")) {
                    icon = new Icon();
                    icon.src = parser.getAttributeValue("", "src");
                } else if (name.equalsIgnoreCase("programme")) {
                    String attributeValue = parser.getAttributeValue("", "channel");
                    // A rejected programme is skipped with all its children, so none of its
                    // elements are built.
                    if (!obj.acceptsChannel(attributeValue)) {
                        skipSubtree(parser);
                    } else {
                        programData = new ProgramData();
                        // Start and stop are kept as the raw attribute strings.
                        programData.start = parser.getAttributeValue("", "start");
                        programData.stop = parser.getAttributeValue("", "stop");
                        programData.channelId = attributeValue;
                    }
                } else if (name.equalsIgnoreCase("title")) {
                    title = new Title();
                    title.lang = parser.getAttributeValue("", "lang");
                } else if (name.equalsIgnoreCase("sub-title")) {
                    subTitle = new SubTitle();
                    subTitle.lang = parser.getAttributeValue("", "lang");
                } else if (name.equalsIgnoreCase("desc")) {
                    description = new Description();
                    description.lang = parser.getAttributeValue("", "lang");
                } else if (name.equalsIgnoreCase("episode-num")) {
                    episodeNum = new EpisodeNum();
                    episodeNum.system = parser.getAttributeValue("", "system");
                } else if (name.equalsIgnoreCase("category")) {
                    category = new Category();
                    parser.getAttributeValue("", "lang");
                } else if (name.equalsIgnoreCase("country")) {
                    country = new TextValue();
                } else if (name.equalsIgnoreCase("rating")) {
                    rating = new Rating();
                    parser.getAttributeValue("", "system");
                } else if (name.equalsIgnoreCase("star-rating")) {
                    starRating = new StarRating();
                    starRating.values = new ArrayList<>();
                } else if (name.equalsIgnoreCase("value")) {
                    // When both are open, a rating takes the value before a star rating; with
                    // neither open, the value tag is ignored.
                    if (rating != null) {
                        rating.value = new TextValue();
                    } else if (starRating != null) {
                        value = new TextValue();
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            this.logger.getClass();
            LogHelper.error("xi.a", "Error while parsing xmltv data", e);
        } catch (IOException e2) {
            this.logger.getClass();
            LogHelper.error("xi.a", "Error while parsing xmltv", e2);
        }
    }
}
