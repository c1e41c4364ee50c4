package it.drabevan.android.midalib.helpers;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import it.drabevan.android.midalib.R;

public class FragmentHelpers {

    /**
     * Both fields are public and mutable; changing them affects every later call that uses the
     * defaults.
     */
    public static int ANI_TRANS = FragmentTransaction.TRANSIT_FRAGMENT_FADE;
    public static int FRAGMENT_PLACEHOLDER = R.id.fragmentPlaceholder;

    //region Mostrare fragment
    /**
     * Fa il swap del fragment dentro il Content con aggiunta al backstack inattiva
     *
     * @param toShow
     * @param cManager
     */
    public static void changeFragment(FragmentManager cManager, Fragment toShow) {
        changeFragment(cManager, FRAGMENT_PLACEHOLDER, toShow, false);
    }

    /**
     * Fa il swap del fragment dentro il Content con aggiunta al backstack attiva
     *
     * @param toShow
     * @param cManager
     */
    public static void changeFragmentWithBack(FragmentManager cManager, Fragment toShow) {
        changeFragment(cManager, FRAGMENT_PLACEHOLDER, toShow, true);
    }

    /**
     * Fa il swap del fragment dentro il contentcon aggiunta al backstack attiva o inattiva
     *
     * @param cManager
     * @param toShow
     * @param bckstck
     */
    public static void changeFragment(FragmentManager cManager, int Content, Fragment toShow, boolean bckstck) {
        FragmentTransaction tx = cManager.beginTransaction()
                .setTransition(ANI_TRANS)
                .replace(Content, toShow);
        if (bckstck) tx.addToBackStack(null);
        // commit() is asynchronous; the replacement is applied on a later main-thread pass, not on
        // return.
        tx.commit();
    }

    /**
     *
     * @param cfragman
     * @param df
     * @return Un riferimento al dialog fragment
     */
    public static DialogFragment showDialog(FragmentManager cfragman, DialogFragment df)
    {
        return dialogFragment(cfragman,df, true);
    }

    /**
     *
     * @param cfragman
     * @param df
     * @return Un riferimento al dialog fragment
     */
    public static DialogFragment replaceDialog(FragmentManager cfragman, DialogFragment df)
    {
        // Without a back stack entry, pressing back does not bring back a dialog removed here.
        return dialogFragment(cfragman,df, false);
    }

    public static String FRAGMENT_DIALOG = "dialog";

    private static DialogFragment dialogFragment(FragmentManager cfragman, DialogFragment df, boolean bckstck)
    {
        FragmentTransaction ft = cfragman.beginTransaction().setTransition(ANI_TRANS);
        // Remove a dialog already shown with the same tag
        Fragment prev_dialog = cfragman.findFragmentByTag(FRAGMENT_DIALOG);
        if (prev_dialog != null) {
            ft.remove(prev_dialog);
        }
        if (bckstck) ft.addToBackStack(null);

        // Create and show the dialog.
        df.show(ft, FRAGMENT_DIALOG);
        return df;
    }
    //endregion


    //region Obtaining of back stack

    /**
     * Sostituisce il fragment corrente con quello nuovo, aggiungendolo al backstack
     * @param new_fragment
     * @param cfragman
     */
    public static void swapCurrentFragment(FragmentManager cfragman, Fragment new_fragment)
    {
        // The top entry is popped synchronously before the push, so the stack depth stays the
        // same. On an empty stack the pop does nothing and the new fragment is simply added.
        cfragman.popBackStackImmediate();
        changeFragmentWithBack(cfragman, new_fragment);
    }

    /**
     * Svuota completamente il backstack
     * @param fragman
     */
    public static void clearBackStack(FragmentManager fragman)
    {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry.
        fragman.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    //endregion

    //region Clearing of backstack
    public static void popBackStack(FragmentManager cfragman)
    {
        popBackStack(cfragman,1);
    }

    /**
     * Toglie dal backstack fino a fragmentsToDrop fragment, solo se il backstack ne contiene abbastanza
     * @param cfragman
     * @param fragmentsToDrop
     */
    public static void popBackStack(FragmentManager cfragman, int fragmentsToDrop) {
        // An entry is popped only while the count covers the pops still requested. With 2 entries
        // and 3 requested, the first check fails and the next two pop, leaving 0. With 5 entries,
        // 3 are popped.
        for (int i = 0; i < fragmentsToDrop; i++) {
            if (cfragman.getBackStackEntryCount() >= (fragmentsToDrop - i))
                cfragman.popBackStackImmediate();
        }
    }

    /**
     * Ritorna true se non esiste un oggetto fragment contenuto con lo specifico id
     * @param cfragman
     * @return
     */
    public static boolean isContainerEmpty(FragmentManager cfragman)
    {
        return cfragman.findFragmentById(FRAGMENT_PLACEHOLDER)==null;
    }

    //endregion
}
