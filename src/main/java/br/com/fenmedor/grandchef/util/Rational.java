package br.com.fenmedor.grandchef.util;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * A fraction written as "n/d", or "n" when the denominator is 1.
 */
public class Rational {
	private long numerator;
	private long denominator;

	public Rational(long numerator, long denominator) {
		this.numerator = numerator;
		this.denominator = denominator;
	}

	@Override
	public String toString() {
		if (denominator == 1) {
			return String.valueOf(numerator);
		}
		return numerator + "/" + denominator;
	}

	/**
	 * A quantity with the product's content and unit, e.g. 0.5 of 1 "L" gives "1/2 L" and 3 of
	 * 0.35 "L" gives "3 x 0,35 L". Quantities that are no unit fraction keep two decimals.
	 */
	public static String contentToString(double quantidade, double conteudo, String unidadeSigla) {
		String text;
		long inverse = Math.round(1 / quantidade);
		if (quantidade == Math.rint(quantidade)) {
			text = String.valueOf((long) quantidade);
		} else if (quantidade < 1 && Math.abs(quantidade * inverse - 1) < 1e-6) {
			text = new Rational(1, inverse).toString();
		} else {
			text = String.format(Locale.FRANCE, "%.2f", quantidade);
		}
		String unidade = unidadeSigla == null ? "" : " " + unidadeSigla;
		if (conteudo == 1) {
			return text + unidade;
		}
		String content = new BigDecimal(String.valueOf(conteudo)).stripTrailingZeros().toPlainString();
		return text + " x " + content.replace('.', ',') + unidade;
	}
}
