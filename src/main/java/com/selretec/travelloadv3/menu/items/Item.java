package com.selretec.travelloadv3.menu.items;

import java.util.LinkedList;
import java.util.List;

/**
 * Base for all menu rows; each subclass constructor sets type, and a plain Item leaves it null.
 */
public class Item
{
    private static final String TAG = "SlidingMenu.Item";

    protected SlidingMenuItemType type;
    /**
     * -1 marks that no resource id has been set.
     */
    public int resid = -1;
    public List<Item> subItems = new LinkedList<Item>(); // all sub items in the menu
    public boolean expand = false; // is this item or its sub-items shown?
    public boolean enabled = true;

    public Object tag; // some extra data field

    public SlidingMenuItemType getType()
    {
        return type;
    }

    @Override
    public String toString()
    {
        return "Item [type=" + type + "]";
    }
}
