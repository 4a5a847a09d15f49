/*
 * A menu entry of HEADER type that holds only a line of text.
 */
package com.selretec.travelloadv3.menu.items;

public class HeaderItem extends Item
{
    private static final String TAG = "SlidingMenu.Header";

    public String text;

    public HeaderItem()
    {
        this.type = SlidingMenuItemType.HEADER;
    }
}
