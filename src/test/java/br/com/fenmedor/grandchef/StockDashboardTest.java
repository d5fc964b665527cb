/*
 * Robolectric tests of the stock entry screen and the sales dashboard, each opened with the
 * inherited tile helper from a login intent. type and text write and read a field by id, so the
 * steps read as the user's input and what the screen then shows. The stock test checks both the
 * screen and the stub server's recorded entries. The dashboard test seeds the server with orders
 * and a stock entry before opening the screen.
 */
package br.com.fenmedor.grandchef;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarEntry;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.time.YearMonth;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class StockDashboardTest extends AppTest {

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Job 15: a product found by the scanner, which the app declares, takes a stock entry; no
     * product and bad dates are refused.
     */
    @Test
    public void stockEntryFindsTheProductAndRefusesBadInput() throws Exception {
        // Inserting with no product is refused before any other field is checked.
        StockActivity stock = tile(loginBehindDeviceCheck("joao", "1234"), 2, StockActivity.class);
        stock.findViewById(R.id.btn_insert).performClick();
        assertEquals(stock.getString(R.string.invalid_product), ShadowToast.getTextOfLatestToast());

        stock.findViewById(R.id.ib_search).performClick();
        // With no code typed, search starts the scanner for a result.
        Intent scan = shadowOf(stock).getNextStartedActivityForResult().intent;
        ResolveInfo scanner = app.getPackageManager().resolveActivity(scan, 0);
        assertEquals(CaptureActivity.class.getName(), scanner.activityInfo.name);
        // Resolving the scan intent to CaptureActivity under this app's package name shows no
        // other app is needed; building it checks it starts without closing itself.
        assertEquals(app.getPackageName(), scanner.activityInfo.packageName);
        assertFalse(Robolectric.buildActivity(CaptureActivity.class, scan).setup().get().isFinishing());

        type(stock, R.id.et_product_code, "xyz");
        stock.findViewById(R.id.ib_search).performClick();
        // An unknown code is searched on the server and ends in the not-found toast, which arrives
        // asynchronously.
        await(() -> stock.getString(R.string.none_product_found).equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(stock).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "7894900011517"));
        await(() -> text(stock, R.id.tv_product).equals("Refrigerante Lata"));
        // The scanned barcode finds the product, and the code field is then replaced by "1", the
        // code a later search uses.
        assertEquals("1", text(stock, R.id.et_product_code));

        type(stock, R.id.et_quantity, "12");
        type(stock, R.id.et_price, "2.50");
        type(stock, R.id.et_made, "31022026");
        stock.findViewById(R.id.btn_insert).performClick();
        // The first manufacture value is refused with invalid_made before anything is sent.
        assertEquals(stock.getString(R.string.invalid_made), ShadowToast.getTextOfLatestToast());
        type(stock, R.id.et_made, "01122026");
        // The mask inserts slashes as the eight digits are typed.
        assertEquals("01/12/2026", text(stock, R.id.et_made));
        type(stock, R.id.et_expire, "3105");
        stock.findViewById(R.id.btn_insert).performClick();
        // A short expiry value is incomplete and refused with invalid_expire.
        assertEquals(stock.getString(R.string.invalid_expire), ShadowToast.getTextOfLatestToast());

        type(stock, R.id.et_expire, "31052027");
        stock.findViewById(R.id.btn_insert).performClick();
        await(() -> "Refrigerante Lata inserido no estoque".equals(ShadowToast.getTextOfLatestToast()));
        // The server records the entry's quantity, the last-product label updates and the quantity
        // field is cleared for the next entry.
        assertEquals(12.0, server.entries.get(0).getDouble("quantidade"), 0);
        assertEquals("Refrigerante Lata", text(stock, R.id.tv_last_product));
        assertEquals("", text(stock, R.id.et_quantity));
        // The server's stock for the product reads 60 after this entry of 12.
        assertEquals(60.0, post("/app/produto/procurar", "busca", "1", "estoque", "1")
                .getJSONArray("produtos").getJSONObject(0).getDouble("estoque"), 0);
    }

    /** Job 16: the dashboard shows the month's figures and charts; the previous month reloads the chart. */
    @Test
    public void dashboardShowsTheMonthAndBrowsesMonths() throws Exception {
        Intent login = loginBehindDeviceCheck("joao", "1234");
        // Two orders and a stock entry on the server give the figures the dashboard must show.
        post("/app/pedido/", "tipo", "mesa", "mesa", "1", "pedidos[0][produtoid]", "3", "pedidos[0][quantidade]", "2.0");
        post("/app/pedido/", "tipo", "comanda", "comanda", "2", "pedidos[0][produtoid]", "1", "pedidos[0][quantidade]", "1.0");
        post("/app/estoque/", "estoque[produtoid]", "1", "estoque[quantidade]", "10", "estoque[precocompra]", "2",
                "estoque[tipomovimento]", "Entrada");
        DashboardActivity dash = tile(login, 3, DashboardActivity.class);
        // The summary stays hidden until its data has arrived.
        await(() -> dash.findViewById(R.id.layout_summary).getVisibility() == View.VISIBLE);
        LinearLayout values = dash.findViewById(R.id.ll_values);
        assertEquals(3, values.getChildCount());
        assertEquals("R$ 41,00", ((TextView) values.getChildAt(0).findViewById(R.id.tv_value)).getText().toString());
        // The third value, R$ 20,00, matches the entry of 10 units bought at 2; the first, R$
        // 41,00, is the sales, split in the pie as 36 and 5.
        assertEquals("R$ 20,00", ((TextView) values.getChildAt(2).findViewById(R.id.tv_value)).getText().toString());
        PieChart sales = dash.findViewById(R.id.chartSales);
        assertEquals(36f, sales.getData().getDataSet().getValues().get(0).getValue(), 0);
        assertEquals(5f, sales.getData().getDataSet().getValues().get(1).getValue(), 0);

        BarChart chart = dash.findViewById(R.id.chart_summary);
        List<BarEntry> bars = chart.getData().getDataSetByIndex(0).getValues();
        // Four monthly bars, with the current month last at index 3 and labelled as two-digit
        // month and year.
        assertEquals(4, bars.size());
        assertEquals(41f, bars.get(3).getY(), 0);
        YearMonth now = YearMonth.now();
        assertEquals(String.format("%02d/%d", now.getMonthValue(), now.getYear()), chart.getXAxis().getFormattedValue(3));
        LinearLayout months = dash.findViewById(R.id.ll_sumary_values);
        assertEquals(4, months.getChildCount());
        // The month rows are listed newest first, so row r matches bar 3 - r in both label and
        // color.
        for (int row = 0; row < 4; row++) {
            View month = months.getChildAt(row);
            assertEquals(chart.getXAxis().getFormattedValue(3 - row), ((TextView) month.findViewById(R.id.tv_title)).getText().toString());
            assertEquals(chart.getData().getDataSetByIndex(0).getColor(3 - row),
                    ((ColorDrawable) month.findViewById(R.id.rl_color).getBackground()).getColor());
        }

        dash.findViewById(R.id.ib_prev_billing).performClick();
        YearMonth before = now.minusMonths(1);
        await(() -> chart.getXAxis().getFormattedValue(3).equals(String.format("%02d/%d", before.getMonthValue(), before.getYear())));
        // After stepping back a month the last bar is the previous month, which holds none of this
        // test's sales, so it reads 0.
        assertEquals(0f, chart.getData().getDataSetByIndex(0).getValues().get(3).getY(), 0);
    }
}
