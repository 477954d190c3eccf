/*
 * Draws records from another action's dataset as a pie, a vertical bar chart or a horizontal bar
 * chart. init reads the chart type, creates and styles only the one chart view that type needs,
 * and parses the configured series. execute must run after init, because it switches on the same
 * type to clear that view and refill it. For each series, execute walks the dataset of the action
 * named by search from the first record, reading a value column, the shared label column and an
 * optional colour column, and turns them into chart entries.
 */
package com.lannelix.lannelix;

import android.graphics.Color;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionChart extends RelativeLayout implements Action
{
    private MainActivity parent;
    public ActionScreen screen;
    public AppPanel appPanel;
    public String name;
    private String search;
    private Integer chartType;
    private String labels;
    private boolean legend;
    private Integer max;
    private Integer step;
    /**
     * One entry per configured series, filled by init; each holds the name of a value column and,
     * optionally, a colour column in the searched dataset.
     */
    private List<ChartSerie> series = new ArrayList<ChartSerie>();
    private PieChart pieChart;
    private BarChart barChart;
    private HorizontalBarChart hBarChart;

    public ActionChart(MainActivity parent) {
        super(parent);
        this.parent = parent;
    }

    /**
     * A chart ignores every notify operation; it changes only when execute rebuilds it.
     */
    @Override
    public void notify(int operation, String parameters) {

    }

    @Override
    public boolean isControl() {
        return false;
    }

    @Override
    public int execute(Runner runner) {

        try {
            // The chart is cleared first so each execution starts from an empty chart before the
            // dataset is read again.
            switch (chartType)
            {
                case 0: pieChart.clear();break;
                case 1: pieChart.clear();break;
                case 2: barChart.clear();break;
                default: hBarChart.clear();
            }

            // The dataset comes from the action named by search, so that action must exist and
            // return a dataset; if either is null, the exception that follows is caught below.
            MemoryDataset dataset = appPanel.findAction(search).getDataset();
            // The bars of every series so far; a pie holds one series, the last.
            ArrayList<BarDataSet> barSets = new ArrayList<BarDataSet>();

            for (int t = 0; t < series.size(); t++) {
                // Each series rewinds to the first record because the previous series left the
                // cursor past the end.
                dataset.first();

                ArrayList<PieEntry> pieValues = new ArrayList<PieEntry>();
                ArrayList<BarEntry> barValues = new ArrayList<BarEntry>();
                ArrayList<Integer> seriesColors = new ArrayList<Integer>();
                ArrayList<String> xLabels = new ArrayList<>();

                for (int i = 0; i < dataset.getRecordCount(); i++) {
                    // Value and label are found by column name through fieldIndex; the value text
                    // goes through strToNum and Double.valueOf, so text that does not parse throws
                    // and ends the whole execution in the catch.
                    double num = Double.valueOf(LannelixUtils.strToNum(dataset.getCurrentRecord().fields.get(dataset.fieldIndex(series.get(t).values))));
                    String label = dataset.getCurrentRecord().fields.get(dataset.fieldIndex(labels));
                    // Without a colour column each record gets getAutoColor for its position i;
                    // with one, the record's colour text is converted by htmlToColor.
                    seriesColors.add(series.get(t).colors.equals("") ? LannelixUtils.getAutoColor(i) : LannelixUtils.htmlToColor(dataset.getCurrentRecord().fields.get(dataset.fieldIndex(series.get(t).colors))));

                    switch (chartType) {
                        case 0:   pieValues.add(new PieEntry((float) num,label));break;
                        case 1:   pieValues.add(new PieEntry((float) num,label)); break;
                        // Bar entries use the record position as x, so IndexAxisValueFormatter
                        // shows xLabels entry i under bar i.
                        case 2:   barValues.add(new BarEntry(i, (float) num)); xLabels.add(label);break;
                        default:  barValues.add(new BarEntry(i, (float) num)); xLabels.add(label);
                    }

                    dataset.next();
                }

                switch (chartType) {
                    case 0 : {
                        // With the legend on, values are not drawn on the slices and init has
                        // already hidden the slice labels, so only the legend names the slices.
                        PieDataSet pieDataSet = new PieDataSet(pieValues, "");
                        pieDataSet.setColors(seriesColors);
                        if (legend) pieDataSet.setDrawValues(false);
                        PieData pieData = new PieData(pieDataSet);
                        pieChart.setData(pieData);
                        pieChart.invalidate();
                        break;
                    }

                    case 1 : {
                        PieDataSet pieDataSet = new PieDataSet(pieValues, "");
                        pieDataSet.setColors(seriesColors);
                        if (legend) pieDataSet.setDrawValues(false);
                        PieData pieData = new PieData(pieDataSet);
                        pieChart.setData(pieData);
                        break;
                    }

                    case 2 : {
                        BarDataSet barData = new BarDataSet(barValues, "");
                        barData.setColors(seriesColors);
                        // Each series rebuilds the same label list and resets the formatter;
                        // BarData is rebuilt from every set collected so far, so after the loop
                        // the chart holds all series.
                        barChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(xLabels));
                        barSets.add(barData);
                        BarData data = new BarData(barSets.toArray(new BarDataSet[0]));
                        barChart.setData(data);
                        // Two or more series stand side by side in the slot of each label.
                        if (barSets.size() > 1) {
                            // With 2 series each bar is 0.4 wide and a group spans 0.2 + 2 × 0.4 =
                            // 1.0, starting at -0.5, so the bars for label i cover i - 0.5 to i +
                            // 0.5; the width is set before groupBars, which uses it.
                            data.setBarWidth(0.8f / barSets.size());
                            barChart.groupBars(-0.5f, 0.2f, 0f);
                        }
                        break;
                    }

                    default : {
                        BarDataSet barData = new BarDataSet(barValues, "");
                        barData.setColors(seriesColors);
                        hBarChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(xLabels));
                        barSets.add(barData);
                        BarData data = new BarData(barSets.toArray(new BarDataSet[0]));
                        hBarChart.setData(data);
                        // Same layout as the vertical case: one x unit per label, with each group
                        // centred on its index.
                        if (barSets.size() > 1) {
                            data.setBarWidth(0.8f / barSets.size());
                            hBarChart.groupBars(-0.5f, 0.2f, 0f);
                        }
                    }
                }
            }

        }
        catch(Exception ex)
        {
            // Any failure while clearing or filling is recorded through addError and shown through
            // reportError, and execute still returns FLOW_NEXT so the runner goes on.
            LannelixUtils.addError("Error in action " + getName(), ex.getLocalizedMessage());
            parent.reportError("Error in action " + getName(), ex.getLocalizedMessage());
        }

        return FLOW_NEXT;
    }

    @Override
    public boolean isMultiSearch() {
        return false;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setValue(String resource, String value) {

    }

    @Override
    public void translate(MemoryDataset dataset, int fieldNum) {

    }

    @Override
    public ActionScreen getScreen() {
        return screen;
    }

    @Override
    public String getValue(String resource, Action originAction) {
        return "";
    }

    @Override
    public MemoryDataset getDataset() {
        return null;
    }

    @Override
    public String validate() {
        return "";
    }

    @Override
    public void addCallStack(JSONObject jsonStack) throws JSONException {

    }

    public void init(List<String> parameters) {

        // Layout params are chosen as in ActionButton.init: the integer under $0188 is passed only
        // when the flag under $0187 is set.
        if (LannelixUtils.asBoolean("$0187", parameters))
            this.setLayoutParams(parent.getLayoutParams(parameters,LannelixUtils.asInteger("$0188", parameters)));
        else
            this.setLayoutParams(parent.getLayoutParams(parameters));

        // chartType picks the view: 0 and 1 make a pie, 2 makes a vertical bar chart, and any
        // other value makes a horizontal bar chart; execute relies on the same mapping.
        this.chartType = LannelixUtils.asInteger("$0314", parameters);
        this.search = LannelixUtils.asString("$0313", parameters);
        this.labels = LannelixUtils.asString("$0316", parameters);
        // max and step take effect only when max is above zero, in the axis set-up below.
        this.max = LannelixUtils.asInteger("$0319", parameters);
        this.step = LannelixUtils.asInteger("$0323", parameters);
        this.legend = LannelixUtils.asBoolean("$0321", parameters);

        // Series are separated by the character with code 1, and the two parts of each series by
        // the character with code 11; a missing part becomes "", so a series without a colour
        // column uses automatic colours.
        List<String> grids = LannelixUtils.getList2(LannelixUtils.asString("$0315", parameters), Character.toString((char) 1));
        for (int i = 0; i < grids.size(); i++) {
            List<String> fields = LannelixUtils.getList2(grids.get(i), Character.toString((char) 11));
            ChartSerie serie = new ChartSerie();
            serie.values = LannelixUtils.getListItem(fields, 0, "");
            serie.colors = LannelixUtils.getListItem(fields, 1, "");
            this.series.add(serie);
        }

        switch (chartType)
        {
            case 0:
                pieChart = new PieChart(parent);
                pieChart.getDescription().setText("");
                // Type 0 turns the centre hole off; type 1 leaves the hole at the library default.
                pieChart.setDrawHoleEnabled(false);
                pieChart.getLegend().setEnabled(legend);
                // Slice labels are drawn only when the legend is off, so names appear in exactly
                // one place.
                pieChart.setDrawEntryLabels(!legend);
                pieChart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
                pieChart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
                addView(pieChart);
                // The chart fills this layout in both directions.
                RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                pieChart.setLayoutParams(par);
                break;

            case 1:
                pieChart = new PieChart(parent);
                pieChart.getDescription().setText("");
                pieChart.getLegend().setEnabled(legend);
                pieChart.setDrawEntryLabels(!legend);
                pieChart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
                pieChart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
                addView(pieChart);
                par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                pieChart.setLayoutParams(par);
                break;

            case 2:
                barChart = new BarChart(parent);
                barChart.getLegend().setEnabled(legend);
                barChart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
                barChart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
                barChart.getDescription().setEnabled(false);
                // Only the left axis is left to show values in the vertical chart.
                barChart.getAxisRight().setEnabled(false);

                XAxis xAxis = barChart.getXAxis();
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                // Granularity 1 keeps x ticks on whole numbers, so each tick matches one record
                // index and its label.
                xAxis.setGranularity(1f);
                // Grid lines are drawn in an opaque light grey.
                xAxis.setGridColor(Color.argb(255,240,240,240));

                YAxis yAxis = barChart.getAxisLeft();
                yAxis.setGridColor(Color.argb(255,240,240,240));

                // With max 100 and step 20 the axis ends at 100 with a label count of 5; the
                // division is integer, so step 30 gives 3.
                if(max>0) {
                    yAxis.setAxisMaximum(max);
                    if(step>0) yAxis.setLabelCount(max/step);
                }

                addView(barChart);
                par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                barChart.setLayoutParams(par);
                break;

            default:
                hBarChart = new HorizontalBarChart(parent);
                hBarChart.getLegend().setEnabled(legend);
                hBarChart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
                hBarChart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
                hBarChart.getDescription().setEnabled(false);
                // The horizontal chart turns the left axis off and styles the right axis for
                // values instead.
                hBarChart.getAxisLeft().setEnabled(false);

                xAxis = hBarChart.getXAxis();
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setGranularity(1f);
                xAxis.setGridColor(Color.argb(255,240,240,240));


                yAxis = hBarChart.getAxisRight();
                yAxis.setGridColor(Color.argb(255,240,240,240));

                if(max>0) {
                    yAxis.setAxisMaximum(max);
                    if(step>0) yAxis.setLabelCount(max/step);
                }

                addView(hBarChart);
                par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                hBarChart.setLayoutParams(par);
        }
    }

    /**
     * values and colors hold column names, not data; colors is empty when the series uses
     * automatic colours.
     */
    private class ChartSerie
    {
        public String values;
        public String colors;
    }
}
