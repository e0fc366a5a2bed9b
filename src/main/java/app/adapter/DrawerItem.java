/*
 * Plain data for one drawer row, whose identity is its itemId alone.
 */
package app.adapter;

public class DrawerItem {
    public long itemId;
    public String title;
    public int iconRes;
    public String subtitle;
    public int badgeCount;
    public int sortIndex;

    public DrawerItem() {

    }

    /**
     * Items with the same itemId are equal whatever their title, icon or badge. hashCode hashes
     * that same id, so the two methods agree.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        return this.itemId == ((DrawerItem) o).itemId;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(itemId).hashCode();
    }

    public DrawerItem(long itemId, String title, int iconRes, String subtitle, int badgeCount, int sortIndex) {
        this.itemId = itemId;
        this.title = title;
        this.iconRes = iconRes;
        this.subtitle = subtitle;
        this.badgeCount = badgeCount;
        this.sortIndex = sortIndex;
    }
}
