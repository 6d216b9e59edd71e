/*
 * Displays one test's description as HTML, with its title, price code and price, plus a single
 * button whose role depends on the arguments. For a COVID test the button is marked unavailable.
 * When hasBucket is set it adds to or removes from the test bucket. Otherwise it handles a local
 * preorder, but only in countries that support preorders. onCreate reads the arguments packed by
 * newInstance and registers a bucket listener so checkBucket reruns on bucket changes; onDestroy
 * unregisters it. Adding a preorder while logged out or without a favourite office opens a dialog
 * instead of finishing the add.
 */
package ru.galleza.application.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.model.api.ProfileInfo;
import ru.galleza.application.services.TestBucketService;
import ru.galleza.application.utils.Settings;
import ru.galleza.application.utils.TemporaryValues;

// Фрагмент показа текста
public class ViewTestinfoFragment extends AbstractAppFragment {
    /**
     * Broadcast action sent by the auth dialog to ask for login.
     */
    public static final String MessageLoginLogout = "ru.galleza.application.NeedLoginOrLogout";
    /**
     * Broadcast action sent by the office dialog to ask for an office choice.
     */
    public static final String MessageChangeOffice = "ru.galleza.application.NeedChangeOffice";

    private String content;
    private String title;
    private String guid = null;
    /**
     * -1 means there is no bucket id; both the listener registration and the bucket button need a
     * real id.
     */
    private int bucketId = -1;

    private View rootView;

    private boolean hasBucket = true;
    private boolean isCovidTest = false;

    private String priceCode;
    private String price;

    /**
     * These keys must match the ones read in onCreate.
     */
    public static Fragment newInstance(String content, String title, int id, String guid, boolean hasBucket, String priceCode, String price, boolean isCovidTest) {
        Fragment fragment = new ViewTestinfoFragment();

        Bundle args = new Bundle();

        args.putString("content", content);
        args.putString("title", title);
        args.putInt("id", id);
        args.putString("guid", guid);
        args.putBoolean("hasBucket", hasBucket);
        args.putString("priceCode", priceCode);
        args.putString("price", price);
        args.putBoolean("isCovidTest", isCovidTest);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            content = getArguments().getString("content");
            title = getArguments().getString("title");
            bucketId = getArguments().getInt("id");
            guid = getArguments().getString("guid");
            hasBucket = getArguments().getBoolean("hasBucket");
            priceCode = getArguments().getString("priceCode");
            price = getArguments().getString("price");

            // The listener is registered only for a bucket test with a real id.
            if (hasBucket && bucketId != -1) {
                GallezaApp.getBucketService().addOnItemListener(bucketId, bucketItemListener);
            }

            // Read with a false default, so bundles without the key behave as a normal test.
            isCovidTest = getArguments().getBoolean("isCovidTest", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.testinfo_fragment, container, false);

        ((TextView)rootView.findViewById(R.id.title)).setText(title);
        WebView webView = ((WebView)rootView.findViewById(R.id.webView));
        TextView price_code_label = ((TextView)rootView.findViewById(R.id.price_code_label));
        TextView price_label = ((TextView)rootView.findViewById(R.id.price_label));
        price_code_label.setText(priceCode);
        price_label.setText(price);

        webView.getSettings().setDefaultTextEncodingName("utf-8");

        // getColor returns an ARGB int, and substring(2) drops the alpha byte from its hex form.
        // For example, 0xFF1A5C3B becomes ff1a5c3b, then 1a5c3b, which is used as the body text
        // color.
        content = String.format("<html><body text=\"#%s\">%s</body></html>",
                Integer.toHexString(getResources().getColor(R.color.new_main_green_dark)).substring(2), content);

        // With a null base URL and no history URL, the content is loaded purely as HTML text.
        webView.loadDataWithBaseURL(null, content, "text/html", "en_US", null);


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the button on every resume, since the bucket or preorder state may have
        // changed on another screen.
        checkBucket();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (hasBucket) {
            GallezaApp.getBucketService().removeOnItemListener(bucketId, bucketItemListener);
        }
    }

    /**
     * Called by the bucket service on additions and removals for this fragment's bucket id, so the
     * button text follows the bucket.
     */
    TestBucketService.IOnBucketItemListener bucketItemListener = new TestBucketService.IOnBucketItemListener() {
        @Override
        public void onAdd() {
            checkBucket();
        }

        @Override
        public void onRemove() {
            checkBucket();
        }
    };

