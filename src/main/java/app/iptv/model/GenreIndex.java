/*
 * Keeps an ordered list of genres, each holding a list of group names and a list of channel ids,
 * and answers which genres a group or channel belongs to. Each lookup builds a throwaway Genre,
 * Group or ChannelRef and relies on its name- or id-based equals inside contains and indexOf. As a
 * result, addChannel and addGroup keep each genre name, group and channel id unique within its
 * list. The remove methods drop a genre once both of its lists are empty, and copy builds an
 * independent structure with new objects throughout.
 */
package app.iptv.model;

import java.util.ArrayList;
import java.util.List;

public class GenreIndex
{

    /**
     * Insertion order is kept, and findGenres returns its matches in this order.
     */
    private final List<Genre> m_Genres = new ArrayList<>();

    /*
     * Добавление канала в индекс.
     */
    public final void addChannel(String genre, String group, String channel)
    {
        // The group is detached from the genre first, which can delete the genre itself. For
        // example, if "News" holds only group "A", addChannel("News", "A", "c1") removes A, drops
        // the now empty News, and then re-adds News at the end of the list holding just c1 and no
        // groups.
        this.removeGroup(genre, group);

        if (!m_Genres.contains(new Genre(genre))) {
            m_Genres.add(new Genre(genre));
        }

        Genre g = m_Genres.get(m_Genres.indexOf(new Genre(genre)));

        // A channel id already in the genre is not added twice.
        if (!g.getChannels().contains(new ChannelRef(channel))) {
            g.getChannels().add(new ChannelRef(channel));
        }
    }

    /*
     * Добавление группы в индекс.
     */
    public final void addGroup(String genre, String group)
    {
        // Creates the genre on first use; a group name already present is not added again.
        if (!m_Genres.contains(new Genre(genre))) {
            m_Genres.add(new Genre(genre));
        }

        Genre g = m_Genres.get(m_Genres.indexOf(new Genre(genre)));

        if (!g.getGroups().contains(new Group(group))) {
            g.getGroups().add(new Group(group));
        }
    }

    /*
     * Создание полной копии индекса.
     */
    public final GenreIndex copy()
    {
        // Fresh Genre, Group and ChannelRef objects are created, so later list edits on either
        // index do not reach the other. Only the immutable strings are shared.
        GenreIndex index = new GenreIndex();

        for (Genre genre : m_Genres) {
            Genre copiedGenre = new Genre(genre.getName());

            for (Group group : genre.getGroups()) {
                copiedGenre.getGroups().add(new Group(group.getName()));
            }

            for (ChannelRef ref : genre.getChannels()) {
                copiedGenre.getChannels().add(new ChannelRef(ref.getId()));
            }

            index.getGenres().add(copiedGenre);
        }

        return index;
    }

    /*
     * Поиск жанра в индексе.
     */
    public final Genre getGenre(String genre)
    {
        // Returns null for a genre name that is not indexed.
        if (m_Genres.contains(new Genre(genre))) {
            return m_Genres.get(m_Genres.indexOf(new Genre(genre)));
        }

        return null;
    }

    public final List<Genre> getGenres()
    {
        return m_Genres;
    }

    /*
     * Получить список жанров для канала и/или группы. Если группа не указана, используется группа по умолчанию.
     */
    public final ArrayList findGenres(String group, String channel)
    {
        // Each genre is added at most once, because the three branches below are mutually
        // exclusive.
        ArrayList list = new ArrayList();

        for (Genre genre : m_Genres) {
            // A given group is tested first; if a genre lacks it, the channel test can still
            // match. For example, with group null and channel "c1", a genre holding the default
            // group id matches through the second branch. A genre holding only c1 matches through
            // the third branch.
            if ((group != null) && genre.getGroups().contains(new Group(group))) {
                list.add(genre);
            }
            else if ((group == null) && genre.getGroups().contains(new Group("4A588C86-6345-48A8-921E-991F2D3820D5"))) {
                list.add(genre);
            }
            else if ((channel != null) && genre.getChannels().contains(new ChannelRef(channel))) {
                list.add(genre);
            }
        }

        return list;
    }

