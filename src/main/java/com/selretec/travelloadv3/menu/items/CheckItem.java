/*
 * A menu entry with text, an optional second line, an icon and a checked flag, plus a preference
 * name string.
 */
package com.selretec.travelloadv3.menu.items;

public class CheckItem extends Item
{
    private static final String TAG = "travelloadV3.CheckItem";

    public String text;
    public String secondLine;
    public int icon;
    public boolean checked;
    public String prefName;

    public CheckItem()
    {
        // Sets the type inherited from Item; subclasses such as CalendarItem replace it after this
        // runs.
        this.type = SlidingMenuItemType.CHECK;
    }

    @Override
    public String toString()
    {
        return "CheckItem [resid=" + resid + ", text=" + text + ", checked="
                + checked + ", prefName=" + prefName + "]";
    }
}
