/*
 * Holds the signed-in user's state in a lazily created singleton. That state covers the session,
 * credentials, profile, locale, loyalty cache and pin-entry flags, mostly persisted through a
 * Settings object built from the app context; cookies, tab and order live only in memory. INZ,
 * social and email handlers each build a fresh UserSession and store it, and the email path then
 * posts a profile request on the bus. Methods marked @Subscribe receive events only after init
 * registers the instance, and several methods post on that bus, so init must run first. Access
 * checks combine the session type with a stored pin-entry flag and a timestamp written by
 * updateLastAccessPreff.
 */
package ru.galleza.application.utils;

import android.app.Activity;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.HashSet;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.app.activities.tabbed.AppSection;
import ru.galleza.application.http.events.request.LocaleChangedEvent;
import ru.galleza.application.http.events.request.OnGetUserProfileEvent;
import ru.galleza.application.http.events.request.OnLoginUserClassicEvent;
import ru.galleza.application.http.events.request.OnLoginUserEvent;
import ru.galleza.application.http.events.respond.AfterGetSyncDataEvent;
import ru.galleza.application.http.events.respond.AfterGetVndInfo;
import ru.galleza.application.http.events.respond.LoyaltyProgramResponseEvent;
import ru.galleza.application.http.events.respond.OnLoyaltySavedEvent;
import ru.galleza.application.http.events.respond.OnUserProfileSaved;
import ru.galleza.application.http.events.respond.SocAuthResultsEvent;
import ru.galleza.application.http.events.respond.UserAuthorizedByCredEvent;
import ru.galleza.application.http.events.respond.UserAuthorizedByInzEvent;
import ru.galleza.application.http.events.respond.UserProfileLoadedEvent;
import ru.galleza.application.model.AuthorizationType;
import ru.galleza.application.model.DoctorOrder;
import ru.galleza.application.model.LoyaltyCachedData;
import ru.galleza.application.model.PinInfo;
import ru.galleza.application.model.UserSession;
import ru.galleza.application.model.api.ProfileInfo;
import ru.galleza.application.model.api.SocAuthResuls;
import ru.galleza.application.model.api.loyalty.LoyaltyProgramResponse;

public class UserDataManager {

    /**
     * 5 * 60 * 1000 = 300000 ms, the longest gap since the stored last-access time that
     * checkAvaliability still accepts for a pin-mode email session.
     */
    private final static long INZ_MAX_DELAY = 5 * 60 * 1000;    //5 min
    /**
     * Settings key under which updateLastAccessPreff stores the current time in milliseconds.
     */
    public static String INZ_PREFF = "inzz";
    /**
     * Settings key of the flag written by setPinEnter; checkAvaliability reads it with false as
     * the default.
     */
    public static String IS_PIN_ENTER = "pin_enter";


    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static UserDataManager instance = null;

    private Bus eventBus;
    private Settings settigns;
    private String currentLocale;
    /**
     * Header strings gathered by addHeader and addHeaders; being a HashSet, an identical string is
     * kept once, and getCoockies hands out this same set.
     */
    private HashSet<String> coockies = new HashSet<>();
    /**
     * Starts on Inzs until setCurrentTab changes it; isBucketTab tests this value.
     */
    private AppSection currentTab = AppSection.Inzs;
    /**
     * May be null; onLogout touches it only when one has been set.
     */
    private DoctorOrder order;

