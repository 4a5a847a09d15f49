/*
 * Builds the settings screen for push notifications and travel reminders. The push switch drives
 * GCM registration: turning it on opens a dialog where the user ticks notification kinds, which
 * become an EnumSet passed to GCMIntentService.register, and turning it off unregisters.
 * GcmCallback receives the outcome, lets SimpleGcmCallback store or clear the flags through
 * PushManager, and then resyncs the switch and closes the progress dialog on the UI thread.
 * Reminder rows open ReminderFragment dialogs and recount the stored reminders when those close.
 * Pausing the screen starts NotificationService.
 */
package com.selretec.travelloadv3.preference;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.dalrotia.cmt.GCMIntentService;
import com.dalrotia.cmt.NotificationService;
import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.views.TLProgressDialog;

import java.util.EnumSet;

public class PushFragment extends Fragment implements View.OnClickListener {

    private final static String TAG = "travelloadV3.PushFragment";

    /**
     * Shown while a GCM register or unregister call is running, and dismissed by whichever
     * GcmCallback method fires.
     */
    private AlertDialog progressDialog;
    /**
     * Flags ticked in the push dialog. It is reset to empty each time the dialog opens and filled
     * when OK is pressed, then handed to GcmCallback, which stores it on successful registration.
     */
    private EnumSet<PushManager.PushFlag> pushFlagsInDialog;

    public static PushFragment newInstance() {
        PushFragment fragment = new PushFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_push, container, false);
        // All five rows share this fragment as their listener, and onClick tells them apart by
        // view id.
        view.findViewById(R.id.reminder_flight).setOnClickListener(this);
        view.findViewById(R.id.reminder_flight_checkin).setOnClickListener(this);
        view.findViewById(R.id.reminder_rail).setOnClickListener(this);
        view.findViewById(R.id.reminder_drive).setOnClickListener(this);
        view.findViewById(R.id.push_email).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        // isPushEnabled needs both a complete GCM registration and a nonzero stored flag mask, so
        // the switch shows on only when both hold.
        setPushSwitchChecked(PushManager.isPushEnabled());

