/*
 * Displays image files one at a time in an ImageSwitcher with fade transitions, moving between
 * them with horizontal flings. The path list and an optional event cid come from the arguments.
 * index is the shared position that onCreateView, the fling handler and the delete action all
 * read. Deleting removes the current file and the event's image record, then leaves the gallery by
 * popping the back stack.
 */
package com.selretec.travelloadv3.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.utils.BitmapUtils;

import java.util.ArrayList;

public class ImageGalleryFragment extends Fragment implements ViewSwitcher.ViewFactory {

    private static final String TAG = "travelloadV3.ImageGalleryFragment";

    private static final String ARG_PATHS = "paths";
    private static final String ARG_CID = "cid";
    private ImageSwitcher imageSwitcher;
    /**
     * Position in paths of the shown image; the fling checks keep it between 0 and size minus 1.
     */
    private int index = 0;
    private String eventCid;

    // fling gesture
    private static final int SWIPE_MIN_DISTANCE = 120;
    /**
     * A fling counts only if it moves more than 120 pixels horizontally and its horizontal speed
     * exceeds 200 pixels per second.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    public static ImageGalleryFragment newInstance(ArrayList<String> paths, String cid) {

        ImageGalleryFragment fragment = new ImageGalleryFragment();
        Bundle args = new Bundle();

        args.putSerializable(ARG_PATHS, paths);
        args.putString(ARG_CID, cid);
        fragment.setArguments(args);

        return fragment;
    }

    public ImageGalleryFragment() {
        // Required empty public constructor
    }

    ArrayList<String> paths;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_gallery, container, false);

        imageSwitcher = (ImageSwitcher)root.findViewById(R.id.switcher);
        // The factory must be set before any image is assigned, because the switcher creates its
        // two child views through makeView.
        imageSwitcher.setFactory(this);
        imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
        imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));

        final GestureDetector gdt = new GestureDetector(getActivity(), new GestureListener());

        // Returns the inverse of the detector's result. Because the default callbacks return
        // false, the touch is reported as consumed, so the later move and up events keep arriving
        // and a fling can be detected.
        imageSwitcher.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !gdt.onTouchEvent(event);
            }
        });

        // paths must hold at least one entry, because the first image is loaded immediately at
        // index 0.
        paths = (ArrayList<String>)getArguments().getSerializable(ARG_PATHS);
        eventCid = getArguments().getString(ARG_CID);

        Drawable bmp = BitmapUtils.loadFromPath(paths.get(index));

        imageSwitcher.setImageDrawable(bmp);

        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_delete:
                // Delete acts only when a cid was given; the file is removed by path, the database
                // record by cid, and the pop returns to the previous screen at once.
                if (eventCid != null) {
                    BitmapUtils.deleteImage(paths.get(index));
                    TLApplication.getDB().removeEventImage(eventCid);
                    getFragmentManager().popBackStackImmediate();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View makeView() {
        ImageView i = new ImageView(getActivity());

        int transparent = 0x00000000;

        i.setBackgroundColor(transparent);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        return i;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Example: a fling from x 400 to x 250 travels 150 pixels left, over 120, so with
            // enough speed index drops by one unless it is already 0. The pre-decrement updates
            // index before the path is read.
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                if (index > 0) {
                    Log.v(TAG, "showPrevious: " + (index-1));
                    imageSwitcher.setImageDrawable(BitmapUtils.loadFromPath(paths.get(--index)));
                }

            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // A rightward fling of the same size moves forward and stops at the last path.
                if (index < paths.size()-1) {
                    Log.v(TAG, "showNext: " + (index+1));
                    imageSwitcher.setImageDrawable(BitmapUtils.loadFromPath(paths.get(++index)));
                }

            }
            // Always false, so the fling is never reported as handled to the detector.
            return false;
        }
    }

}
