/*
 * LinearLayout that gives its visible children segmented backgrounds on every layout pass: one
 * round drawable for a lone child, or top, middle and bottom drawables for a stack. The four
 * drawable ids come from the RoundButtonLinearLayout styleable attributes. Before assigning them,
 * onLayout hides any child group whose own children are all gone.
 */
package com.selretec.travelloadv3.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalrotia.cmt.R;

import java.util.ArrayList;
import java.util.List;

public class RoundButtonLinearLayout extends LinearLayout {
    
    private int buttonBackgroundTopId;
    private int buttonBackgroundMiddleId;
    private int buttonBackgroundBottomId;
    private int buttonBackgroundRoundId;
    /**
     * Scratch list, cleared and refilled in each onLayout call.
     */
    private List<View> visibleChildren;


        
    /**
     * Creates and initializes a view.
     * @param context   an instance of a {@link Context} object
     */
    public RoundButtonLinearLayout(Context context) {
        // This constructor reads no attributes, so all four ids stay 0 and onLayout sets no
        // backgrounds.
        super(context);
        this.visibleChildren = new ArrayList<View>();
    }

    /**
     * Creates and initializes a view.
     * @param context   an instance of a {@link Context} object
     * @param attrs     a list of attributes
     */
    public RoundButtonLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttr(attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public RoundButtonLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttr(attrs);
    }

    private void initAttr(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.RoundButtonLinearLayout);
        
        // Attributes are read by index 0 to 3 of the styleable array; a missing one yields 0,
        // which onLayout treats as unset and skips.
        this.buttonBackgroundTopId = ta.getResourceId(0, 0);
        this.buttonBackgroundMiddleId = ta.getResourceId(1, 0);
        this.buttonBackgroundBottomId = ta.getResourceId(2, 0);
        this.buttonBackgroundRoundId = ta.getResourceId(3, 0);

        ta.recycle();
        
        this.visibleChildren = new ArrayList<View>(getChildCount());
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {        
        // If all Textviews within a Linearlayout are gone, than hide the complete layout:
        for (int i  = 0; i < getChildCount(); i++) {
            // A child group is hidden only when every one of its children is GONE; a group with no
            // children at all is hidden too. Nothing here makes a hidden group visible again.
            if (getChildAt(i) instanceof ViewGroup) {
                boolean visible = false;
                ViewGroup lay = (ViewGroup) getChildAt(i);
                for (int j = 0; j < lay.getChildCount(); j++) {
                    int vis = lay.getChildAt(j).getVisibility();
                    if (vis != View.GONE) {
                        visible = true;
                    }
                }
                if (!visible) {
                    lay.setVisibility(View.GONE);
                }
            }
        }
        
        // Format the whole view:
        visibleChildren.clear();
        for (int n  = 0; n < getChildCount(); n++) {
            // INVISIBLE children are skipped like GONE ones, so they get no background and never
            // count as first or last.
            if (getChildAt(n).getVisibility() == View.VISIBLE) {
                visibleChildren.add(getChildAt(n));
            }
        }
        // only one child visible --> set round background
        if (visibleChildren.size() == 1) {
            if (buttonBackgroundRoundId != 0) {
                visibleChildren.get(0).setBackgroundResource(buttonBackgroundRoundId);
            }
        } else if (visibleChildren.size() > 1) {
            if (buttonBackgroundTopId != 0) {
                visibleChildren.get(0).setBackgroundResource(buttonBackgroundTopId);
            }
            if (buttonBackgroundBottomId != 0) {
                visibleChildren.get(visibleChildren.size() - 1).setBackgroundResource(buttonBackgroundBottomId);
            }
            if (buttonBackgroundMiddleId != 0) {
                for (int m = 1; m < visibleChildren.size() - 1; m++) {
                    visibleChildren.get(m).setBackgroundResource(buttonBackgroundMiddleId);
                }
            }
        }
        
        // Backgrounds are set before the superclass positions the children.
        super.onLayout(changed, l, t, r, b);
    }
}
