/*
 * Builds a list screen from the profile_fragment3 layout and fills it with two PatientItem rows,
 * each built from empty strings, through a TwoTextAA adapter. The class is marked deprecated.
 */
package ru.galleza.application.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.galleza.application.R;
import ru.galleza.application.app.listitem.Item;
import ru.galleza.application.app.listitem.PatientItem;
import ru.galleza.application.app.listitem.TwoTextAA;

@Deprecated
public class ProfileFragmentThree extends ListFragment
{
    Context context;
    
    /**
     * Packs num into the fragment arguments under the key "angel", so the value survives
     * re-creation of the fragment.
     */
    public static ProfileFragmentThree newInstance ( int num )
    {
        ProfileFragmentThree f = new ProfileFragmentThree ();
        
        Bundle args = new Bundle ();
        args.putInt ( "angel", num );
        f.setArguments ( args );
        
        return f;
    }
    
    @Override
    public void onCreate ( Bundle savedInstanceState )
    {
        // Uses the application context rather than the activity, so the adapter built in
        // onCreateView holds no reference to the activity.
        context = getActivity ().getApplicationContext ();
        
        super.onCreate ( savedInstanceState );
    }
    
    @Override
    public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate ( R.layout.profile_fragment3, container, false );
        
        List <Item> items = new ArrayList <Item> ();
        items.add ( new PatientItem ( "", "" ) );
        items.add ( new PatientItem ( "", "" ) );
        TwoTextAA adapter = new TwoTextAA ( context, items );
        
        // ListFragment keeps this adapter and binds it once its list view is set up from the
        // returned layout. That layout must contain a ListView with the id android.R.id.list.
        setListAdapter ( adapter );
        
        return view;
    }
    
    
}
