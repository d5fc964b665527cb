/*
 * Shows a sales dashboard: summary totals, sales by type, billing progress, payment methods and a
 * monthly billing bar chart, all filled from JSON reports fetched from the server. loadValues
 * fetches the full summary and loadAmount fetches only the monthly billing series. Both requests
 * report back through the RequestListener callbacks, which route the response by request tag to
 * fillData or fillAmountData. The field mes is the month offset sent with both requests; the
 * previous and next buttons change it and reload only the chart. Shimmer placeholders cover each
 * section from the moment a request starts until its response has been handled.
 */
package br.com.fenmedor.grandchef;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.fenmedor.grandchef.adapters.ValorAdapter;
import br.com.fenmedor.grandchef.helper.ResourceManager;
import br.com.fenmedor.grandchef.settings.CustomApplication;
import br.com.fenmedor.grandchef.tasks.AsyncRequest;
import br.com.fenmedor.grandchef.tasks.JsonRequest;
import br.com.fenmedor.grandchef.tasks.RequestListener;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own request listener and as the click listener for both billing navigation
 * buttons, so responses and button presses all come back to the methods below.
 */
public class DashboardActivity extends AppCompatActivity implements RequestListener, View.OnClickListener {

    /**
     * Bundle key under which mes is kept across activity recreation.
     */
    private static final String AMOUNT_OFFSET = "ammount_offset";

    /**
     * Each load overwrites this with its new request; success and error clear it, and
     * onRequestRestore puts back a request handed over after recreation.
     */
    private AsyncRequest request;

    /**
     * Assigned in processAmountData just before setLineData reads it, so setLineData depends on
     * that order.
     */
    private BarChart mBarChart;

    /**
     * Sent as the "mes" parameter on both requests. The buttons keep it at 0 or below: next only
     * increments while it is negative, and previous decrements it with no lower limit.
     */
    private int mes = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        ViewCompat.setNestedScrollingEnabled(findViewById(R.id.scroll_dash), true);

        ImageButton billingPrev = findViewById(R.id.ib_prev_billing);
        ImageButton billingNext = findViewById(R.id.ib_next_billing);

        billingPrev.setOnClickListener(this);
        billingNext.setOnClickListener(this);

        // A fresh start shows offset 0; a recreated activity keeps the offset the user had chosen.
        if (savedInstanceState == null) {
            mes = 0;
        } else {
            mes = savedInstanceState.getInt(AMOUNT_OFFSET);
        }

