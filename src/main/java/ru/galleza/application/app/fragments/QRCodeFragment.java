/*
 * Shows a QR code for one of the user's patients, with a name card above it, and turns the screen
 * to full brightness while open. onCreateView reads the stored profile, drops patients without a
 * birth date, and shows either one name or a spinner. The first dated patient is encoded as full
 * name, a space and the formatted birth date. A GenerateQR background task turns that text into a
 * dark green on white bitmap. Picking another patient in the spinner starts a new encoding, and
 * onDestroy restores the saved brightness and cancels an unfinished task.
 */
package ru.galleza.application.app.fragments;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import ru.galleza.application.R;
import ru.galleza.application.app.activities.BaseActivity;
import ru.galleza.application.customviews.UserCardViewWithDate;
import ru.galleza.application.model.api.ProfileInfo;
import ru.galleza.application.model.api.profile.Patient;
import ru.galleza.application.utils.Common;
import ru.galleza.application.utils.DateUtils;
import ru.galleza.application.utils.Settings;

public class QRCodeFragment extends AbstractAppFragment
{
    private View progress;
    
    private UserCardViewWithDate userCardView;
    
    private ProfileInfo profileInfo;
    
    private TextView qrCodeTextView;
    private ImageView qrCodeImageView;
    
    /**
     * The window brightness captured before it is forced to full; onDestroy restores it.
     */
    private float brightness;
    
    private List <Patient> patientList;
    private Patient patient;
    
    /**
     * The most recently started GenerateQR. Tasks started earlier from the spinner are not kept
     * here, so onDestroy only cancels this one.
     */
    private AsyncTask task;
    
    
    /**
     * Colors for set and unset QR modules. They are resolved once in onCreateView and then read by
     * encodeAsBitmap on the background thread.
     */
    int darkgreen;
    int white;
    
    Settings settings;
    
    @Nullable
    @Override
    public View onCreateView ( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState )
    {
        settings = new Settings ( getActivity () );
        profileInfo = settings.getUserProfile ();
        
        View view = inflater.inflate ( R.layout.qr_code_fragment, container, false );
        
        darkgreen = ContextCompat.getColor ( getActivity (), R.color.new_main_green_dark );
        white = ContextCompat.getColor ( getActivity (), R.color.white );
  
        // user card
        userCardView = (UserCardViewWithDate) view.findViewById ( R.id.qr_code_card_view );
        
        // progress
        progress = view.findViewById ( R.id.progress );
        
        // QR image and text
        qrCodeImageView = (ImageView) view.findViewById ( R.id.qr_code );
        qrCodeTextView = (TextView) view.findViewById ( R.id.qr_code_text );
        // The text view only carries error messages, so it starts hidden.
        qrCodeTextView.setVisibility ( View.GONE );
        
        ((BaseActivity) getActivity () ).setToolbarShadow ( 0 );
        
        // The current brightness must be read before setBrightness overwrites it. Otherwise
        // onDestroy would restore full brightness instead of the earlier value.
        handleBrightness ();
        
        // 1.0f is the maximum value of screenBrightness, and it applies only to this window.
        setBrightness ( 1.0f );
        
        setPatients ();
        
        return view;
    }


    /**
     * Records the window's brightness override and writes the same params back unchanged. When no
     * override was set, the value is the negative no-override constant, so restoring it later
     * hands control back to the system setting.
     */
    private void handleBrightness ()
    {
        WindowManager.LayoutParams lp = getActivity ().getWindow ().getAttributes ();
        brightness = lp.screenBrightness;
        getActivity().getWindow().setAttributes ( lp );
    }

    private void setBrightness ( float value )
    {
        WindowManager.LayoutParams lp = getActivity ().getWindow ().getAttributes ();
        lp.screenBrightness = value;
        getActivity ().getWindow ().setAttributes ( lp );
    }
    
