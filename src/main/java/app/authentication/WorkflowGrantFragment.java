/*
 * Shows the approval dialog for a workflow request, where the user picks a time-bound type and,
 * for a window, start and end dates and times. onAttach takes the listener from the parent
 * fragment, and onCreate fills both calendars from the request data. onViewCreated then sets the
 * bound type, binds the views and shows the request text. The pickers write into the shared
 * startCalendar and endCalendar, and onSubmit checks the range and hands a WorkflowApproveRequest
 * to the listener before dismissing. Read-only requests show the same values with no pickers.
 */
package app.authentication;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

import com.telravio.directcontrol.activity.view.InfoText;
import com.telravio.mdm.samsung.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.log.LogUtil;
import app.util.DateFormatUtil;
import notification.GenericNotification;
import notification.ConfirmationDialog;
import notification.ConfirmationDialog.ConfirmationDialogUiData;

import app.workflow.WorkflowApproveRequest;

/**
 * Controller to guide my session workflow approve page
 */
public class WorkflowGrantFragment extends WorkflowDialogFragment {
    /**
     * Tag used when logging an unknown assignment type.
     */
    public static final String TAG = "m3";

    /**
     * Handle workflow grant function
     */
    public interface WorkflowGrantListener {
        /**
         * Passes the workflow approve request to the caller
         * @param request the workflow approve request
         */
        void onGrantConfirmed(WorkflowApproveRequest request);
    }

    /**
     * Created once, with the device locale, when the class loads. The time format is 12-hour with
     * an AM/PM marker, matching the 12-hour time picker.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a", Locale.getDefault());

    /**
     * Created in onCreate and changed in place by the pickers, so the labels, the validation and
     * the submitted request all see the same two objects.
     */
    private Calendar startCalendar;
    private Calendar endCalendar;

    private InfoText infoText;
    /**
     * Used both as a position in the bound-type picker array and as an AssignmentType ordinal, so
     * the array order and the enum order must match.
     */
    private int boundTypeIndex;

    private TextView startDateView;
    private TextView startTimeView;
    private TextView endDateView;
    private TextView endTimeView;

    private TableRow startRow;
    private TableRow endRow;

    private WorkflowGrantListener listener;

    /**
     * Tries the UTC pattern with a literal Z suffix first, then a day-name pattern with a time
     * zone. It returns null when neither parses, and initTimes then keeps the default.
     */
    private Date parseDate(String timeString) {
        Date result = DateFormatUtil.parseDate(timeString, DateFormatUtil.createUtcDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'"));

        if (null != result) {
            return result;
        }

        result = DateFormatUtil.parseDate(timeString,
            DateFormatUtil.createUtcDateFormat("EEE, dd MMM yyyy HH:mm:ss z"));

        return result;
    }

    /**
     * Returns a string resource id for the first rule that fails, or 0 if the range is valid. Only
     * the window type is checked: end must be strictly after start, then after the current moment.
     * Equal start and end give the invalid-end message. A window that has already ended gives the
     * expired message for read-only requests and the start/end message otherwise.
     */
    private int validateRange() {
        if (ConfirmationDialogUiData.AssignmentType.values()[boundTypeIndex] ==
            ConfirmationDialogUiData.AssignmentType.window) {

            Calendar now = Calendar.getInstance();
            if (!endCalendar.after(startCalendar)) {
                return R.string.workflow_invalid_end_time;
            } else if (!endCalendar.after(now)) {
                if (notificationAction.getUiData().isReadOnly()) {
                    return R.string.workflow_request_is_expired;
                } else {
                    return R.string.workflow_invalid_start_end_time;
                }
            }
        }

        return 0;
    }

    /**
     * Starts from now and overwrites only the date fields. The month is zero-based, as DatePicker
     * supplies it.
     */
    private String formatDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return DATE_FORMAT.format(calendar.getTime());
    }

    /**
     * For example, hour 14 and minute 5 format as "2:05 PM" in an English locale.
     */
    private String formatTime(int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        return TIME_FORMAT.format(calendar.getTime());
    }

    /**
     * Reads the checked row from the list instead of using which, because for the positive button
     * which holds the button constant, not the row.
     */
    private void onBoundTypeChosen(DialogInterface dialog, int which) {
        AlertDialog alert = (AlertDialog) dialog;
        int index = alert.getListView().getCheckedItemPosition();
        applyBoundType(index);
    }

