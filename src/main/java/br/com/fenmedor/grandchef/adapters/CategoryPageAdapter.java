/*
 * Builds one ProductListFragment page per category and titles each tab with the category
 * description; all pages share the same Local. The page count follows the size of the list.
 */
package br.com.fenmedor.grandchef.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import br.com.fenmedor.grandchef.classes.Local;
import br.com.fenmedor.grandchef.classes.ex.CategoriaEx;
import br.com.fenmedor.grandchef.fragments.ProductListFragment;

import java.util.List;

public class CategoryPageAdapter extends FragmentPagerAdapter {
    private List<CategoriaEx> categorias;
    private Local local;

    public CategoryPageAdapter(FragmentManager fm, List<CategoriaEx> categorias, Local local) {
        super(fm);
        this.categorias = categorias;
        this.local = local;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment exists yet for the position, so a
        // page keeps its fragment once it is created.
        return ProductListFragment.newInstance(categorias.get(position), local);
    }

    @Override
    public int getCount() {
        return categorias.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return categorias.get(position).getDescricao();
    }
}
