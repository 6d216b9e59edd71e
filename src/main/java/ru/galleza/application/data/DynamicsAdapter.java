/*
 * Feeds an expandable list in which each group row shows a group name and each child row shows a
 * combined chart built from that group's plot data. The chart draws reference ranges as bars and
 * the measured values as a dashed line over a fixed number of slots set by the screen width. When
 * there are fewer readings than slots, they are centred; otherwise the newest ones are kept. Child
 * counts come from childData, but the chart content comes from plotData, so both lists must have
 * one entry per group in the same order.
 */
package ru.galleza.application.data;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.CombinedXYChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.RangeCategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import ru.galleza.application.R;
import ru.galleza.application.app.fragments.DynamicsListFragment;
import ru.galleza.application.model.api.DynamicDataItem;
import ru.galleza.application.model.api.DynamicGroupItem;

public class DynamicsAdapter extends BaseExpandableListAdapter {
	public static final String GROUP_NAME = "Наименование";
	public static final String DATE = "Date";
	public static final String VALUE = "Value";
	public static final String MIN_REFERENCE = "MinReference";
	public static final String MAX_REFERENCE = "MaxReference";
	public static final String UNIT = "unit";
	public static final String COMMENT_TEXT = "commentText";

	private Context context;
	private List<DynamicGroupItem> groupData;
	private List<List<DynamicDataItem>> childData;
	private List<List<DynamicDataItem>> plotData;

	private final LayoutInflater inflater;
	private static final int MARGIN = 30;
	private static final float BAR_WIDTH = 50;

	public DynamicsAdapter(Context context, List<DynamicGroupItem> groupData, List<List<DynamicDataItem>> childData, List<List<DynamicDataItem>> plotData) {
		this.context = context;
		this.groupData = groupData;
		this.childData = childData;
		this.plotData = plotData;
		inflater = LayoutInflater.from(context);
	}

	public int getGroupCount() {
		return groupData.size();
	}

	public int getChildrenCount(int groupPosition) {
		return childData.get(groupPosition).size();
	}

	public Object getGroup(int groupPosition) {
		return groupData.get(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return childData.get(groupPosition).get(childPosition);
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		// Child ids stay unique only while a group has fewer than 500 children, and hasStableIds
		// reports false, so the list does not rely on them.
		return groupPosition * 500 + childPosition;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, and convertView is not reused.
		View v = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);

		DynamicGroupItem group = groupData.get(groupPosition);
		TextView tv1 = (TextView) v.findViewById(android.R.id.text1);
		tv1.setText(group.getGroupName());

		return v;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View v = inflater.inflate(R.layout.dynamics_list_item, parent, false);
		LinearLayout llChart = (LinearLayout) v.findViewById(R.id.llChart);

		// A view without a tag gives -1, which never matches a group position, so the chart gets
		// built in that case.
		final int tag = v.getTag() != null ? Integer.parseInt(v.getTag(7).toString()) : -1;

		// The chart area is cleared before the new chart is added, so a row never holds two
		// charts. The chart is then tagged with its group position as a string.
		if (tag != groupPosition) {
			llChart.removeAllViews();
			List<DynamicDataItem> graphDataItems = plotData.get(groupPosition);

			GraphicalView chartView = getChartView(v.getContext(), graphDataItems);
			llChart.addView(chartView);
			chartView.setTag(Integer.toString(groupPosition));
		}

		return v;
	}

