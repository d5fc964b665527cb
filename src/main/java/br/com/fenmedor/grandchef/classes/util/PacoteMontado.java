/*
 * Keeps the state of a package being put together: the packages chosen in each group, plus, per
 * package ID, the compositions that differ from the default. `selectedPackages` is matched to
 * `groupList` by index, so a group must be added with `addGrupo` before any index-based call uses
 * it. Every mutator resets the cached `subTotal`; `getTotal` recomputes it and also sets
 * `pkgSubTotal`, which `getPacoteTotal` reads. `getProdutosPedidos`, `getFormacoes`,
 * `getDescricao` and `getDetalhes` turn the current selection into order items, formation records
 * and text.
 */
package br.com.fenmedor.grandchef.classes.util;

import android.util.Pair;

import br.com.fenmedor.grandchef.classes.Formacao;
import br.com.fenmedor.grandchef.classes.Produto;
import br.com.fenmedor.grandchef.classes.ex.ComposicaoEx;
import br.com.fenmedor.grandchef.classes.ex.GrupoEx;
import br.com.fenmedor.grandchef.classes.ex.PacoteEx;
import br.com.fenmedor.grandchef.classes.ex.ProdutoPedidoEx;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PacoteMontado implements Serializable
{
	/**
	 * Entry i holds the packages chosen for group i; `addGrupo` and `clearGroups` keep this list
	 * the same length as `groupList`.
	 */
	private List<List<PacoteEx>> selectedPackages;
	// Per package ID: removed standard compositions and selected "Adicional" ones
	private Map<Integer, List<ComposicaoEx>> compostosRemovidos;
	private List<GrupoEx> groupList;
	/**
	 * Cached result of `getTotal`; null means it is stale and must be recomputed.
	 */
	private BigDecimal subTotal;
	/**
	 * Part of the total that comes from groups holding a package with a `PropriedadeID`, plus the
	 * compositions counted once outside any group. It is only written by `getTotal`.
	 */
	private BigDecimal pkgSubTotal;

	public PacoteMontado()
	{
		selectedPackages = new ArrayList<>();
		compostosRemovidos = new HashMap<>();
		groupList = new ArrayList<>();
	}

	/**
	 * When nothing is recorded, a new empty list is returned; anything added to it is not stored
	 * in the map.
	 */
	public List<ComposicaoEx> getComposicoesRemovidas(PacoteEx pacote)
	{
		List<ComposicaoEx> c = compostosRemovidos.get(pacote.getID());
		return c == null ? new ArrayList<ComposicaoEx>() : c;
	}

	public void removeComposicao(PacoteEx pacote, ComposicaoEx composicao)
	{
		List<ComposicaoEx> r = compostosRemovidos.get(pacote.getID());

		// For "Adicional" items, being in the list means they are chosen, so removing one drops it
		// from the list. For standard items, being listed means they were taken out, so removing
		// one adds it.
		if (composicao.getTipo().equals("Adicional"))
		{
			if (r == null)
				return;

			r.remove(composicao);

			// Empty lists are dropped so the map only holds packages with changes; a missing entry
			// counts as zero in `getComposicaoTotalPeloPacoteId`.
			if (r.isEmpty())
				compostosRemovidos.remove(pacote.getID());
		}
		else
		{
			if (r == null)
			{
				r = new ArrayList<>();
				compostosRemovidos.put(pacote.getID(), r);
			}

			r.add(composicao);
		}

		subTotal = null;
	}

	public void restoreComposicao(PacoteEx pacote, ComposicaoEx composicao)
	{
		List<ComposicaoEx> r = compostosRemovidos.get(pacote.getID());

		// Restoring a standard composition that was never removed does nothing. Past this check,
		// `r` is non-null on the standard branch.
		if (r == null && !composicao.getTipo().equals("Adicional"))
			return;

		if (composicao.getTipo().equals("Adicional"))
		{
			if (r == null)
			{
				r = new ArrayList<>();
				compostosRemovidos.put(pacote.getID(), r);
			}

			r.add(composicao);
		}
		else
		{
			r.remove(composicao);

			if (r.isEmpty())
				compostosRemovidos.remove(pacote.getID());
		}

		subTotal = null;
	}

	public void clearComposicao(PacoteEx pacote)
	{
		compostosRemovidos.remove(pacote.getID());
		subTotal = null;
	}

	/**
	 * Throws `IndexOutOfBoundsException` if no group was added at `groupIndex`.
	 */
	public List<PacoteEx> getSelectedPackages(int groupIndex)
	{
		return selectedPackages.get(groupIndex);
	}

	public void selectPackage(PacoteEx pacote, int groupIndex)
	{
		selectPackage(pacote, groupIndex, 1, "");
	}

	/**
	 * Matches by ID rather than `equals`. When the ID is already present, the stored instance is
	 * updated along with the passed one. With duplicate IDs, the last match is updated.
	 */
	public void selectPackage(PacoteEx pacote, int groupIndex, int quantity, String comments)
	{
		List<PacoteEx> holder = selectedPackages.get(groupIndex);
		int index = -1;

		for (int i = 0; i < holder.size(); i++)
		{
			if (holder.get(i).getID() == pacote.getID())
				index = i;
		}

		pacote.setQuantidade(quantity);
		pacote.setObservacao(comments);

		if (index > -1)
		{
			holder.get(index).setQuantidade(quantity);
			holder.get(index).setObservacao(comments);
		}
		else
			holder.add(pacote);

		subTotal = null;
	}

	public void unselectPackage(PacoteEx pacote, int groupIndex)
	{
		unselectPackage(pacote, groupIndex, 0, "");
	}

	/**
	 * A quantity of 0 removes the package entirely. Any other quantity only updates the passed
	 * instance, not a stored instance with the same ID as `selectPackage` does.
	 */
	public void unselectPackage(PacoteEx pacote, int groupIndex, int quantity, String comments)
	{
		List<PacoteEx> holder = selectedPackages.get(groupIndex);

		if (quantity == 0)
		{
			// Dependent groups are cleared first, while `groupIndex` still refers to this group.
			packageRemoved(groupIndex);

			pacote.setQuantidade(0);
			pacote.setObservacao("");

			// `List.remove(Object)` matches by `equals`, not by ID as `selectPackage` does.
			holder.remove(pacote);

			clearComposicao(pacote);
		}
		else
		{
			pacote.setQuantidade(quantity);
			pacote.setObservacao(comments);

			subTotal = null;
		}
	}

	public List<GrupoEx> getGrupos()
	{
		return groupList;
	}

	/**
	 * Duplicate groups (by `equals`) are ignored, so no extra selection list is created.
	 */
	public void addGrupo(GrupoEx grupo)
	{
		if (groupList.indexOf(grupo) < 0)
		{
			groupList.add(grupo);
			selectedPackages.add(new ArrayList<PacoteEx>());
		}
	}

	public void clearGroups()
	{
		groupList.clear();
		selectedPackages.clear();
		subTotal = null;
	}

	/**
	 * Only groups after `groupIndex` are checked, so a group must come after the group it is
	 * associated with. For example, with A at 0, B at 1 associated with A, and C at 2 associated
	 * with B: removing from A recurses into B, clears C, then clears B.
	 */
	private void packageRemoved(int groupIndex)
	{
		GrupoEx grupo = groupList.get(groupIndex);

		for (int i = groupIndex + 1; i < groupList.size(); i++)
		{
			GrupoEx g = groupList.get(i);

			if (g.getGrupoAssociadoID() != null && grupo.getID() == g.getGrupoAssociadoID())
			{
				List<PacoteEx> holder = selectedPackages.get(i);

				packageRemoved(i);

				holder.clear();
			}
		}
	}

	/**
	 * Chosen means an "Adicional" that is listed, or a standard item that is not listed.
	 */
	public boolean isComposicaoSelecionada(PacoteEx pacote, ComposicaoEx composicao)
	{
		List<ComposicaoEx> removidas = getComposicoesRemovidas(pacote);
		int index = removidas.indexOf(composicao);

		return (index >= 0 && composicao.getTipo().equals("Adicional")) || (index < 0 && !composicao.getTipo().equals("Adicional"));
	}

	/**
	 * Signed sum scaled by the package quantity. Example: quantity 2, an added extra of 3.00 and a
	 * removed item of 1.00 give 2·3 − 2·1 = 4.
	 */
	private double getComposicaoTotalPeloPacoteId(PacoteEx pacote)
	{
		List<ComposicaoEx> remocoes = compostosRemovidos.get(pacote.getID());
		double total = 0;

		if (remocoes == null)
			return total;

		for (ComposicaoEx c : remocoes)
		{
			int mul = c.getTipo().equals("Adicional") ? 1 : -1;

			total += mul * c.getValor().doubleValue() * pacote.getQuantidade();
		}

		return total;
	}

	/**
	 * Builds one total per group according to its function and type, then adds the compositions
	 * recorded outside any group.
	 */
	public BigDecimal getTotal()
	{
		if (this.subTotal != null)
			return this.subTotal;

		double compoTotal;
		double grupoTotal;
		double funcTotal = 0;
		double pkgTotal;
		double minMaxTotal;
		double detailsTotal = 0;

		for (int i = 0; i < groupList.size(); i++)
		{
			GrupoEx grupo = groupList.get(i);
			List<PacoteEx> selected = getSelectedPackages(i);

			boolean isComposite = false;
			minMaxTotal = 0;
			compoTotal = 0;
			grupoTotal = 0;
			pkgTotal = 0;

			for (int j = 0; j < selected.size(); j++)
			{
				boolean setValue = false;
				PacoteEx pacote = selected.get(j);

				if (pacote.getPropriedadeID() != null)
					isComposite = true;

				pkgTotal += pacote.getQuantidade();
				compoTotal += getComposicaoTotalPeloPacoteId(pacote);

				double tt = pacote.getTotal().doubleValue();
				// "Maximo" and "Minimo" keep the extreme unit price. Any other function sums unit
				// prices here, but "Soma" and "Media" then ignore that sum.
				switch (grupo.getFuncao())
				{

				case "Maximo":
					setValue = (j == 0 || tt > minMaxTotal);
					break;

				case "Minimo":
					setValue = (j == 0 || tt < minMaxTotal);
					break;

				default:
					minMaxTotal += tt;
					break;
				}

				if (setValue)
					minMaxTotal = tt;

				grupoTotal += tt * pacote.getQuantidade();
			}

			// `grupoTotal` is the sum of price × quantity. For "Fracionado", dividing by total
			// quantity gives a weighted average. Example: halves at 40 and 50, quantity 1 each,
			// give 90 / 2 = 45.
			if (grupo.getFuncao().equals("Soma") || grupo.getFuncao().equals("Media"))
			{
				if (grupo.getTipo().equals("Fracionado") && pkgTotal > 0)
				{
					grupoTotal /= pkgTotal;
					compoTotal /= pkgTotal;
				}
			}
			else if (grupo.getTipo().equals("Inteiro"))
			{
				// The extreme price is charged for every unit. Example: prices 40 and 50, quantity
				// 1 each, with "Maximo" give 50 × 2 = 100.
				grupoTotal = minMaxTotal * pkgTotal;
			}
			else
			{
				// Fractional max/min groups charge the extreme price once, with composition costs
				// averaged over the quantity.
				if (pkgTotal > 0)
				{
					compoTotal /= pkgTotal;
				}

				grupoTotal = minMaxTotal;
			}

			// `minMaxTotal` is reused to hold the group's final total.
			minMaxTotal = grupoTotal + compoTotal;

			funcTotal += minMaxTotal;

			if (isComposite)
				detailsTotal += minMaxTotal;
		}

		// A fresh `PacoteEx` with quantity 1 adds, once, the composition changes stored under that
		// object's ID.
		PacoteEx pacoteFake = new PacoteEx();
		pacoteFake.setQuantidade(1);
		compoTotal = getComposicaoTotalPeloPacoteId(pacoteFake);

		// `new BigDecimal(double)` keeps the exact binary value of the double sum.
		subTotal = new BigDecimal(funcTotal + compoTotal);
		pkgSubTotal = new BigDecimal(detailsTotal + compoTotal);

		return subTotal;
	}

	/**
	 * Appends abbreviations of the selected packages. Within each group it stops at the first
	 * package that has a `ProdutoID`.
	 */
	public String getDescricao(Produto produto)
	{
		String extra = "";

		for (int i = 0; i < groupList.size(); i++)
		{
			List<PacoteEx> pacotes = getSelectedPackages(i);

			for (int j = 0; j < pacotes.size(); j++)
			{
				PacoteEx pacote = pacotes.get(j);

				if (pacote.getProdutoID() != null)
					break;

				extra += " " + pacote.getAbreviacao();
			}
		}

		return produto.getDescricao() + extra;
	}

	public BigDecimal getPacoteTotal()
	{
		// pkgSubTotal is only set as a side effect of getTotal, so it is computed again whenever a
		// mutator has reset subTotal.
		if (subTotal == null)
			getTotal();

		return pkgSubTotal;
	}

	/**
	 * A package with ID 0 yields one "Pacote" record per selected package, stopping at the first
	 * one with a product in each group, each with the passed package's quantity. Any other ID
	 * yields one record. Every recorded composition change then adds a "Composicao" record with
	 * quantity 1.
	 */
	public List<Formacao> getFormacoes(PacoteEx pacote, int id)
	{
		List<Formacao> formacoes = new ArrayList<>();
		List<ComposicaoEx> removidas = getComposicoesRemovidas(pacote);

		if (pacote.getID() == 0)
		{
			for (int i = 0; i < groupList.size(); i++)
			{
				List<PacoteEx> r = getSelectedPackages(i);

				for (int j = 0; j < r.size(); j++)
				{
					PacoteEx obj = r.get(j);

					if (obj.getProdutoID() != null)
						break;

					Formacao fm = new Formacao();

					fm.setProdutoPedidoID(id);
					fm.setTipo("Pacote");
					fm.setPacoteID(obj.getID());
					fm.setQuantidade(pacote.getQuantidade());

					formacoes.add(fm);
				}
			}
		}
		else
		{
			Formacao fm = new Formacao();

			fm.setProdutoPedidoID(id);
			fm.setTipo("Pacote");
			fm.setPacoteID(pacote.getID());
			fm.setQuantidade(pacote.getQuantidade());

			formacoes.add(fm);
		}

		for (ComposicaoEx c : removidas)
		{
			Formacao fm = new Formacao();

			fm.setProdutoPedidoID(id);
			fm.setTipo("Composicao");
			fm.setComposicaoID(c.getID());
			fm.setQuantidade(1);

			formacoes.add(fm);
		}

		return formacoes;
	}

	/**
	 * Produces one derived order item per selected package. Groups that contain a package with a
	 * `PropriedadeID` produce none.
	 */
	public List<Pair<PacoteEx, ProdutoPedidoEx>> getProdutosPedidos(ProdutoPedidoEx pedido)
	{
		List<Pair<PacoteEx, ProdutoPedidoEx>> resultado;

		resultado = new ArrayList<>();

		for (int i = 0; i < groupList.size(); i++)
		{
			GrupoEx grupo = groupList.get(i);

			List<PacoteEx> lp = getSelectedPackages(i);
			boolean isComposto;
			double minMaxTotal;
			int qtd;

			minMaxTotal = 0;
			isComposto = false;
			qtd = 0;

			for (int j = 0; j < lp.size(); j++)
			{
				boolean setValue = false;
				PacoteEx pacote = lp.get(j);

				// The first composite package ends the scan; that group is then skipped entirely.
				if (pacote.getPropriedadeID() != null)
				{
					isComposto = true;
					break;
				}

				qtd += pacote.getQuantidade();
				double tt = pacote.getTotal().doubleValue();

				switch (grupo.getFuncao())
				{

				case "Maximo":
					setValue = (j == 0 || tt > minMaxTotal);
					break;

				case "Minimo":
					setValue = (j == 0 || tt < minMaxTotal);
					break;
				}

				if (setValue)
					minMaxTotal = tt;
			}

			if (!isComposto)
			{
				for (int j = 0; j < lp.size(); j++)
				{
					PacoteEx p = lp.get(j);
					double preco;

					// With "Soma" or "Media", each item keeps its own price; otherwise every item
					// is priced at the group's extreme.
					if (grupo.getFuncao().equals("Soma") || grupo.getFuncao().equals("Media"))
						preco = p.getTotal().doubleValue();
					else
						preco = minMaxTotal;

					double detalhes = getComposicaoTotalPeloPacoteId(p);
					// Divides the quantity-scaled composition total back to a per-unit extra.
					double extraCost = detalhes / p.getQuantidade();
					double quant = pedido.getQuantidade() * p.getQuantidade();

					// Fractional groups split the order quantity. Example: order quantity 1 and
					// two halves of quantity 1 each give 1 × 1 / 2 = 0.5 per item.
					if (grupo.getTipo().equals("Fracionado"))
						quant /= qtd;

					ProdutoPedidoEx novoProdutoPedido = new ProdutoPedidoEx();

					novoProdutoPedido.setTipo(pedido.getTipo());
					novoProdutoPedido.setMesaID(pedido.getMesaID());
					novoProdutoPedido.setComandaID(pedido.getComandaID());

					novoProdutoPedido.setProdutoID(p.getProdutoID());
					novoProdutoPedido.setProdutoPedidoID(pedido.getID());

					novoProdutoPedido.setProdutoDescricao(p.getDescricao());
					novoProdutoPedido.setProdutoTipo(p.getProdutoTipo());
					novoProdutoPedido.setProdutoConteudo(p.getProdutoConteudo());
					novoProdutoPedido.setUnidadeSigla(p.getUnidadeSigla());
					novoProdutoPedido.setDetalhes(getDetalhes(p));

					novoProdutoPedido.setQuantidade(quant);
					novoProdutoPedido.setPreco(new BigDecimal(preco + extraCost));
					novoProdutoPedido.setPrecoVenda(new BigDecimal(preco + extraCost));
					novoProdutoPedido.setProdutoDataAtualizacao(p.getDataAtualizacao());
					novoProdutoPedido.setImagemURL(p.getImagemURL());
					novoProdutoPedido.setDataHora(pedido.getDataHora());

					resultado.add(Pair.create(p, novoProdutoPedido));
				}
			}
		}

		return resultado;
	}

	/**
	 * Joins "Com"/"Sem" entries with commas in list order, preferring abbreviations, then appends
	 * the observation. With no changes, it returns the observation as is, which may be null.
	 */
	public String getDetalhes(PacoteEx pacote)
	{
		String detalhes = null;

		for (ComposicaoEx c : getComposicoesRemovidas(pacote))
		{
			String cdesc = c.getProdutoAbreviacao() != null ? c.getProdutoAbreviacao() : c.getProdutoDescricao();

			if (c.getTipo().equals("Adicional"))
			{
				if (detalhes == null)
					detalhes = "Com " + cdesc;
				else
					detalhes += ", Com " + cdesc;
			}
			else
			{
				if (detalhes == null)
					detalhes = "Sem " + cdesc;
				else
					detalhes += ", Sem " + cdesc;
			}
		}

		if (detalhes != null)
		{
			if (pacote.getObservacao() != null && !pacote.getObservacao().isEmpty())
				detalhes += ", " + pacote.getObservacao();
		}
		else
			detalhes = pacote.getObservacao();

		return detalhes;
	}

	/**
	 * Linear search by group ID; returns -1 when not found.
	 */
	public int getGrupoIndex(int groupId)
	{
		for (int i = 0; i < getGrupos().size(); i++)
		{
			if (groupList.get(i).getID() == groupId)
				return i;
		}

		return -1;
	}

	/**
	 * A maximum of 0 means the group has no upper limit.
	 */
	public boolean canAddMore(int index, int delta)
	{
		GrupoEx grupo = groupList.get(index);

		if (grupo.getQuantidadeMaxima() == 0)
			return true;

		return getSelectedQuantity(index) + delta <= grupo.getQuantidadeMaxima();
	}

	public boolean checkGroupMinimum(int index)
	{
		GrupoEx grupo = groupList.get(index);

		return getSelectedQuantity(index) >= grupo.getQuantidadeMinima();
	}

	/**
	 * "Inteiro" groups count units; other types count entries. Example: packages with quantities 2
	 * and 1 give 3 for "Inteiro" and 2 otherwise.
	 */
	public int getSelectedQuantity(int index)
	{
		List<PacoteEx> select = getSelectedPackages(index);
		GrupoEx grupo = groupList.get(index);

		int count = select.size();

		if (grupo.getTipo().equals("Inteiro"))
		{
			count = 0;
			for (PacoteEx obj : select)
			{
				count += obj.getQuantidade();
			}
		}

		return count;
	}
}