    /**
     * Blanks the personal fields of the held order (birthdate null, email flag false) but keeps
     * the object itself; nothing happens when no order is set.
     */
    public void onLogout() {
        if (order != null) {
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
     * A saved locale wins; when it is null or empty the system language is used and written back,
     * so later starts read it from settings.
     */
    private UserDataManager() {
        settigns = new Settings(GallezaApp.getContext());
        currentLocale = settigns.getCurrentLocale();
        if (currentLocale == null || currentLocale.isEmpty()) {
            currentLocale = GallezaApp.getContext().getResources().getConfiguration().locale.getLanguage();
            settigns.setCurrentLocale(currentLocale);
        }
    }

    public static UserDataManager getInstance() {
        if (instance == null)
            instance = new UserDataManager();
        return instance;
    }

    public AuthorizationType getAuthorizationType() {
        UserSession session = settigns.getUserSession();
        return session.getType();
    }

    /**
     * True only for a type other than NoAuthorization and INZAuthorization that also passes
     * checkAvaliability; for example an email session in pin mode whose last access was 6 minutes
     * ago gives false.
     */
    public boolean isLoggedIn() {
        AuthorizationType authType = getAuthorizationType();
        return authType != AuthorizationType.NoAuthorization && authType != AuthorizationType.INZAuthorization
                && checkAvaliability();

    }

    /**
     * Unlike isLoggedIn, INZ sessions count here and no availability check is made.
     */
    public boolean isLoggedViaCredentials() {
        return getAuthorizationType() != AuthorizationType.NoAuthorization;
    }

    public void init(Bus eventBus) {
        this.eventBus = eventBus;
        this.eventBus.register(this);
    }

    /**
     * Clears the stored profile, session and credentials, then blanks the held order's personal
     * fields.
     */
    public void logout() {
        settigns.setUserProfile(null);
        settigns.setUserSession(null);
        settigns.setCredentials(null, null);
        onLogout();
    }

    public void setOrder(DoctorOrder order) {
        this.order = order;
    }

    public DoctorOrder getOrder() {
        return order;
    }

    public String getSessionId() {
        UserSession session = settigns.getUserSession();
        return session.getSessionId();
    }

    public String getToken() {
        UserSession session = settigns.getUserSession();
        return session.getToken();
    }

    public void setNeedUpdateDb(boolean isNeedUpdate) {
        settigns.setNeedUpdateDb(isNeedUpdate);
    }

    public boolean isNeedUpdate() {
        return settigns.isNeedUpdate();
    }

    /**
     * An INZ session carries only the session id and no token or login; stored credentials are
     * dropped.
     */
    public void onUserAuthByINZ(UserAuthorizedByInzEvent event) {
        UserSession session = new UserSession();
        session.setType(AuthorizationType.INZAuthorization);
        session.setSessionId(event.getSession());
        settigns.setUserSession(session);

        settigns.setCredentials(null, null);

    }


    /**
     * The session type comes from the event's social kind; when the result is null nothing is
     * stored or cleared.
     */
    public void onUserAuthBySocial(SocAuthResultsEvent event) {
        SocAuthResuls beanFromFb = event.getResuls();
        if (beanFromFb != null) {
            UserSession session = new UserSession();
            session.setType(event.getSocKind());
            session.setToken(beanFromFb.getToken());
            session.setLogin(beanFromFb.getEmailToCheck());
            settigns.setUserSession(session);
            settigns.setCredentials(null, null);
        }
    }


    public void onLoginByEmail(UserAuthorizedByCredEvent event) {

        String token;
        // Prefers the feedback's full token; if it is null or empty the second-step token is used,
        // and the chosen token also goes into the profile request.
        if (event.getFeedback().getToken() != null && !event.getFeedback().getToken().isEmpty()) {
            token = event.getFeedback().getToken();
        } else {
            token = event.getFeedback().getTokenForSecondStep();
        }

        UserSession session = new UserSession();
        session.setType(AuthorizationType.EmailAuthorization);

        session.setToken(token);
        session.setLogin(event.getLogin());
        // The password is encoded with the login as second argument; getPassword decodes with the
        // stored login, so the two must match.
        session.setPasswdEncoded(CryptoUtils.getInstance().encode(event.getPassword(), event.getLogin()));

        session.setPinModeEnabled(event.isPinChecked());
        settigns.setUserSession(session);

        OnGetUserProfileEvent profileRequestEvent = new OnGetUserProfileEvent(token);
        eventBus.post(profileRequestEvent);
    }

    @Subscribe
    public void onGetOwners(AfterGetSyncDataEvent event) {
        // A null part of the sync data leaves the stored value as it was.
        if (event.getConfiguration() != null)
            settigns.setConfiguration(event.getConfiguration());

        if (event.getProfile() != null)
            settigns.setUserProfile(event.getProfile());
    }

    @Subscribe
    public void onUserProfileLoaded(UserProfileLoadedEvent event) {
        ProfileInfo loadedProfileInfo = event.getProfileInfo();
        if (loadedProfileInfo != null) {
            settigns.setUserProfile(loadedProfileInfo);
            // The profile is saved before the notification is posted, so listeners reading
            // settings already see it; this goes through GallezaApp's bus rather than the field.
            GallezaApp.getEventBus().post(new OnUserProfileSaved(event.getRequestEvent(), loadedProfileInfo));
        }
    }

    @Subscribe
    public void onVndInfo(AfterGetVndInfo event) {
        settigns.setVndInfo(event.getResult());
    }

    public void addHeader(String header) {
        coockies.add(header);
    }

    public void addHeaders(HashSet<String> headers) {
        coockies.addAll(headers);
    }


    public HashSet<String> getCoockies() {
        return coockies;
    }

    /**
     * Reloads from settings only when the cached value is null.
     */
    public String getCurrentLocale() {
        if (currentLocale == null)
            currentLocale = settigns.getCurrentLocale();

        return currentLocale;
    }

    /**
     * Compares the system language with the current one; for example with "ru" saved and "en" on
     * the system, it stores "en", posts LocaleChangedEvent and returns true, otherwise false.
     */
    public boolean checkLocale() {
        boolean needCallApi = false;
        String locale = GallezaApp.getContext().getResources().getConfiguration().locale.getLanguage();
        String currentLocale = getCurrentLocale();
        if (!currentLocale.equals(locale)) {
            this.currentLocale = locale;
            settigns.setCurrentLocale(locale);
            eventBus.post(new LocaleChangedEvent(this.currentLocale));
            needCallApi = true;
        }
        return needCallApi;
    }

    public void setCurrentTab(AppSection currentTab) {
        this.currentTab = currentTab;
    }

    public AppSection getCurrentTab() {
        return currentTab;
    }

    public boolean isBucketTab() {
        // The bucket tab is the section whose index is 3.
        return getCurrentTab().getIndex() == 3;
    }

    @Subscribe
    public void onLoyaltyProgram(LoyaltyProgramResponseEvent event) {
        LoyaltyProgramResponse loyaltyProgramResponse = event.getDataSet();

        // Cached data is written only when availability, the card model, a confirmed contact and
        // the card are all present; failing any step clears the cache.
        if (loyaltyProgramResponse.isLoyaltyAvailability()) {
            if (loyaltyProgramResponse.getLoyaltyCardModel() != null) {
                if (loyaltyProgramResponse.getLoyaltyCardModel().isConfirmCurrentContact()) {
                    if (loyaltyProgramResponse.getLoyaltyCardModel().getLoyaltyCard() != null) {
                        LoyaltyCachedData data = new LoyaltyCachedData();
                        // Local time of the save, not a server value.
                        data.setLastLoyaltyUpdateTimestamp(System.currentTimeMillis());
                        data.setLoyaltyBonuses(loyaltyProgramResponse.getLoyaltyCardModel().getLoyaltyCard().getBalance());
                        data.setLevelName(loyaltyProgramResponse.getLoyaltyCardModel().getLoyaltyCard().getLevelName());
                        settigns.setLoyaltyCachedData(data);
                    }
                    else
                        settigns.clearLoyaltyCachedData();
                }
                else
                    settigns.clearLoyaltyCachedData();
            }
            else
                settigns.clearLoyaltyCachedData();
        }
        else
            settigns.clearLoyaltyCachedData();

        // Posted whichever branch ran, after the cache has been updated or cleared.
        eventBus.post(new OnLoyaltySavedEvent(loyaltyProgramResponse));


    }


    public Settings getSettings() {
        return settigns;
    }

    public String getLogin() {
        UserSession session = settigns.getUserSession();
        // Null when no session is stored.
        return session == null ? null : session.getLogin();
    }

    /**
     * Defaults to true when there is no session or its type is NoAuthorization; otherwise the
     * session's own flag decides.
     */
    public boolean isPinModeChecked() {
        UserSession session = settigns.getUserSession();
        if (session != null && session.getType() != AuthorizationType.NoAuthorization) {
            return session.isPinModeEnabled();
        } else {
            return true;
        }
    }

    public String getPassword() {
        UserSession session = settigns.getUserSession();
        return session == null ? null :
                CryptoUtils.getInstance().decode(session.getPasswdEncoded(), session.getLogin());
    }

    /**
     * Downgrades the stored session to NoAuthorization and empties its password while keeping the
     * login, then drops stored credentials.
     */
    public void dropPin() {
        UserSession session = settigns.getUserSession();
        session.setType(AuthorizationType.NoAuthorization);
        session.setPasswdEncoded("");
        settigns.setUserSession(session);
        settigns.setCredentials(null, null);
    }

    /**
     * Changing the pin flag also drops stored credentials, so a pin must be saved again with
     * storePin.
     */
    public void updatePinFromProfile(boolean isPinEnabled) {
        UserSession session = settigns.getUserSession();
        session.setPinModeEnabled(isPinEnabled);
        settigns.setUserSession(session);
        settigns.setCredentials(null, null);
    }

    /**
     * Only a session with a signed-in type gets a pin; it is encoded with the login and saved
     * along with the session, which getPinCode reverses.
     */
    public void storePin(String pin) {
        UserSession session = settigns.getUserSession();
        if (session != null && session.getType() != AuthorizationType.NoAuthorization) {
            String passwdEncoded = CryptoUtils.getInstance().encode(pin, session.getLogin());
            PinInfo info = new PinInfo(session.getLogin(), passwdEncoded);
            settigns.setCredentials(info, session);
        }
    }

    public String getPinCode() {
        UserSession session = settigns.getUserSession();
        if (session != null && session.getType() != AuthorizationType.NoAuthorization) {
            PinInfo pinInfo = settigns.getCredentials(session);
            return pinInfo == null ? null : CryptoUtils.getInstance().decode(pinInfo.getPinEncoded(), session.getLogin());
        }
        return null;
    }

    public boolean isPinEnabled() {
        String pin = getPinCode();
        // A decoded empty pin counts the same as no pin.
        return pin != null && pin.length() > 0;
    }

    /**
     * Replaces the encoded password on the loaded session object with the decoded one, and that
     * plain value is what the returned event carries.
     */
    public OnLoginUserEvent buildLoginByCredentialsEvent(Activity context) {
        UserSession session = settigns.getUserSession();
        session.setPasswdEncoded(getPassword());
        HTTPQueries.makeTokenByEmailLogin();
        String appGuid = Installation.id(context);
        return new OnLoginUserClassicEvent(1204L, session.getLogin(), session.getPasswdEncoded(), session.isPinModeEnabled(), appGuid);
    }

    public void updateLastAccessPreff() {
        // Timestamp that checkAvaliability measures elapsed time against.
        settigns.storeLong(INZ_PREFF, System.currentTimeMillis());
    }

    public void setPinEnter(boolean isPinEnter) {
        settigns.storeBool(IS_PIN_ENTER, isPinEnter);
    }

    /**
     * Only email sessions are restricted; with the pin-enter flag false the result is false, and
     * with pin mode off it is true. With pin mode on, elapsed 240000 ms passes and 360000 ms
     * fails. Any other type or a null session gives true.
     */
    public boolean checkAvaliability() {
        UserSession session = settigns.getUserSession();
        boolean result = true;
        if (session != null && session.getType() == AuthorizationType.EmailAuthorization) {            //first check pref
            if (settigns.getBool(IS_PIN_ENTER, false)) {
                //then delay check
                if (session.isPinModeEnabled()) {
                    long lastTime = settigns.getLong(INZ_PREFF);
                    long delta = System.currentTimeMillis() - lastTime;
                    result = delta <= INZ_MAX_DELAY;
                } else
                    result = true;
            } else
                result = false;
        }

        return result;
    }
}
