/*
 * A plain menu entry of ENTRY type with text, a second line and an icon.
 */
package com.selretec.travelloadv3.menu.items;

import java.util.LinkedList;
import java.util.List;

public class SlidingMenuItem extends Item
{
    private static final String TAG = "SlidingMenu.menuItem";

    public String text;
    public String secondLine;
    public int icon;
    /**
     * Separate from the subItems list inherited from Item; both start empty.
     */
    public List<Item> subitems = new LinkedList<Item>();

    public SlidingMenuItem()
    {
        this.type = SlidingMenuItemType.ENTRY;
    }
}
