/*
 * Shows the user's loyalty card and works in two modes chosen by the factory method. Online mode,
 * built from a LoyaltyProgramResponse, shows the status, the balance and two expandable lists:
 * bonus history and bonus expirations. At most one list is open at a time, because opening one
 * hides the other. A closed list is reset to its short form (two history rows, five expiration
 * rows) shortly after it collapses, and a show-all button loads the full list while the section is
 * open. Offline mode, built from LoyaltyCachedData, hides those sections and shows a no-network
 * panel with the cached bonus count and the time of the last update. The bonus-count info button
 * is wired in both modes.
 */
package ru.galleza.application.app.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.linearlistview.LinearListView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.galleza.application.R;
import ru.galleza.application.adapters.BonusExpirationsAdapter;
import ru.galleza.application.adapters.BonusHistoryAdapter;
import ru.galleza.application.customviews.ExpandableLayout;
import ru.galleza.application.model.Country;
import ru.galleza.application.model.LoyaltyCachedData;
import ru.galleza.application.model.api.loyalty.LoyaltyBonus;
import ru.galleza.application.model.api.loyalty.LoyaltyBonusExpiration;
import ru.galleza.application.model.api.loyalty.LoyaltyCard;
import ru.galleza.application.model.api.loyalty.LoyaltyCardModel;
import ru.galleza.application.model.api.loyalty.LoyaltyProgramResponse;
import ru.galleza.application.utils.DateUtils;
import ru.galleza.application.utils.Settings;

public class LoyaltyProgramDataFragment extends AbstractAppFragment {

    private ViewHolder viewHolder;
    private BonusHistoryAdapter bonusHistoryAdapter;
    private BonusExpirationsAdapter bonusExpirationsAdapter;
    /**
     * Keys are lower-cased level names, and values are string resource ids for the status info
     * dialog; the map is filled by initStatusMap for the current country.
     */
    private Map<String, Integer> statusInfoMap;
    private Settings settings;

    private LoyaltyProgramResponse loyaltyProgramResponse;
    private LoyaltyCachedData loyaltyCachedData;
    /**
     * Selects offline mode; it is set to true only by the factory method that takes cached data.
     */
    private boolean isLocal = false;

    /**
     * Number of rows a list shows while not expanded to all entries; the history list keeps two
     * rows and the expirations list keeps five.
     */
    private static final int COLLAPSED_HISTORY_ELEMENTS_COUNT = 2;
    private static final int COLLAPSED_EXPIRATION_ELEMENTS_COUNT = 5;

    private Map<Integer, Integer> bonusCountCurrencyMap = new HashMap<Integer, Integer>() {
        {
            put(1, R.string.bonus_count_currency_1);
            put(2, R.string.bonus_count_currency_2);
            put(3, R.string.bonus_count_currency_3);
            put(4, R.string.bonus_count_currency_4);
            put(5, R.string.bonus_count_currency_5);
        }
    };

    /**
     * Online mode; the response is held in a field, not in the arguments.
     */
    public static Fragment newInstance(LoyaltyProgramResponse loyaltyProgramResponse) {
        LoyaltyProgramDataFragment fragment = new LoyaltyProgramDataFragment();
        fragment.loyaltyProgramResponse = loyaltyProgramResponse;
        fragment.isLocal = false;

        return fragment;
    }

    /**
     * Offline mode; only loyaltyCachedData is set, and loyaltyProgramResponse stays null.
     */
    public static Fragment newInstance(LoyaltyCachedData loyaltyCachedData) {
        LoyaltyProgramDataFragment fragment = new LoyaltyProgramDataFragment();
        fragment.loyaltyCachedData = loyaltyCachedData;
        fragment.isLocal = true;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.loyalty_program_data, container, false);

        // Must be created before initStatusMap, which reads the country from it.
        settings = new Settings(getActivity());

        initStatusMap();

