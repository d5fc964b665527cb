/*
 * Wraps a ProdutoEx as a search suggestion for the floating search view, with a flag marking it as
 * a history entry. It crosses a Parcel as the serialized product followed by the flag as an int,
 * and the Parcel constructor reads them back in that same order.
 */
package br.com.fenmedor.grandchef.suggestion;

import android.os.Parcel;
import android.os.Parcelable;

import br.com.fenmedor.grandchef.classes.ex.ProdutoEx;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

public class ProdutoSuggestion implements SearchSuggestion {
	private ProdutoEx produto;
	private boolean history;

	public ProdutoSuggestion(ProdutoEx produto) {
		this.produto = produto;
		setHistory(false);
	}

	public static final Parcelable.Creator<ProdutoSuggestion> CREATOR = new Parcelable.Creator<ProdutoSuggestion>() {
		@Override
		public ProdutoSuggestion createFromParcel(Parcel in) {
			return new ProdutoSuggestion(in);
		}

		@Override
		public ProdutoSuggestion[] newArray(int size) {
			return new ProdutoSuggestion[size];
		}
	};

	@Override
	public String getBody() {
		return null;
	}

	public ProdutoEx getProduto() {
		return this.produto;
	}

	public void setHistory(boolean history) {
		this.history = history;
	}

	public boolean isHistory() {
		return this.history;
	}

	public ProdutoSuggestion(Parcel source) {
		produto = (ProdutoEx) source.readSerializable();
		// Any nonzero int reads back as true; writeToParcel only ever writes 1 or 0.
		setHistory(source.readInt() != 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(produto);
		dest.writeInt(isHistory() ? 1 : 0);
	}
}
