/*
 * Shows one analysis's results for a patient as a chart and a list, with header fields from the
 * fragment arguments and the result items from a static list. onCreateView keeps only the items
 * whose value parses as a number, reports how many it left out, and passes the rest to draw. It
 * gives the full list to DynamicChartListAdapter, which stores one in-range flag per row in the
 * fragment field valuesInRange. draw shifts every value and reference limit down by the smallest
 * of them and puts item k (from 0) at odd x index 2k+1 over a shaded reference band, then sets up
 * tap highlighting, a marker, date labels and zoom buttons. The host must be a
 * DynamicsListActivity, because onResume and onStop cast to it to switch its drawer.
 */
package ru.galleza.application.app.fragments;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.FillFormatter;
import com.github.mikephil.charting.formatter.XAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.linearlistview.LinearListView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ru.galleza.application.R;
import ru.galleza.application.app.activities.BaseActivity;
import ru.galleza.application.app.activities.DynamicsListActivity;
import ru.galleza.application.model.api.DynamicDataItem;

public class DynamicsChartFragment extends RestrictedAccessFragment {

    private static final String NAME = "name";
    private static final String AGE = "age";
    private static final String SEX = "sex";
    private static final String ADDRESS = "address";
    private static final String ANALYSIS_NAME = "analysis_name";
    private CombinedChart chart;
    /**
     * Static, so it is shared by every instance: each fragment reads whatever list the latest
     * newInstance call stored, not a copy kept in its own arguments.
     */
    private static List<DynamicDataItem> plotVals;
    private RelativeLayout llChart;
    /**
     * Filled by DynamicChartListAdapter.init with one flag per item, in the adapter's position
     * order; getView indexes it by position.
     */
    boolean[] valuesInRange;
    /**
     * Number of items plotted by the last draw, reset to 0 at its start; it sets the first zoom
     * and the limits of both zoom buttons.
     */
    int valCount;
    private String name;
    private String age;
    private String sex;
    private String address;
    private String analysisName;

