/*
 * Base class for list rows that may carry an add/remove button toggling the item in either the
 * bucket service, keyed by the integer bucketId, or the local preorder service, keyed by guid.
 * Subclasses build the row in createView; getView then picks the button's visibility and click
 * action from the flags, and a click updates the service and swaps the button drawables. Adding a
 * preorder item while logged out or without a favourite office opens a dialog and stops before the
 * item is added.
 */
package ru.galleza.application.app.listitem;

import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.customviews.DialogProvider;
import ru.galleza.application.model.api.ProfileInfo;
import ru.galleza.application.services.TestPreorderService;
import ru.galleza.application.utils.Settings;

public abstract class BucketItem implements Item {
    /**
     * -1 means no bucket id; the bucket button is wired only when a real id was given.
     */
    private int bucketId = -1;
    private String guid = null;
    private String priceCode = null;
    /**
     * Defaults to true, so a row uses the bucket service unless this is turned off.
     */
    private boolean hasBucket = true;
    private boolean isCovidTest = false;
    private FragmentManager fragmentManager;
    private boolean isUziType = false;

    public BucketItem(int bucketId) {
        this.bucketId = bucketId;
    }

    public BucketItem(int bucketId, String guid, String priceCode) {
        this.bucketId = bucketId;
        this.guid = guid;
        this.priceCode = priceCode;
    }

    public void setHasBucket(boolean hasBucket) {
        this.hasBucket = hasBucket;
    }

    public void setCovidTest(boolean covidTest)
    {
        isCovidTest = covidTest;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, FragmentManager fragmentManager, boolean isPreorderAvaliable) {
        // Kept so the click handlers can open dialogs later.
        this.fragmentManager = fragmentManager;
        final View view = createView(inflater, convertView);
        // The layout from createView must contain bucket_btn_add: it is used without a null check.
        View addButtonContainer = view.findViewById(R.id.bucket_btn_add);
        final View bucketButton = view.findViewById(R.id.bucket_btn);

        {
            // The branch order sets the priority: a covid test hides the button, then bucket mode,
            // then preorder mode, otherwise it is hidden.
            if(isCovidTest) {
                addButtonContainer.setVisibility(View.INVISIBLE);
            }
            else if(hasBucket)
            {
                // With bucketId -1 or no bucket_btn, visibility and listener are left as in the
                // inflated or recycled view.
                if (bucketButton != null && bucketId != -1) {
                    addButtonContainer.setVisibility(View.VISIBLE);
                    setBucketBtnColor(GallezaApp.getBucketService().contained(bucketId), (ImageView) bucketButton);

                    addButtonContainer.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            addOrRemoveBucketItem((ImageView) bucketButton);
                        }
                    });
                }
            }
            else if(isPreorderAvaliable && priceCode != null)
            {
                if (bucketButton != null) {
                    if (checkShowPreorderButton())
                        addButtonContainer.setVisibility(View.VISIBLE);
                    else
                        addButtonContainer.setVisibility(View.INVISIBLE);
                    // The listener is attached whether or not the button was made visible.
                    setBucketBtnColor(GallezaApp.getPreorderServiceLocal().contained(guid), (ImageView) bucketButton);

                    addButtonContainer.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            addOrRemovePreOrderItem((ImageView) bucketButton);
                        }
                    });
                }
            }
            else
                addButtonContainer.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    public abstract View createView(LayoutInflater inflater, View convertView);

    public void setUziType(boolean isUziType)
    {
        this.isUziType = isUziType;
    }

    /**
     * Items marked with setUziType never show the button. Logged-out users and users with no
     * favourite office see it whatever the guid, since a tap leads to a dialog; otherwise a
     * non-empty guid is required.
     */
    private boolean checkShowPreorderButton() {
        if(isUziType) return  false;
        if (!GallezaApp.getUserDataManager().isLoggedIn()) return true;
        if (!GallezaApp.getUserDataManager().isFavouriteOfficeSelected()) return true;
        return !(guid == null || guid.isEmpty());
    }

    private void setBucketBtnColor(boolean isInBucket, ImageView bucketButton){
        if(isInBucket){
            bucketButton.setBackgroundDrawable(ContextCompat.getDrawable(GallezaApp.getContext(), R.drawable.preorder_sub));
            bucketButton.setImageResource(R.drawable.ic_sub);
        }else{
            bucketButton.setBackgroundDrawable(ContextCompat.getDrawable(GallezaApp.getContext(), R.drawable.preorder_add));
            bucketButton.setImageResource(R.drawable.ic_add);
        }
    }

    private void addOrRemoveBucketItem(ImageView bucketButton){
        boolean isInBucket = GallezaApp.getBucketService().contained(bucketId);
        if(isInBucket) {
            GallezaApp.getBucketService().removeItem(bucketId);
        } else {
            GallezaApp.getBucketService().addItem(bucketId);
        }
        // The new look comes from inverting the state read before the toggle, without asking the
        // service again.
        setBucketBtnColor(!isInBucket, bucketButton);
    }

    private void addOrRemovePreOrderItem(ImageView bucketButton){
        TestPreorderService preorderService = GallezaApp.getPreorderServiceLocal();
        boolean isInBucket = preorderService.contained(guid);
        if(isInBucket) {
            preorderService.removeItem(guid);
        }
        else {
            isHasOwner();
            // The temporary product is recorded before the login and office checks, so it is kept
            // even when a dialog interrupts; the dialog also receives the guid.
            preorderService.addTempProduct(priceCode, guid);
            if(!GallezaApp.getUserDataManager().isLoggedIn())
            {
                DialogProvider.showAuthDialog(fragmentManager, guid);
                // Returning skips addItem and the drawable change, so the button stays in its add
                // state.
                return;
            }
            else if(!GallezaApp.getUserDataManager().isFavouriteOfficeSelected())
            {
                DialogProvider.showGetOfficeDialog(fragmentManager, guid);
                return;
            }

            preorderService.addItem(guid);
        }

        setBucketBtnColor(!isInBucket, bucketButton);
    }

    private boolean isHasOwner()
    {
        Settings settings = new Settings(GallezaApp.getContext());
        ProfileInfo profileInfo = settings.getUserProfile();
        if(profileInfo == null) return false;
        return profileInfo.isHasOwner();
    }

}