    public void checkBucket() {
        View bucketBtn = rootView.findViewById(R.id.bucket_btn);

        // The COVID check takes precedence over hasBucket: the button shows the unavailable text
        // and loses its click handler.
        if (isCovidTest) {
            if (bucketBtn != null) {
                TextView bucketView = (TextView) bucketBtn;
                bucketView.setText(R.string.add_to_bucket_unavailable);
                bucketView.setTextColor(getResources().getColor(R.color.add_to_bucket_color));
                bucketBtn.setOnClickListener(null);
            }
        } else
        if (hasBucket) {
            if (bucketBtn != null && bucketId != -1) {
                bucketBtn.setVisibility(View.VISIBLE);
                setBucketBtnColor(GallezaApp.getBucketService().contained(bucketId), (TextView) bucketBtn);
                bucketBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addOrRemoveBucketItem((TextView) v);
                    }
                });
            }
        } else {
            // Without a bucket, the button serves preorders, and only in countries that support
            // them; otherwise it is hidden.
            if (settings.getCountryEnum().hasPreorder()) {
                if (bucketBtn != null) {
                    if (checkShowPreorderButton()) {
                        bucketBtn.setVisibility(View.VISIBLE);
                    } else {
                        bucketBtn.setVisibility(View.INVISIBLE);
                    }
                    setBucketBtnColor(GallezaApp.getPreorderServiceLocal().contained(guid), (TextView)bucketBtn);
                    bucketBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addOrRemovePreOrderItem((TextView)v);
                        }
                    });
                }
            } else {
                bucketBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Hides the preorder button only for a logged-in user with a favourite office and no guid. In
     * every other case it is shown, and addOrRemovePreOrderItem then asks for login or an office
     * as needed.
     */
    private boolean checkShowPreorderButton() {
        if (GallezaApp.getUserDataManager().isLoggedIn()) {
            if (GallezaApp.getUserDataManager().isFavouriteOfficeSelected()) {
                return guid != null && !guid.isEmpty();
            }
            return true;
        }
        return true;
    }

    /**
     * true shows the remove text and color; false shows the add text and color.
     */
    private void setBucketBtnColor(boolean contained, TextView bucketBtn) {
        if (contained) {
            bucketBtn.setTextColor(bucketBtn.getContext().getResources().getColor(R.color.remove_from_bucket_color));
            bucketBtn.setText(bucketBtn.getContext().getResources().getString(R.string.remove_from_bucket));
        } else {
            bucketBtn.setTextColor(bucketBtn.getContext().getResources().getColor(R.color.add_to_bucket_color));
            bucketBtn.setText(bucketBtn.getContext().getResources().getString(R.string.add_to_bucket));
        }
    }

    /**
     * Toggles membership, then flips the button based on the state read before the change.
     */
    private void addOrRemoveBucketItem(TextView bucketBtn) {
        boolean contained = GallezaApp.getBucketService().contained(bucketId);

        if (contained) {
            GallezaApp.getBucketService().removeItem(bucketId);
        } else {
            GallezaApp.getBucketService().addItem(bucketId);
        }

        setBucketBtnColor(!contained, bucketBtn);
    }

    /**
     * Removing always completes. Adding first stores a temp product, then stops with the auth
     * dialog when logged out, or with the office dialog when no favourite office is set. In those
     * cases the guid is not added and the button is unchanged; only with both does the add finish
     * and the button switch to remove.
     */
    private void addOrRemovePreOrderItem(TextView preorderBtn) {
        boolean contained = GallezaApp.getPreorderServiceLocal().contained(guid);
        if (contained) {
            GallezaApp.getPreorderServiceLocal().removeItem(guid);
        } else {
            GallezaApp.getPreorderServiceLocal().addTempProduct(priceCode, guid);
            if (!GallezaApp.getUserDataManager().isLoggedIn()) {
                showAuthDialog();
                return;

            } else if (!GallezaApp.getUserDataManager().isFavouriteOfficeSelected()) {
                showGetOfficeDialog();
                return;
            }
            GallezaApp.getPreorderServiceLocal().addItem(guid);
        }
        setBucketBtnColor(!contained, preorderBtn);
    }

    /**
     * False when no profile is saved; otherwise returns the profile's own flag.
     */
    private boolean isHasOwner() {
        Settings settings = new Settings(GallezaApp.getContext());
        ProfileInfo info = settings.getUserProfile();

        if (info == null) {
            return false;
        }

        return info.isHasOwner();
    }


    /**
     * Confirming saves the guid in TemporaryValues, leaves this screen and broadcasts
     * MessageChangeOffice through the activity.
     */
    private void showGetOfficeDialog() {
        FragmentManager fm = getChildFragmentManager();

        if (fm != null) {
            InfoDialogFragment.newInstance(R.string.choose_office_text, R.string.choose_office_button, R.string.cancel, false, true, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TemporaryValues.setPreorderBucket(guid);
                    getActivity().onBackPressed();
                    Intent intent = new Intent(MessageChangeOffice);
                    getActivity().sendBroadcast(intent);
                }
            }).show(fm, "ChooseOfficeDialog");
        }
    }

    /**
     * Works like the office dialog but broadcasts MessageLoginLogout through the application
     * context; both dialogs share the same fragment tag.
     */
    private void showAuthDialog() {
        FragmentManager fm = getChildFragmentManager();

        if (fm != null) {
            InfoDialogFragment.newInstance(R.string.auth_text_dialog, R.string.auth_button, R.string.cancel, false, true, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TemporaryValues.setPreorderBucket(guid);
                    getActivity().onBackPressed();
                    Intent intent = new Intent(MessageLoginLogout);
                    GallezaApp.getContext().sendBroadcast(intent);
                }
            }).show(fm, "ChooseOfficeDialog");
        }
    }
}
