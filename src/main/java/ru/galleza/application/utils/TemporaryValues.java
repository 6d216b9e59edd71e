/*
 * Holds session state in static fields shared by every screen, with no synchronization: an
 * authorization flag and type, a social-login flag, a result-list refresh flag, a global search
 * pattern, a preorder basket guid, loyalty-confirmation values and per-screen list state.
 * Per-screen state lives in a map keyed by a private enum. clearValues builds that map with one
 * fresh FragmentData per enum constant, and getFragmentData picks an entry by the concrete
 * fragment class. So clearValues must run before any getFragmentData call. clearLoyalty resets the
 * two loyalty values separately.
 */
package ru.galleza.application.utils;

import android.support.v4.app.Fragment;

import java.util.HashMap;

import ru.galleza.application.app.fragments.ViewOfficesAsListFragment;
import ru.galleza.application.app.fragments.ViewOfficesByDistanceFragment;
import ru.galleza.application.app.fragments.ViewOfficesByDistanceSearchResulsFragment;
import ru.galleza.application.app.fragments.ViewTestsAndPricesByParentFragment;
import ru.galleza.application.app.fragments.ViewTestsAndPricesInAlvabetFragment;
import ru.galleza.application.app.fragments.ViewTestsAndPricesInGroupsFragment;
import ru.galleza.application.app.fragments.ViewTestsAndPricesInProfilesFragment;
import ru.galleza.application.model.AuthorizationType;

public class TemporaryValues {
    private static AuthorizationType iAuthorizationType;
    private static String mBasketGuid;
    private static String searchPattern;
    private static boolean bAuthorize;
    private static boolean bRefreshResultList;
    /**
     * Created only by clearValues and null until then.
     */
    private static HashMap<tFragmentName, FragmentData> fragmentDataHashMap;
    private static boolean socialWorkflow;
    private static int loyaltyConfirmationPosition;
    private static boolean loyaltyConfirmationShowSms;


    public static void setAuthorize(boolean bValue) {
        bAuthorize = bValue;
    }

    public static boolean getAuthorize() {
        return bAuthorize;
    }

    public static void setAuthorizationType(AuthorizationType iType) {
        iAuthorizationType = iType;
    }

    public static AuthorizationType getAuthorizationType() {
        return iAuthorizationType;
    }

    public static void setSocialWorkflow(boolean flag)
    {
        LogUtils.i("*** SOC", "flag: "+flag);
        socialWorkflow = flag;
    }

    public static boolean getSocialWorkflow()
    {
        return  socialWorkflow;
    }

    static public void setRefreshResultList(boolean bRefresh) {
        bRefreshResultList = bRefresh;
        LogUtils.i("********", "ResultsList refresh = " + bRefresh);
    }

    public static boolean getRefreshResultList() {
        return bRefreshResultList;
    }

    static public void setSearchPattern(String strPattern) {
        searchPattern = strPattern;
    }

    public static String getSearchPattern() {
        return searchPattern;
    }


    /**
     * Compares the exact runtime class with ==, so a subclass of a listed fragment gets null, as
     * does any fragment not listed. Both distance fragments map to ThirdFragmentOne, so they share
     * one saved search pattern and list position. The map is read without a null check, so calling
     * this before clearValues throws NullPointerException.
     */
    public static FragmentData getFragmentData(Fragment fragment) {
        if (fragment.getClass() == ViewTestsAndPricesInGroupsFragment.class)
            return fragmentDataHashMap.get(tFragmentName.SecondFragmentOne);
        else
        if (fragment.getClass() == ViewTestsAndPricesByParentFragment.class)
            return fragmentDataHashMap.get(tFragmentName.SecondFragmentOneChild);
        else
        if (fragment.getClass() == ViewTestsAndPricesInProfilesFragment.class)
            return fragmentDataHashMap.get(tFragmentName.SecondFragmentTwo);
        else
        if (fragment.getClass() == ViewTestsAndPricesInAlvabetFragment.class)
            return fragmentDataHashMap.get(tFragmentName.SecondFragmentThree);
        else
        if (fragment.getClass() == ViewOfficesByDistanceFragment.class)
            return fragmentDataHashMap.get(tFragmentName.ThirdFragmentOne);
        else
        if (fragment.getClass() == ViewOfficesByDistanceSearchResulsFragment.class)
            return fragmentDataHashMap.get(tFragmentName.ThirdFragmentOne);
        else
        if (fragment.getClass() == ViewOfficesAsListFragment.class)
            return fragmentDataHashMap.get(tFragmentName.ThirdFragmentTwo);
        else
            return null;
    }

    /**
     * Resets the authorization type to NoAuthorization and clears the refresh flag, search pattern
     * and social flag. It leaves bAuthorize, the basket guid and the loyalty values unchanged. The
     * old map is emptied and then replaced, so a FragmentData a caller kept from before can no
     * longer be reached through getFragmentData.
     */
    static public void clearValues() {
        iAuthorizationType = AuthorizationType.NoAuthorization;

        bRefreshResultList = false;
        searchPattern = null;
        if( fragmentDataHashMap != null )
            fragmentDataHashMap.clear();

        fragmentDataHashMap = new HashMap<>();
        // One entry per enum constant, so once this has run, every key that getFragmentData can
        // ask for is present.
        for (tFragmentName name : tFragmentName.values()) {
            FragmentData d = new FragmentData();
            d.clear();
            fragmentDataHashMap.put(name, d);
        }
        socialWorkflow = false;
    }

    /**
     * Keys for per-screen state, used only inside this class.
     */
    private enum tFragmentName {
        SecondFragmentOne,
        SecondFragmentOneChild,
        SecondFragmentTwo,
        SecondFragmentTwoChild,
        SecondFragmentThree,
        ThirdFragmentOne,
        ThirdFragmentTwo
    }

    /**
     * Saved state for one list screen: a search pattern plus a list index and a top value, which
     * setListPosition always sets together. clear resets them to null, 0 and 0.
     */
    static public class FragmentData {
        private String searchPattern;
        private int listIndex;
        private int viewTop;

        private void clear() {
            searchPattern = null;
            listIndex = 0;
            viewTop = 0;
        }

        public void setSearchPattern(String value) {
            searchPattern = value;
        }

        public void setListPosition(int index, int top) {
            listIndex = index;
            viewTop = top;
        }

        public String getSearchPattern() {
            return searchPattern;
        }

        public int getListIndex() {
            return listIndex;
        }

        public int getViewTop() {
            return viewTop;
        }
    }

    public static int getLoyaltyConfirmationPosition() {
        return loyaltyConfirmationPosition;
    }

    public static void setLoyaltyConfirmationPosition(int loyaltyConfirmationPosition) {
        TemporaryValues.loyaltyConfirmationPosition = loyaltyConfirmationPosition;
    }

    public static boolean isLoyaltyConfirmationShowSms() {
        return loyaltyConfirmationShowSms;
    }

    public static void setLoyaltyConfirmationShowSms(boolean loyaltyConfirmationShowSms) {
        TemporaryValues.loyaltyConfirmationShowSms = loyaltyConfirmationShowSms;
    }

    /**
     * Only these two values are reset here; clearValues does not touch them.
     */
    public static void clearLoyalty() {
        loyaltyConfirmationShowSms = false;
        loyaltyConfirmationPosition = 0;
    }

    public static void setPreorderBucket(String basketGuid) {
        mBasketGuid = basketGuid;
    }

    public static String getPreorderBucket() {return mBasketGuid; }
}
