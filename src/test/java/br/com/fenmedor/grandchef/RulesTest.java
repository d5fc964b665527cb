/*
 * Robolectric checks of the model, formatting, parsing and storage rules the job tests depend on,
 * each test building its own inputs. The one database test writes through DatabaseHelper on the
 * Robolectric application and reads the result back through the DAOs.
 */
package br.com.fenmedor.grandchef;

import android.content.Intent;
import android.widget.EditText;

import br.com.fenmedor.grandchef.classes.Formacao;
import br.com.fenmedor.grandchef.classes.Local;
import br.com.fenmedor.grandchef.classes.Mesa;
import br.com.fenmedor.grandchef.classes.ex.ComposicaoEx;
import br.com.fenmedor.grandchef.classes.ex.PacoteEx;
import br.com.fenmedor.grandchef.classes.ex.ProdutoEx;
import br.com.fenmedor.grandchef.classes.ex.ProdutoPedidoEx;
import br.com.fenmedor.grandchef.classes.util.PacoteMontado;
import br.com.fenmedor.grandchef.dao.FormacaoDAO;
import br.com.fenmedor.grandchef.dao.ex.FormacaoDAOEx;
import br.com.fenmedor.grandchef.dao.ex.ProdutoPedidoDAOEx;
import br.com.fenmedor.grandchef.db.DatabaseHelper;
import br.com.fenmedor.grandchef.util.Device;
import br.com.fenmedor.grandchef.util.FileHelper;
import br.com.fenmedor.grandchef.util.Mask;
import br.com.fenmedor.grandchef.util.Rational;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void estadoNamesConvertBothWays() {
        // Every estado from LIVRE to FECHAMENTO must survive a round trip through its name.
        for (int estado = Local.ESTADO_LIVRE; estado <= Local.ESTADO_FECHAMENTO; estado++) {
            assertEquals(estado, Local.estadoFromString(Local.estadoToString(estado)));
        }
        assertEquals("ocupado", Local.estadoToString(2));
        assertThrows(RuntimeException.class, () -> Local.estadoFromString("aberto"));
        // A name or number outside the known set throws instead of mapping to a default.
        assertThrows(RuntimeException.class, () -> Local.estadoToString(4));
    }

    @Test
    public void masksFormatWhileTypingAndUnmask() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.addTextChangedListener(Mask.insert("(##) ####-#####", field));
        // The letter is dropped and the digits fill the # slots, with the literals inserted as the
        // text grows.
        field.setText("11a2345");
        assertEquals("(11) 2345", field.getText().toString());
        // Digits beyond the mask's eleven # slots are cut off, so of the fifteen typed only the
        // first eleven remain.
        field.setText("112345678901234");
        assertEquals("(11) 2345-67890", field.getText().toString());
        assertEquals("1123456789", Mask.unmask("(11) 2345-6789"));
        assertEquals("(11) 2345-6789", Mask.phone("1123456789"));
        // null formats to an empty string instead of throwing.
        assertEquals("", Mask.phone(null));
    }

    @Test
    public void fractionsAndContentsAreWritten() {
        assertEquals("1/3", new Rational(1, 3).toString());
        // A denominator of 1 prints as a whole number.
        assertEquals("2", new Rational(2, 1).toString());
        assertEquals("1/2 L", Rational.contentToString(0.5, 1, "L"));
        // A count of 3 with a content of 0.35 is written as count times content; a decimal
        // quantity with content 1 gets two decimals; a null unit leaves the bare number.
        assertEquals("3 x 0,35 L", Rational.contentToString(3, 0.35, "L"));
        assertEquals("1,50 UN", Rational.contentToString(1.5, 1, "UN"));
        assertEquals("2", Rational.contentToString(2, 1, null));
    }

    /** The quantity of a divisible product steps through fractions and back. */
    @Test
    public void quantityStepsThroughFractions() throws Exception {
        ProdutoEx suco = new ProdutoEx(new org.json.JSONObject("{\"id\":2,\"descricao\":\"Suco\",\"detalhes\":null,"
                + "\"precovenda\":\"8.00\",\"tipo\":\"Produto\",\"divisivel\":\"Y\",\"dataatualizacao\":\"2026-01-01 08:00:00\","
                + "\"conteudo\":1,\"estoque\":1,\"unidade\":\"L\",\"imagemurl\":null}"));
        Mesa mesa = new Mesa();
        mesa.setID(1);
        mesa.setNome("Mesa 1");
        ProductActivity product = Robolectric.buildActivity(ProductActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ProductActivity.class).putExtra("Local", mesa).putExtra("Produto", suco)).setup().get();
        EditText quantity = product.findViewById(R.id.et_quantity);
        // Below 1 the minus button steps through the fractions 1/2 and then 1/3, and plus climbs
        // back to 1/2.
        product.findViewById(R.id.ib_minus).performClick();
        assertEquals("1/2", quantity.getText().toString());
        product.findViewById(R.id.ib_minus).performClick();
        assertEquals("1/3", quantity.getText().toString());
        product.findViewById(R.id.ib_plus).performClick();
        assertEquals("1/2", quantity.getText().toString());
        // Half of the 8.00 price gives R$ 4,00.
        assertEquals("R$ 4,00", ((android.widget.TextView) product.findViewById(R.id.tv_total)).getText().toString());
        quantity.setText("1.5");
        // From a typed decimal, plus gives 1.55, and 1.55 × 8.00 = 12,40.
        product.findViewById(R.id.ib_plus).performClick();
        assertEquals("1.55", quantity.getText().toString());
        assertEquals("R$ 12,40", ((android.widget.TextView) product.findViewById(R.id.tv_total)).getText().toString());
    }

    /** The package total asked for after a change of the assembly counts that change. */
    @Test
    public void packageTotalFollowsChanges() {
        PacoteMontado montado = new PacoteMontado();
        assertEquals(0, montado.getPacoteTotal().doubleValue(), 0);
        ComposicaoEx bacon = new ComposicaoEx();
        bacon.setTipo(ComposicaoEx.TIPO_ADICIONAL);
        bacon.setValor(new BigDecimal("3.00"));
        // Restoring an adicional of 3.00 moves the total from 0 to 3, so the total reflects
        // changes made after it was first read.
        montado.restoreComposicao(new PacoteEx(), bacon);
        assertEquals(3, montado.getPacoteTotal().doubleValue(), 0);
    }

    @Test
    public void scriptsSplitIntoStatements() throws Exception {
        // Semicolons inside line and block comments do not split, spaces before a semicolon are
        // trimmed and empty statements are dropped, which leaves two statements.
        String script = "-- comentário; com ponto e vírgula\nCREATE TABLE A (ID INTEGER);\n\n/* bloco; */ INSERT INTO A VALUES (1) ;\n;  \n";
        assertArrayEquals(new String[]{"CREATE TABLE A (ID INTEGER)", "INSERT INTO A VALUES (1)"},
                FileHelper.parseSqlFile(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void deviceCheckRefusesWhatIsNotThisDevicesValidation() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Empty, null and a value that is not this device's validation must all be refused.
        assertFalse(Device.validate("", context));
        assertFalse(Device.validate(null, context));
        assertFalse(Device.validate("4f53cda18c2baa0c0354bb5f9a3ecbe5ed12ab4d8e11ba873c2f11161202b945", context));
    }

    /**
     * Builds a table-7 line with fixed prices and dates; a null parent makes a header and a parent
     * id makes a child.
     */
    private static ProdutoPedidoEx line(Integer parent, String tipo) {
        ProdutoPedidoEx line = new ProdutoPedidoEx();
        line.setTipo("Mesa");
        line.setMesaID(7);
        line.setProdutoPedidoID(parent);
        line.setProdutoID(5);
        line.setProdutoTipo(tipo);
        line.setPreco(new BigDecimal("10.00"));
        line.setPrecoVenda(new BigDecimal("10.00"));
        line.setQuantidade(1);
        line.setProdutoDataAtualizacao(new Date());
        line.setDataHora(new Date());
        return line;
    }

    /** The schema counts a package as one item, and deleting it takes its child lines and their formations. */
    @Test
    public void deletingAPackageLineRemovesItsChildrenAndFormations() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        ProdutoPedidoDAOEx lines = new ProdutoPedidoDAOEx(helper);
        ProdutoPedidoEx header = line(null, "Pacote");
        lines.insert(header);
        // The child takes header.getID() read after the insert, so the test relies on insert
        // giving the header its id.
        ProdutoPedidoEx child = line(header.getID(), "Produto");
        lines.insert(child);
        Formacao formacao = new Formacao();
        formacao.setProdutoPedidoID(child.getID());
        formacao.setTipo("Pacote");
        formacao.setPacoteID(3);
        formacao.setQuantidade(1);
        new FormacaoDAO(helper).insert(formacao);
        // The badge counts the package once, while getAll still returns both the header and the
        // child.
        assertEquals(1, lines.getBadgeCount("Mesa", 7, 0));
        assertEquals(2, lines.getAll("Mesa", 7, 0).size());

        // Deleting the header cascades to the child line and to the child's formation.
        lines.delete(header);
        assertEquals(0, lines.getAll("Mesa", 7, 0).size());
        assertEquals(0, new FormacaoDAOEx(helper).getAll(child.getID()).size());
    }
}
