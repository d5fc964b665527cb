/*
 * Dialog showing a grid of IconOption choices with no title bar. The options are handed straight
 * to the instance by newInstance rather than through a Bundle, and the click listener is set
 * later. Both survive recreation only because the instance is retained. Picking an item closes the
 * dialog first and then passes the chosen option and its view to the listener, if one is set.
 */
package br.com.fenmedor.grandchef.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import br.com.fenmedor.grandchef.R;
import br.com.fenmedor.grandchef.adapters.IconAdapter;
import br.com.fenmedor.grandchef.classes.util.IconOption;
import br.com.fenmedor.grandchef.util.OrderOptionListener;

import java.util.List;

public class OptionDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener{

    private OrderOptionListener clickListener;
    private List<IconOption> options;

    public static OptionDialogFragment newInstance(List<IconOption> options) {
        OptionDialogFragment fragment = new OptionDialogFragment();
        // Retaining the instance keeps the plain fields options and clickListener alive across
        // configuration changes, since neither is saved to a Bundle.
        fragment.setRetainInstance(true);
        fragment.options = options;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Clearing the dismiss message on a retained dialog keeps view teardown during a
        // configuration change from running the fragment's dismiss handling, which would otherwise
        // remove the retained fragment.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_options, container, false);
        GridView options_grid = view.findViewById(R.id.grid_view);
        IconAdapter iconAdapter = new IconAdapter(getContext());
        iconAdapter.addAll(options);
        options_grid.setAdapter(iconAdapter);
        options_grid.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog is dismissed before the callback runs. With no listener set, a click only
        // closes it.
        this.dismiss();
        if (clickListener != null) {
            clickListener.onIconClick(view, (IconOption) parent.getAdapter().getItem(position));
            Log.i("OpDialog", "onItemClick: "+position);
        }
    }

    /**
     * Can be called at any time before a click. Because the instance is retained, the listener
     * outlives the host's recreation.
     */
    public void setClickListener(OrderOptionListener listener) {
        clickListener = listener;
    }
}
