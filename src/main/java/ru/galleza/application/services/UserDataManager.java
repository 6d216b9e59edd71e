/*
 * Holds the signed-in user's state: the session, encoded password and PIN, locale, favourite
 * office, current tab, request header strings and the cached profile and loyalty data, with most
 * of it persisted through Settings. Sign-in results are passed in by callers and replace the
 * stored UserSession, while the @Subscribe handlers store data that arrives on the event bus. init
 * must run before any handler can receive events and before logout, checkLocale or
 * onLoyaltyProgram post anything, because the bus field stays null until then. PIN and password
 * values are encoded with the user's login as the key, so reading them back depends on the stored
 * login staying the same.
 */
package ru.galleza.application.services;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.HashSet;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.app.activities.tabbed.AppSection;
import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.model.AuthorizationType;
import ru.galleza.application.model.DoctorOrder;
import ru.galleza.application.model.LoyaltyCachedData;
import ru.galleza.application.model.PinInfo;
import ru.galleza.application.model.UserSession;
import ru.galleza.application.model.api.ProfileInfo;
import ru.galleza.application.model.api.SocAuthResuls;
import ru.galleza.application.model.api.loyalty.LoyaltyProgramResponse;
import ru.galleza.application.services.http.RequestCodesConstants;
import ru.galleza.application.services.http.events.request.LocaleChangedEvent;
import ru.galleza.application.services.http.events.request.OnChangeOfficeRequest;
import ru.galleza.application.services.http.events.request.OnLoginUserClassicEvent;
import ru.galleza.application.services.http.events.request.OnLoginUserEvent;
import ru.galleza.application.services.http.events.request.TokenBasedEvent;
import ru.galleza.application.services.http.events.respond.AfterGetSyncDataEvent;
import ru.galleza.application.services.http.events.respond.AfterGetVndInfo;
import ru.galleza.application.services.http.events.respond.LoyaltyProgramResponseEvent;
import ru.galleza.application.services.http.events.respond.OnLoyaltySavedEvent;
import ru.galleza.application.services.http.events.respond.OnUserProfileSaved;
import ru.galleza.application.services.http.events.respond.SocAuthResultsEvent;
import ru.galleza.application.services.http.events.respond.UserAuthorizedByCredEvent;
import ru.galleza.application.services.http.events.respond.UserAuthorizedByInzEvent;
import ru.galleza.application.services.http.events.respond.UserProfileLoadedEvent;
import ru.galleza.application.utils.CryptoUtils;
import ru.galleza.application.utils.HTTPQueries;
import ru.galleza.application.utils.Installation;
import ru.galleza.application.utils.Settings;

public class UserDataManager {
    private static UserDataManager instance;

    public static final String FAV_OFFICE = "FAV_OFFICE";
    public static final String FAV_OFFICE_NAME = "FAV_OFFICE_NAME";
    /**
     * Settings key for the last-access timestamp that checkAvaliability measures the five-minute
     * PIN window from.
     */
    public static String INZ_PREFF = "inzz";
    /**
     * Settings key for the flag that checkAvaliability requires to be true before a PIN-enabled
     * session counts as available.
     */
    public static String IS_PIN_ENTER = "pin_enter";

    /**
     * Blanks the personal fields of the held order in place rather than dropping the order object;
     * does nothing when no order is set.
     */
    public void onLogout(){
        if (order!=null){
            order.setFirstName("");
            order.setSecondName("");
            order.setLastName("");
            order.setPhone("");
            order.setBirthdate(null);
            order.setEmailFlag(false);
            order.setEmail("");
        }
    }

    /**
     * A HashSet, so adding the same header string twice keeps one copy; getCoockies hands out this
     * same mutable set.
     */
    private HashSet<String> coockies = new HashSet<>();

    /**
     * Reads the type straight from the stored session, so a session must have been stored before
     * this is called.
     */
    public AuthorizationType getAuthorizationType() {
        UserSession session = settigns.getUserSession();
        return session.getType();
    }

