/*
 * The four kinds of menu item; each item constructor shown sets one.
 */
package com.selretec.travelloadv3.menu.items;

public enum SlidingMenuItemType
{
    ENTRY, HEADER, CHECK, CALENDAR;
}