        viewHolder = new ViewHolder();
        viewHolder.currentStatusInfoButton = view.findViewById(R.id.current_status_info_button);
        viewHolder.bonusCountInfoButton = view.findViewById(R.id.bonus_count_info_button);
        viewHolder.bonusHistoryLayout = (ExpandableLayout) view.findViewById(R.id.bonus_history_layout);
        viewHolder.bonusExpirationsLayout = (ExpandableLayout) view.findViewById(R.id.bonus_expirations_layout);
        viewHolder.currentStatusText = (TextView) view.findViewById(R.id.current_status_text);
        viewHolder.bonusCountText = (TextView) view.findViewById(R.id.bonus_count_text);
        viewHolder.bonusHistoryList = (LinearListView) view.findViewById(R.id.bonus_history_list);
        viewHolder.bonusExpirationsList = (LinearListView) view.findViewById(R.id.bonus_expirations_list);
        viewHolder.historyArrow = (ImageView) view.findViewById(R.id.bonus_history_arrow);
        viewHolder.expirationsArrow = (ImageView) view.findViewById(R.id.bonus_expirations_arrow);
        viewHolder.bonusHistoryShowAllBtn = view.findViewById(R.id.bonus_history_show_all_btn);
        viewHolder.bonusExpirationsShowAllBtn = view.findViewById(R.id.bonus_expirations_show_all_btn);
        viewHolder.bonusHistoryHeaderBottomDivider = view.findViewById(R.id.bonus_history_header_bottom_divider);
        viewHolder.topStatusLayout = view.findViewById(R.id.top_status_layout);
        viewHolder.bottomExpandablesLayout = view.findViewById(R.id.bottom_expandables_layout);
        viewHolder.noNetworkLayout = view.findViewById(R.id.no_network_layout);
        viewHolder.lastUpdateDate = (TextView) view.findViewById(R.id.last_update_date);

        // Posts the delayed list resets that run after a section collapses.
        final Handler handler = new Handler();