	/**
	 * Строит диаграмму
	 * @param context
	 * @param graphDataItems данные для блока диограмм
	 */
	public static GraphicalView getChartView(Context context, List<DynamicDataItem> graphDataItems) {
		int dataSize = graphDataItems.size();
		Paint.Align valuesAligns[] = new Paint.Align[]{Paint.Align.RIGHT, Paint.Align.CENTER};
		// Index 0 belongs to the reference bars and index 1 to the value line. The bar labels are
		// right-aligned and moved one bar width to the left.
		float valuesOffsets[] = new float[]{-BAR_WIDTH, 0};

		// one chart column per 100 px of width left after the side margins
		final int maxAmount = (int) ((DynamicsListFragment.getScreenWidth() - MARGIN * 2) / 100.0F);

		// Example: with a screen width of 1080 there are (1080 - 60) / 100 = 10 slots. With 4
		// readings the gap of 6 is even, so the chart shrinks to 9 slots. That leaves 3 empty
		// slots on each side instead of 4 on the left and 3 on the right.
		int chartSize = maxAmount;
		if (dataSize < chartSize - 1 && (chartSize - dataSize) % 2 == 0) {
			chartSize--;
		}

		RangeCategorySeries series = new RangeCategorySeries("Reference");
		XYSeries series2 = new XYSeries(VALUE, 0);
		List<String> labels = new ArrayList<String>();
		// With 9 slots and 4 readings, shift is 4 and leftPad is (9 - 4 + 2) / 2 = 3. With 15
		// readings and 10 slots, shift is 9 and leftPad is 1, so only the last 9 readings are
		// shown.
		int shift = (chartSize > dataSize ? dataSize : chartSize - 1);
		int leftPad = (chartSize - shift + 2) / 2;
		// A dataMin of -1 marks it as not yet set, so the first reading overrides it whatever its
		// value.
		double dataMin = -1, dataMax = 0, minRef, maxRef, value;

		// The loop runs chartSize + 1 times and adds one label per slot, which is the count the
		// labelling loop below reads back.
		for (int countY = 0; countY <= chartSize; countY++) {
			if (countY < leftPad) {
				labels.add("");
				if (countY != 0) {
					// Every padding slot except slot 0 adds an empty 0..0 range to the bar series.
					series.add(0, 0);
				}
			} else if ((countY < leftPad + shift)) {
				// The index works out to dataSize - shift + (countY - leftPad), so the shown
				// readings are always the last shift items in list order. With 4 readings and
				// leftPad 3, slots 3..6 read items 0..3.
				DynamicDataItem chartData = graphDataItems.get(dataSize - shift - leftPad + countY);
				try {
					// An empty or unreadable value is plotted as 0 and also takes part in the min
					// and max scaling.
					value = chartData.getValue().isEmpty() ? 0 : Double.parseDouble(chartData.getValue());
				} catch (NumberFormatException e) {
					value = 0;
				}
				try {
					minRef = chartData.getMinReference().isEmpty() ? 0 : Double.parseDouble(chartData.getMinReference());
					try {
						maxRef = chartData.getMaxReference().isEmpty() ? 0 : Double.parseDouble(chartData.getMaxReference());
					} catch (NumberFormatException e) {
						maxRef = 0;
					}
				} catch (NumberFormatException e) {
					// an unreadable lower bound drops the upper one as well
					minRef = 0;
					maxRef = 0;
				}

				series.add(minRef, maxRef);
				series2.add(countY, value);
				if ((minRef < dataMin || dataMin < 0)) {
					dataMin = minRef;
				}
				if (value < dataMin || dataMin < 0) {
					dataMin = value;
				}
				if (maxRef > dataMax) {
					dataMax = maxRef;
				}
				if (value > dataMax) {
					dataMax = value;
				}
				String date = chartData.getDate() != null ? chartData.getDate() : "";
				labels.add(date);
			} else {
				labels.add("");
			}
		}
		// The axis range is widened by 20% of the data span on each side. For example, min 2 and
		// max 12 give a span of 10, a lower bound of 0 and an upper bound of 0 + 14 = 14.
		dataMax -= dataMin;
		dataMin -= dataMax * 0.2;
		dataMax *= 1.4;
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		// The range series is added first and the value series second; the chart definitions below
		// refer to them by these indexes.
		dataset.addSeries(series.toXYSeries());
		dataset.addSeries(series2);

		XYMultipleSeriesRenderer renderer = buildRenderer(new int[]{Color.rgb(221, 241, 241),
						Color.rgb(2, 140, 142)},
				new PointStyle[]{PointStyle.CIRCLE, PointStyle.CIRCLE},
				valuesAligns, valuesOffsets);
		renderer.setXAxisMin(0);
		renderer.setXAxisMax(chartSize);
		renderer.setYAxisMax(dataMax + dataMin);
		renderer.setYAxisMin(dataMin);
		renderer.setShowAxeY(false);
		// The y limits 0..0 and the pan switches turned off in setRenderer keep the chart fixed in
		// place.
		renderer.setPanLimits(new double[]{0, chartSize + 1, 0, 0});
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.rgb(250, 255, 255));
		renderer.setMarginsColor(Color.rgb(250, 255, 255));

		for (int j = 0; j <= chartSize; j++) {
			renderer.addXTextLabel(j, labels.get(j));
		}

		return ChartFactory.getCombinedXYChartView(context, dataset, renderer, new CombinedXYChart.XYCombinedChartDef[]{
				new CombinedXYChart.XYCombinedChartDef("RangeBar", 0),
				new CombinedXYChart.XYCombinedChartDef("Line", 1)
		});
	}

	/**
	 * Builds an XY multiple series renderer.
	 *
	 * @param colors the series rendering colors
	 * @param styles the series point styles
	 * @return the XY multiple series renderers
	 */
	protected static XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles, Paint.Align[] valuesAligns, float[] valuesOffsets) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		setRenderer(renderer, colors, styles, valuesAligns, valuesOffsets);
		return renderer;
	}

	/**
	 * Sets a few of the series renderer settings.
	 *
	 * @param renderer the renderer to set the properties to
	 * @param colors   the series rendering colors
	 * @param styles   the series point styles
	 */
	protected static void setRenderer(XYMultipleSeriesRenderer renderer, int[] colors, PointStyle[] styles, Paint.Align[] valuesAligns, float[] valuesOffsets) {
		renderer.setAxisTitleTextSize(16);
		renderer.setChartTitleTextSize(20);
		renderer.setLabelsTextSize(15);
		renderer.setZoomEnabled(false, false);
		renderer.setPanEnabled(false, false);
		renderer.setInScroll(false);
		renderer.setShowLegend(false);
		renderer.setPointSize(5);
		renderer.setBarSpacing(0.5);
		renderer.setBarWidth(BAR_WIDTH);
		int margin = MARGIN;
		// These margins are the MARGIN that getChartView subtracts twice from the screen width
		// when counting slots.
		renderer.setMargins(new int[]{margin, margin, margin, margin});//top left bottom right
		int length = colors.length;
		for (int i = 0; i < length; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(colors[i]);
			r.setPointStyle(styles[i]);
			r.setFillPoints(true);
			r.setDisplayChartValues(true);
			r.setDisplayChartValuesDistance(0);
			r.setChartValuesTextSize(15);
			r.setChartValuesTextAlign(valuesAligns[i]);
			r.setChartValuesSpacing(15);
			r.setChartValuesColor(Color.GRAY);
			r.setChartValuesOffset(valuesOffsets[i]);
			r.setLineWidth(3);
			r.setStroke(BasicStroke.DASHED);
			r.setAnnotationsColor(Color.GRAY);

			renderer.addSeriesRenderer(r);
		}
	}
}