    /**
     * The text fields go into the argument Bundle, but the result list is only stored in the
     * static plotVals, so it must be called before the fragment builds its view.
     */
    public static Fragment newInstance(String name, String age,
                                       String sex, String address, String analysisName, List<DynamicDataItem> plotValues) {
        Fragment fragment = new DynamicsChartFragment();
        Bundle args = new Bundle();
        args.putString(NAME, name);
        args.putString(AGE, age);
        args.putString(SEX, sex);
        args.putString(ADDRESS, address);
        args.putString(ANALYSIS_NAME, analysisName);
        fragment.setArguments(args);

        plotVals = plotValues;
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            name = getArguments().getString(NAME);
            age = getArguments().getString(AGE);
            sex = getArguments().getString(SEX);
            address = getArguments().getString(ADDRESS);
            analysisName = getArguments().getString(ANALYSIS_NAME);
        }
        // Keeps this instance and its fields across configuration changes; onCreateView still runs
        // again for each new view and draws again.
        setRetainInstance(true);
    }

    private View incZoom,decZoom;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup fragmentContainer,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dynamics_chart_fragment, fragmentContainer, false);
        View chartButtonsLayout = rootView.findViewById(R.id.chart_buttons_layout);
        llChart = (RelativeLayout) rootView.findViewById(R.id.chart_container);
        LinearListView listView = (LinearListView) rootView.findViewById(R.id.listView);
        View resultsNotShownLayout = rootView.findViewById(R.id.results_not_shown_in_chart_layout);
        TextView notShownText = (TextView) rootView.findViewById(R.id.results_not_shown_in_chart_text);
        chart = (CombinedChart) llChart.findViewById(R.id.chart);
        incZoom = rootView.findViewById(R.id.increase_zoom);
        decZoom  = rootView.findViewById(R.id.decrease_zoom);
        TextView abnormal = (TextView) rootView.findViewById(R.id.abnormal_warning);
        TextView txtFio = (TextView) rootView.findViewById(R.id.txtFIO);
        TextView txtAge = (TextView) rootView.findViewById(R.id.txtAge);
        TextView txtSex = (TextView) rootView.findViewById(R.id.txtSex);
        TextView txtOffice = (TextView) rootView.findViewById(R.id.txtOffice);
        txtFio.setText(name);
        txtAge.setText(age);
        txtSex.setText(sex);
        txtOffice.setText(address);

        // A missing list becomes empty, so the size arithmetic and the filter below run, and the
        // chart is then left without data.
        if (plotVals == null) {
            plotVals = new ArrayList<DynamicDataItem>();
        }
        List<DynamicDataItem> onlyValues = extractValuePlotVals(plotVals);
        // Counts results the chart cannot show, e.g. 5 items of which 2 have text values gives 2.
        int hiddenResults = plotVals.size() - onlyValues.size();
        // With no numeric value draw is never called, so the chart gets no data and the zoom
        // buttons get no listeners; their layout is hidden instead.
        if (onlyValues.size() == 0) {
            resultsNotShownLayout.setVisibility(View.GONE);
            chartButtonsLayout.setVisibility(View.GONE);
        } else if (hiddenResults > 0) {
            resultsNotShownLayout.setVisibility(View.VISIBLE);
            // The string resource is a format template that takes the hidden count and is rendered
            // as HTML.
            notShownText.setText(Html.fromHtml(String.format(getString(R.string.results_not_shown_in_chart_template), hiddenResults)));
            draw(onlyValues);
        } else {
            resultsNotShownLayout.setVisibility(View.GONE);
            draw(onlyValues);
        }

        // The list shows every result, including those left off the chart.
        final DynamicChartListAdapter adapter = new DynamicChartListAdapter(getActivity(), plotVals);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new LinearListView.OnItemClickListener() {
            @Override
            public void onItemClick(LinearListView parent, View view, int position, long id) {
                DynamicDataItem item = adapter.getItem(position);
                String comment = item.getComment();
                // Only a non-empty comment opens the dialog, the same test getView uses to show
                // the info icon.
                if(comment != null && comment.length() > 0) {
                    ShowCommentFragment.newInstance(getActivity(), comment).show(getActivity().getSupportFragmentManager(), ShowCommentFragment.TAG);
                }
            }
        });
        abnormal.setText(Html.fromHtml(getString(R.string.abnormal_warning_text)));
        abnormal.setVisibility(View.VISIBLE);

        ((BaseActivity)getActivity()).setToolbarShadow(0);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((DynamicsListActivity)getActivity()).setDrawerState(false);
        // Sets the title on each resume because the activity title is shared with other screens.
        getActivity().setTitle(analysisName);
    }

    @Override
    public void onStop() {
        super.onStop();
        ((DynamicsListActivity)getActivity()).setDrawerState(true);
    }

    /**
     * Returns a new list of the items whose value reads as a number once cut at the first '-' and
     * stripped of '<' and '>', e.g. "12.5-14" is read as 12.5 and "<0.1" as 0.1, while a word or
     * an empty string is dropped. Null or empty input gives an empty list.
     */
    private List<DynamicDataItem> extractValuePlotVals(List<DynamicDataItem> inputs) {
        List<DynamicDataItem> outputs = new ArrayList<DynamicDataItem>();
        if (inputs != null && !inputs.isEmpty())
            for (DynamicDataItem input : inputs) {
                String value = input.getValue();
                int pos = value.indexOf('-');
                if (pos >= 0)
                    value = value.substring(0, pos);
                try {
                    // Only whether the parse succeeds matters; the parsed number is thrown away.
                    Float.valueOf(value.replaceAll(">", "").replaceAll("<", ""));

                } catch (NumberFormatException e) {
                    continue;
                }
                outputs.add(input);
            }
        return outputs;
    }


    /**
     * Works in two passes over the numeric items: the first finds the common minimum, the second
     * builds the shifted points, bands and labels. The chart is then configured and the initial
     * zoom is set from how many point slots fit across the screen.
     */
    private void draw(List<DynamicDataItem> val){
        valCount=0;
        final ArrayList<String> xLabels = new ArrayList<>();
        ArrayList<ILineDataSet> lineDataSet = new ArrayList<>();

        // One entry list per IndexType, found by the enum's ordinal.
        final ArrayList<ArrayList<Entry>> entriesArray = new ArrayList<>(IndexType.values().length);




        for (int i = 0; i < IndexType.values().length; i++) {
            entriesArray.add(new ArrayList<Entry>());
        }

        // Format the item dates are expected to have; a date that does not match just gets a blank
        // axis label.
        final java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("dd.MM.yyyy");
        // Maps each item's odd x index to its item. The value formatter, the tap handler and the
        // marker use it to tell measured points from the reference labels at x index 0.
        final HashMap<Integer, DynamicDataItem> valueMap = new HashMap<>();
        // Keyed by the x label string of each item's slot, which equals its x index as text.
        final HashMap<String, Calendar> dateMap = new HashMap<>();

        float minValue = (float) Integer.MAX_VALUE;

        // First pass: the minimum of every value and both limits, where a part that is empty or
        // fails to parse counts as 0. Example: value 5 with limits 3 and 10 gives 3; if one limit
        // were empty, 0 would be the minimum.
        for(DynamicDataItem item : val){
            String data = item.getValue();

            float f0 = 0;
            float f1 = 0;
            float f2 = 0;

            try {
                if (!data.isEmpty()) {
                    int pos = data.indexOf('-');
                    if (pos >= 0)
                        data = data.substring(0, pos);
                    f0 = Float.parseFloat(data.replaceAll(">","").replaceAll("<",""));
                }
            } catch (NumberFormatException e) {
            }

            try {
                if (!item.getMinReference().isEmpty())
                    f1 = Float.parseFloat(item.getMinReference());
                if (!item.getMaxReference().isEmpty())
                    f2 = Float.parseFloat(item.getMaxReference());

            } catch (NumberFormatException e) {
            }


            minValue = Collections.min(Arrays.asList(minValue, f0, f1, f2));
        }

        // Items go at x index 1, 3, 5, and so on, so each one has an even index on either side
        // that serves as the edge of its band.
        int lastIndex = 1;
        for(DynamicDataItem item : val){
            String data = item.getValue();
            float f0 = 0;
            float f1 = 0;
            float f2 = 0;

            float nmin = 0;
            float nmax = 0;


            try {

                if (!data.isEmpty()) {
                    int pos = data.indexOf('-');
                    if (pos >= 0)
                        data = data.substring(0, pos);
                    f0 = Float.parseFloat(data.replaceAll(">","").replaceAll("<",""));
                }
            } catch (NumberFormatException e) {
            }

            try {
                if (!item.getMinReference().isEmpty())
                    f1 = Float.parseFloat(item.getMinReference());
                if (!item.getMaxReference().isEmpty())
                    f2 = Float.parseFloat(item.getMaxReference());

                // Shifting by the common minimum keeps every plotted y at 0 or above, e.g. limits
                // 3 and 10 with minimum 3 become 0 and 7.
                nmin = f1 - minValue;
                nmax = f2 - minValue;

                // The band covers lastIndex-1 to lastIndex+1, e.g. the item at 3 gets a band from
                // 2 to 4, so neighbouring bands meet.
                lineDataSet.add(createLineDataSet(lastIndex, lastIndex - 1, lastIndex + 1, nmin, nmax));

                // Only the first item's limits are added as REFERENCE points at x index 0, where
                // they act as labels for the band.
                if (lastIndex == 1) {
                    entriesArray.get(IndexType.REFERENCE.ordinal()).add(new Entry(nmin, 0));
                    entriesArray.get(IndexType.REFERENCE.ordinal()).add(new Entry(nmax, 0));
                }
            } catch (NumberFormatException e) {
            }

            // A failed reference parse skips the band for this item, but the point is still
            // placed, using whatever f1 and f2 hold by then (0 if unset).
            String dat = item.getDate();

            // Tested on the value after the cut at '-' but before '<' and '>' are stripped, so
            // "<0.1" counts as lower.
            boolean lower = data.startsWith("<");
            boolean upper = data.startsWith(">");

            ArrayList<Entry> entries = null;
            // Compares with f1 and f2 as parsed, or 0 where a limit is missing.
            boolean inRange = f0 >= f1 && f0 <= f2;

            // Picks one of six buckets by range and prefix, e.g. ">50" above the upper limit goes
            // to UNALLOWED_UP.
            if (inRange) {
                if (lower) {
                    entries = entriesArray.get(IndexType.ALLOWED_DOWN.ordinal());
                } else {
                    if (upper)
                        entries = entriesArray.get(IndexType.ALLOWED_UP.ordinal());
                    else entries = entriesArray.get(IndexType.ALLOWED.ordinal());
                }
            } else {
                if (lower) {
                    entries = entriesArray.get(IndexType.UNALLOWED_DOWN.ordinal());
                } else {
                    if (upper)
                        entries = entriesArray.get(IndexType.UNALLOWED_UP.ordinal());
                    else entries = entriesArray.get(IndexType.UNALLOWED.ordinal());
                }
            }

            // The x index is the item's odd slot and y is the value shifted by minValue.
            entries.add(new Entry(f0 - minValue, lastIndex));

            valCount++;
            // Both x labels of this item's slot are added here; the odd one also becomes the
            // dateMap key.
            String date = String.valueOf(lastIndex);
            xLabels.add(date);
            xLabels.add(String.valueOf(lastIndex + 1));

            try {
                Calendar calendar = Calendar.getInstance();
                java.util.Date d = format.parse(dat);
                calendar.setTime(d);
                dateMap.put(date, calendar);
            } catch (ParseException e) {
            }

            valueMap.put(lastIndex, item);
            lastIndex += 2;
        }
        // With "0" put at the front, position i holds String.valueOf(i). Two items give labels "0"
        // to "4", covering indices 1 and 3 and their band edges.
        xLabels.add(0, "0");

        ArrayList<IScatterDataSet> test = new ArrayList<>();
        // One scatter data set per IndexType in ordinal order, so set c holds the points of bucket
        // c.
        for (int c = 0; c < entriesArray.size(); c++) {
            final ArrayList<Entry> entries = entriesArray.get(c);
            final IndexType indexType = IndexType.values()[c];

            ScatterDataSet d2 = new ScatterDataSet(entries, "Values" + c);
            // REFERENCE dots get color 0 so only their value text is drawn.
            d2.setColor(indexType == IndexType.REFERENCE ? 0 : indexType.color);
            d2.setValueTextColor(indexType.color);
            d2.setScatterShape(indexType.scatterShape);
            d2.setScatterShapeSize(5f);
            test.add(d2);
        }

        final ScatterData sGraph = new ScatterData(xLabels, test);
        sGraph.setValueTextSize(14f);


        final LineData lineData = new LineData(xLabels, lineDataSet);
        // The band lines carry no value text; only the scatter points are labelled.
        lineData.setDrawValues(false);


        final CombinedData combinedData = new CombinedData(xLabels);
        combinedData.setData(sGraph);
        combinedData.setData(lineData);


        // Only dragging is left to gestures; zoom changes come from the two buttons and tap
        // selection comes from the listener below.
        this.chart.setDragEnabled(true);
        this.chart.setScaleEnabled(false);
        this.chart.setScaleXEnabled(false);
        this.chart.setScaleYEnabled(false);
        this.chart.setDoubleTapToZoomEnabled(false);
        this.chart.setHighlightPerDragEnabled(false);
        this.chart.setHighlightPerTapEnabled(false);
        this.chart.setPinchZoom(false);
        this.chart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

            }

            @Override
            public void onChartLongPressed(MotionEvent me) {

            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {

            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
                // A tap while something is highlighted only clears it.
                if (DynamicsChartFragment.this.chart.valuesToHighlight()) {
                    DynamicsChartFragment.this.chart.highlightValues(null);
                } else {
                    // Searches every scatter point for the one nearest the tap in screen pixels.
                    float distance = (float) Integer.MAX_VALUE;
                    Highlight high = null;
                    for (IScatterDataSet ds : test) {
                        ScatterDataSet set = (ScatterDataSet) ds;
                        List<Entry> entries = set.getYVals();
                        for (Entry entry : entries) {
                            // Skips the REFERENCE labels at x index 0, so only measured points can
                            // be selected.
                            if (valueMap.containsKey(entry.getXIndex())) {

                                float[] pos = getScreenSpaceCoordinates(entry.getXIndex(),
                                        entry.getVal());
                                float dx = me.getX() - pos[0];
                                float dy = me.getY() - pos[1];
                                float ss = dx * dx + dy * dy;
                                // don't use abs
                                if (ss < 10000 && ss < distance) {
                                    distance = ss;
                                    // The data set index is taken from combinedData so the
                                    // highlight points at the right scatter set inside the
                                    // combined data.
                                    high = new Highlight(entry.getXIndex(), combinedData.getIndexOfDataSet(ds));
                                }
                            }
                        }
                    }
                    if (high != null) {
                        DynamicsChartFragment.this.chart.getHighlightByTouchPoint(me.getX(), me.getY());
                        DynamicsChartFragment.this.chart.highlightValue(high);
                    }
                }

            }

            /**
             * Transform : data -> pixels.
             */
            public float[] getScreenSpaceCoordinates(float x, float y) {
                // The x index and the shifted value go through the left-axis transformer, which
                // changes the array in place to pixel coordinates.
                float[] pts = new float[2];
                pts[0] = x;
                pts[1] = y;
                DynamicsChartFragment.this.chart.getTransformer(YAxis.AxisDependency.LEFT).pointValuesToPixel(pts);
                return pts;
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {

            }
        });


        // Both y axes are hidden; the vertical scale shows only through the band and the points.
        this.chart.getAxisLeft().setEnabled(false);
        this.chart.getAxisRight().setEnabled(false);
        this.chart.getAxisLeft().setDrawGridLines(false);
        this.chart.getAxisRight().setDrawGridLines(false);
        this.chart.getXAxis().setYOffset(3);
        this.chart.getXAxis().setTextSize(12f);
        this.chart.getXAxis().setTextColor(0xFF818181);
        this.chart.setExtraBottomOffset(20);
        this.chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        // Draws one x label and skips the next; labels without an entry in dateMap come out empty.
        this.chart.getXAxis().setLabelsToSkip(1);
        this.chart.getXAxis().setYOffset(8);

        getResources().getStringArray(R.array.months_short);
        this.chart.getXAxis().setValueFormatter(new XAxisValueFormatter() {

            @Override
            public String getXValue(String value, int index, ViewPortHandler viewPortHandler) {
                // The value is the x label string, so only slots whose date was parsed show a
                // date.
                if (dateMap.containsKey(value)) {
                    Calendar cal = dateMap.get(value);
                    java.util.Date dat = cal.getTime();
                    // Gives a two-line label, day and month above the year.
                    return hourDayDF.format(dat);
                }
                return "";
            }
        });

        this.chart.getLegend().setEnabled(false);

        this.chart.setDescription("");
        this.chart.setData(combinedData);

        BitmapFactory.decodeResource(getResources(), R.drawable.ic_message_ico);
        // Captured for the formatter, which has to undo the shift.
        final float finalMinValue = minValue;
        combinedData.setValueFormatter(new DefaultValueFormatter(1) {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                // Measured points show their raw text, e.g. "<0.1" or "12.5-14". Other points, the
                // REFERENCE labels, are shifted back, e.g. 0 with minimum 3 is shown as "3.0" with
                // one decimal.
                if (valueMap.containsKey(entry.getXIndex())) {
                    DynamicDataItem item = valueMap.get(entry.getXIndex());
                    String temp = item.getValue();
                    return temp;
                }
                return super.getFormattedValue(value + finalMinValue, entry, dataSetIndex, viewPortHandler);

            }
        });

        // Screen density, used to turn dp into pixels for the marker offset.
        final float dpi = this.getResources().getDisplayMetrics().density;

        this.chart.setMarkerView(new MarkerView(getActivity(),
                R.layout.dynamic_chart_marker_view) {
            TextView value = (TextView) findViewById(R.id.value);
            TextView date = (TextView) findViewById(R.id.date);
            TextView comment = (TextView) findViewById(R.id.comment);
            View topLayout = findViewById(R.id.top_layout);

            @Override
            public void refreshContent(Entry e, Highlight highlight) {
                // Only taps create highlights, and only for keys in valueMap, so this lookup finds
                // an item.
                DynamicDataItem item = valueMap.get(e.getXIndex());

                value.setText(item.getValue() + " " + item.getUnit());
                date.setText("" + item.getDate());
                comment.setText("" + item.getComment());
            }

            public int getXOffset(float xpos) {
                // Keeps the marker inside the chart, e.g. chart width 1000, marker 300, xpos 800:
                // 1100 > 1000, so the offset is -100 and the marker ends at the right edge.
                if ((topLayout.getWidth() + xpos) > DynamicsChartFragment.this.chart.getWidth()) {
                    return (int) (DynamicsChartFragment.this.chart.getWidth() - topLayout.getWidth() - xpos);
                }

                // Otherwise the marker starts 14dp left of the point, e.g. -28 pixels at density
                // 2.
                return (int)(-14 * dpi);
            }

            public int getYOffset(float ypos) {
                // Negative full height puts the marker above the point.
                return -getHeight();
            }
        });

        incZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zooms in by 4/3 around the centre; the other button's 0.75 undoes it exactly,
                // since 4/3 × 0.75 = 1.
                DynamicsChartFragment.this.chart.zoom(4.f/3, 1, DynamicsChartFragment.this.chart.getWidth() / 2, DynamicsChartFragment.this.chart.getHeight() / 2);
                checkZoomButtonsEnabled();
            }
        });
        decZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DynamicsChartFragment.this.chart.zoom(0.75f, 1, DynamicsChartFragment.this.chart.getWidth() / 2, DynamicsChartFragment.this.chart.getHeight() / 2);
                checkZoomButtonsEnabled();
            }
        });
        // The first legend label's width plus a margin gives the width of one point slot.
        Legend legend = this.chart.getLegend();
        float labelSize = legend.getCalculatedLabelSizes()[0].width;
        labelSize += Utils.convertDpToPixel(getResources().getDimension(R.dimen.chart_point_margin));

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        float w = metrics.widthPixels - Utils.convertDpToPixel(getResources().getDimension(R.dimen.layout_side_pading)) * 2;
        // Number of slots that fit in the screen width minus padding on both sides, e.g. 1000
        // pixels / 100 gives 10.
        float kofZoom = w / labelSize;
        // Scales x so that about that many points fit on screen, e.g. 20 points and 10 slots give
        // scale 2.
        this.chart.zoom(valCount / kofZoom, 1, this.chart.getWidth() / 2, this.chart.getHeight() / 2);
        checkZoomButtonsEnabled();

    }

    /**
     * Zoom in stays enabled while the x scale is below half the point count, e.g. below 10 for 20
     * points; zoom out depends on setMaxDecScope.
     */
    private void checkZoomButtonsEnabled(){
        chart.getScaleX();
        decZoom.setEnabled(setMaxDecScope());
        incZoom.setEnabled(chart.getScaleX() < valCount / 2.f);
    }

    /**
     * Same slot fit as the initial zoom but with a separate margin; true while the current x scale
     * is above the scale at which all points fit, so zooming out is still possible.
     */
    private boolean setMaxDecScope(){ // for max dec zoom on chart
        Legend legend = chart.getLegend();
        float labelSize = legend.getCalculatedLabelSizes()[0].width;
        labelSize += Utils.convertDpToPixel(getResources().getDimension(R.dimen.chart_point_margin_zoom));
        float w = getResources().getDisplayMetrics().widthPixels - Utils.convertDpToPixel(getResources().getDimension(R.dimen.layout_side_pading)) * 2;
        float kofZoom = w / labelSize;
        return (chart.getScaleX() > valCount / kofZoom);
    }

    /**
     * Builds a filled rectangle: two points at height y1 at x start and end, with the fill drawn
     * down to y through the FillFormatter. The index only appears in the label.
     */
    private LineDataSet createLineDataSet(int index, int start, int end, final float y, final float y1) {
        ArrayList<Entry> list = new ArrayList<>();
        list.add(new Entry(y1, start));
        list.add(new Entry(y1, end));

        LineDataSet lineDataSet = new LineDataSet(list, "Reference" + index);
        lineDataSet.setLineWidth(0.2f);
        lineDataSet.setColor(0xFFDEF2F1);
        lineDataSet.setFillColor(0xFFDEF2F1);
        // A radius of 0 keeps circles off the two corner points.
        lineDataSet.setCircleRadius(0.f);

        lineDataSet.setDrawFilled(true);
        lineDataSet.setHighlightEnabled(false);
        lineDataSet.setFillFormatter(new FillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                return y;
            }
        });
        return lineDataSet;
    }



    /**
     * Static formatter shared by every axis label: day and month on one line, year on the next.
     */
    private static final DateFormat hourDayDF = new SimpleDateFormat("dd. MM\n yyyy");

    /**
     * Row adapter for the full result list; on construction it fills the fragment's valuesInRange
     * flags for these items.
     */
    class DynamicChartListAdapter extends ArrayAdapter<DynamicDataItem> {

        private static final int layoutId = R.layout.results_list_item;

        public DynamicChartListAdapter(Context context, List<DynamicDataItem> values) {
            super(context, layoutId, values);
            init(values);
        }

        /**
         * A row is in range when the value and both limits, stripped of '<' and '>', parse and min
         * <= value <= max. Any failed parse marks it in range. Example: "7" with 3 and 10 is true,
         * "12" is false, and "3-4" fails to parse so it is true.
         */
        private void init(List<DynamicDataItem> value) {
            valuesInRange = new boolean[value.size()];

            for (int i = 0; i < value.size(); i++) {
                DynamicDataItem item = value.get(i);
                String valueToCheck = item.getValue();
                String minReference = item.getMinReference();
                String maxReference = item.getMaxReference();
                Float valueToCheckFloat = null;
                Float minReferenceFloat = null;
                Float maxReferenceFloat = null;

                try {

                    // Parsing stops at the first failure, leaving the later numbers null.
                    valueToCheckFloat = Float.valueOf(valueToCheck.replaceAll(">", "").replaceAll("<", ""));
                    minReferenceFloat = Float.valueOf(minReference.replaceAll(">", "").replaceAll("<", ""));
                    maxReferenceFloat = Float.valueOf(maxReference.replaceAll(">", "").replaceAll("<", ""));
                } catch (NumberFormatException e) {

                }
                valuesInRange[i] = valueToCheckFloat == null || minReferenceFloat == null || maxReferenceFloat == null || (valueToCheckFloat <= maxReferenceFloat && valueToCheckFloat >= minReferenceFloat);
            }
        }

        /**
         * True when at least one row is out of range.
         */
        public boolean hasValuesNotInRange() {
            for (boolean rangeFlag : valuesInRange) {
                if (!rangeFlag) return true;
            }
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // Inflates a row only when no recycled view is given.
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                rowView = inflater.inflate(layoutId, parent, false);
            }
            DynamicDataItem dashboardListItem = getItem(position);

            String value = dashboardListItem.getValue();
            String unit = dashboardListItem.getUnit();
            String minReference = dashboardListItem.getMinReference();
            String maxReference = dashboardListItem.getMaxReference();

            TextView listContent1 = (TextView) rowView.findViewById(R.id.list_content1);
            TextView listContent2 = (TextView) rowView.findViewById(R.id.list_content2);
            TextView listContent3 = (TextView) rowView.findViewById(R.id.list_content3);
            TextView urlLayout = (TextView) rowView.findViewById(R.id.radiology_url_view);
            urlLayout.setVisibility(View.GONE);

            listContent1.setText(dashboardListItem.getDate());
            listContent2.setText(value + " " + (unit != null ? unit : ""));
            // Rows out of range are shown in red; rows in range use the app's dark green.
            listContent2.setTextColor(valuesInRange[position] ? getResources().getColor(R.color.new_main_green_dark) : 0xFFFF0000);

            // Shows the limits as they are, joined by an em dash.
            listContent3.setText(minReference + " \u2014 " + maxReference);
            View imgInfoImage = rowView.findViewById(R.id.imgInfo);
            // Shows the info icon under the same condition the item click uses to open the
            // comment.
            imgInfoImage.setVisibility(dashboardListItem.getComment() != null && dashboardListItem.getComment().length() > 0 ? View.VISIBLE : View.GONE);

            return rowView;

        }
    }


    /**
     * Bucket of a plotted point: in or out of range, with an up or down arrow for '>' or '<'
     * values, plus the reference labels. The ordinal picks both the entry list and the scatter
     * data set index, so reordering the constants changes which set a point lands in.
     */
    enum IndexType {
        ALLOWED(0xFF004851, ScatterChart.ScatterShape.CIRCLE), ALLOWED_UP(0xFF004851, ScatterChart.ScatterShape.CIRCLE_ARROW_UP), ALLOWED_DOWN(0xFF004851, ScatterChart.ScatterShape.CIRCLE_ARROW_DOWN),
        UNALLOWED(0xffff0000, ScatterChart.ScatterShape.CIRCLE), UNALLOWED_UP(0xffff0000, ScatterChart.ScatterShape.CIRCLE_ARROW_UP), UNALLOWED_DOWN(0xffff0000, ScatterChart.ScatterShape.CIRCLE_ARROW_DOWN),
        REFERENCE(0xFF297680, ScatterChart.ScatterShape.CIRCLE);

        private int color;
        private ScatterChart.ScatterShape scatterShape;

        IndexType(int color, ScatterChart.ScatterShape scatterShape) {
            this.color = color;
            this.scatterShape = scatterShape;
        }
    }
}
