/*
 * Shows the signed-in user's profile card with a choice of owner, a contacts list and a PIN
 * switch, and lets the user switch the active owner. onResume posts a request for the available
 * owners on the event bus. The subscribed handler fills the card with either a plain name or a
 * spinner. The spinner listener keeps owner (the pending choice) apart from currentOwner (the
 * owner the reply marked as selected). Save posts a switch request only when the two differ. The
 * switch reply either rewrites the stored profile and leaves the screen, or shows an error and
 * disables the controls.
 */
package ru.galleza.application.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.kyleduo.switchbutton.SwitchButton;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.adapters.ProfileContactsListAdapter;
import ru.galleza.application.app.activities.BaseActivity;
import ru.galleza.application.app.activities.PinRegistrtationActivity;
import ru.galleza.application.customviews.UserCardView;
import ru.galleza.application.model.CardViewMode;
import ru.galleza.application.model.api.ProfileInfo;
import ru.galleza.application.model.api.profile.OwnerData;
import ru.galleza.application.model.api.profile.ProfileContact;
import ru.galleza.application.services.http.error_events.ApiErrorEvent;
import ru.galleza.application.services.http.events.error.NetworkUnavailableEvent;
import ru.galleza.application.services.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.services.http.events.request.OnGetAvailableOwnersEvent;
import ru.galleza.application.services.http.events.request.OnSwitchOwnerEvent;
import ru.galleza.application.services.http.events.respond.AfterGetAvailableOwnersEvent;
import ru.galleza.application.services.http.events.respond.AfterSwitchOwnerEvent;
import ru.galleza.application.statistics.Analytics;
import ru.galleza.application.utils.Settings;
import ru.galleza.application.utils.TemporaryValues;

public class ProfileFragment extends AbstractAppFragment
    
{
    private View progress;
    private Context context;
    
    private UserCardView profileCardView;
    
    private ListView contactsList;
    private ImageButton contactsInfo;
    
    private RelativeLayout touchSection;
    private SwitchButton touchIDButton;

    private Button save;
    
    /**
     * The owner picked in the spinner. Right after an owners reply it equals currentOwner, and
     * Save compares the two ids to tell whether a switch is pending.
     */
    private OwnerData owner;
    /**
     * The owner flagged by isSelectedOwner in the last owners reply, that is, the one currently
     * active.
     */
    private OwnerData currentOwner;
    private ProfileContactsListAdapter adapter;
    /**
     * Owners from the last reply, in the same order as the spinner entries, so a spinner position
     * indexes straight into this list.
     */
    private List <OwnerData> ownerList;
    private List<ProfileContact> contacts = new ArrayList<ProfileContact>();
    
    protected Settings settings;
    
    
    @Override
    public void onCreate ( @Nullable Bundle savedInstanceState )
    {
        super.onCreate ( savedInstanceState );
        // Retaining the instance keeps fields such as owner, currentOwner and contacts across
        // configuration changes. The views are still rebuilt, so onCreateView reassigns every view
        // field.
        setRetainInstance ( true );
    }
    
    @Nullable
    @Override
    public View onCreateView ( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState )
    {
        View rootView = inflater.inflate ( R.layout.profile_fragment, container, false );
        
        context = getActivity();
        settings = new Settings ( context );
        
        progress = rootView.findViewById ( R.id.progress );
        progress.setVisibility ( View.GONE );
        
        contactsList = (ListView) rootView.findViewById ( R.id.contacts_list );

        contactsInfo = (ImageButton) rootView.findViewById ( R.id.contact_info );
        touchSection = (RelativeLayout) rootView.findViewById ( R.id.touch_section );
        
        profileCardView = (UserCardView) rootView.findViewById ( R.id.profile_card_view );
        profileCardView.setViewMode ( CardViewMode.PROFILE_MODE );
        
        // The PIN section appears only when the session type allows PIN authentication.
        // disableViews can hide it again, and only a new onCreateView shows it once more.
        if ( settings.getUserSession ().getType ().isPinAuthEnabled () )
        {
            touchSection.setVisibility ( View.VISIBLE );
        } else
        {
            touchSection.setVisibility ( View.GONE );
        }
        
        save = (Button) rootView.findViewById ( R.id.save );
        save.setOnClickListener ( saveListener );
        // On a first creation no owner is known yet, so this returns early. After a retained
        // instance rebuilds its views, it reapplies the pending-choice state to the new button.
        disableSave ();
        
        touchIDButton = (SwitchButton) rootView.findViewById ( R.id.touchID_button );
        
        adapter = new ProfileContactsListAdapter ( getActivity () );
        
        adapter.addItems ( contacts );
        
        contactsList.setAdapter ( adapter );
        
        profileCardView.getNameInfoButton().setOnClickListener ( new View.OnClickListener ()
        {
            @Override
            public void onClick ( View view )
            {
                InfoDialogFragment.newInstance ( R.string.name_info, true ).show ( getChildFragmentManager (), "InfoDialogFragment" );
            }
        } );
        
        contactsInfo.setOnClickListener ( new View.OnClickListener ()
        {
            @Override
            public void onClick ( View view )
            {
                InfoDialogFragment.newInstance ( R.string.contacts_info, true ).show ( getChildFragmentManager (), "ContactsInfoDialogFragment" );
            }
        } );
        
        ((BaseActivity) getActivity () ).setToolbarShadow ( 0 );
        
        return rootView;
    }
    
