/*
 * The app's home screen, built on HomeFragmentSkel with its own layout. It adds a map button to
 * the inherited view, sets the grid of home buttons in homeLayoutConfig, and renames the tour
 * button. Two buttons are keyed by local strings, not by a HomeButtonTarget value; drawExtra gives
 * them an icon and a label, and handleExtra opens each one's web page in a browser fragment when
 * it is tapped.
 */
package it.sybelix.vieviandante.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.sybelix.vieviandante.R;
import it.sybelix.vieviandante.data.VieViandanteHelper;
import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.sybelix.chskel.data.AppTheme;
import it.drabevan.sybelix.chskel.fragments.extras.WebBrowserFragmentSkel;

public class HomeFragment extends it.drabevan.sybelix.chskel.fragments.HomeFragmentSkel{

    /**
     * String key for the trips button; drawExtra and handleExtra must use the same value that
     * homeLayoutConfig passes in.
     */
    private final String VIEVIANDANTE_VIAGGI = "vieviandante_viaggi";
    private final String VIEVIANDANTE_EVENTI = "vieviandante_eventi";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned right after super.onCreate; onCreate runs before onCreateView in the fragment
        // lifecycle, so the value is set before the view is built.
        LAYOUT_R = R.layout.my_home_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View retval = super.onCreateView(inflater,container,savedInstanceState);

        //map button
        View button = retval.findViewById(R.id.btMyMap);
        button.setBackgroundResource(R.drawable.home_border_white);
        ViewHelper.setTextFont(button.findViewById(R.id.txtLabel),AppTheme.fontBold);
        ((TextView)button.findViewById(R.id.txtLabel)).setText(R.string.map_home_lbl);
        ((ImageView)button.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_map);
        // The fragment itself takes the click, and the tag set next records that this button
        // stands for the MAP target.
        button.setOnClickListener(this);
        button.setTag(new HomeButtonStruct(HomeButtonTarget.MAP,HomeButtonSide.LEFT,HomeButtonSize.MED));

        return retval;
    }

    @Override
    protected HomeButtonStruct[] homeLayoutConfig(){
        // Eight entries that alternate LEFT and RIGHT, all of them medium except the last two,
        // which are small. Two entries use the local string keys.
        return new HomeButtonStruct[]{
                new HomeButtonStruct(HomeButtonTarget.TOUR,HomeButtonSide.LEFT, HomeButtonSize.MED),
                new HomeButtonStruct(VIEVIANDANTE_VIAGGI,HomeButtonSide.RIGHT, HomeButtonSize.MED),
                new HomeButtonStruct(HomeButtonTarget.POI,HomeButtonSide.LEFT, HomeButtonSize.MED),
                new HomeButtonStruct(HomeButtonTarget.SA,HomeButtonSide.RIGHT, HomeButtonSize.MED),
                new HomeButtonStruct(VIEVIANDANTE_EVENTI,HomeButtonSide.LEFT, HomeButtonSize.MED),
                new HomeButtonStruct(HomeButtonTarget.SERVICE,HomeButtonSide.RIGHT, HomeButtonSize.MED),
                new HomeButtonStruct(HomeButtonTarget.INFO,HomeButtonSide.LEFT, HomeButtonSize.SMALL),
                new HomeButtonStruct(HomeButtonTarget.SEARCH,HomeButtonSide.RIGHT, HomeButtonSize.SMALL),
        };
    };

    @Override
    protected View forgeButton(ViewGroup root, LayoutInflater inflater, HomeButtonStruct info){
        View retval = super.forgeButton(root, inflater, info);
        // Only TOUR gets a new label and icon here; every other target keeps what the base class
        // set.
        switch(info.target){
            case TOUR:
                ((TextView)retval.findViewById(R.id.txtLabel)).setText(R.string.routes_lbl);
                ((ImageView)retval.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_tracks);
                break;
        }
        return retval;
    }

    @Override
    protected void drawExtra(String tag, View button){
        // equals is called on the constant, so a null tag skips both branches, and any other tag
        // leaves the button unchanged.
        if (VIEVIANDANTE_VIAGGI.equals(tag)){
            ((ImageView)button.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_viaggi);
            ((TextView)button.findViewById(R.id.txtLabel)).setText(R.string.my_viaggi_title);
        }else if (VIEVIANDANTE_EVENTI.equals(tag)){
            ((ImageView)button.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_eventi);
            ((TextView)button.findViewById(R.id.txtLabel)).setText(R.string.my_event_title);
        }
    }

    @Override
    protected void handleExtra(String tag){
        if (VIEVIANDANTE_VIAGGI.equals(tag)){
            // The URL comes from VieViandanteHelper using the current activity, and the browser
            // fragment replaces this one through changeFragmentWithBack.
            FragmentHelpers.changeFragmentWithBack(getFragmentManager(), WebBrowserFragmentSkel.forgeFragment(VieViandanteHelper.getViaggiUrl(getActivity())));
        }else if (VIEVIANDANTE_EVENTI.equals(tag)){
            FragmentHelpers.changeFragmentWithBack(getFragmentManager(), WebBrowserFragmentSkel.forgeFragment(VieViandanteHelper.getEventiUrl(getActivity())));
        }
    }
}