        // Runs on every create, including after a restore, so the full summary is requested again
        // for the restored offset.
        loadValues();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(AMOUNT_OFFSET, mes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This menu supplies the action_refresh item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.update, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so selections never fall through to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_refresh:
                // Refresh reloads the whole summary for the current mes, not just the chart.
                loadValues();
                break;
        }
        return true;
    }

    @NonNull
    private ResourceManager getResourceManager() {
        // The cast requires the application class to be CustomApplication; any other application
        // class throws ClassCastException here.
        return ((CustomApplication) getApplication()).getResourceManager();
    }

    private void loadValues() {
        setLoading(true);

        // The third argument is the tag that onRequestSuccess compares against, so it must match
        // the literal used there exactly.
        request = new AsyncRequest(this,
                new JsonRequest(getResourceManager().getHttpContext()),
                "/app/relatorio/resumo");

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("mes",
                Integer.toString(mes)));

        request.doGet(getResourceManager().getSettings().makeUrl(
                "/app/relatorio/resumo"), nameValuePairs, this);
    }

    /**
     * Refetches only the monthly billing series for the current mes; the other sections keep their
     * contents and stay visible.
     */
    private void loadAmount() {
        setLoadingAmount(true);

        request = new AsyncRequest(this,
                new JsonRequest(getResourceManager().getHttpContext()),
                "/app/relatorio/faturamento");

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("mes",
                Integer.toString(mes)));

        request.doGet(getResourceManager().getSettings().makeUrl(
                "/app/relatorio/faturamento"), nameValuePairs, this);
    }

    /**
     * Swaps the four section layouts for their shimmer placeholders, and also toggles the chart
     * through setLoadingAmount, so a full load covers the chart too.
     */
    private void setLoading(boolean loading) {
        final ShimmerFrameLayout shimmerResume = findViewById(R.id.shimmer_summary);
        final ShimmerFrameLayout shimmerSale = findViewById(R.id.shimmer_sales);
        final ShimmerFrameLayout shimmerBilling = findViewById(R.id.shimmer_billing);
        final ShimmerFrameLayout shimmerType = findViewById(R.id.shimmer_methods);

        final LinearLayout layoutResume = findViewById(R.id.layout_summary);
        final LinearLayout layoutSale = findViewById(R.id.layout_sales);
        final LinearLayout layoutBilling = findViewById(R.id.layout_billing);
        final LinearLayout layoutType = findViewById(R.id.layout_methods);

        if (loading) {
            shimmerResume.setVisibility(View.VISIBLE);
            layoutResume.setVisibility(View.GONE);
            shimmerResume.startShimmer();

            shimmerSale.setVisibility(View.VISIBLE);
            layoutSale.setVisibility(View.GONE);
            shimmerSale.startShimmer();

            shimmerBilling.setVisibility(View.VISIBLE);
            layoutBilling.setVisibility(View.GONE);
            shimmerBilling.startShimmer();

            shimmerType.setVisibility(View.VISIBLE);
            layoutType.setVisibility(View.GONE);
            shimmerType.startShimmer();

            setLoadingAmount(true);
        } else {
            setLoadingAmount(false);

            shimmerResume.stopShimmer();
            layoutResume.setVisibility(View.VISIBLE);
            shimmerResume.setVisibility(View.GONE);

            shimmerSale.stopShimmer();
            layoutSale.setVisibility(View.VISIBLE);
            shimmerSale.setVisibility(View.GONE);

            shimmerBilling.stopShimmer();
            layoutBilling.setVisibility(View.VISIBLE);
            shimmerBilling.setVisibility(View.GONE);

            shimmerType.stopShimmer();
            layoutType.setVisibility(View.VISIBLE);
            shimmerType.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the placeholder for the bar chart section only; loadAmount and
     * fillAmountData use this without touching the other sections.
     */
    private void setLoadingAmount(boolean loading) {
        final ShimmerFrameLayout shimmerChart = findViewById(R.id.shimmer_billing_chart);
        final LinearLayout layoutChart = findViewById(R.id.layout_billing_chart);

        if (loading) {
            shimmerChart.setVisibility(View.VISIBLE);
            layoutChart.setVisibility(View.GONE);
            shimmerChart.startShimmer();
        } else {
            shimmerChart.stopShimmer();
            layoutChart.setVisibility(View.VISIBLE);
            shimmerChart.setVisibility(View.GONE);
        }
    }

    /**
     * Any exception, whether from a bad status, a missing key or a failed view update, stops the
     * remaining steps, so earlier sections keep their new data and later ones keep their old data.
     * The placeholders are hidden whether or not the response was handled.
     */
    private void fillData(JSONObject object) {
        try {
            // org.json getString throws on a missing key, so a response without "status", or a
            // failed one without "msg", also lands in the catch and shows that exception's
            // message.
            if (!object.getString("status").equals("ok"))
                throw new Exception(object.getString("msg"));

            processSummaryData(object);
            processSalesData(object.getJSONObject("vendas"));

            processAmountSummary(object);

            // The same "faturamento" object feeds the payment pie and the bar chart;
            // processAmountSummary reads it again on its own.
            final JSONObject amount = object.getJSONObject("faturamento");
            processAmountType(amount);
            processAmountData(amount);
        } catch (final Exception ex) {
            ex.printStackTrace();

            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.falha_resumo))
                    .setMessage(ex.getMessage())
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                // The empty listener means OK only dismisses the dialog.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }

        setLoading(false);
    }

    /**
     * The billing-only response carries "mensal" at its top level, so the whole object goes to
     * processAmountData, while in the summary it is nested under "faturamento".
     */
    private void fillAmountData(JSONObject object) {
        try {
            if (!object.getString("status").equals("ok"))
                throw new Exception(object.getString("msg"));

            processAmountData(object);
        } catch (final Exception ex) {
            ex.printStackTrace();

            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.falha_resumo))
                    .setMessage(ex.getMessage())
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }

        // Only the chart placeholder is toggled, matching what loadAmount turned on.
        setLoadingAmount(false);
    }

    private void processSummaryData(JSONObject object) throws JSONException {
        final LinearLayout valueContainer = findViewById(R.id.ll_values);
        final List<Pair<String, BigDecimal>> values = new ArrayList<>();

        // Clearing first stops repeated loads from stacking duplicate rows.
        valueContainer.removeAllViews();

        final JSONObject sales = object.getJSONObject("vendas");

        // new BigDecimal(double) keeps the exact binary value of the double, so 0.1 becomes a long
        // decimal expansion, not 0.1.
        values.add(new Pair<>(getString(R.string.vendas), new BigDecimal(sales.getDouble("total"))));
        values.add(new Pair<>(getString(R.string.receitas), new BigDecimal(object.getDouble("receitas"))));
        values.add(new Pair<>(getString(R.string.despesas), new BigDecimal(object.getDouble("despesas"))));

        ValorAdapter adapter = new ValorAdapter(this, values, true);
        adapter.addAllViews(valueContainer);
    }

    /**
     * Builds the sales-by-type pie from four fixed keys under "tipo"; a missing key throws and
     * aborts the rest of fillData.
     */
    private void processSalesData(JSONObject object) throws JSONException {
        final List<Pair<String, BigDecimal>> values = new ArrayList<>();
        final JSONObject tipos = object.getJSONObject("tipo");

        values.add(new Pair<>(getString(R.string.mesa), new BigDecimal(tipos.getDouble("mesa"))));
        values.add(new Pair<>(getString(R.string.comanda), new BigDecimal(tipos.getDouble("comanda"))));
        values.add(new Pair<>(getString(R.string.avulso), new BigDecimal(tipos.getDouble("avulso"))));
        values.add(new Pair<>(getString(R.string.entrega), new BigDecimal(tipos.getDouble("entrega"))));

        final ValorAdapter adapter = new ValorAdapter(this, values, false);
        final PieChart pieChart = findViewById(R.id.chartSales);

        pieChart.setUsePercentValues(true);
        pieChart.getDescription().setEnabled(false);
        pieChart.getLegend().setEnabled(false);
        pieChart.setDrawEntryLabels(false);
        // The hole covers 85 percent of the radius, which leaves a thin ring.
        pieChart.setHoleRadius(85f);

        // setPieData sets the palette on the adapter before addAllViews runs below, so the rows
        // are built after the colors are in place.
        setPieData(pieChart, adapter);

        final LinearLayout valueContainer = findViewById(R.id.ll_chart_values);
        valueContainer.removeAllViews();

        adapter.addAllViews(valueContainer);
    }

    /**
     * Fills the billing summary rows, the remaining or exceeded label and amount, the achieved
     * percentage and the progress bar.
     */
    private void processAmountSummary(JSONObject object) throws JSONException {
        final List<Pair<String, BigDecimal>> values = new ArrayList<>();

        final LinearLayout valueContainer = findViewById(R.id.ll_ammount_values);
        valueContainer.removeAllViews();

        final JSONObject faturamento = object.getJSONObject("faturamento");

        values.add(new Pair<>(getString(R.string.atual), new BigDecimal(faturamento.getDouble("atual"))));
        values.add(new Pair<>(getString(R.string.base_anteior), new BigDecimal(faturamento.getDouble("base"))));
        values.add(new Pair<>(getString(R.string.estimado), new BigDecimal(faturamento.getDouble("estimado"))));
        values.add(new Pair<>(getString(R.string.mes_anterior), new BigDecimal(faturamento.getDouble("anterior"))));

        final ValorAdapter adapter = new ValorAdapter(this, values, false);
        // One black entry for each of the four values, replacing the slice palette used by the pie
        // sections.
        adapter.setColors(new int[]{Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK});
        adapter.addAllViews(valueContainer);

        final TextView tvTitle = findViewById(R.id.tv_remain_title);
        // A positive "restante" picks the remaining label; zero or negative picks the exceeded
        // label.
        if (faturamento.getDouble("restante") > 0)
            tvTitle.setText(R.string.remaining_label);
        else
            tvTitle.setText(R.string.superado_label);

        final TextView tvRemaining = findViewById(R.id.tv_remaining);
        // The sign is already shown by the label, so only the magnitude is printed: a restante of
        // -150.5 shows the exceeded label with 150.5.
        double value = Math.abs(faturamento.getDouble("restante"));
        // Locale.FRANCE formats numbers with a decimal comma.
        tvRemaining.setText(String.format(Locale.FRANCE, getResources().getString(R.string.preco_formato), value));

        final TextView tvPercent = findViewById(R.id.tv_percent);
        tvPercent.setText(String.format(Locale.FRANCE,
                getResources().getString(R.string.percent_format),
                faturamento.getDouble("alcancado")));

        final ProgressBar pbAmount = findViewById(R.id.pb_ammount);
        // Values are rounded to whole numbers, so 72.6 becomes 73; ProgressBar clamps anything
        // outside its range. Secondary progress comes from "metrica".
        pbAmount.setProgress((int) Math.round(faturamento.getDouble("alcancado")));
        pbAmount.setSecondaryProgress((int) Math.round(faturamento.getDouble("metrica")));
    }

    /**
     * Builds the payment-method pie; the six known "tipo" values match the six colors in
     * setPieData.
     */
    private void processAmountType(JSONObject object) throws JSONException {
        final List<Pair<String, BigDecimal>> values = new ArrayList<>();

        // An empty array gives an empty pie and no rows.
        final JSONArray array = object.getJSONArray("pagamentos");
        for (int i = 0; i < array.length(); i++) {
            final JSONObject payment = array.getJSONObject(i);

            switch (payment.getString("tipo")) {
                case "cartao":
                    values.add(new Pair<>(getString(R.string.cartao),
                            new BigDecimal(payment.getDouble("total"))));
                    break;
                case "cheque":
                    values.add(new Pair<>(getString(R.string.cheque),
                            new BigDecimal(payment.getDouble("total"))));
                    break;
                case "conta":
                    values.add(new Pair<>(getString(R.string.conta),
                            new BigDecimal(payment.getDouble("total"))));
                    break;
                case "credito":
                    values.add(new Pair<>(getString(R.string.credito),
                            new BigDecimal(payment.getDouble("total"))));
                    break;
                case "transferencia":
                    values.add(new Pair<>(getString(R.string.transferencia),
                            new BigDecimal(payment.getDouble("total"))));
                    break;
                case "dinheiro":
                    values.add(new Pair<>(getString(R.string.dinheiro),
                            new BigDecimal(payment.getDouble("total"))));
                    break;
                // Unknown payment types are skipped, so the list can have fewer entries than the
                // array.
                default:
                    break;
            }
        }

        final ValorAdapter adapter = new ValorAdapter(this, values, false);
        final PieChart pieChart = findViewById(R.id.chart_type);

        pieChart.setUsePercentValues(true);
        pieChart.getDescription().setEnabled(false);
        pieChart.getLegend().setEnabled(false);
        pieChart.setDrawEntryLabels(false);
        pieChart.setHoleRadius(85f);

        setPieData(pieChart, adapter);

        final LinearLayout valueContainer = findViewById(R.id.ll_type__values);
        valueContainer.removeAllViews();

        adapter.addAllViews(valueContainer);
    }

    /**
     * Builds the monthly billing bar chart and its rows from the "mensal" array.
     */
    private void processAmountData(JSONObject object) throws JSONException {
        final List<Pair<String, BigDecimal>> values = new ArrayList<>();

        final JSONArray array = object.getJSONArray("mensal");
        for (int i = 0; i < array.length(); i++) {
            final JSONObject mensal = array.getJSONObject(i);
            values.add(new Pair<>(mensal.getString("mes"),
                    new BigDecimal(mensal.getDouble("total"))));
        }

        final ValorAdapter adapter = new ValorAdapter(this, values, true);
        mBarChart = findViewById(R.id.chart_summary);
        mBarChart.getDescription().setEnabled(false);
        mBarChart.getLegend().setEnabled(false);
        mBarChart.getAxisRight().setEnabled(false);
        // Granularity 1 keeps axis labels on whole x values, which match the indices
        // IndexAxisValueFormatter looks up.
        mBarChart.getXAxis().setGranularity(1f);
        mBarChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        setLineData(adapter);

        final LinearLayout valueContainer = findViewById(R.id.ll_sumary_values);
        valueContainer.removeAllViews();

        adapter.addAllViews(valueContainer);
    }

    private void setPieData(@NonNull PieChart pieChart, @NonNull ValorAdapter adapter) {
        final ArrayList<PieEntry> values = new ArrayList<>();

        // The adapter rows and the pie slices share this palette. With more than six items the
        // chart cycles through the colors by index.
        adapter.setColors(new int[]{
                ContextCompat.getColor(getApplicationContext(), R.color.soft_violet),
                ContextCompat.getColor(getApplicationContext(), R.color.soft_green),
                ContextCompat.getColor(getApplicationContext(), R.color.orange),
                ContextCompat.getColor(getApplicationContext(), R.color.dark_gray),
                ContextCompat.getColor(getApplicationContext(), R.color.soft_blue),
                ContextCompat.getColor(getApplicationContext(), R.color.neg_value),
        });

        for (int i = 0; i < adapter.getCount(); i++) {
            final Pair<String, BigDecimal> value = adapter.getItem(i);
            if (value != null) {
                // floatValue loses precision for large totals. A negative value is flipped for the
                // slice, so -30 draws as 30, while the adapter keeps the signed value for its row.
                float amount = value.second.floatValue();
                if (amount < 0)
                    amount = -amount;

                // The adapter index is stored as the entry's data object. Null items are skipped,
                // so those indices can have gaps.
                values.add(new PieEntry(amount, i));
            }
        }

        PieDataSet dataSet = new PieDataSet(values, "");
        dataSet.setSliceSpace(2f);
        dataSet.setSelectionShift(5f);
        dataSet.setDrawValues(false);
        dataSet.setColors(adapter.getColors());

        final PieData data = new PieData(dataSet);
        data.setDrawValues(false);

        pieChart.setData(data);

        // undo all highlights
        pieChart.highlightValues(null);

        pieChart.invalidate();
    }

    /**
     * Feeds the bar chart in reverse adapter order, so the last "mensal" item is the leftmost bar.
     */
    private void setLineData(@NonNull ValorAdapter adapter) {
        final ArrayList<BarEntry> values = new ArrayList<>();
        final ArrayList<String> labels = new ArrayList<>();

        // These colors go to the adapter rows, in a different order from the colors given to the
        // bar dataset below.
        int[] colors = new int[]{
                ContextCompat.getColor(getApplicationContext(), R.color.soft_blue),
                ContextCompat.getColor(getApplicationContext(), R.color.soft_green),
                ContextCompat.getColor(getApplicationContext(), R.color.orange),
                ContextCompat.getColor(getApplicationContext(), R.color.dark_gray),
        };

        // With 3 items: i=2 gives x=0, i=1 gives x=1, i=0 gives x=2, so the x values always run 0
        // to count-1 from left to right.
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            final Pair<String, BigDecimal> value = adapter.getItem(i);
            if (value != null) {
                float amount = value.second.floatValue();
                if (amount < 0)
                    amount = -amount;

                values.add(new BarEntry(adapter.getCount() - i - 1, amount));
                // Labels are added in the same order as the entries, so label k names the bar at
                // x=k.
                labels.add(value.first);
            }
        }

        mBarChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(labels));
        adapter.setColors(colors);

        // On later loads only the existing dataset's values are replaced; its colors and draw
        // settings from the first load are kept, and the chart is told its data changed.
        if (mBarChart.getData() != null && mBarChart.getData().getDataSetCount() > 0) {
            final BarDataSet set = (BarDataSet) mBarChart.getData().getDataSetByIndex(0);
            set.setValues(values);

            mBarChart.getData().notifyDataChanged();
            mBarChart.notifyDataSetChanged();
        } else {
            // First load: build the dataset and attach it to the chart.
            BarDataSet dataSet = new BarDataSet(values, "");
            dataSet.setDrawValues(false);
            dataSet.setColors(
                    ContextCompat.getColor(getApplicationContext(), R.color.dark_gray),
                    ContextCompat.getColor(getApplicationContext(), R.color.orange),
                    ContextCompat.getColor(getApplicationContext(), R.color.soft_green),
                    ContextCompat.getColor(getApplicationContext(), R.color.soft_blue));

            final BarData data = new BarData(dataSet);
            data.setDrawValues(false);
            mBarChart.setData(data);

            // undo all highlights
            mBarChart.highlightValues(null);

            mBarChart.invalidate();
        }
    }

    @Override
    public void onRequestSuccess(AsyncRequest caller, JSONObject object) {
        request = null;

        if ("/app/relatorio/resumo".equals(caller.getTag())) {
            fillData(object);
        }

        if ("/app/relatorio/faturamento".equals(caller.getTag())) {
            fillAmountData(object);
        }
    }

    @Override
    public void onRequestError(AsyncRequest caller, String errorMessage) {
        request = null;

        setLoading(false);

        Log.d("GrandChef", "Dashboard: Falha ao solicitar dados");
        Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestRestore(AsyncRequest caller) {
        request = caller;
        Log.d("GrandChef", "Restaurou o request");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_next_billing:
                if (mes < 0) {
                    mes++;
                    loadAmount();
                }
                break;
            case R.id.ib_prev_billing:
                mes--;
                loadAmount();
                break;
        }
    }
}