    /**
     * Stores the new PIN preference through the user data manager. Turning the preference on also
     * opens the PIN registration screen without a transition animation; turning it off only
     * records the change.
     */
    private void updatePinMode ( boolean isEnabled )
    {
        GallezaApp.getUserDataManager().updatePinFromProfile ( isEnabled );
        
        if ( isEnabled )
        {
            Intent intent = new Intent ( getActivity(), PinRegistrtationActivity.class );
            intent.setFlags ( Intent.FLAG_ACTIVITY_NO_ANIMATION );
            startActivity ( intent );
        }
    }
    
    @Override
    public void onResume ()
    {
        super.onResume ();
        getActivity ().setTitle ( getString ( R.string.profile_header ) );
        
        // Owners are requested on every resume, so coming back from another screen refreshes the
        // list. 1001 is passed as given as the request's first argument. The reply arrives in the
        // AfterGetAvailableOwnersEvent subscriber, which hides this progress view again.
        eventBus.post ( new OnGetAvailableOwnersEvent ( 1001, GallezaApp.getUserDataManager ().getToken () ) );
        progress.setVisibility ( View.VISIBLE );

        initTouchSwitch ();
        
    }
    
    /**
     * Syncs the switch with the stored PIN flag and only then attaches the listener, so on the
     * first resume the sync does not call updatePinMode, while later user toggles do. The null
     * check covers calls made before onCreateView has found the switch.
     */
    private void initTouchSwitch ()
    {
        if ( touchIDButton != null )
        {
            touchIDButton.setChecked ( GallezaApp.getUserDataManager ().isPinEnabled () );
            
            touchIDButton.setOnCheckedChangeListener ( new CompoundButton.OnCheckedChangeListener ()
            {
                @Override
                public void onCheckedChanged ( CompoundButton compoundButton, boolean isChecked )
                {
                    updatePinMode ( isChecked );
                }
            } );
        }
    }
    
    /**
     * Handles the owners reply: it hides the progress view, records the selected owner, then shows
     * one name as text or several names in a spinner. An empty list leaves the card as it was,
     * with Save enabled.
     */
    @Subscribe
    public void OnGetAvailableOwnersEvent ( AfterGetAvailableOwnersEvent event )
    {
        progress.setVisibility ( View.GONE );
        save.setEnabled ( true );
        
        ownerList = event.getDataSet ();
        
        if ( ownerList.size () > 0 )
        {
            List <String> fullnames = new ArrayList<> ();
            
            for ( OwnerData owner: ownerList )
            {
                // If several entries are flagged, the last one wins. If none is flagged,
                // currentOwner and owner keep their previous values, which are null on the first
                // load.
                if ( owner.isSelectedOwner () )
                {
                    currentOwner = owner;
                    this.owner = currentOwner;
                }
                fullnames.add ( owner.getFullname () );
            }
            
            // With a single owner there is nothing to switch to, so the name is shown as plain
            // text and Save stays disabled.
            if ( ownerList.size () == 1 )
            {
                profileCardView.getNameInfoButton().setVisibility ( View.GONE );
                profileCardView.getNameSpinnerView().setVisibility ( View.GONE );
                profileCardView.getNameTextView().setVisibility ( View.VISIBLE );
                profileCardView.getNameTextView().setText ( fullnames.get ( 0 ) );
                
                adapter.setData ( currentOwner );
                save.setEnabled ( false );
                
            } else
            {
                profileCardView.getNameInfoButton().setVisibility ( View.VISIBLE );
                profileCardView.getNameSpinnerView().setVisibility ( View.VISIBLE );
                profileCardView.getNameTextView().setVisibility ( View.GONE );
                
                // This local adapter shadows the contacts adapter field. The contacts list is not
                // touched in this branch; it gets its data from the spinner listener instead.
                ArrayAdapter <String> adapter = new ArrayAdapter <> ( getActivity (), R.layout.simple_spinner_item, fullnames );
                adapter.setDropDownViewResource ( R.layout.spinner_dropdown_item );
                profileCardView.getNameSpinnerView().setAdapter ( adapter );
                adapter.notifyDataSetChanged ();
                // indexOf relies on OwnerData equality. A result of -1, when no selected owner was
                // found in this list, leaves the spinner at its default position.
                int selected = ownerList.indexOf ( currentOwner );
                if ( selected >= 0 )
                {
                    profileCardView.getNameSpinnerView().setSelection ( selected );
                }
                profileCardView.getNameSpinnerView().setOnItemSelectedListener ( spinnerListener );
            }
            
            // In the multi-owner case this sets Save from the pending choice. For example, right
            // after a load owner equals currentOwner, so Save ends up disabled.
            disableSave ();
        }
    }
    