    /**
     * The choice list has no listener, so moving the selection changes nothing until OK; Cancel
     * keeps the current type.
     */
    private void showBoundTypePicker(View v) {
        DialogInterface.OnClickListener onOkClicked = (dialog, which) -> onBoundTypeChosen(dialog,
            which);

        AlertDialog dialog = new AlertDialog.Builder(getContext())
            .setTitle(R.string.workflow_time_bound_type_label)
            .setSingleChoiceItems(R.array.workflow_time_bound_type, boundTypeIndex, null)
            .setPositiveButton(R.string.alert_ok, onOkClicked)
            .setNegativeButton(R.string.cancel, null)
            .create();

        dialog.show();
    }

    /**
     * Each pick method passes its own label and calendar, so one picker routine serves both the
     * start and the end.
     */
    private void pickStartDate(View v) {
        showDatePicker(startDateView, startCalendar);
    }

    private void pickStartTime(View v) {
        showTimePicker(startTimeView, startCalendar);
    }

    private void pickEndDate(View v) {
        showDatePicker(endDateView, endCalendar);
    }

    private void pickEndTime(View v) {
        showTimePicker(endTimeView, endCalendar);
    }

    /**
     * Changes only the date fields, so the calendar keeps its time of day.
     */
    private void onDateSet(TextView dateView,
                           Calendar calendar,
                           DatePicker view,
                           int year,
                           int month,
                           int dayOfMonth) {

        dateView.setText(formatDate(year, month, dayOfMonth));

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    }

    /**
     * Sets only hour and minute. The date and the existing seconds stay, and those seconds still
     * count in validateRange's comparisons.
     */
    private void onTimeSet(TextView timeView,
                           Calendar calendar,
                           TimePicker view,
                           int hourOfDay,
                           int minute) {
        timeView.setText(formatTime(hourOfDay, minute));

        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
    }

