package view.menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import collection.GenreMap;
import support.SupportMenuItem;
import support.SupportSubMenu;

/** Handles the management of item and sub-menu wrappers. */
public abstract class MenuWrapper {

  public final Context context;

  /** Maps menu items to their corresponding wrappers. */
  public GenreMap<SupportMenuItem, MenuItem> menuItems;

  /** Maps sub-menus to their corresponding wrappers. */
  public GenreMap<SupportSubMenu, SubMenu> subMenus;

  public MenuWrapper(Context context) {
    this.context = context;
  }

  /** Wraps a support library menu item in a native menu item wrapper. */
  public final MenuItem wrapMenuItem(MenuItem item) {
    // Anything that is not a support item is returned as is, without caching.
    if (!(item instanceof SupportMenuItem)) {
      return item;
    }
    SupportMenuItem supportItem = (SupportMenuItem) item;
    // The map is created lazily on the first wrap.
    if (menuItems == null) {
      menuItems = new GenreMap<>();
    }
    // The lookup uses the original item, so repeat calls return the same wrapper instance.
    item = menuItems.get(item);
    if (item == null) {
      item = new MenuItemWrapper(context, supportItem);
      menuItems.put(supportItem, item);
    }
    return item;
  }

  /** Wraps a support library sub-menu in a native one. */
  public final SubMenu wrapSubMenu(SubMenu menu) {
    // Follows the same pass-through, lazy map and caching rules as wrapMenuItem.
    if (!(menu instanceof SupportSubMenu)) {
      return menu;
    }
    SupportSubMenu supportMenu = (SupportSubMenu) menu;
    if (subMenus == null) {
      subMenus = new GenreMap<>();
    }
    SubMenu wrapper = subMenus.get(supportMenu);
    if (wrapper == null) {
      wrapper = new SubMenuWrapper(context, supportMenu);
      subMenus.put(supportMenu, wrapper);
    }
    return wrapper;
  }
}
