/*
 * Edits one expense record of a trip: its name, category, gross amount, tax and a receipt picture.
 * Every access goes through Message.load and getRecord, using the trip and record ids from the
 * arguments; writes also call Message.save. setup fills the fields from the stored record and
 * wires live recalculation of the net and tax amounts, onPause writes the fields back and updates
 * a most-recently-used category list in preferences, and onStart shows the receipt image. The save
 * button and the back key share one check that refuses to leave a record that has content but no
 * name. The image frame either opens the stored image or offers a chooser of camera and gallery
 * sources.
 */
package com.selretec.travelloadv3.activity.expenses;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.cmt.CameraFotoContentProvider;
import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.ImageViewActivity;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.model.expenses.Message;
import com.selretec.travelloadv3.model.expenses.Record;
import com.selretec.travelloadv3.utils.BitmapUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ExpensesRecordFragment extends Fragment implements MainActivity.OnBackPressedListener {

    private final String TAG = getClass().getSimpleName();

    protected static final String ARG_TRIP_ID = "extra_trip_id";
    protected static final String ARG_RECORD_ID = "extra_record_id";

    private String tripId;
    private String recordId;
    /**
     * Preference key for the category suggestion list, kept newest first.
     */
    private static final String EXPENSES_CATEGORY_AUTOCOMPLETE = "expenses_category_autocomplete";

    /**
     * Request code that onActivityResult matches against the chooser result.
     */
    private final int REQUEST_GET_PHOTO = 100;

    public ExpensesRecordFragment() {
        super();
    }

    static public ExpensesRecordFragment newInstance(String tripId, String recordId) {
        ExpensesRecordFragment fragment = new ExpensesRecordFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TRIP_ID, tripId);
        args.putString(ARG_RECORD_ID, recordId);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.expenses_record, container, false);

        // The ids are read before setup, which needs them to find the record.
        tripId = getArguments().getString(ARG_TRIP_ID);
        recordId = getArguments().getString(ARG_RECORD_ID);

        setup(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, including the return from the camera or gallery app, so a newly
        // written image file is picked up.
        setupImage();
    }

    private void setupImage() {
        View view = getView();

        FrameLayout imageFrame = (FrameLayout)view.findViewById(R.id.imageFrameLayout);
        FrameLayout imageHint = (FrameLayout)view.findViewById(R.id.imageHint);

        try {
            // A record whose image file exists shows the image; anything else, including an
            // IOException while loading, ends with only the hint shown.
            Record record = Message.load(this).getRecord(tripId, recordId);
            if(record.getImageFile().exists()) {
                imageHint.setVisibility(View.GONE);
                // The frame is emptied and the hint put back so repeated starts do not stack
                // several ImageViews; the hint stays as a hidden child and can be shown again
                // below.
                imageFrame.removeAllViews();
                imageFrame.addView(imageHint);
                ImageView imageView = new ImageView(getActivity());
                // The image is loaded from the file path with its orientation corrected.
                imageView.setImageDrawable(BitmapUtils.getCorrectlyOrientedImage(record.getImageFile().getAbsolutePath()));
                imageFrame.addView(imageView);
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // no image available: show the hint instead
        imageFrame.removeAllViews();
        imageFrame.addView(imageHint);
        imageHint.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Edits are saved on every pause, not only through the save button, so leaving the screen
        // in any way keeps them.
        Message message = Message.load(this);
        Record record = message.getRecord(tripId, recordId);

        updateRecord(getView(), record);

        message.save(this);

        // Empty categories are not remembered.
        if(!"".equals(record.category)) {
            LinkedList<String> categories = new LinkedList<String>(Arrays.asList(Utils.loadPreferenceArray(EXPENSES_CATEGORY_AUTOCOMPLETE, getActivity())));

            // Moves the category to the front without duplicating it; for example, stored [Food,
            // Taxi] with category Taxi becomes [Taxi, Food].
            categories.remove(record.category);
            categories.addFirst(record.category);

            Utils.savePreferenceArray(categories.toArray(new String[categories.size()]), EXPENSES_CATEGORY_AUTOCOMPLETE, getActivity());
        }
    }

    private void updateRecord(View rootView, Record record) {
        TextView nameView = (TextView) rootView.findViewById(R.id.name);
        TextView categoryView = (TextView) rootView.findViewById(R.id.category);

        EditText grossView = (EditText) rootView.findViewById(R.id.gross);
        EditText taxView = (EditText) rootView.findViewById(R.id.tax);

        // A fresh Record is filled from the fields and applied to the target with update, so
        // updateNettoView can reuse this method with a throwaway record.
        Record update = new Record();

        update.id = recordId;
        update.name = nameView.getText().toString();
        update.category = categoryView.getText().toString();
        try {
            // Unparsable text, such as an empty field, leaves total at the value a new Record
            // starts with.
            update.total = Double.parseDouble(grossView.getText().toString());
        } catch (NumberFormatException e) {
            // ignore
        }

        try {
            // Same rule for the tax field.
            update.tax = Double.parseDouble(taxView.getText().toString());
        } catch (NumberFormatException e) {
            // ignore
        }

        record.update(update);
    }

    private void setup(final View rootView) {

        TextView nameView = (TextView) rootView.findViewById(R.id.name);
        final AutoCompleteTextView categoryView = (AutoCompleteTextView) rootView.findViewById(R.id.category);
        EditText grossView = (EditText) rootView.findViewById(R.id.gross);
        EditText taxView = (EditText) rootView.findViewById(R.id.tax);

        TextView currView1 = (TextView) rootView.findViewById(R.id.currency1);
        TextView currView2 = (TextView) rootView.findViewById(R.id.currency2);
        TextView currView3 = (TextView) rootView.findViewById(R.id.currency3);

        final FrameLayout imageFrame = (FrameLayout)rootView.findViewById(R.id.imageFrameLayout);

        Button save = (Button) rootView.findViewById(R.id.save);

        Message message = Message.load(this);
        Record record = message.getRecord(tripId, recordId);

        nameView.setText(record.name);
        categoryView.setText(record.category);
        // Suggestions come from the list saved in onPause, most recent first.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (getActivity(), android.R.layout.simple_list_item_1, Utils.loadPreferenceArray(EXPENSES_CATEGORY_AUTOCOMPLETE, getActivity()));
        categoryView.setAdapter(adapter);
        // Suggestions appear after one typed character, and the focus listener opens the full list
        // as soon as the field gains focus.
        categoryView.setThreshold(1);
        categoryView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    categoryView.showDropDown();
                }
            }
        });
        // A zero total leaves the gross field empty instead of showing 0.0, while tax is always
        // written out.
        if(record.total != 0.0) {
            grossView.setText("" + record.total);
        }
        taxView.setText("" + record.tax);

        // Fills the net and tax amounts once, before the watchers are attached.
        updateNettoView(rootView);

        currView1.setText(Record.getCurrencySymbol());
        currView2.setText(Record.getCurrencySymbol());
        currView3.setText(Record.getCurrencySymbol());

        grossView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing to see here
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing to see here
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit recomputes the amounts; a partial number that fails to parse is
                // treated like an empty field.
                updateNettoView(rootView);
            }
        });

        taxView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing to see here
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing to see here
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateNettoView(rootView);
            }
        });

        imageFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Record record = Message.load(ExpensesRecordFragment.this).getRecord(tripId, recordId);
                // If a picture exists, tapping opens it full screen; otherwise the user is asked
                // for a new one.
                if(record.getImageFile().exists()) {
                    Intent imageGallery = new Intent(getActivity(), ImageViewActivity.class);
                    imageGallery.putExtra("path", record.getImageFile().getAbsolutePath());
                    startActivity(imageGallery);
                } else {
                    openImageIntent();
                }
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishIfValid();
            }
        });
    }

    private void updateNettoView(View rootView) {

        TextView nettoView = (TextView) rootView.findViewById(R.id.net);
        TextView taxView = (TextView) rootView.findViewById(R.id.tax_amount);

        // Scratch record used only for the calculation; the stored record stays untouched until
        // onPause.
        Record record = new Record();

        updateRecord(rootView, record);

        // Two decimals in the default locale; the amounts themselves are computed by Record.
        nettoView.setText(String.format("%.2f", record.getNettoAmount()));
        taxView.setText(String.format("%.2f", record.getTaxAmount()));
    }

    @Override
    public boolean onBackPressed() {

        Record record = new Record();
        updateRecord(getView(), record);

        boolean handled = false;

        // Blocks leaving when something was entered but the name is empty; an empty record may be
        // left without a name.
        if (!record.isEmpty() && "".equals(record.name)) {
            ErrorUtils.showInfo(getFragmentManager(), R.string.expenses_receipt_name_err);
            // Returning true marks the back press as consumed, so the screen stays open.
            handled = true;
        }

        return handled;
    }

    protected void finishIfValid() {
        // Saving uses the same check and pops the fragment only when no error was shown; the data
        // itself is written by onPause.
        if (onBackPressed() == false) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private void openImageIntent() {

        Message message = Message.load(this);

        Record record = message.getRecord(tripId, recordId);

        // Sets a static field on the provider; a camera capture written to the content URI that
        // ends in this name lands in this record's image file, even in a new process.
        CameraFotoContentProvider.IMAGE_NAME = record.getImageFile().getName();

        // Camera.
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getActivity().getPackageManager();
        // Creates one explicit capture intent per installed camera app, each writing to the
        // provider URI that ends in the record's image name, so all of them can be listed next to
        // the gallery in one chooser.
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for(ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(CameraFotoContentProvider.CONTENT_URI + CameraFotoContentProvider.IMAGE_NAME));
            cameraIntents.add(intent);
        }
        // Filesystem.
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] { }));
        // Started on the host activity, so its result reaches this fragment's onActivityResult
        // only if that activity passes it on.
        getActivity().startActivityForResult(chooserIntent, REQUEST_GET_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or other results are ignored and leave any existing image file as it was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_GET_PHOTO) {
                final boolean isCamera;

                // A camera result often has no data intent, since the picture went straight to
                // EXTRA_OUTPUT, so a null intent counts as a camera capture. A result with no
                // action counts as a gallery pick when it carries a URI.
                if(data == null) {
                    isCamera = true;
                } else {
                    final String action = data.getAction();
                    if (action == null) {
                        isCamera = data.getData() == null;
                    } else {
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }

                Message message = Message.load(this);

                Record record = message.getRecord(tripId, recordId);

                // A gallery pick is copied from its content URI into the record's image file and
                // shown at once; a camera capture was already written to that file through the
                // provider.
                if (!isCamera) {

                    Uri selectedImageUri;
                    if(data == null) {
                        selectedImageUri = null;
                    } else {
                        selectedImageUri = data.getData();
                    }
                    // An IOException from opening or copying is swallowed; the existence check
                    // below then reports the missing file.
                    try {

                        Utils.copyFile(getActivity().getContentResolver().openInputStream(selectedImageUri),
                                record.getImageFile());
                        setupImage();
                    } catch (final IOException e) {
                    }
                }

                // Both paths end here, so a camera app that wrote nothing and a failed copy show
                // the same toast.
                if(!record.getImageFile().exists()) {
                    Toast.makeText(getActivity().getBaseContext(), "Error while capturing image", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