    /**
     * @param notification required data for grant fragment
     * @return the instance of workflow grant fragment
     */
    public static WorkflowGrantFragment newInstance(GenericNotification notification,
                                                    String buttonIdentifier) {
        WorkflowGrantFragment fragment = new WorkflowGrantFragment();
        Bundle args = new Bundle();

        args.putParcelable("extra_generic_notification_item", notification);
        args.putString("extra_button_identifier", buttonIdentifier);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Defaults to now through one hour later; window requests overwrite each with the time from
     * the request data when that time parses.
     */
    private void initTimes(ConfirmationDialogUiData data) {
        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();
        endCalendar.add(Calendar.HOUR, 1);

        ConfirmationDialogUiData.AssignmentType type = data.getAssignmentType();
        if (type == ConfirmationDialogUiData.AssignmentType.window) {
            Date start = parseDate(data.getStartTime());
            if (start != null) {
                startCalendar.setTime(start);
            }
            Date end = parseDate(data.getEndTime());
            if (end != null) {
                endCalendar.setTime(end);
            }
        }
    }

    /**
     * With no action, the view keeps the text from its layout.
     */
    private void showApproveContent(View root) {
        TextView contentView = root.findViewById(R.id.workflow_approve_content);
        ConfirmationDialog action = notificationAction;

        if (action != null) {
            Spanned approveContent = Html.fromHtml(action.getDialogText());
            contentView.setText(approveContent, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Maps the assignment type to a picker index. An unknown type is logged and, like a missing
     * action or data, leaves the index unchanged, which is 0 on a new fragment.
     */
    private void loadBoundType() {
        ConfirmationDialog action = notificationAction;
        if (action == null) {
            return;
        }

        ConfirmationDialogUiData data = action.getUiData();

        if (data != null) {
            switch (data.getAssignmentType()) {
                case window: {
                    boundTypeIndex = 0;
                    break;
                }
                case perm: {
                    boundTypeIndex = 1;
                    break;
                }
                case unknown: {
                    LogUtil.error(TAG, "unknown assignment type");
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Fills the four labels from the calendars. Editable requests get click handlers for the type
     * and for each date and time. Read-only requests get no handlers, and their labels are
     * recoloured and restyled as plain text.
     */
    private void bindViews(View root) {
        ConfirmationDialog action = notificationAction;
        boolean readOnly = action.getUiData().isReadOnly();

        infoText = root.findViewById(R.id.workflow_time_bound_type_text);

        startDateView = root.findViewById(R.id.workflow_time_bound_start_date);
        startDateView.setText(DATE_FORMAT.format(startCalendar.getTime()));

        startTimeView = root.findViewById(R.id.workflow_time_bound_start_time);
        startTimeView.setText(TIME_FORMAT.format(startCalendar.getTime()));

        endDateView = root.findViewById(R.id.workflow_time_bound_end_date);
        endDateView.setText(DATE_FORMAT.format(endCalendar.getTime()));

        endTimeView = root.findViewById(R.id.workflow_time_bound_end_time);
        endTimeView.setText(TIME_FORMAT.format(endCalendar.getTime()));

        startRow = root.findViewById(R.id.workflow_time_bound_start_row);
        endRow = root.findViewById(R.id.workflow_time_bound_end_row);

        if (!readOnly) {
            infoText.setOnClickListener(v -> WorkflowGrantFragment.this.showBoundTypePicker(v));
            startDateView.setOnClickListener(v -> WorkflowGrantFragment.this.pickStartDate(v));
            startTimeView.setOnClickListener(v -> WorkflowGrantFragment.this.pickStartTime(v));
            endDateView.setOnClickListener(v -> WorkflowGrantFragment.this.pickEndDate(v));
            endTimeView.setOnClickListener(v -> WorkflowGrantFragment.this.pickEndTime(v));
        } else {
            Context context = getContext();
            int color = ContextCompat.getColor(context, R.color.main_text);
            infoText.setInfoTextStyle(R.style.InfoTextStyle_WorkflowLabel_ReadOnly);

            startDateView.setTextColor(color);
            startTimeView.setTextColor(color);
            endDateView.setTextColor(color);
            endTimeView.setTextColor(color);
        }
    }

    private void showDatePicker(TextView dateView, Calendar calendar) {
        DatePickerDialog dialog = new DatePickerDialog(getContext(),
            R.style.Workflow_PickerDialog,
            (view, year, month, dayOfMonth) -> WorkflowGrantFragment.this.onDateSet(dateView,
                calendar,
                view,
                year,
                month,
                dayOfMonth),
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH));

        dialog.show();
    }

    /**
     * The final false requests a 12-hour picker.
     */
    private void showTimePicker(TextView timeView, Calendar calendar) {
        TimePickerDialog dialog = new TimePickerDialog(getContext(),
            R.style.Workflow_PickerDialog,
            (view, hourOfDay, minute) -> WorkflowGrantFragment.this.onTimeSet(timeView,
                calendar,
                view,
                hourOfDay,
                minute),
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            false);
        dialog.show();
    }

    private void showError(int errorMessageId) {
        AlertDialog alert = new AlertDialog.Builder(getContext()).setMessage(errorMessageId)
            .setPositiveButton(android.R.string.ok, null)
            .create();

        alert.show();
    }

    /**
     * Sets the chosen type's label and shows the start and end rows only for the window ordinal.
     * Hidden rows keep their calendar values, and onSubmit still sends them.
     */
    private void applyBoundType(int selectedIndex) {
        String[] boundTypes = getResources().getStringArray(R.array.workflow_time_bound_type);

        boundTypeIndex = selectedIndex;
        infoText.setContentText(boundTypes[selectedIndex]);

        boolean visible =
            selectedIndex == ConfirmationDialogUiData.AssignmentType.window.ordinal();
        int visibility = visible ? View.VISIBLE : View.GONE;
        startRow.setVisibility(visibility);
        endRow.setVisibility(visibility);
    }

    /**
     * Does nothing when there is no listener. A failed range shows an alert and leaves the dialog
     * open. A valid range builds the request from the type and both calendars, even for the
     * permanent type, then notifies the listener and dismisses the dialog.
     */
    @Override
    protected void onSubmit() {
        if (listener != null) {
            int errorMessageId = validateRange();
            if (errorMessageId == 0) {
                WorkflowApproveRequest request = new WorkflowApproveRequest(notificationItem,
                    buttonIdentifier,
                    ConfirmationDialogUiData.AssignmentType.values()[boundTypeIndex],
                    startCalendar.getTime(),
                    endCalendar.getTime());

                listener.onGrantConfirmed(request);
                dismiss();
            } else {
                showError(errorMessageId);
            }
        }
    }

    /**
     * A parent fragment that does not implement WorkflowGrantListener fails here, at attach time.
     * With no parent fragment the cast of null succeeds, the listener stays null, and onSubmit
     * does nothing.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (WorkflowGrantListener) getParentFragment();
        } catch (ClassCastException ex) {
            throw new RuntimeException(
                getParentFragment().getClass().getSimpleName() + " should implement WorkflowGrantListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // notificationAction from the base class must already be set here, because its UI data is
        // read at once.
        initTimes(notificationAction.getUiData());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity())
            .inflate(R.layout.workflow_grant_fragment, container, false);
    }

    /**
     * Cleared so the detached fragment keeps no reference to its parent.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Order matters: loadBoundType sets the index, and bindViews finds the rows and the info text,
     * before applyBoundType uses them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTitle(getString(R.string.workflow_approve));

        loadBoundType();
        bindViews(view);
        showApproveContent(view);
        applyBoundType(boundTypeIndex);
    }
}
