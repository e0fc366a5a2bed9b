/*
 * Collects a typed reason for rejecting a workflow notification and hands it to the parent
 * fragment. newInstance stores the notification and the chosen button identifier as arguments, and
 * the dialog text is looked up from the notification item matching that identifier. onAttach takes
 * the parent fragment as the listener, and onDetach clears it. onViewCreated sets the title and
 * content and wires the reason field, which keeps the toolbar submit action disabled until some
 * text exists. onSubmit wraps the notification, identifier and typed text in a
 * WorkflowRejectRequest, passes it to the listener and closes the dialog.
 */
package app.authentication;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telravio.directcontrol.utilities.ui.IdentityEditText;
import com.telravio.mdm.samsung.R;

import org.apache.commons.lang3.StringUtils;

import app.workflow.WorkflowRejectRequest;
import notification.GenericNotification;
import notification.NotificationItem;

/**
 * IMPORTANT: in order to receive the approve/reject actions for workflow notifications, the fragment containing this dialog must implement WorkflowReasonListener
 */
public class WorkflowReasonFragment extends WorkflowDialogFragment
{
    public static final String FRAGMENT_TAG = "n3";

    public static WorkflowReasonFragment newInstance(GenericNotification notificationItem, String buttonIdentifier) {
        WorkflowReasonFragment fragment = new WorkflowReasonFragment();

        Bundle args = new Bundle();
        args.putParcelable("extra_generic_notification_item", notificationItem);
        args.putString("extra_button_identifier", buttonIdentifier);
        fragment.setArguments(args);
        return fragment;
    }

    private WorkflowReasonListener listener;
    private IdentityEditText reasonInput;
    private MenuItem submitItem;

    public interface WorkflowReasonListener {
        void onReasonSubmitted(WorkflowRejectRequest request);
    }

    /**
     * Throws if no item matches buttonIdentifier, because the item is dereferenced without a
     * check.
     */
    private void bindContent(View v) {
        NotificationItem item = notificationItem.findItemByIdentifier(buttonIdentifier);
        TextView contentView = (TextView) v.findViewById(R.id.workflow_reason_content);
        contentView.setText(Html.fromHtml(item.getExtData().getDialogText()), TextView.BufferType.SPANNABLE);

        // Submit stays disabled until a reason has been entered
        submitItem = getToolbar().getMenu().findItem(R.id.action_submit);
        submitItem.setEnabled(false);
    }

    private void bindReasonInput(View v) {
        reasonInput = (IdentityEditText) v.findViewById(R.id.workflow_reason_input_text);
        reasonInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Enabled on any non-empty text, so a single space enables submit, while clearing
                // the field disables it again.
                submitItem.setEnabled(StringUtils.isNotEmpty(s));
            }
        });
    }

    @Override
    protected void onSubmit() {
        // With no listener, submit neither sends the request nor dismisses the dialog.
        if(listener != null) {
            listener.onReasonSubmitted(
                    new WorkflowRejectRequest(notificationItem, buttonIdentifier, reasonInput.getText().toString())
            );
            dismiss();
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            // A null parent casts without error and leaves listener null, so only a non-null
            // parent of the wrong type reaches the catch.
            listener = (WorkflowReasonListener) getParentFragment();
        }
        catch (ClassCastException e)
        {
            throw new RuntimeException(getParentFragment().getClass().getSimpleName() + " should implement WorkflowReasonListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return LayoutInflater.from(getActivity()).inflate(R.layout.workflow_reason_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setToolbarTitle(getString(R.string.workflow_reject));

        TextView titleView = (TextView) view.findViewById(R.id.workflow_reason_title);
        // Appends a coloured asterisk so the label reads as a required field.
        titleView.setText(Html.fromHtml(getString(R.string.workflow_reason_input_label) + " <font color='#FEAE2A'>*</font>"), TextView.BufferType.SPANNABLE);

        // bindContent must run before bindReasonInput, because the text watcher writes to
        // submitItem, which bindContent assigns.
        bindContent(view);
        bindReasonInput(view);
    }

}