    /*
     * Удаление канала из индекса.
     */
    public final void removeChannel(String genre, String group, String channel)
    {
        // The group is detached before the channel. For example, if "News" holds group "A" and
        // channel "c1", removing group A leaves News in place because c1 remains. Removing c1 then
        // empties both lists, so News is dropped.
        if (m_Genres.contains(new Genre(genre))) {
            Genre g = m_Genres.get(m_Genres.indexOf(new Genre(genre)));

            this.removeGroup(genre, group);

            if (g.getChannels().contains(new ChannelRef(channel))) {
                ChannelRef ref = g.getChannels().get(g.getChannels().indexOf(new ChannelRef(channel)));

                g.getChannels().remove(ref);

                if (g.getGroups().size() == 0 && g.getChannels().size() == 0) {
                    m_Genres.remove(g);
                }
            }
        }
    }

    /*
     * Удаление группы из индекса.
     */
    public final void removeGroup(String genre, String group)
    {
        // Does nothing when either the genre or the group is not indexed.
        if (m_Genres.contains(new Genre(genre))) {
            Genre g = m_Genres.get(m_Genres.indexOf(new Genre(genre)));

            if (g.getGroups().contains(new Group(group))) {
                Group grp = g.getGroups().get(g.getGroups().indexOf(new Group(group)));

                g.getGroups().remove(grp);

                if (g.getGroups().size() == 0 && g.getChannels().size() == 0) {
                    m_Genres.remove(g);
                }
            }
        }
    }

    /*
     * Жанр.
     */
    public static class Genre
    {

        private final List<Group> m_Groups = new ArrayList<>();
        private final List<ChannelRef> m_Channels = new ArrayList<>();
        private final String m_Name;

        public Genre()
        {
            this(null);
        }

        public Genre(String name)
        {
            m_Name = name;
        }

        /*
         * Вернуть канал по его идентификатору.
         */
        public final ChannelRef getChannel(String id)
        {
            if (m_Channels.contains(new ChannelRef(id))) {
                return m_Channels.get(m_Channels.indexOf(new ChannelRef(id)));
            }

            return null;
        }

        /*
         * Все каналы жанра.
         */
        public final List<ChannelRef> getChannels()
        {
            return m_Channels;
        }

        /*
         * Вернуть группу по ее имени.
         */
        public final Group getGroup(String name)
        {
            if (m_Groups.contains(new Group(name))) {
                return m_Groups.get(m_Groups.indexOf(new Group(name)));
            }

            return null;
        }

        /*
         * Все группы жанра.
         */
        public final List<Group> getGroups()
        {
            return m_Groups;
        }

        public final String getName()
        {
            return m_Name;
        }

        @Override
        public final boolean equals(Object obj)
        {
            if (obj instanceof Genre) {
                Genre genre = (Genre) obj;
                // Compares by name only and ignores groups and channels, which lets a bare new
                // Genre(name) find the stored genre. This calls equals on this genre's name, so a
                // genre with a null name throws NullPointerException when compared.
                return m_Name.equals(genre.m_Name);
            }
            else {
                return false;
            }
        }

    }

    /*
     * Группа.
     */
    public static class Group
    {

        private final String m_Name;

        public Group(String name)
        {
            m_Name = name;
        }

        public final String getName()
        {
            return m_Name;
        }

        @Override
        public final boolean equals(Object obj)
        {
            if (obj instanceof Group) {
                Group group = (Group) obj;
                // Equality is by name alone, so two Group objects with the same name are
                // interchangeable in list lookups.
                return m_Name.equals(group.m_Name);
            }
            else {
                return false;
            }
        }

    }

    /*
     * Канал.
     */
    public static class ChannelRef
    {

        private final String m_Id;

        public ChannelRef(String id)
        {
            m_Id = id;
        }

        public final String getId()
        {
            return m_Id;
        }

        @Override
        public final boolean equals(Object obj)
        {
            if (obj instanceof ChannelRef) {
                ChannelRef channel = (ChannelRef) obj;
                // Equality is by id alone, which is what keeps channel ids unique within a genre.
                return m_Id.equals(channel.m_Id);
            }
            else {
                return false;
            }
        }

    }

}
