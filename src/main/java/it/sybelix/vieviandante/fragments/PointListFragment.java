/*
 * Uses the point list of PointListFragmentSkel unchanged, adding nothing.
 */
package it.sybelix.vieviandante.fragments;

import it.drabevan.sybelix.chskel.fragments.PointListFragmentSkel;

public class PointListFragment extends PointListFragmentSkel {
}