    /**
     * Both NoAuthorization and INZAuthorization count as not logged in; every other type still has
     * to pass checkAvaliability, so a PIN-enabled email session whose five-minute window has run
     * out also returns false.
     */
    public boolean isLoggedIn() {
        final AuthorizationType type = getAuthorizationType();
        if (type == AuthorizationType.NoAuthorization)
            return false;
        if (type == AuthorizationType.INZAuthorization) {
            return false;
        }
        final boolean avaliable = checkAvaliability();
        return avaliable;
    }

    /**
     * Only NoAuthorization is excluded, so an INZ session returns true here even though isLoggedIn
     * returns false for it.
     */
    public boolean isLoggedViaCredentials() {
        return getAuthorizationType() != AuthorizationType.NoAuthorization;
    }

    private Settings settigns = null;
    private Bus eventBus;
    private String currentLocale;
    private AppSection currentTab = AppSection.Inzs;

    /**
     * Takes the locale saved in Settings; when it is null or empty, falls back to the device
     * configuration's language (for example "ru") and saves that, so later instances read it back
     * instead.
     */
    UserDataManager() {
        settigns = new Settings(GallezaApp.getContext());
        currentLocale = settigns.getCurrentLocale();
        if (currentLocale == null || currentLocale.isEmpty()) {
            final Resources resources = GallezaApp.getContext().getResources();
            final Configuration config = resources.getConfiguration();
            currentLocale = config.locale.getLanguage();
            settigns.setCurrentLocale(currentLocale);
        }
    }

    public void init(Bus eventBus) {
        this.eventBus = eventBus;
        this.eventBus.register(this);
    }

