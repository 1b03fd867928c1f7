/*
 * Abstract holder that pairs an optional timestamp with an item of a ShareInfoLevelBase subtype
 * and leaves creation of a fresh item to subclasses. ConcreteItemHolder supplies a new
 * ShareInfoLevelImpl each time.
 */
package app.model;

import base.ItemBase;

import sharedinfo.ShareInfoLevelBase;

public abstract class ItemHolder<T extends ShareInfoLevelBase> extends ItemBase {
    public Long timestamp;
    public T item;

    public abstract ShareInfoLevelBase.ShareInfoLevelImpl createItem();

    public static final class ConcreteItemHolder extends ItemHolder<ShareInfoLevelBase.ShareInfoLevelImpl> {
        @Override
        public final ShareInfoLevelBase.ShareInfoLevelImpl createItem() {
            return new ShareInfoLevelBase.ShareInfoLevelImpl();
        }
    }
}
