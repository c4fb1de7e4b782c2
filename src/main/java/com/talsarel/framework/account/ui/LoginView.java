/*
 * Compound view that inflates an account form and switches it between login, registration and a
 * logged-in summary with logout, change-email and delete buttons. refresh() reads user row 1 from
 * the local database to choose the logged-in state, and the registered checkbox toggles the login
 * and registration layouts. Submit validates the fields, shows a busy dialog held in mProgress,
 * and starts a login or registration AsyncTask stored in mCurrentTask. That task blocks further
 * submits until its onPostExecute or onCancelled clears it. Each task calls the account web
 * service or edits the stored User, asks the listener to update products, and reports its outcome
 * through LoginResultListener.
 */
package com.talsarel.framework.account.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talsarel.framework.R;
import com.talsarel.framework.account.AccountWebService;
import com.talsarel.framework.account.EMpwAccountExists;
import com.talsarel.framework.account.EMpwInvalidCredentials;
import com.talsarel.framework.account.User;
import com.talsarel.framework.db.MpwDatabaseHelper;
import com.talsarel.framework.settings.MpwSettings;
import com.talsarel.framework.utils.MpwDialogs;
import com.talsarel.framework.utils.MpwUtils;

public class LoginView extends FrameLayout {

    /**
     * Tag for the Log.d failure messages; Class.toString() yields "class " followed by the fully
     * qualified name.
     */
    private String LOG_TAG = LoginView.class.toString();

    /**
     * Layout resource inflated by init, read from styled attribute index 0 with account_ui_login
     * as the default.
     */
    private int mLayout;
    private View mContent = null;

    /**
     * Busy dialog shared by every task; callers create it only when null, and each task's
     * onPostExecute or onCancelled dismisses it and nulls it, so a later action shows a fresh one.
     */
    private ProgressDialog mProgress = null;
    /**
     * Holds only the login or registration task; while non-null the submit handler returns at
     * once. Logout and delete tasks are never stored here.
     */
    private AsyncTask<Void, Void, Exception> mCurrentTask = null;

    // Layout
    private View mLoginNewsletterPanel;
    private EditText mEmail;
    private EditText mPassword;
    private EditText mPasswordRepeat;
    private Button mSubmit;
    private CheckBox mRegisteredCheck;
    private CheckBox mNewsletter;
    private Button mLogout;
    private Button mChangeEmail;
    private Button mDelete;
    private TextView mForgotPassword;

    // Event callbacks
    private LoginResultListener loginResultListener = null;

    /**
     * Read from styled attribute index 1, default true; when false, refresh hides the change-email
     * button even for a logged-in user.
     */
    private boolean mShowChangeEmailButton;

    public LoginView(Context context) {
        super(context);
        init(context, null);
    }

