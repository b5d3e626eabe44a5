/*
 * Shows a truck owner one of three layouts, login, account creation or truck editing, and drives
 * each through TruckService calls. The shared AppInstance arrives through the fragment arguments
 * and holds the logged-in contact, its post and the device location. onCreateView looks up every
 * widget, picks the first layout by whether a contact is already set, and wires the buttons. The
 * login, create and update handlers each hide their inputs, post a Runnable to the main looper
 * that calls the service, then restore the inputs. Successful results are written back into
 * AppInstance and persisted with Save; logout clears them and calls Remove.
 */
package bellatia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TruckInfoFragment extends Fragment
{
    /**
     * Log tag, used by the Log.d calls in the login and create handlers.
     */
    private static final String TAG = TruckInfoFragment.class.getSimpleName();
    /**
     * Bundle key under which newInstance stores the AppInstance and onCreateView reads it back;
     * both must use the same key.
     */
    private static final String APPINSTANCE_KEY = "appinstance_key";
    /**
     * Shared session state for every handler. A non-null contact makes onCreateView open the edit
     * view, and ShowEditView fills its fields only while post is set.
     */
    private AppInstance mAppInstance;

    /**
     * Widget fields are grouped by prefix: login_* are used by the login handler, tev_* by the
     * edit view and its update and logout buttons, and create_* by the create-account handler. All
     * are assigned in onCreateView before any Show method or listener can touch them.
     */
    Button login_loginbutton;
    Button login_createbutton;
    Button tev_logoutbutton;
    Button tev_updatebutton;
    Button create_createbutton;
    Button create_cancel;
    EditText login_email,login_password;
    EditText tev_description;
    EditText tev_description_long;
    EditText tev_email;
    EditText tev_password;
    EditText tev_password2;
    TextView tev_name;

    TextView login_textView;
    TextView create_textview;
    EditText create_truckname;
    EditText create_email;
    EditText create_password;
    EditText create_password2;
    TextView updateMessage;
    RelativeLayout loginView;
    RelativeLayout truckeditView;
    RelativeLayout createView;

    TextView tev_updateMessage;
    TextView create_updateMessage;
    Switch tev_visible;
    View rootView;
    public TruckInfoFragment() {
        // Required empty public constructor
    }
    /**
     * Factory to use instead of the constructor, since onCreateView reads the AppInstance from the
     * arguments set here. A fragment built with the empty constructor has no arguments, so
     * getArguments() would return null there.
     */
    public static TruckInfoFragment newInstance( AppInstance instance )
    {
        TruckInfoFragment fragment = new TruckInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable(APPINSTANCE_KEY, instance);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Each Show method calls HideAll first, so at most one of the three layouts is visible after
     * it returns.
     */
    protected void ShowLogin()
    {
        HideAll();
        loginView.setVisibility(View.VISIBLE);
    }

    /**
     * Refreshes the edit fields from the in-memory post and contact before showing the layout;
     * when post is null the fields keep whatever they last held.
     */
    protected void ShowEditView()
    {
        HideAll();
        // When post is set, contact is read too, so a post must never be set without a contact.
        // The password goes into both password fields so an unchanged save passes the match check
        // in validateAccountParameters.
        if( mAppInstance.post != null ) {
            tev_name.setText(mAppInstance.post.title.trim());
            tev_description.setText(mAppInstance.post.description.trim());
            tev_description_long.setText(mAppInstance.post.description_long.trim());
            tev_visible.setChecked(mAppInstance.post.visible);
            tev_email.setText(mAppInstance.contact.email.trim());
            tev_password.setText(mAppInstance.contact.password);
            tev_password2.setText(mAppInstance.contact.password);
        }
        truckeditView.setVisibility(View.VISIBLE);
    }


    /**
     * Switches to the create layout and shows an informational dialog every time, including each
     * time the login screen's create button is pressed.
     */
    protected void ShowCreateAccount()
    {
        HideAll();
        createView.setVisibility(View.VISIBLE);

        final AlertDialog alertDialog = new AlertDialog.Builder(rootView.getContext()).create();
        alertDialog.setTitle("Account Creation");
        alertDialog.setMessage("The Create Account page is for food trucks only.  Diners use the app free of charge and do not need to create an account.");
        // The listener is empty; pressing OK only dismisses the dialog, which AlertDialog does by
        // default.
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();

    }

    /**
     * Hides all three layouts with GONE, so a hidden layout takes no space while another is shown.
     */
    protected void HideAll()
    {
        HideLogin();
        HideEditView();
        HideCreateAccount();
    }
    protected void HideCreateAccount()
    {
        createView.setVisibility(View.GONE);
    }
    protected void HideLogin()
    {
        loginView.setVisibility(View.GONE);
    }
    protected void HideEditView()
    {
        truckeditView.setVisibility(View.GONE);
    }
    public boolean isValidEmailAddress(String email) {
        String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        Pattern p = Pattern.compile(ePattern);
        Matcher m = p.matcher(email);
        return m.matches();
    }
    /**
     * Returns the first failed check as a message, or the empty string when all pass. The checks
     * run in this order: truck name, password match, empty password, email. For example, an empty
     * truck name with mismatched passwords reports only "truck name is empty". Two empty passwords
     * match each other, so they report "password is not specified". A null argument that reaches
     * equals or the matcher throws NullPointerException.
     */
    public String validateAccountParameters( String email,String password1,String password2,String truckName )
    {
        if( truckName.equals("") )
        {
            return "truck name is empty";
        }
        if( password1.equals(password2) == false )
        {
            return "passwords do not match";
        }
        if( password1.equals("") )
        {
            return "password is not specified";
        }
        if( isValidEmailAddress(email) == false )
        {
            return "email is not valid";
        }
        return "";
    }
    /**
     * Shows a one-button dialog built on rootView's context, so it can only be called after
     * onCreateView has set rootView.
     */
    public void ShowAlert(String title,String message)
    {
        final AlertDialog alertDialog = new AlertDialog.Builder(rootView.getContext()).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    /**
     * Inflates the layout, binds every widget field, and only then reads AppInstance and chooses a
     * layout, because the Show methods use those fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView =  inflater.inflate(R.layout.fragment_truck_info, container, false);
        loginView = (RelativeLayout) rootView.findViewById(R.id.loginview);
        truckeditView  = (RelativeLayout) rootView.findViewById(R.id.truckeditview);
        createView = (RelativeLayout) rootView.findViewById(R.id.createaccountview);

        tev_name = (TextView) rootView.findViewById(R.id.tev_name);
        tev_updateMessage = (TextView) rootView.findViewById(R.id.tev_updateMessage);
        create_updateMessage = (TextView) rootView.findViewById(R.id.create_updateMessage);
        updateMessage = (TextView) rootView.findViewById(R.id.updateMessage);

        tev_updatebutton = (Button) rootView.findViewById(R.id.tev_updatebutton);
        tev_visible = (Switch) rootView.findViewById(R.id.tev_visible);
        tev_email = (EditText) rootView.findViewById(R.id.tev_email);
        tev_password = (EditText) rootView.findViewById(R.id.tev_password);
        tev_password2 = (EditText) rootView.findViewById(R.id.tev_password2);

        login_textView = (TextView) rootView.findViewById(R.id.login_textview);
        create_textview = (TextView) rootView.findViewById(R.id.create_textview);

        tev_logoutbutton = (Button) rootView.findViewById(R.id.tev_logoutbutton);
        login_loginbutton = (Button) rootView.findViewById(R.id.button);

        create_cancel = (Button) rootView.findViewById(R.id.create_cancelbutton);
        create_createbutton = (Button) rootView.findViewById(R.id.create_createbutton);

        login_email = (EditText) rootView.findViewById(R.id.editText);
        login_password = (EditText) rootView.findViewById(R.id.editText2);

        tev_description = (EditText) rootView.findViewById(R.id.tev_description);
        tev_description_long = (EditText) rootView.findViewById(R.id.tev_description_long);

        create_truckname = (EditText) rootView.findViewById(R.id.create_truckname);
        create_email = (EditText) rootView.findViewById(R.id.create_email);
        create_password = (EditText) rootView.findViewById(R.id.create_password);
        create_password2 = (EditText) rootView.findViewById(R.id.create_password2);

        login_createbutton = (Button) rootView.findViewById(R.id.button_create);
        // Reads back the AppInstance stored by newInstance.
        mAppInstance = (AppInstance) getArguments().getSerializable(APPINSTANCE_KEY);

        // A stored contact means the user is still logged in. A missing post is fetched for that
        // contact first. If GetPostFromContact returns null, the edit view opens with its fields
        // unfilled.
        if( mAppInstance.contact != null )
        {
            //init truck information
            if( mAppInstance.post == null )
            {
                mAppInstance.post = TruckService.GetPostFromContact( mAppInstance.contact );
            }
            ShowEditView();
        }
        else
        {
            ShowLogin();
            loginView.setVisibility(View.VISIBLE);
            truckeditView.setVisibility(View.GONE);
        }

        create_cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ShowLogin();
            }

        });
        // Logout clears both session objects before Remove, so the in-memory state and the
        // persisted state are both emptied. The alert is shown before the switch to the login
        // layout.
        tev_logoutbutton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mAppInstance.post = null;
                mAppInstance.contact = null;
                mAppInstance.Remove(getActivity().getApplicationContext());
                ShowAlert("Logout","Logout Successful");
                ShowLogin();
            }

        });


        // Disables both buttons and hides every edit widget first, so the update cannot be started
        // twice or edited while the posted Runnable is pending.
        tev_updatebutton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tev_updatebutton.setEnabled(false);
                tev_logoutbutton.setEnabled(false);
                tev_updateMessage.setVisibility(View.VISIBLE);

                tev_description.setVisibility(View.INVISIBLE);
                tev_email.setVisibility(View.INVISIBLE);
                tev_password.setVisibility(View.INVISIBLE);
                tev_password2.setVisibility(View.INVISIBLE);
                tev_description_long.setVisibility(View.INVISIBLE);
                tev_updatebutton.setVisibility(View.INVISIBLE);
                tev_logoutbutton.setVisibility(View.INVISIBLE);
                tev_visible.setVisibility(View.INVISIBLE);
                tev_name.setVisibility(View.INVISIBLE);

                // Runs on the main looper after this click handler returns. It validates, copies
                // the edits into AppInstance, calls the service, then restores the widgets on
                // every path.
                Runnable myRunnable = new Runnable() {
                    public void run() {
                        // A null post means no truck was loaded for this contact. Validation is
                        // skipped and only the retrieval error is shown.
                        if( mAppInstance.post != null ) {
                            // The truck name is not editable here, so the stored post title is
                            // passed as the name to validate. The email and passwords come from
                            // the edit fields.
                            String validateStatus = validateAccountParameters(tev_email.getText().toString(),tev_password.getText().toString(),tev_password2.getText().toString(),mAppInstance.post.title);
                            // An empty result from validateAccountParameters means every check
                            // passed.
                            if( validateStatus == "" ) {
                                double longitude = mAppInstance.location_long;
                                double latitude = mAppInstance.location_lat;
                                mAppInstance.post.description = tev_description.getText().toString();
                                mAppInstance.post.description_long = tev_description_long.getText().toString();
                                // The location is copied only on an off-to-on change of
                                // visibility. For example, if wasVisible is false and the switch
                                // is checked, lat and long are taken from AppInstance. A post that
                                // was already visible keeps its earlier location.
                                boolean wasVisible = mAppInstance.post.visible;
                                mAppInstance.post.visible = tev_visible.isChecked();
                                if( (wasVisible == false) && (tev_visible.isChecked() == true) ) {
                                    //wasn't visible and now is visible so lets update the lat / long
                                    mAppInstance.post.latitude = latitude;
                                    mAppInstance.post.longitude = longitude;
                                }
                                // The edited email and password go into the in-memory contact
                                // before the service calls. They stay there even when an update
                                // fails, so ShowEditView below shows the edited values.
                                mAppInstance.contact.email = tev_email.getText().toString();
                                mAppInstance.contact.password = tev_password.getText().toString();
                                Post post;
                                Contact contact;
                                // The service results replace the in-memory copies; a null keeps
                                // the edited copy for another try. The password update is tried
                                // only when the email update returned a contact. A null from
                                // UpdatePost or from either contact update ends in the error
                                // alert, and Save is skipped.
                                post = TruckService.UpdatePost(mAppInstance.post);
                                if( post != null )
                                {
                                    mAppInstance.post = post;
                                }
                                contact = TruckService.UpdateContactEmail( mAppInstance.contact );
                                if( contact != null )
                                {
                                    contact = TruckService.UpdateContactPassword( mAppInstance.contact );
                                }
                                if( contact != null )
                                {
                                    mAppInstance.contact = contact;
                                }

                                // contact is null here if either contact update failed. The fields
                                // are refreshed and Save runs only when the post and both contact
                                // updates succeeded.
                                if ((post != null) && (contact != null) ) {
                                    tev_name.setText(mAppInstance.post.title);
                                    tev_description.setText(mAppInstance.post.description);
                                    tev_description_long.setText(mAppInstance.post.description_long);
                                    tev_email.setText(mAppInstance.contact.email);
                                    tev_password.setText(mAppInstance.contact.password);
                                    tev_password2.setText(mAppInstance.contact.password);
                                    mAppInstance.Save(getActivity().getApplicationContext());
                                    ShowAlert("Truck Saved","Truck Information Saved");
                                } else {
                                    ShowAlert("Truck Save Error","There was an Error Saving Truck Information");
                                }
                            }
                            else
                            {
                                ShowAlert("Failed to Update Account",validateStatus);
                            }
                            // Refills the fields from AppInstance after both success and
                            // validation failure, trimming the title, descriptions and email.
                            ShowEditView();
                        }
                        else
                        {
                            ShowAlert("Truck Save Error","There was an Error Retrieving Truck Information");
                        }
                        // The update message is hidden and every widget hidden above is shown and
                        // re-enabled again, whichever branch ran.
                        tev_updateMessage.setVisibility(View.INVISIBLE);

                        tev_name.setVisibility(View.VISIBLE);
                        tev_visible.setVisibility(View.VISIBLE);
                        tev_description.setVisibility(View.VISIBLE);
                        tev_email.setVisibility(View.VISIBLE);
                        tev_password.setVisibility(View.VISIBLE);
                        tev_password2.setVisibility(View.VISIBLE);
                        tev_description_long.setVisibility(View.VISIBLE);
                        tev_updatebutton.setVisibility(View.VISIBLE);
                        tev_logoutbutton.setVisibility(View.VISIBLE);

                        tev_updatebutton.setEnabled(true);
                        tev_logoutbutton.setEnabled(true);
                    }
                };
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(myRunnable);
            }
        });

        // Unlike update and login, the create handler hides and disables its widgets inside the
        // posted Runnable rather than in the click handler itself.
        create_createbutton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Runnable myRunnable = new Runnable() {
                    public void run() {
                        create_createbutton.setEnabled(false);
                        create_cancel.setEnabled(false);
                        create_cancel.setVisibility(View.INVISIBLE);

                        create_updateMessage.setVisibility(View.VISIBLE);
                        create_textview.setVisibility(View.INVISIBLE);
                        create_createbutton.setVisibility(View.INVISIBLE);

                        create_email.setVisibility(View.INVISIBLE);
                        create_password.setVisibility(View.INVISIBLE);
                        create_password2.setVisibility(View.INVISIBLE);
                        create_truckname.setVisibility(View.INVISIBLE);

                        // The truck name is validated from the create form's field, unlike the
                        // update path, which validates the stored title.
                        String validateStatus = validateAccountParameters(create_email.getText().toString(),create_password.getText().toString(),create_password2.getText().toString(),create_truckname.getText().toString());
                        if( validateStatus == "" ) {
                            // The contact is created first. Its post is then fetched, given the
                            // current location and the truck name, and updated, when
                            // GetPostFromContact returns one.
                            Contact contact = TruckService.CreateContact(create_email.getText().toString(), create_password.getText().toString());
                            // A created contact counts as success even if no post comes back. In
                            // that case post stays null, tev_name is left unchanged, and the
                            // contact is still saved and the edit view shown.
                            if (contact != null) {
                                double longitude = mAppInstance.location_long;
                                double latitude = mAppInstance.location_lat;

                                Post post = TruckService.GetPostFromContact( contact );
                                if( post != null )
                                {
                                    post.longitude = longitude;
                                    post.latitude = latitude;
                                    post.title = create_truckname.getText().toString();
                                    // The UpdatePost result replaces the local post, so a failed
                                    // update leaves post null in AppInstance.
                                    post = TruckService.UpdatePost(post);
                                }
                                // Both are stored before Save so the persisted session holds the
                                // new contact and post.
                                mAppInstance.contact = contact;
                                mAppInstance.post = post;
                                if( mAppInstance.post != null )
                                {
                                    tev_name.setText(mAppInstance.post.title);
                                }
                                mAppInstance.Save(getActivity().getApplicationContext());
                                // Logs the returned email and contactid of the new contact.
                                Log.d(TAG, "Contact returned " + contact.email + " " + contact.contactid);
                                ShowAlert("Create Account","Create Account Succeeded");
                                ShowEditView();
                            } else {
                                ShowAlert("Create Account","Failed to Create Account");
                            }
                        }
                        else
                        {
                            ShowAlert("Failed to Create Account",validateStatus);
                        }
                        // The create widgets are restored on every path. After a success the whole
                        // create layout is already hidden by ShowEditView, so this only resets it
                        // for its next use.
                        create_cancel.setEnabled(true);
                        create_cancel.setVisibility(View.VISIBLE);

                        create_updateMessage.setVisibility(View.INVISIBLE);
                        create_textview.setVisibility(View.VISIBLE);
                        create_createbutton.setVisibility(View.VISIBLE);
                        create_createbutton.setEnabled(true);
                        create_email.setVisibility(View.VISIBLE);
                        create_password.setVisibility(View.VISIBLE);
                        create_password2.setVisibility(View.VISIBLE);
                        create_truckname.setVisibility(View.VISIBLE);
                    }
                };
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(myRunnable);

            }

        });


        // Switches to the create layout; that method also shows the diners' notice dialog.
        login_createbutton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ShowCreateAccount();
            }

        });
        // Hides and disables the login inputs and shows the progress message before posting the
        // service call, so the login cannot be submitted twice while it is pending.
        login_loginbutton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                login_loginbutton.setEnabled(false);
                login_textView.setVisibility(View.INVISIBLE);
                login_loginbutton.setVisibility(View.INVISIBLE);
                login_createbutton.setEnabled(false);
                login_createbutton.setVisibility(View.INVISIBLE);
                login_email.setVisibility(View.INVISIBLE);
                login_password.setVisibility(View.INVISIBLE);
                updateMessage.setVisibility(View.VISIBLE);
                Runnable myRunnable = new Runnable()
                {
                    public void run()
                    {
                        Log.d(TAG,"login name " + login_email.getText().toString());
                        // A null contact means the login failed. The error alert is posted as a
                        // separate Runnable.
                        final Contact contact = TruckService.GetContactFromLogin(login_email.getText().toString(),login_password.getText().toString());
                        if( contact != null )
                        {
                            final Post post = TruckService.GetPostFromContact(contact);
                            // The contact is stored even when no post is found. The error branch
                            // then leaves AppInstance with a contact but no post, which
                            // onCreateView later treats as logged in and retries
                            // GetPostFromContact.
                            mAppInstance.contact = contact;
                            mAppInstance.post = post;
                            if (mAppInstance.post != null) {
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                // Filling the fields, switching to the edit view, alerting and
                                // saving run in a further posted Runnable. That means they happen
                                // after the login widgets are restored below.
                                Runnable myRunnable = new Runnable()
                                {
                                    public void run()
                                    {
                                        tev_name.setText(mAppInstance.post.title);
                                        tev_description.setText(mAppInstance.post.description);
                                        tev_description_long.setText(mAppInstance.post.description_long);
                                        tev_visible.setChecked(mAppInstance.post.visible);
                                        ShowEditView();
                                        ShowAlert("Login","Login Successful");
                                        mAppInstance.Save(getActivity().getApplicationContext());
                                    }
                                };
                                mainHandler.post(myRunnable);
                            }
                            else
                            {
                                ShowAlert("Login Error","Error retrieving Truck Information");
                            }
                            Log.d(TAG, "Contact returned " + contact.email + " " + contact.contactid);
                        }
                        else
                        {
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable myRunnable = new Runnable()
                            {
                                public void run()
                                {
                                    ShowAlert("Login Error","Error retrieving Login Information");
                                }
                            };
                            mainHandler.post(myRunnable);
                        }
                        // Restores the login widgets on every path. The success and error
                        // Runnables posted above run after this point.
                        login_loginbutton.setEnabled(true);
                        login_textView.setVisibility(View.VISIBLE);
                        login_loginbutton.setVisibility(View.VISIBLE);
                        login_createbutton.setEnabled(true);
                        login_createbutton.setVisibility(View.VISIBLE);
                        login_email.setVisibility(View.VISIBLE);
                        login_password.setVisibility(View.VISIBLE);
                        updateMessage.setVisibility(View.INVISIBLE);
                    }
                };
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(myRunnable);

            }
        });

        // The listeners hold references to fields on this fragment, so they act on whichever views
        // this call bound.
        return rootView;
    }
}