    /**
     * Only fills the birth date and wires the info button; setPatients and the spinner listener
     * set up the name views.
     */
    private void initUserSection ()
    {
        if ( patient != null )
        {
            userCardView.getBirthDateTextView().setText ( DateUtils.formatBirthDate ( patient.getBirthDate () ) );
            
            userCardView.getNameInfoButton().setOnClickListener ( new View.OnClickListener ()
            {
                @Override
                public void onClick ( View view )
                {
                    InfoDialogFragment.newInstance ( R.string.name_info_qr, true ).show ( getChildFragmentManager (), "InfoDialogFragment" );
                }
            } );
        }
    }
    
    /**
     * Clears the previous image first, so a stale code is not shown while a new one is generated.
     * A patient without a birth date gets an error text and no task, and the progress view is
     * hidden.
     */
    private void initQRCode ()
    {
        qrCodeImageView.setImageBitmap ( null );
        
        if ( patient != null )
        {
            String qr = patient.getFullname () + " ";
            
            if ( patient.getBirthDate () != null )
            {
                qr += DateUtils.formatBirthDate ( patient.getBirthDate () );
                
                task = new GenerateQR ( qr ).execute ();
            } else
            {
                progress.setVisibility ( View.GONE );
                qrCodeTextView.setVisibility ( View.VISIBLE );
                qrCodeTextView.setText ( R.string.qr_code_bd_error );
            }
        }
    }
    
