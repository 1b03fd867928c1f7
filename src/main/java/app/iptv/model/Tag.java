/*
 * Tag record with an id, name, index, sort order, browsable flag and content rating. It is built
 * through the constructor or a Builder, and toBuilder copies it back into a Builder. Tags are
 * ordered by name alone through compareTo. isEmpty is true only when all six fields are null,
 * which TagRegistry.removeEmptyTags uses.
 */
package app.iptv.model;

public final class Tag implements Comparable
{

    private final String m_Id;
    private final Boolean m_Browsable;
    private final String m_Name;
    private final Integer m_Index;
    private final Integer m_SortOrder;
    private final String m_ContentRating;

    /**
     * The argument order differs from the field order: browsable, index and sortOrder come before
     * id, name and contentRating. Builder.build follows this order.
     */
    public Tag(Boolean browsable, Integer index, Integer sortOrder, String id, String name, String contentRating)
    {
        m_Id = id;
        m_Browsable = browsable;
        m_Name = name;
        m_Index = index;
        m_SortOrder = sortOrder;
        m_ContentRating = contentRating;
    }

    public static Builder toBuilder(Tag tag)
    {
        Builder builder = new Builder();
        builder.id = tag.m_Id;
        builder.browsable = tag.m_Browsable;
        builder.name = tag.m_Name;
        builder.index = tag.m_Index;
        builder.sortOrder = tag.m_SortOrder;
        builder.contentRating = tag.m_ContentRating;
        return builder;
    }

    @Override
    public final int compareTo(Object o) {
        // Throws ClassCastException for a non-Tag and needs both names to be non-null. Ordering
        // uses String.compareTo, so "Sports" sorts before "news" because an uppercase letter has a
        // lower char value.
        Tag other = (Tag) o;
        return m_Name.compareTo(other.m_Name);
    }

    public final Boolean getBrowsable()
    {
        return m_Browsable;
    }

    public final String getContentRating()
    {
        return m_ContentRating;
    }

    public final String getId()
    {
        return m_Id;
    }

    public final Integer getIndex()
    {
        return m_Index;
    }

    public final String getName()
    {
        return m_Name;
    }

    public final Integer getSortOrder()
    {
        return m_SortOrder;
    }

    public final boolean isEmpty()
    {
        return m_Id == null
                && m_Browsable == null
                && m_Name == null
                && m_Index == null
                && m_SortOrder == null
                && m_ContentRating == null;
    }

    public final static class Builder
    {

        public String id;
        public Boolean browsable;
        public String name;
        public Integer index;
        public Integer sortOrder;
        public String contentRating;

        public final Tag build()
        {
            return new Tag(
                    browsable,
                    index,
                    sortOrder,
                    id,
                    name,
                    contentRating
            );
        }

    }

}