    /**
     * On success the stored profile takes the first name, surname and birth date of the newly
     * chosen owner. Cached loyalty data is then cleared in both Settings and TemporaryValues, and
     * the screen is left. On failure a network-error toast is shown and the controls are disabled.
     */
    @Subscribe
    public void afterSwitchOwnerEvent ( AfterSwitchOwnerEvent event )
    {
        progress.setVisibility ( View.GONE );
        
        if ( event.isSuccess () )
        {
            ProfileInfo profileInfo = settings.getUserProfile ();
            profileInfo.setFirstName ( owner.getFirstname () );
            profileInfo.setLastName ( owner.getSurnamename () );
            profileInfo.setBirthDate ( owner.getBirthDate () );
            
            settings.setUserProfile ( profileInfo );
            
            settings.clearLoyaltyCachedData ();
            
            getActivity ().onBackPressed ();
            
            TemporaryValues.clearLoyalty ();
            
        } else
        {
            Toast.makeText ( context, R.string.network_error, Toast.LENGTH_SHORT ).show ();
            disableViews ();
        }
    }
    
    /**
     * Shared path for errors that carry a message: it shows the message as a toast, stops the
     * progress view and disables the controls.
     */
    private void onError ( String error )
    {
        Toast.makeText ( getActivity (), error, Toast.LENGTH_SHORT ).show ();
        progress.setVisibility ( View.GONE );
        disableViews ();
    }
    
    @Subscribe
    @Override
    public void onError ( ApiErrorEvent event )
    {
        // Shows only the first error's message. An empty error list would make get(0) throw.
        onError ( event.getErrors ().get ( 0 ).getMessage () );
    }
    
    @Subscribe
    @Override
    public void onError ( RetrofitErrorEvent event )
    {
        onError ( event.getError ().toString () );
    }
    
    @Subscribe
    @Override
    public void onError ( NetworkUnavailableEvent event )
    {
        // Unlike the other error handlers, this one shows no toast; it only stops the progress
        // view and disables the controls.
        progress.setVisibility ( View.GONE );
        disableViews ();
    }
    
    /**
     * Puts the screen into a read-only state after a failure: no Save, no name views, no PIN
     * section. The next owners reply restores the name views and Save, but not the PIN section.
     */
    private void disableViews ()
    {
        save.setEnabled ( false );
        profileCardView.getNameInfoButton().setVisibility ( View.GONE );
        profileCardView.getNameSpinnerView().setVisibility ( View.GONE );
        profileCardView.getNameTextView().setVisibility ( View.GONE );
        touchSection.setVisibility ( View.GONE );
    }
    
    
    /**
     * Despite its name, this toggles Save. Save is enabled when the picked owner's id differs from
     * currentOwner's and disabled when they match. The ids are compared with equals, so
     * currentOwner's id must be non-null. If either owner is unknown, the button is left as it is.
     */
    private void disableSave ()
    {
        if ( ( currentOwner == null ) || ( owner == null ) )
        {
            return;
        }
        
        if ( currentOwner.getOwnerId ().equals ( owner.getOwnerId () ) == true )
        {
            save.setEnabled ( false );
        } else
        {
            save.setEnabled ( true );
        }
    }
    
    // Listeners
    
    
    private View.OnClickListener saveListener = new View.OnClickListener ()
    {
        // Posts a switch request only when the picked owner differs from the active one. 110011 is
        // passed as given as the request's first argument, and the reply lands in
        // afterSwitchOwnerEvent. With no change there is nothing to save, so the screen is simply
        // closed.
        @Override
        public void onClick ( View v )
        {
            if ( ( currentOwner == null ) || ( owner == null ) )
            {
                return;
            }
            
            if ( currentOwner.getOwnerId ().equals ( owner.getOwnerId () ) == false )
            {
                progress.setVisibility ( View.VISIBLE );
                
                Analytics.logEvent ( "change_owner" );
                
                eventBus.post ( new OnSwitchOwnerEvent ( 110011, GallezaApp.getUserDataManager ().getToken (), owner.getOwnerId () ) );
                
            } else
            {
                getActivity ().onBackPressed ();
                
            }
        }
    };
    
    /**
     * Tracks the pending owner. The position indexes ownerList because the spinner entries were
     * built from it in the same order. The contacts adapter is switched to that owner's data.
     */
    private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener ()
    {
        @Override
        public void onItemSelected ( AdapterView <?> parent, View view, int position, long id )
        {
            // A position outside ownerList leaves owner unchanged, but Save is still re-evaluated
            // below.
            if ( ownerList.size () > position )
            {
                owner = ownerList.get ( position );
                adapter.setData ( owner );
            }
            disableSave ();
        }
        
        @Override
        public void onNothingSelected ( AdapterView <?> parent )
        {
        
        }
    };
    
    
    /**
     * Takes no arguments. The fragment loads all its state from Settings and the event bus after
     * creation.
     */
    public static Fragment newInstance ()
    {
        return new ProfileFragment ();
    }
    
}
