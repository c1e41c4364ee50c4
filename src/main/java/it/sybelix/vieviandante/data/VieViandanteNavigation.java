/*
 * Supplies the skeleton's NavigationHelper with this app's subclasses of four skeleton fragments.
 * Every getter builds a fresh instance on each call, so no fragment is shared between calls.
 */
package it.sybelix.vieviandante.data;

import it.drabevan.sybelix.chskel.data.NavigationHelper;
import it.drabevan.sybelix.chskel.fragments.HomeFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.PointListFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.localnet.LocalNetDetailFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.localnet.LocalNetListFragmentSkel;
import it.sybelix.vieviandante.fragments.HomeFragment;
import it.sybelix.vieviandante.fragments.LocalNetDetailFragment;
import it.sybelix.vieviandante.fragments.LocalNetListFragment;
import it.sybelix.vieviandante.fragments.PointListFragment;

/**
 * Navigation of the app: its own home, point list and local network screens.
 */
public class VieViandanteNavigation extends NavigationHelper {

    @Override
    public HomeFragmentSkel getHomeFragment() {
        return new HomeFragment();
    }

    @Override
    protected PointListFragmentSkel getPointListFragment() {
        return new PointListFragment();
    }

    @Override
    public LocalNetListFragmentSkel getLocalNetListFragment() {
        return new LocalNetListFragment();
    }

    @Override
    public LocalNetDetailFragmentSkel getLocalNetDetailFragment() {
        return new LocalNetDetailFragment();
    }
}