        // Reminder counts may have changed in other screens while this one was paused, so the
        // labels are recounted on every resume.
        refreshReminderViews();
        super.onResume();
    }

    /**
     * The listener is detached around setChecked and then reattached, so changing the switch from
     * code never runs it. Without this, setting the switch on would reopen the push dialog and
     * setting it off would unregister. The call does nothing while the fragment is not added.
     */
    private void setSwitchChecked(int id, boolean isChecked, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        if (isAdded()) {
            Switch switch_ = (Switch) getView().findViewById(id);
            switch_.setOnCheckedChangeListener(null);
            switch_.setChecked(isChecked);
            switch_.setOnCheckedChangeListener(onCheckedChangeListener);
        }
    }

    private void setPushSwitchChecked(boolean isChecked) {
        // The user turning the switch on opens the selection dialog, and turning it off starts
        // unregistration. In both cases the description is redrawn from the new switch position.
        setSwitchChecked(R.id.push_switch, isChecked, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showPushDialog();
                } else {
                    progressDialog = TLProgressDialog.show(getActivity());
                    // SimpleGcmCallback clears the stored flags on unregister, so the set passed
                    // here does not decide what is stored.
                    GCMIntentService.unregister(getActivity(), new GcmCallback(pushFlagsInDialog, getActivity()));
                }
                setupPushDesc();
            }
        });
        // Runs after every update from code as well, because the listener above only fires for
        // user changes.
        setupPushDesc();
    }

    private void refreshReminderViews() {
        // Flight reminders are split into two counts: MINUTES_30 to HOURS_4 for departure,
        // HOURS_24 and HOURS_48 for check-in, matching the two flight rows.
        int flags = 0;
        // Example: if MINUTES_30 and HOURS_2 are stored for FLIGHT, flags becomes 2 and the
        // departure row shows the plural "on" text with 2.
        if (PushManager.isReminderEnabled(PushManager.ReminderType.FLIGHT, PushManager.MINUTES_30)) flags++;
        if (PushManager.isReminderEnabled(PushManager.ReminderType.FLIGHT, PushManager.HOURS_1)) flags++;
        if (PushManager.isReminderEnabled(PushManager.ReminderType.FLIGHT, PushManager.HOURS_2)) flags++;
        if (PushManager.isReminderEnabled(PushManager.ReminderType.FLIGHT, PushManager.HOURS_3)) flags++;
        if (PushManager.isReminderEnabled(PushManager.ReminderType.FLIGHT, PushManager.HOURS_4)) flags++;

        int flags_flightCheckin = 0;
        if (PushManager.isReminderEnabled(PushManager.ReminderType.FLIGHT, PushManager.HOURS_24)) flags_flightCheckin++;
        if (PushManager.isReminderEnabled(PushManager.ReminderType.FLIGHT, PushManager.HOURS_48)) flags_flightCheckin++;

        setOnOff(R.id.reminder_flight_on, flags);
        setOnOff(R.id.reminder_flight_checkin_on, flags_flightCheckin);
        // Rail and drive rows use the total number of stored entries for that type instead of
        // checking each offset.
        setOnOff(R.id.reminder_rail_on, PushManager.getReminderEnabledCount(PushManager.ReminderType.RAIL));
        setOnOff(R.id.reminder_drive_on, PushManager.getReminderEnabledCount(PushManager.ReminderType.DRIVE));
    }

    @Override
    public void onPause() {
        try {
            // Starting NotificationService on pause lets it act on reminder or push changes made
            // here. startService returns null when no matching service is found, and that case is
            // only logged.
            Intent notificationService = new Intent(getActivity(), NotificationService.class);
            ComponentName componentName = TLApplication.getAppContext().startService(notificationService);
            if (componentName == null) {
                Log.e(TAG, "Error while starting notification service", new Throwable());
            }
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so super.onPause still runs.
            Log.e(TAG, "Starting notification service", e);
        }

        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reminder_flight:
                showReminderDialog(PushManager.ReminderType.FLIGHT, false);
                break;
            case R.id.reminder_flight_checkin:
                // The check-in row is the same FLIGHT type with flightCheckin set, which matches
                // the 24 and 48 hour split counted in refreshReminderViews.
                showReminderDialog(PushManager.ReminderType.FLIGHT, true);
                break;
            case R.id.reminder_rail:
                showReminderDialog(PushManager.ReminderType.RAIL, false);
                break;
            case R.id.reminder_drive:
                showReminderDialog(PushManager.ReminderType.DRIVE, false);
                break;
            case R.id.push_email:
                ((MainActivity) getActivity()).showPushEmailPreferences();
                break;
        }

    }

    /**
     * Works for any reminder label id despite the parameter name. The view is looked up in the
     * activity, and a missing view is skipped. Counts above 1 use the plural format, a count of 1
     * uses the singular one, and 0 or less shows the off text. For example, 3 gives push_on_plural
     * formatted with 3.
     */
    private void setOnOff(int reminder_flight_on, int numberOnReminders) {
        TextView onOffView = (TextView) getActivity().findViewById(reminder_flight_on);

        if (onOffView != null) {
            String onOffText;
            if (numberOnReminders > 1) {
                onOffText = String.format(getString(R.string.push_on_plural), numberOnReminders);
            } else if (numberOnReminders == 1) {
                onOffText = String.format(getString(R.string.push_on), numberOnReminders);
            } else {
                onOffText = getString(R.string.push_off);
            }
            onOffView.setText(onOffText);
        }
    }

    private void showPushDialog() {
        // A fresh layout is inflated each time, so checkboxes always start in their layout
        // defaults, not in the stored flags.
        View layout = LayoutInflater
                .from(getActivity())
                .inflate(R.layout.dialog_push_service, null);

        // Tapping anywhere on a row toggles that row's checkbox, so the whole row acts as the
        // toggle. The listener holds the inflated layout so it can find the boxes.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.push_time_change:
                        CheckBox checkBox;
                        checkBox = (CheckBox) layout.findViewById(R.id.checkBox_time_change);
                        checkBox.setChecked(!checkBox.isChecked());
                        break;
                    case R.id.push_gate_change:
                        checkBox = (CheckBox) layout.findViewById(R.id.checkBox_gate_change);
                        checkBox.setChecked(!checkBox.isChecked());
                        break;
                    case R.id.push_departure:
                        checkBox = (CheckBox) layout.findViewById(R.id.checkBox_departure);
                        checkBox.setChecked(!checkBox.isChecked());
                        break;
                    case R.id.push_arrival:
                        checkBox = (CheckBox) layout.findViewById(R.id.checkBox_arrival);
                        checkBox.setChecked(!checkBox.isChecked());
                        break;
                    case R.id.push_trip_change:
                        checkBox = (CheckBox) layout.findViewById(R.id.checkBox_trip_change);
                        checkBox.setChecked(!checkBox.isChecked());
                        break;
                }
            }
        };
        layout.findViewById(R.id.push_time_change).setOnClickListener(onClickListener);
        layout.findViewById(R.id.push_gate_change).setOnClickListener(onClickListener);
        layout.findViewById(R.id.push_departure).setOnClickListener(onClickListener);
        layout.findViewById(R.id.push_arrival).setOnClickListener(onClickListener);
        layout.findViewById(R.id.push_trip_change).setOnClickListener(onClickListener);

        // Resetting here stops an earlier choice from carrying over. It also means a cancel leaves
        // the set empty, so the dismiss listener turns the switch back off.
        pushFlagsInDialog = EnumSet.noneOf(PushManager.PushFlag.class);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.push_apns)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Non-premium users get the login info, and no flags are collected, so the
                        // set stays empty and the switch returns to off on dismiss.
                        if (!User.getInstance().isPremium()) {
                            ErrorUtils.showLoginInfo(getActivity(), getFragmentManager());
                        } else {
                            if (((CheckBox) layout.findViewById(R.id.checkBox_time_change)).isChecked()) {
                                pushFlagsInDialog.add(PushManager.PushFlag.PUSH_TIME);
                            }
                            if (((CheckBox) layout.findViewById(R.id.checkBox_gate_change)).isChecked()) {
                                pushFlagsInDialog.add(PushManager.PushFlag.PUSH_GATE);
                            }
                            if (((CheckBox) layout.findViewById(R.id.checkBox_departure)).isChecked()) {
                                pushFlagsInDialog.add(PushManager.PushFlag.PUSH_DEPARTURE);
                            }
                            if (((CheckBox) layout.findViewById(R.id.checkBox_arrival)).isChecked()) {
                                pushFlagsInDialog.add(PushManager.PushFlag.PUSH_ARRIVAL);
                            }
                            if (((CheckBox) layout.findViewById(R.id.checkBox_trip_change)).isChecked()) {
                                pushFlagsInDialog.add(PushManager.PushFlag.PUSH_TRIP_CHANGE);
                            }

                            // With nothing ticked, the switch goes back off and nothing is
                            // registered. Otherwise it stays on while registration runs, and
                            // GcmCallback sets its final state.
                            setPushSwitchChecked(!pushFlagsInDialog.isEmpty());
                            if (!pushFlagsInDialog.isEmpty()) {
                                progressDialog = TLProgressDialog.show(getActivity());
                                GCMIntentService.register(getActivity(), new GcmCallback(pushFlagsInDialog, getActivity()));
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);

        AlertDialog dialog = builder.create();
        // AlertDialog also dismisses after OK, cancel or back, so this listener is the last step
        // in every case. The switch ends on exactly when at least one flag was chosen. Example:
        // cancel leaves the set empty, so the switch goes off.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                setPushSwitchChecked(!pushFlagsInDialog.isEmpty());
            }
        });
        dialog.show();
    }

    public void showReminderDialog(PushManager.ReminderType type, boolean flightCheckin) {
        // The check-in flag is passed to ReminderFragment along with the reminder type.
        DialogFragment reminder = ReminderFragment.newInstance(type, flightCheckin);
        reminder.show(getFragmentManager(), "dialog");
        // Forces the show transaction to run now, so that getDialog() already returns the created
        // dialog on the next line.
        getFragmentManager().executePendingTransactions();
        // Setting this listener replaces the one DialogFragment puts on its dialog, which is why
        // reminder.dismiss() is called inside it to remove the fragment as well.
        reminder.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.i(TAG, "dismissed");
                reminder.dismiss();
                // Labels are refreshed only while the fragment is still attached and its activity
                // is not finishing, because refreshReminderViews reads views through
                // getActivity().
                if (isAdded() && !getActivity().isFinishing()) {
                    refreshReminderViews();
                }
            }
        });
    }

    /**
     * The text follows the switch position, not PushManager. When the switch is on, the stored
     * flag list from getPushFlagsAsText is inserted into the push_apns_text format.
     */
    private void setupPushDesc() {
        TextView push = (TextView)getActivity().findViewById(R.id.push_description);
        if (((Switch)getView().findViewById(R.id.push_switch)).isChecked()) {
            String pushText = String.format(getString(R.string.push_apns_text), PushManager.getPushFlagsAsText());
            push.setText(pushText);
        } else {
            push.setText(R.string.push_off);
        }

    }

    /**
     * Adds UI work on top of SimpleGcmCallback's stored-flag handling. It is an inner class so it
     * can reach this fragment's switch and progress dialog, and it touches them only while the
     * fragment is added.
     */
    private class GcmCallback extends PushFragment.SimpleGcmCallback {
        public GcmCallback(EnumSet<PushManager.PushFlag> registerPushCode, Context context) {
            super(registerPushCode);
        }

        @Override
        public void onRegistered() {
            // super runs first, so the flags are stored before setPushSwitchChecked redraws the
            // description from them.
            super.onRegistered();
            if (isAdded()) {
                // View updates are posted to the UI thread so they run there whichever thread
                // delivered the callback.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setPushSwitchChecked(true);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        }

        @Override
        public void onUnRegistered() {
            // super clears the stored flags before the switch is redrawn off.
            super.onUnRegistered();
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setPushSwitchChecked(false);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        }

        @Override
        public void onError(String errorId) {
            // Errors also clear the stored flags in super. The user sees an alert and the switch
            // goes off, whether the failed call was a register or an unregister.
            super.onError(errorId);
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ErrorUtils.showAlert(getFragmentManager(), R.string.push_error);
                        setPushSwitchChecked(false);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        }
    }

    /**
     * Connects GCMIntentService with PushManager's stored flags and holds no reference to a
     * fragment. The flags are stored only when registration succeeds, and unregistering or any
     * error resets them to zero.
     */
    public static class SimpleGcmCallback implements GCMIntentService.GCMCallback {

        private EnumSet<PushManager.PushFlag> registerPushCode;

        public SimpleGcmCallback(EnumSet<PushManager.PushFlag> registerPushCode) {
            this.registerPushCode = registerPushCode;
        }

        @Override
        public int getRegisterPushCode() {
            // Each flag becomes the bit at its ordinal. For example, {PUSH_TIME, PUSH_DEPARTURE}
            // encodes to 1 | 4 = 5.
            return PushManager.PushFlag.encode(registerPushCode);
        }

        @Override
        public void onRegistered() {
            Log.d(TAG, "onRegistered");
            PushManager.setPushFlags(registerPushCode);
        }

        @Override
        public void onUnRegistered() {
            Log.d(TAG, "onUnRegistered");
            PushManager.removePushFlags();
        }

        @Override
        public void onError(String errorId) {
            Log.e(TAG, "onError: " + errorId);
            PushManager.removePushFlags();
        }
    }
}
