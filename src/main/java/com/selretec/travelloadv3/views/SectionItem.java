/*
 * List header row that shows a left and a right title, reports itself as disabled so it cannot be
 * selected, and identifies its view type by the ordinal of ItemType.SECTION.
 */
package com.selretec.travelloadv3.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrotia.cmt.R;

public class SectionItem implements Item {
  protected String title;
  protected String titleRight;
  
  public SectionItem(String title, String titleRight) {
    this.title = title;
    // A null right title becomes empty, so a recycled row's old right text is cleared.
    if (titleRight != null) {
      this.titleRight = titleRight;
    } else {
      this.titleRight = "";
    }
  }

  public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
    View view;

    if (convertView == null) {
      // Recycled rows are reused as is; only the two texts are rewritten.
      view = inflater.inflate(R.layout.list_header, null);
    } else {
      view = convertView;
    }
    ((TextView) view.findViewById(R.id.list_header_title)).setText(title);
    ((TextView) view.findViewById(R.id.list_header_title_right)).setText(titleRight);
    return view;
  }

  public int getViewType() {
    return ItemType.SECTION.ordinal();
  }
  
  public boolean isEnabled() {
    return false;
  }
  
}