    /**
     * Clears the profile, the session, the stored PIN credentials and the history-update marker
     * before blanking the order, so the later checks run with no session stored.
     */
    public void logout() {
        settigns.setUserProfile(null);
        settigns.setUserSession(null);
        settigns.setCredentials(null, null);
        settigns.removeData("LAST_HISTORY_UPDATE");

        onLogout();

        String officeGuid = GallezaApp.getPreorderServiceLocal().getSelectedOffice();
        if (officeGuid != null) {
            // When no favourite office is stored, equals returns false against any selected
            // office, so the request is posted with a null guid and name.
            if (!officeGuid.equals(getFavouriteOfficeGuid()))
                eventBus.post(new OnChangeOfficeRequest(706149L,
                        getFavouriteOfficeGuid(),
                        getFavouriteOfficeName()
                ));
        }
        // The preorder state is cleared only after its selected office has been read for the
        // comparison above.
        GallezaApp.getPreorderServiceLocal().clear();

        // A Handler built with no arguments is tied to the calling thread's looper, so the table
        // drop runs later on that thread, after logout has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                SQLiteDatabase db = null;
                try {
                    final DatabaseHelper instance = DatabaseHelper.getInstance();
                    db = instance.getWritableDatabase();
                    // setTransactionSuccessful is reached only if dropOnLogout did not throw;
                    // otherwise endTransaction in the finally block rolls the drop back.
                    db.beginTransaction();
                    instance.dropOnLogout(db);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    // A failure is only logged, so logout still completes as far as the caller can
                    // see.
                    Log.d("runError", e.getLocalizedMessage());
                } finally {
                    // Errors from ending the transaction or closing the database are swallowed.
                    try {
                        if (db != null) {
                            db.endTransaction();
                            db.close();
                        }
                    } catch (Throwable t) {
                    }
                }

            }
        });

    }

    private DoctorOrder order;

    public void setOrder(DoctorOrder order) {
        this.order = order;
    }

    public DoctorOrder getOrder() {
        return order;
    }

    /**
     * Like getToken, this expects a stored session and does no null check.
     */
    public String getSessionId() {
        final UserSession session = settigns.getUserSession();
        return session.getSessionId();
    }

    public String getToken() {
        final UserSession session = settigns.getUserSession();
        return session.getToken();
    }

    public void setNeedUpdateDb(boolean needUpdateDb) {
        settigns.setNeedUpdateDb(needUpdateDb);
    }

    public boolean isNeedUpdate() {
        return settigns.isNeedUpdate();
    }

    /**
     * Replaces any earlier session with one that holds only the INZ session id, and removes the
     * stored PIN credentials.
     */
    public void onUserAuthByINZ(UserAuthorizedByInzEvent event) {
        final UserSession session = new UserSession();
        session.setType(AuthorizationType.INZAuthorization);
        session.setSessionId(event.getSession());
        settigns.setUserSession(session);
        settigns.setCredentials(null, null);
    }

    /**
     * A null result leaves the existing session untouched; otherwise the session type comes from
     * the event's social kind, not a fixed value.
     */
    public void onUserAuthBySocial(SocAuthResultsEvent event) {
        SocAuthResuls result = event.getResuls();
        if (result != null) {
            UserSession session = new UserSession();
            session.setType(event.getSocKind());
            session.setToken(result.getToken());
            session.setLogin(result.getEmailToCheck());
            session.setPinModeEnabled(event.isPinChecked());
            settigns.setUserSession(session);
        }
    }

    /**
     * While two-step sign-in is unfinished, the interim second-step token is stored; once it
     * finishes, the final token replaces it.
     */
    public void onLoginByEmail(UserAuthorizedByCredEvent event) {
        String token;
        if (!event.isAuthFinished())
            token = event.getFeedback().getTokenForSecondStep();
        else
            token = event.getFeedback().getToken();

        UserSession session = new UserSession();
        session.setType(AuthorizationType.EmailAuthorization);
        session.setToken(token);
        session.setLogin(event.getLogin());
        final CryptoUtils utils = CryptoUtils.getInstance();
        // The password is encoded with the login as key, and getPassword decodes it with
        // session.getLogin(), so the two must match.
        final String encodedPass = utils.encode(event.getPassword(), event.getLogin());
        session.setPasswdEncoded(encodedPass);
        session.setPinModeEnabled(event.isPinChecked());
        settigns.setUserSession(session);
    }

    @Subscribe
    public void onGetOwners(AfterGetSyncDataEvent event) {
        // Configuration and profile are each saved only when present, so a sync without one keeps
        // the earlier stored value.
        if (event.getConfiguration() != null) {
            settigns.setConfiguration(event.getConfiguration());
        }
        final ProfileInfo profile = event.getProfile();
        if (profile != null) {
            settigns.setUserProfile(profile);
        }
    }

    @Subscribe
    public void onUserProfileLoaded(UserProfileLoadedEvent event) {
        final ProfileInfo profileInfo = event.getProfileInfo();
        if (profileInfo != null) {
            settigns.setUserProfile(profileInfo);
            // The saved notice is posted only when a profile arrived, and it carries the original
            // request event so the requester can match the reply.
            GallezaApp.getEventBus().post(new OnUserProfileSaved(event.getRequestEvent(), profileInfo));
        }
    }

    @Subscribe
    public void onVndInfo(AfterGetVndInfo event) {
        settigns.setVndInfo(event.getResult());
    }

    public void addHeader(String cook) {
        coockies.add(cook);
    }

    public void addHeaders(HashSet<String> cooks) {
        coockies.addAll(cooks);
    }

    public HashSet<String> getCoockies() {
        return coockies;
    }

    /**
     * Reloads from Settings if the cached value has been cleared.
     */
    public String getCurrentLocale() {
        if (currentLocale == null){
            currentLocale = settigns.getCurrentLocale();
        }
        return currentLocale;
    }

    /**
     * Compares the device language with the cached one. For example, a cached "ru" and a device
     * value of "en" make it save "en", post LocaleChangedEvent and return true; if they are equal,
     * nothing is posted.
     */
    public boolean checkLocale(){
        final String newLocale = GallezaApp.getContext().getResources().getConfiguration().locale.getLanguage();
        final String oldLocale =  getCurrentLocale();
        if (!oldLocale.equals(newLocale)){
            currentLocale = newLocale;
            settigns.setCurrentLocale(currentLocale);
            eventBus.post(new LocaleChangedEvent(currentLocale));
            return true;
        }
        return false;
    }

    public void setCurrentTab(AppSection currentTab) {
        this.currentTab = currentTab;
    }

    public AppSection getCurrentTab() {
        return currentTab;
    }

    /**
     * True only for the tab whose index is 3.
     */
    public boolean isBucketTab(){
        return getCurrentTab().getIndex() == 3;
    }

    @Subscribe
    public void onLoyaltyProgram(LoyaltyProgramResponseEvent event) {
        LoyaltyProgramResponse response = event.getDataSet();

        // Bonuses are cached only when loyalty is available, a card model exists, the current
        // contact is confirmed and a card is present; if any of these checks fails, the cache is
        // cleared.
        if (response.isLoyaltyAvailability()
                && response.getLoyaltyCardModel() != null
                && response.getLoyaltyCardModel().isConfirmCurrentContact()
                && response.getLoyaltyCardModel().getLoyaltyCard() != null
                ) {
            LoyaltyCachedData cachedData = new LoyaltyCachedData();
            cachedData.setLastLoyaltyUpdateTimestamp(System.currentTimeMillis());
            cachedData.setLoyaltyBonuses(response.getLoyaltyCardModel().getLoyaltyCard().getBalance());
            cachedData.setLevelName(response.getLoyaltyCardModel().getLoyaltyCard().getLevelName());
            settigns.setLoyaltyCachedData(cachedData);
        } else {
            settigns.clearLoyaltyCachedData();
        }

        // Posted in both branches and after Settings is updated, so listeners read the cache as
        // already refreshed or cleared.
        eventBus.post(new OnLoyaltySavedEvent(response));

    }

    public Settings getSettings() {
        return settigns;
    }

    public String getLogin() {
        UserSession session = settigns.getUserSession();
        if (session == null)
            return null;
        return session.getLogin();
    }

    /**
     * With no session, or with NoAuthorization, PIN mode is reported as checked.
     */
    public boolean isPinModeChecked() {
        UserSession session = settigns.getUserSession();
        if (session == null) {
            return true;
        }
        if (session.getType() == AuthorizationType.NoAuthorization)
            return true;
        return session.isPinModeEnabled();
    }

    public String getPassword() {
        UserSession session = settigns.getUserSession();
        if (session == null) {
            return null;
        }
        final CryptoUtils utils = CryptoUtils.getInstance();
        return utils.decode(session.getPasswdEncoded(), session.getLogin());
    }

    /**
     * Keeps the stored session but downgrades it to NoAuthorization and blanks the password, then
     * removes the PIN credentials, so afterwards isLoggedIn is false and getPinCode returns null.
     */
    public void dropPin() {
        UserSession session = settigns.getUserSession();
        session.setType(AuthorizationType.NoAuthorization);
        session.setPasswdEncoded("");
        settigns.setUserSession(session);
        settigns.setCredentials(null, null);
    }

    /**
     * Changing the PIN preference also removes any stored PIN, so a new one has to be stored with
     * storePin.
     */
    public void updatePinFromProfile(boolean usePin) {
        UserSession session = settigns.getUserSession();
        session.setPinModeEnabled(usePin);
        settigns.setUserSession(session);
        settigns.setCredentials(null, null);
    }

    /**
     * Does nothing without a real session; the PIN is encoded with getLoginOrSocialLogin as the
     * key and saved against the session, which is how getPinCode finds and decodes it.
     */
    public void storePin(String pinCode) {
        final UserSession userSession = settigns.getUserSession();
        if (userSession == null || userSession.getType() == AuthorizationType.NoAuthorization) {
            return;
        }
        final String pinEncoded = CryptoUtils.getInstance().encode(pinCode, userSession.getLoginOrSocialLogin());
        final PinInfo pinInfo = new PinInfo(userSession.getLoginOrSocialLogin(), pinEncoded);
        settigns.setCredentials(pinInfo, userSession);
    }

    public String getPinCode() {
        final UserSession userSession = settigns.getUserSession();
        if (userSession == null || userSession.getType() == AuthorizationType.NoAuthorization) {
            return null;
        }
        final PinInfo pinInfo = settigns.getCredentials(userSession);
        if (pinInfo == null) {
            return null;
        }
        return CryptoUtils.getInstance().decode(pinInfo.getPinEncoded(), userSession.getLoginOrSocialLogin());
    }

    /**
     * An empty decoded PIN counts the same as no PIN.
     */
    public boolean isPinEnabled() {
        final String pinCode = getPinCode();
        return !(pinCode == null || pinCode.length() <= 0);
    }

    public OnLoginUserEvent buildLoginByCredentialsEvent(Context context) {
        UserSession session = settigns.getUserSession();
        // The in-memory session's password field is overwritten with the decoded password, and
        // this method does not write the session back to Settings.
        session.setPasswdEncoded(getPassword());
        HTTPQueries.makeTokenByEmailLogin();

        final String guid = Installation.id(context);
        final OnLoginUserClassicEvent loginUserClassicEvent = new OnLoginUserClassicEvent(RequestCodesConstants.EMAIL_AUTH_REQUEST, session.getLogin(), session.getPasswdEncoded(),
                session.isPinModeEnabled(), guid);
        // A token-based request is attached to run once the credential login completes.
        final TokenBasedEvent basedEvent = new TokenBasedEvent(1204L, null);
        loginUserClassicEvent.setAfterLoginRequestEvent(basedEvent);

        return loginUserClassicEvent;
    }

    /**
     * Sets the start of the five-minute window that checkAvaliability measures against.
     */
    public void updateLastAccessPreff(){
        settigns.storeLong(INZ_PREFF, System.currentTimeMillis());
    }

    public void setPinEnter(boolean needEnterPin){
        settigns.storeBool(IS_PIN_ENTER, needEnterPin);
    }

    // Five minutes since the last recorded access before the PIN is asked again.
    private static final long INZ_MAX_DELAY = 5 * 60 * 1000L;

    /**
     * A missing session, or a type without PIN auth, counts as available. Otherwise the pin-enter
     * flag must be set, and when PIN mode is on the last access must be recent: with a stored
     * 1,000,000 ms, a current time of 1,300,000 gives a difference of 300,000, which is not over
     * the limit, so the result is true; at 1,300,001 it is false.
     */
    public boolean checkAvaliability(){
        final UserSession userSession = settigns.getUserSession();
        if (userSession == null){
            return true;
        }
        final AuthorizationType authorizationType = userSession.getType();

        if (!authorizationType.isPinAuthEnabled()){
            return true;
        }
        if (!settigns.getBool(IS_PIN_ENTER, false)){
            return false;
        }
        if (!userSession.isPinModeEnabled()){
            return true;
        }
        final long preff = settigns.getLong(INZ_PREFF);
        final long now = System.currentTimeMillis();
        if (now - preff> INZ_MAX_DELAY){
            return false;
        } else {
            return true;
        }
    }

    public void setFavouriteOffice(String guid, String name){
        settigns.storeString(FAV_OFFICE, guid);
        settigns.storeString(FAV_OFFICE_NAME, name);
    }

    /**
     * Only a null guid means nothing is selected, so a stored empty string still counts as
     * selected.
     */
    public boolean isFavouriteOfficeSelected() {
        String guid = getFavouriteOfficeGuid();
        return guid != null;
    }

    public String getFavouriteOfficeGuid(){
        return settigns.getString(FAV_OFFICE, null);
    }

    public String getFavouriteOfficeName(){
        return settigns.getString(FAV_OFFICE_NAME, null);
    }

    public void clearFavoriteOffice(){
        settigns.removeData(FAV_OFFICE);
        settigns.removeData(FAV_OFFICE_NAME);
    }

    /**
     * Kept only in memory; unlike the favourite office itself, it is not saved through Settings.
     */
    private boolean favouriteOfficeSelecting = false;

    public void setFavouriteOfficeSelecting(boolean favouriteOfficeSelecting) {
        this.favouriteOfficeSelecting = favouriteOfficeSelecting;
    }

    public boolean isFavouriteOfficeSelecting(){
        return favouriteOfficeSelecting;
    }
}