    public LoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LoginView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Must bind every field before calling refresh, because refresh touches them; listeners are
     * attached afterwards.
     */
    private void init(Context context, AttributeSet attrs) {
        // Attributes are read by position 0 and 1; recycling in finally releases the TypedArray
        // even if a read throws.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProductListView);
        try {
            this.mLayout = a.getResourceId(0, R.layout.account_ui_login);
            this.mShowChangeEmailButton = a.getBoolean(1, true);
        } finally {
            a.recycle();
        }

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent means the root's layout_ attributes are not applied;
        // addView then gives it default FrameLayout parameters.
        mContent = inflater.inflate(mLayout, null);
        addView(mContent);

        // Get the View object
        View mainLayout = mContent.findViewById(R.id.login_mainlayout);

        // Set MainLayout focusable so no field get focus at start
        mainLayout.requestFocus();

        mRegisteredCheck = (CheckBox) mContent.findViewById(R.id.login_registered);
        mEmail = (EditText) mContent.findViewById(R.id.login_email);
        mPassword = (EditText) mContent.findViewById(R.id.login_password);
        mPasswordRepeat = (EditText) mContent.findViewById(R.id.login_password_repeat);
        mForgotPassword = (TextView) mContent.findViewById(R.id.account_button_forgot_password);
        mSubmit = (Button) mContent.findViewById(R.id.login_submit);
        // These two lookups search the whole view tree from this view rather than from mContent,
        // which also reaches the inflated content.
        mLoginNewsletterPanel = (View) findViewById(R.id.login_newsletter_panel);
        mNewsletter = (CheckBox) findViewById(R.id.login_newsletter_checkbox);
        mLogout = (Button) mContent.findViewById(R.id.login_logout);
        mChangeEmail = (Button) mContent.findViewById(R.id.login_change_email);
        mDelete = (Button) mContent.findViewById(R.id.account_button_delete);

        refresh();

        mRegisteredCheck.setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Checked means the user already has an account, so the repeat field and
                        // newsletter panel are hidden and the button reads as login; unchecked
                        // shows them for registration.
                        if(mRegisteredCheck.isChecked()) {
                            // Setup layout for login
                            mPasswordRepeat.setVisibility(View.GONE);
                            mLoginNewsletterPanel.setVisibility(View.GONE);
                            mSubmit.setText(getContext().getText(R.string.account_button_login));

                            mForgotPassword.setVisibility(View.VISIBLE);
                        }
                        else {
                            // Setup layout for registration
                            mPasswordRepeat.setVisibility(View.VISIBLE);
                            mLoginNewsletterPanel.setVisibility(View.VISIBLE);
                            mSubmit.setText(getContext().getText(R.string.account_button_register));

                            mForgotPassword.setVisibility(View.GONE);
                        }
                    }
                }
        );

        mForgotPassword.setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(loginResultListener != null) {
                            loginResultListener.onForgot(LoginView.this);
                        }
                    }
                }
        );

        mChangeEmail.setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(loginResultListener != null) {
                            loginResultListener.onChangeEmail(LoginView.this);
                        }
                    }
                }
        );

        mSubmit.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Ignores taps while a login or registration task is still running, so one
                        // press cannot start two web service calls.
                        if(mCurrentTask != null) {
                            return;
                        }
                        // Reset errors.
                        mEmail.setError(null);
                        mPassword.setError(null);
                        mPasswordRepeat.setError(null);

                        // Every failing check sets its error and overwrites focusView, so all
                        // errors show together and focus lands on the last failing field in the
                        // order password, repeat, email. For example, an empty password plus a
                        // malformed email leaves focus on the email field.
                        boolean cancel = false;
                        View focusView = null;

                        // Check for a valid password, if the user entered one.
                        if (TextUtils.isEmpty(mPassword.getText().toString())) {
                            mPassword.setError(getContext().getString(R.string.general_error_field_required));
                            focusView = mPassword;
                            cancel = true;
                        } else if (mPassword.length() < 4) {
                            mPassword.setError(getContext().getString(R.string.account_password_too_short));
                            focusView = mPassword;
                            cancel = true;
                        }


                        // The repeat field is checked only in registration mode; in login mode it
                        // is hidden and ignored.
                        if(!mRegisteredCheck.isChecked()) {
                            // Check for a valid repeated password.
                            if (TextUtils.isEmpty(mPasswordRepeat.getText().toString())) {
                                mPasswordRepeat.setError(getContext().getString(R.string.general_error_field_required));
                                focusView = mPasswordRepeat;
                                cancel = true;
                            }
                            else if (!TextUtils.equals(mPassword.getText().toString(), mPasswordRepeat.getText().toString())) {
                                mPasswordRepeat.setError(getContext().getString(R.string.account_password_match_error));
                                focusView = mPasswordRepeat;
                                cancel = true;
                            }
                        }

                        // Check for a valid email address.
                        if (TextUtils.isEmpty(mEmail.getText().toString())) {
                            mEmail.setError(getContext().getString(R.string.general_error_field_required));
                            focusView = mEmail;
                            cancel = true;
                        } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(mEmail.getText())
                                .matches()) {
                            mEmail.setError(getContext().getString(R.string.account_invalid_email_error));
                            focusView = mEmail;
                            cancel = true;
                        }

                        if (cancel) {
                            // There was an error; don't attempt login and focus the last
                            // checked form field with an error.
                            focusView.requestFocus();
                        } else {
                            // Create Log-in or Registration task according to checkbox status
                            if(mRegisteredCheck.isChecked()) {
                                // Show a progress spinner, and kick off a background task to
                                // perform the user login attempt.
                                if(mProgress == null)
                                    mProgress = MpwDialogs.Busy(getContext(), R.string.account_progress_login, false);
                                mCurrentTask = new UserLoginTask();
                            }
                            else {
                                // Show a progress spinner, and kick off a background task to
                                // perform the user registration attempt.
                                if(mProgress == null)
                                    mProgress = MpwDialogs.Busy(getContext(), R.string.account_progress_register, false);
                                mCurrentTask = new UserRegisterTask();
                            }

                            mCurrentTask.execute(new Void[0]);

                        }
                    }
                }
        );

        mLogout.setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Logout needs a confirmation; the listener passed here creates the busy
                        // dialog and starts the task.
                        MpwDialogs.Confirm(
                                getContext(),
                                R.string.account_confirm_logout,
                                R.string.general_confirm_title,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        if(mProgress == null) {
                                            mProgress = MpwDialogs.Busy(getContext(), R.string.account_progress_logout, false);
                                        }

                                        // The logout task is not stored in mCurrentTask, so the
                                        // submit guard does not block other actions while it runs.
                                        new UserLogoutTask().execute(new Void[0]);

                                    }
                                }
                        );
                    }
                }
        );


        mDelete.setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MpwDialogs.Confirm(
                                getContext(),
                                R.string.account_confirm_delete,
                                R.string.general_confirm_title,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        if(mProgress == null) {
                                            mProgress = MpwDialogs.Busy(getContext(), R.string.account_progress_delete, false);
                                        }

                                        new UserDeleteTask().execute(new Void[0]);

                                    }
                                }
                        );
                    }
                }
        );

    }

    /**
     * Only switches views into the logged-in summary; when no row exists or LoggedIn is false it
     * leaves the form as laid out and applies only the change-email rule. Calling it again after
     * logout does not undo the summary.
     */
    public void refresh() {

        User user = User.fromDatabase(1, MpwDatabaseHelper.getInstance(this.getContext()));

        if(user != null && user.LoggedIn) {
            mRegisteredCheck.setVisibility(View.GONE);
            mEmail.setText(user.Email);
            mEmail.setEnabled(false);
            // Fixed mask shown in a disabled field; the real password is not stored on the User
            // here.
            mPassword.setText("********");
            mPassword.setEnabled(false);
            mPasswordRepeat.setVisibility(View.GONE);
            mSubmit.setVisibility(View.GONE);
            mLoginNewsletterPanel.setVisibility(View.GONE);
            mNewsletter.setChecked(user.Newsletter);
            mLogout.setVisibility(View.VISIBLE);
            mChangeEmail.setVisibility(View.VISIBLE);

            // The delete button appears only when the test-functions setting is on.
            if(MpwSettings.accountTestFunctions == true) {
                mDelete.setVisibility(View.VISIBLE);
            }

        }

        // Placed after the logged-in block so it overrides the VISIBLE set there.
        if(! mShowChangeEmailButton) {
            mChangeEmail.setVisibility(View.GONE);
        }
    }


    /**
     * Represents an asynchronous registration task used to register
     * the user.
     */
    public class UserRegisterTask extends AsyncTask<Void, Void, Exception> {
        @Override
        protected Exception doInBackground(Void... params) {
            try {
                long start = System.currentTimeMillis();
                SQLiteDatabase db = MpwDatabaseHelper.getInstance(getContext());

                // Attempt registration web service call
                AccountWebService.RegisterUser(getContext(), mEmail.getText().toString(), mPassword.getText().toString(), mNewsletter.isChecked());

                // Reuses row 1 when it exists, otherwise starts a new User, then marks it logged
                // in with the entered email and newsletter choice.
                User user = User.fromDatabase(1, db);
                if(user == null) {
                    user = new User();
                }

                user.Email = mEmail.getText().toString();
                user.Newsletter = mNewsletter.isChecked();
                user.LoggedIn = true;
                user.save(db);

                // A failing product update is only printed and does not turn a successful
                // registration into a failure.
                try {
                    if(loginResultListener != null) {
                        loginResultListener.onUpdateProducts();
                    }
                }catch(Exception  ex) {
                    ex.printStackTrace();
                }

                // Receives the start time and 2000 ms; any exception it throws is reported as a
                // failed registration.
                MpwUtils.threadSleepIfNecessary(start, 2000L);
            } catch (Exception ex) {
                return ex;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Exception exception) {
            if(mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }

            mCurrentTask = null;

            if (exception == null) {
                if(loginResultListener != null) {
                    loginResultListener.onRegistered(LoginView.this);
                }
            } else {
                Log.d(LOG_TAG, "Registration failed: " + exception.getClass().toString() + " " + exception.getMessage());
                // An existing account gets its own message on the email field; any other exception
                // shows the generic login error there.
                if(exception instanceof EMpwAccountExists) {
                    mEmail.setError(getContext().getText(R.string.account_email_exists_error));
                    mEmail.requestFocus();
                }
                else {
                    mEmail.setError(getContext().getText(R.string.account_login_error));
                    mEmail.requestFocus();
                }
            }
        }

        @Override
        protected void onCancelled() {
            if(mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
            mCurrentTask = null;
        }
    }

    /**
     * Represents an asynchronous delete task used to delete user and data
     */
    public class UserDeleteTask extends AsyncTask<Void, Void, Exception> {
        @Override
        protected Exception doInBackground(Void... params) {
            try {
                long start = System.currentTimeMillis();

                User user = User.fromDatabase(1, MpwDatabaseHelper.getInstance(getContext()));

                // A false result is turned into a plain Exception, which ends in the delete-failed
                // dialog.
                if(! AccountWebService.DeleteUser(getContext(), user.Email)) {
                    throw new Exception();
                }

                // The local row keeps its other fields but loses its email and logged-in flag.
                if(user != null && user.LoggedIn) {
                    user.Email = "";
                    user.LoggedIn = false;
                    user.save(MpwDatabaseHelper.getInstance(getContext()));
                }

                try {
                    if(loginResultListener != null) {
                        loginResultListener.onUpdateProducts();
                    }
                }catch(Exception  ex) {
                    ex.printStackTrace();
                }

                MpwUtils.threadSleepIfNecessary(start, 2000L);
            } catch (Exception ex) {
                return ex;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Exception exception) {
            if(mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }

            mCurrentTask = null;

            if (exception == null) {
                // onLogout is called only from the message dialog's button listener, after the
                // user acknowledges the deletion.
                MpwDialogs.Message(getContext(), R.string.account_deleted_message, R.string.account_deleted_title,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if(loginResultListener != null) {
                                    loginResultListener.onLogout(LoginView.this);
                                }
                            }
                        });
            } else {
                MpwDialogs.Message(getContext(), R.string.account_delete_failed_message, R.string.dialog_error_title, null);
            }
        }

        @Override
        protected void onCancelled() {
            if(mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
            mCurrentTask = null;
        }
    }


    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Exception> {
        @Override
        protected Exception doInBackground(Void... params) {
            try {
                long start = System.currentTimeMillis();

                // Same flow as registration: a failing LoginUser call throws before the local row
                // is touched.
                SQLiteDatabase db = MpwDatabaseHelper.getInstance(getContext());

                // Attempt login web service call
                AccountWebService.LoginUser(getContext(), mEmail.getText().toString(), mPassword.getText().toString());

                User user = User.fromDatabase(1, db);
                if(user == null) {
                    user = new User();
                }

                user.Email = mEmail.getText().toString();
                // Newsletter comes from the checkbox even though its panel is hidden in login
                // mode.
                user.Newsletter = mNewsletter.isChecked();
                user.LoggedIn = true;
                user.save(db);

                try {
                    if(loginResultListener != null) {
                        loginResultListener.onUpdateProducts();
                    }
                }catch(Exception  ex) {
                    ex.printStackTrace();
                }

                MpwUtils.threadSleepIfNecessary(start, 2000L);
            } catch (Exception ex) {
                return ex;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Exception exception) {

            if(mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }

            mCurrentTask = null;

            if (exception == null) {
                MpwUtils.hideKeyboard(LoginView.this);
                if(loginResultListener != null) {
                    loginResultListener.onLoggedIn(LoginView.this);
                }
            } else {
                Log.d(LOG_TAG, "Login failed: " + exception.getClass().toString() + " " + exception.getMessage());
                // Wrong credentials get a specific message on the email field; every other
                // exception shows the generic login error.
                if(exception instanceof EMpwInvalidCredentials) {
                    mEmail.setError(getContext().getText(R.string.account_invalid_credentials_error));
                    mEmail.requestFocus();
                }
                else {
                    mEmail.setError(getContext().getText(R.string.account_login_error));
                    mEmail.requestFocus();
                }
            }
        }

        @Override
        protected void onCancelled() {
            if(mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
            mCurrentTask = null;
        }
    }

    /**
     * Represents an asynchronous logout task used to logout
     * the user.
     */
    public class UserLogoutTask extends AsyncTask<Void, Void, Exception> {
        @Override
        protected Exception doInBackground(Void... params) {
            try {
                long start = System.currentTimeMillis();

                // Logout only clears the local LoggedIn flag; no web service is called here.
                User user = User.fromDatabase(1, MpwDatabaseHelper.getInstance(getContext()));

                if(user != null && user.LoggedIn) {
                    user.LoggedIn = false;
                    user.save(MpwDatabaseHelper.getInstance(getContext()));
                }

                try {
                    if(loginResultListener != null) {
                        loginResultListener.onUpdateProducts();
                    }
                }catch(Exception  ex) {
                    ex.printStackTrace();
                }

                MpwUtils.threadSleepIfNecessary(start, 2000L);
            } catch (Exception ex) {
                return ex;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Exception exception) {

            if(mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }

            mCurrentTask = null;

            // onLogout is called even when doInBackground returned an exception.
            if(loginResultListener != null) {
                loginResultListener.onLogout(LoginView.this);
            }
        }

        @Override
        protected void onCancelled() {
            if(mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
            mCurrentTask = null;
        }
    }

    /**
     * A single listener is kept; passing null disables callbacks, since every call site checks for
     * null.
     */
    public void setLoginResultListener(LoginResultListener loginResultListener) {
        this.loginResultListener = loginResultListener;
    }

    /**
     * onUpdateProducts is invoked from doInBackground, so it runs on the worker thread; the other
     * callbacks run on the UI thread from click handlers or onPostExecute.
     */
    public interface LoginResultListener {
        void onRegistered(View view);
        void onLoggedIn(View view);
        void onLogout(View view);
        void onForgot(View view);
        void onChangeEmail(View view);
        void onUpdateProducts();
    }
}