        if (isLocal) {
            viewHolder.topStatusLayout.setVisibility(View.GONE);
            viewHolder.bottomExpandablesLayout.setVisibility(View.GONE);
            viewHolder.noNetworkLayout.setVisibility(View.VISIBLE);
            // The offline balance is shown as a plain number without digit grouping, unlike the
            // online balance.
            viewHolder.bonusCountText.setText(String.valueOf(loyaltyCachedData.getLoyaltyBonuses()));
            // The cached timestamp is wrapped in a Date and formatted by DateUtils into the
            // last-update template.
            viewHolder.lastUpdateDate.setText(String.format(getString(R.string.last_update_date_template), DateUtils.formatOrderHistory(new Date(loyaltyCachedData.getLastLoyaltyUpdateTimestamp()))));
        } else {
            viewHolder.topStatusLayout.setVisibility(View.VISIBLE);
            viewHolder.bottomExpandablesLayout.setVisibility(View.VISIBLE);
            viewHolder.noNetworkLayout.setVisibility(View.GONE);


            viewHolder.bonusHistoryLayout.setOnExpandListener(new ExpandableLayout.OnExpandListener() {
                @Override
                public void onExpand(boolean expanded) {
                    // The arrow points up while the section is open and down while it is closed.
                    viewHolder.historyArrow.setImageResource(expanded ? R.drawable.ic_arrow_up_new : R.drawable.ic_arrow_down_new);

                    // The bonus list is read without a null check, so the bonuses must be non-null
                    // whenever a response is present. On every toggle the
                    // show-all button reappears if there are more than two entries.
                    if (loyaltyProgramResponse != null && loyaltyProgramResponse.getBonuses().size() > COLLAPSED_HISTORY_ELEMENTS_COUNT) {
                        viewHolder.bonusHistoryShowAllBtn.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.bonusHistoryShowAllBtn.setVisibility(View.GONE);
                    }

                    viewHolder.bonusHistoryHeaderBottomDivider.setVisibility(expanded ? View.VISIBLE : View.GONE);

                    // Opening history closes the expirations section, and the expirations listener
                    // does the reverse, so only one section is open at a time.
                    if (expanded) {
                        viewHolder.bonusExpirationsLayout.hide();
                    } else {
                        // reset to the collapsed list once the collapse animation has finished
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadHistoryList(false);
                            }
                        }, 400);
                    }
                }
            });

            viewHolder.bonusExpirationsLayout.setOnExpandListener(new ExpandableLayout.OnExpandListener() {
                @Override
                public void onExpand(boolean expanded) {
                    viewHolder.expirationsArrow.setImageResource(expanded ? R.drawable.ic_arrow_up_new : R.drawable.ic_arrow_down_new);

                    // Unlike the history check, this one also allows a null expirations list, in
                    // which case the button stays hidden.
                    if (loyaltyProgramResponse != null && loyaltyProgramResponse.getLoyaltyBonusExpirations() != null
                            && loyaltyProgramResponse.getLoyaltyBonusExpirations().size() > COLLAPSED_EXPIRATION_ELEMENTS_COUNT) {
                        viewHolder.bonusExpirationsShowAllBtn.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.bonusExpirationsShowAllBtn.setVisibility(View.GONE);
                    }

                    if (expanded) {
                        viewHolder.bonusHistoryLayout.hide();
                    } else {
                        // The same 400 ms delayed reset as history, here trimming expirations back
                        // to five rows.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadExpirationsList(false);
                            }
                        }, 400);
                    }
                }
            });

            viewHolder.bonusHistoryShowAllBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap while the section is closed does nothing; after the full list loads,
                    // the button stays hidden until the section is toggled again.
                    if (viewHolder.bonusHistoryLayout.isOpened()) {
                        loadHistoryList(true);
                        viewHolder.bonusHistoryShowAllBtn.setVisibility(View.GONE);
                    }
                }
            });

            viewHolder.bonusExpirationsShowAllBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same rule as the history button: the full list loads only while the section
                    // is open.
                    if (viewHolder.bonusExpirationsLayout.isOpened()) {
                        loadExpirationsList(true);
                        viewHolder.bonusExpirationsShowAllBtn.setVisibility(View.GONE);
                    }
                }
            });

            if (loyaltyProgramResponse != null) {
                LoyaltyCardModel loyaltyCardModel = loyaltyProgramResponse.getLoyaltyCardModel();
                if (loyaltyCardModel != null) {
                    LoyaltyCard loyaltyCard = loyaltyCardModel.getLoyaltyCard();
                    if (loyaltyCard != null) {
                        // Captured as final for the info-button listener; the visible status text
                        // uses getLevelName instead.
                        final String levelNameModified = loyaltyCard.getLevelNameModified();
                        // The level name is placed into an HTML template and parsed with
                        // Html.fromHtml, so the template's markup styles the text.
                        viewHolder.currentStatusText.setText(Html.fromHtml(String.format(getString(R.string.loyalty_status_template), loyaltyCard.getLevelName())));
                        // Groups the digits and turns the separators into spaces; with a
                        // comma-grouping default locale, 1234567 becomes "1,234,567" and then "1
                        // 234 567".
                        viewHolder.bonusCountText.setText(String.format("%,d", loyaltyCard.getBalance()).replaceAll(",", " "));
                        viewHolder.currentStatusInfoButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The lower-cased level name must match a key from initStatusMap;
                                // it is trimmed, since "2_Серебряный (5%)" gives "Серебряный ".
                                // An unknown level, or any country other than RU and KZ, falls
                                // back to the nominal_status text. levelNameModified must be
                                // non-null here.
                                String statusKey = levelNameModified.trim().toLowerCase();
                                if (statusInfoMap.containsKey(statusKey)) {
                                    InfoDialogFragment.newInstance(statusInfoMap.get(statusKey), false).show(getChildFragmentManager(), "InfoDialogFragment");
                                } else {
                                    InfoDialogFragment.newInstance(getString(R.string.nominal_status), false).show(getChildFragmentManager(), "InfoDialogFragment");
                                }
                            }
                        });
                    }
                }
            }

            // The adapters must exist before the loadHistoryList and loadExpirationsList calls
            // below, which write into them.
            bonusHistoryAdapter = new BonusHistoryAdapter(getActivity());
            bonusExpirationsAdapter = new BonusExpirationsAdapter(getActivity());
            viewHolder.bonusHistoryList.setAdapter(bonusHistoryAdapter);
            viewHolder.bonusExpirationsList.setAdapter(bonusExpirationsAdapter);

            // Both lists start in their short form.
            loadHistoryList(false);
            loadExpirationsList(false);

            // History starts open and expirations closed, both without animation.
            viewHolder.bonusHistoryLayout.showWithoutAnimation();
            viewHolder.bonusExpirationsLayout.hideWithoutAnimation();
        }

        viewHolder.bonusCountInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoDialogFragment.newInstance(getString(R.string.bonus_count_info_dialog_message), false).show(getChildFragmentManager(), "InfoDialogFragment");
            }
        });

        return view;
    }

    // Maps lower-cased loyalty level names to their country-specific description
    private void initStatusMap() {
        // The country code comes from Settings and is mapped to a Country value; RU and KZ get
        // separate description sets with the same keys.
        Country country = Country.getCountry(settings.getCountry());

        if (country == Country.RU) {
            statusInfoMap = new HashMap<String, Integer>() {
                {
                    put("стандарт", R.string.current_status_dialog_message_1_ru);
                    put("серебряный", R.string.current_status_dialog_message_2_ru);
                    put("золотой", R.string.current_status_dialog_message_3_ru);
                    put("платиновый", R.string.current_status_dialog_message_4_ru);
                    put("социальный", R.string.current_status_dialog_message_5_ru);
                    put("ветераны", R.string.current_status_dialog_message_6_ru);
                }
            };
        } else if (country == Country.KZ) {
            statusInfoMap = new HashMap<String, Integer>() {
                {
                    put("стандарт", R.string.current_status_dialog_message_1_kz);
                    put("серебряный", R.string.current_status_dialog_message_2_kz);
                    put("золотой", R.string.current_status_dialog_message_3_kz);
                    put("платиновый", R.string.current_status_dialog_message_4_kz);
                    put("социальный", R.string.current_status_dialog_message_5_kz);
                    put("ветераны", R.string.current_status_dialog_message_6_kz);
                }
            };
        } else {
            // Every other country gets an empty map, so the status dialog always falls back to the
            // nominal_status text.
            statusInfoMap = new HashMap<>();
        }
    }

    /**
     * Shows either the first two bonuses or all of them, and shows the adapter's last divider only
     * when the list is cut short. For example, with five bonuses, showAll false gives two rows
     * with the divider, and showAll true gives five rows without it. With two or fewer bonuses
     * there is never a divider.
     */
    private void loadHistoryList(boolean showAll) {

        if (loyaltyProgramResponse == null) {
            return;
        }

        List<LoyaltyBonus> loyaltyBonuses = loyaltyProgramResponse.getBonuses();
        if (loyaltyBonuses != null) {
            // subList returns a view backed by the response's list, not a copy.
            List<LoyaltyBonus> subList = showAll ? loyaltyBonuses : loyaltyBonuses.subList(0, Math.min(COLLAPSED_HISTORY_ELEMENTS_COUNT, loyaltyBonuses.size()));
            if (loyaltyBonuses.size() > COLLAPSED_HISTORY_ELEMENTS_COUNT) {
                bonusHistoryAdapter.setShowLastDivider(!showAll);
            } else {
                bonusHistoryAdapter.setShowLastDivider(false);
            }
            bonusHistoryAdapter.setData(subList);
        }
    }

    /**
     * Same trimming rule as history, with a limit of five. For example, seven expirations with
     * showAll false show the five earliest, with the last divider.
     */
    private void loadExpirationsList(boolean showAll) {

        if (loyaltyProgramResponse == null) {
            return;
        }

        List<LoyaltyBonusExpiration> loyaltyBonusExpirations = loyaltyProgramResponse.getLoyaltyBonusExpirations();
        if (loyaltyBonusExpirations != null) {
            // Sorts the response's own list in place, ascending by decrement date, on every call;
            // each decrement date must be non-null for compareTo.
            Collections.sort(loyaltyBonusExpirations, new Comparator<LoyaltyBonusExpiration>() {
                @Override
                public int compare(LoyaltyBonusExpiration lhs, LoyaltyBonusExpiration rhs) {
                    return lhs.getDecrementDate().compareTo(rhs.getDecrementDate());
                }
            });
            List<LoyaltyBonusExpiration> subList = showAll ? loyaltyBonusExpirations : loyaltyBonusExpirations.subList(0, Math.min(COLLAPSED_EXPIRATION_ELEMENTS_COUNT, loyaltyBonusExpirations.size()));
            if (loyaltyBonusExpirations.size() > COLLAPSED_EXPIRATION_ELEMENTS_COUNT) {
                bonusExpirationsAdapter.setShowLastDivider(!showAll);
            } else {
                bonusExpirationsAdapter.setShowLastDivider(false);
            }
            bonusExpirationsAdapter.setData(subList);
        }
    }

    /**
     * Caches the views looked up in onCreateView so the listeners and list loaders can reach them.
     */
    private class ViewHolder {
        View currentStatusInfoButton;
        View bonusCountInfoButton;
        ImageView historyArrow;
        View bonusHistoryHeaderBottomDivider;
        ImageView expirationsArrow;
        ExpandableLayout bonusHistoryLayout;
        ExpandableLayout bonusExpirationsLayout;
        TextView currentStatusText;
        TextView bonusCountText;
        TextView lastUpdateDate;
        View bonusHistoryShowAllBtn;
        View bonusExpirationsShowAllBtn;
        LinearListView bonusHistoryList;
        LinearListView bonusExpirationsList;
        View topStatusLayout;
        View bottomExpandablesLayout;
        View noNetworkLayout;
    }
}