    /**
     * Encodes str as a UTF-8 QR code of size by size pixels, where size is 200 dp converted by
     * Common.dpToPixels. Set modules are painted darkgreen and the rest white. Input the writer
     * rejects with IllegalArgumentException yields null; a WriterException goes to the caller.
     */
    private Bitmap encodeAsBitmap ( String str ) throws WriterException
    {
        BitMatrix result;
        int size = Common.dpToPixels ( 200.0f );
        
        try
        {
            Hashtable <EncodeHintType, Object> hints = new Hashtable <EncodeHintType, Object> ();
            hints.put ( EncodeHintType.CHARACTER_SET, "UTF-8" );
            
            result = new MultiFormatWriter ().encode ( str, BarcodeFormat.QR_CODE, size, size, hints );
        } catch ( IllegalArgumentException iae )
        {
            return null;
        }
        int w = result.getWidth ();
        int h = result.getHeight ();
        // The pixels are stored row by row: module (x=3, y=2) in a 400-wide matrix lands at index
        // 2*400+3 = 803.
        int[] pixels = new int[w * h];
        for ( int y = 0; y < h; y++ )
        {
            int offset = y * w;
            for ( int x = 0; x < w; x++ )
            {
                pixels[offset + x] = result.get ( x, y ) ? darkgreen : white;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap ( w, h, Bitmap.Config.ARGB_8888 );
        // setPixels reads rows size apart, so this relies on the matrix coming back exactly size
        // pixels wide, matching w.
        bitmap.setPixels ( pixels, 0, size, 0, 0, w, h );
        return bitmap;
    }
    
    /**
     * removeAll works on the list object that getPatients returned. That leaves patientList in the
     * same order as fullnames, so spinner positions index it directly.
     */
    private void setPatients ()
    {
        patientList = settings.getUserProfile ().getPatients ();
        
        if ( patientList.size () > 0 )
        {
            
            List <String> fullnames = new ArrayList<> ();
            List <Patient> emptyBDPatients = new ArrayList<> ();
            
            for ( Patient patient: patientList )
            {
                if ( patient.getBirthDate () != null )
                {
                    if ( this.patient == null )
                    {
                        this.patient = patient;
                    }
                    fullnames.add ( patient.getFullname () );
                } else
                {
                    emptyBDPatients.add ( patient );
                }
            }
            
            patientList.removeAll ( emptyBDPatients );
            
            // When no patient has a birth date, fullnames is empty and the spinner branch runs
            // with an empty adapter. In that case patient stays null and nothing is encoded.
            if ( fullnames.size () == 1 )
            {
                userCardView.getNameInfoButton().setVisibility ( View.GONE );
                userCardView.getNameSpinnerView().setVisibility ( View.GONE );
                userCardView.getNameTextView().setVisibility ( View.VISIBLE );
                userCardView.getNameTextView().setText ( fullnames.get ( 0 ) );
                
            } else
            {
                userCardView.getNameInfoButton().setVisibility ( View.VISIBLE );
                userCardView.getNameSpinnerView().setVisibility ( View.VISIBLE );
                userCardView.getNameTextView().setVisibility ( View.GONE );
                
                ArrayAdapter <String> adapter;
                
                adapter = new ArrayAdapter <> ( getActivity (), R.layout.simple_spinner_item, fullnames );
                adapter.setDropDownViewResource ( R.layout.spinner_dropdown_item );
                userCardView.getNameSpinnerView().setAdapter ( adapter );
                adapter.notifyDataSetChanged ();
                userCardView.getNameSpinnerView().setOnItemSelectedListener ( spinnerListener );
            }
        }
        
        // With patient still null, both calls return without changing the views.
        initUserSection ();
        initQRCode ();
    }
    
    @Override
    public void onResume ()
    {
        super.onResume ();
        getActivity ().setTitle ( getString ( R.string.qr_code_title ) );
    }
    
    /**
     * Restores the brightness captured in handleBrightness and cancels the last task if it is
     * still running. A cancelled AsyncTask runs onCancelled instead of onPostExecute, so it only
     * hides the progress view.
     */
    @Override
    public void onDestroy ()
    {
 
        super.onDestroy ();
        setBrightness ( brightness );
        if ( task != null )
        {
            if ( task.getStatus () != AsyncTask.Status.FINISHED )
            {
                task.cancel ( true );
            }
        }
    }
    
    // Listeners
    
    private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener ()
    {
        // The position indexes patientList, which setPatients aligned with the spinner entries.
        // Each pick starts a new GenerateQR and replaces task.
        @Override
        public void onItemSelected ( AdapterView <?> parent, View view, int position, long id )
        {
            if ( patientList.size () > position )
            {
                patient = patientList.get ( position );
                if ( patient != null )
                {
                    if ( patient.getBirthDate () != null )
                    {
                        userCardView.getBirthDateTextView().setText ( DateUtils.formatBirthDate ( patient.getBirthDate () ) );
                    } else
                    {
                        userCardView.getBirthDateTextView().setText ( "" );
                    }
                    progress.setVisibility ( View.VISIBLE );
                    initQRCode ();
                }
            }
        }
        
        @Override
        public void onNothingSelected ( AdapterView <?> parent )
        {
        }
    };
    
    
    public static Fragment newInstance ()
    {
        return new QRCodeFragment ();
    }
    
    
    /**
     * Runs encodeAsBitmap off the main thread and shows the result or an error text on the main
     * thread. Only a WriterException sets errMessage, so a null bitmap from rejected input is
     * shown as an empty image.
     */
    private class GenerateQR extends AsyncTask <Void, Void, Void>
    {
        private Bitmap bitmap;
        private String qrString;
        private String errMessage = null;
        
        public GenerateQR ( String qrString )
        {
            this.qrString = qrString;
        }
        
        @Override
        protected void onPreExecute ()
        {
            super.onPreExecute ();
            progress.setVisibility ( View.VISIBLE );
        }
        
        @Override
        protected Void doInBackground ( Void... voids )
        {
            
            try
            {
                bitmap = encodeAsBitmap ( qrString );
            } catch ( WriterException e )
            {
                e.printStackTrace ();
                errMessage = getString ( R.string.generate_qr_error );
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute ( Void aVoid )
        {
            super.onPostExecute ( null );
            
            if ( !isCancelled () )
            {
                if ( errMessage != null )
                {
                    qrCodeTextView.setVisibility ( View.VISIBLE );
                    qrCodeTextView.setText ( errMessage );
                    
                } else
                {
                    qrCodeTextView.setVisibility ( View.GONE );
                    qrCodeImageView.setImageBitmap ( bitmap );
                }
            }
            
            progress.setVisibility ( View.GONE );
        }
        
        @Override
        protected void onCancelled ()
        {
            super.onCancelled ();
            
            // Hides the progress view that onPreExecute showed, since onPostExecute does not run
            // after a cancel.
            progress.setVisibility ( View.GONE );
            
        }
    }
    
}
