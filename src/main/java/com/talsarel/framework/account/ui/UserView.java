/*
 * Compound view for editing the stored user's name, email and newsletter flag. refresh() fills the
 * fields from user row 1 and shows either Save or Modify, and both buttons share one click
 * handler. That handler validates the name and email, writes the User synchronously on the UI
 * thread, then notifies the saved listener.
 */
package com.talsarel.framework.account.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.talsarel.framework.R;
import com.talsarel.framework.account.User;
import com.talsarel.framework.db.MpwDatabaseHelper;
import com.talsarel.framework.misc.MpwEventListener;
import com.talsarel.framework.utils.MpwStringUtils;

public class UserView extends FrameLayout {


    private int mLayout;
    private View mContent = null;

    private AsyncTask<Void, Void, Exception> mCurrentTask = null;

    // Layout
    private EditText mName;
    private EditText mEmail;
    private Button mSave;
    private Button mModify;
    private CheckBox mNewsletter;

    // Event callbacks
    private MpwEventListener _userSavedListener = null;

    public UserView(Context context) {
        super(context);
        init(context, null);
    }

    public UserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public UserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UserView);
        try {
            // Only attribute index 0 is read, defaulting to account_ui_user.
            this.mLayout = a.getResourceId(0, R.layout.account_ui_user);
        } finally {
            a.recycle();
        }

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContent = inflater.inflate(mLayout, null);
        addView(mContent);

        // Get the View object
        View mainLayout = mContent.findViewById(R.id.user_mainlayout);

        // Set MainLayout focusable so no field get focus at start
        mainLayout.requestFocus();

        mName = (EditText) mContent.findViewById(R.id.user_name);
        mEmail = (EditText) mContent.findViewById(R.id.user_email);
        mSave = (Button) mContent.findViewById(R.id.user_save_button);
        mModify = (Button) mContent.findViewById(R.id.user_modify_button);
        // Looked up from this view rather than mContent, so it searches the whole tree.
        mNewsletter = (CheckBox) findViewById(R.id.user_newsletter_checkbox);

        refresh();

        // Both buttons get identical behaviour; refresh decides which one is visible.
        mSave.setOnClickListener(saveClickListener());
        mModify.setOnClickListener(saveClickListener());

    }

    /**
     * Returns a new listener on each call, so the two buttons do not share an instance.
     */
    private OnClickListener saveClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if(mCurrentTask != null) {
                    return;
                }

                // Reset errors.
                mName.setError(null);
                mEmail.setError(null);

                // Each failing check overwrites focusView, so focus ends on the email field when
                // both name and email fail.
                boolean cancel = false;
                View focusView = null;

                // Check for a non-empty name.
                if (TextUtils.isEmpty(mName.getText().toString())) {
                    mName.setError(getContext().getString(R.string.general_error_field_required));
                    focusView = mName;
                    cancel = true;
                }

                // Check for a valid email address
                if (TextUtils.isEmpty(mEmail.getText().toString())) {
                    mEmail.setError(getContext().getString(R.string.general_error_field_required));
                    focusView = mEmail;
                    cancel = true;
                }
                else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(mEmail.getText()).matches()) {
                    mEmail.setError(getContext().getString(R.string.account_invalid_email_error));
                    focusView = mEmail;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't save and focus the last
                    // checked form field with an error.
                    focusView.requestFocus();
                } else {

                    // Store Data
                    SQLiteDatabase db = MpwDatabaseHelper.getInstance(getContext());
                    // Reuses row 1 or creates a new User; LoggedIn is not changed here.
                    User user = User.fromDatabase(1, db);
                    if(user == null) {
                        user = new User();
                    }

                    user.Name = mName.getText().toString();
                    user.Email = mEmail.getText().toString();
                    user.Newsletter = mNewsletter.isChecked();
                    user.save(db);

                    if(_userSavedListener != null) {
                        _userSavedListener.onEvent(UserView.this);
                    }

                }
            }
        };
    }

    public void refresh() {
        User user = User.fromDatabase(1, MpwDatabaseHelper.getInstance(this.getContext()));

        if(user != null) {
            mName.setText(user.Name);
            mEmail.setText(user.Email);
            mEmail.setEnabled(!user.LoggedIn);
        }

        // Toggle buttons
        if(user == null || MpwStringUtils.isNullOrEmpty(user.Name) || MpwStringUtils.isNullOrEmpty(user.Email)) {
            mModify.setVisibility(View.GONE);
            mSave.setVisibility(View.VISIBLE);
        }
        else {
            mModify.setVisibility(View.VISIBLE);
            mSave.setVisibility(View.GONE);
        }

    }


    /**
     * One listener is kept; null disables the saved notification.
     */
    public void setUserSavedListener(MpwEventListener userSavedListener) {
        this._userSavedListener = userSavedListener;
    }

}
