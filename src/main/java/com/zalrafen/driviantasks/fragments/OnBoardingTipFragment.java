/*
 * Shows one onboarding page with a title, a description, a main image and, for most images, a
 * round icon. newInstance packs the four values into the argument bundle, and onCreate reads them
 * back into fields. onCreateView then fills the inflated layout from those fields. The fragment
 * must therefore be created through newInstance, or onCreate finds no arguments.
 */
package com.zalrafen.driviantasks.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zalrafen.driviantasks.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Objects;

public class OnBoardingTipFragment extends Fragment {

    private int imageResource;
    private String titleStr;
    private String descriptionStr;
    private int iconResource;

    /**
     * The bundle keys here must match the ones read in onCreate. Values stored as fragment
     * arguments are restored when the system recreates the fragment.
     */
    public static OnBoardingTipFragment newInstance(String title, String description, int imageResId, int iconResId) {
        OnBoardingTipFragment fragment = new OnBoardingTipFragment();

        Bundle args = new Bundle();
        args.putInt("someImage", imageResId);
        args.putString("someTitle", title);
        args.putString("someDescription", description);
        args.putInt("someIcon", iconResId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requireNonNull throws if there are no arguments. A missing image key falls back to the
        // launcher icon, while a missing icon key reads as 0.
        imageResource = Objects.requireNonNull(getArguments()).getInt("someImage", R.mipmap.ic_launcher);
        titleStr = getArguments().getString("someTitle");
        descriptionStr = getArguments().getString("someDescription");
        iconResource = getArguments().getInt("someIcon");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is not attached to the container here; the fragment manager adds the returned
        // view itself.
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(
                R.layout.fragment_on_boarding, container, false);
        
        ((TextView) rootView.findViewById(R.id.title)).setText(titleStr);
        ((TextView) rootView.findViewById(R.id.description)).setText(descriptionStr);

        CircleImageView circularImage = rootView.findViewById(R.id.tip_circular_image);
        CircleImageView circularImageWithShadow = rootView.findViewById(R.id.tip_circular_image_with_shadow);

        // The two named drawables each fill a main image with both circles hidden: the logo goes
        // into image, the start image into image2. Any other image goes into image2 with both
        // circles shown, and the icon resource is drawn into the plain circle. The shadow circle
        // is only made visible here.
        switch (imageResource) {
            case R.drawable.logo_vertical_red_background:
                ((ImageView) rootView.findViewById(R.id.image)).setImageResource(imageResource);
                circularImage.setVisibility(View.GONE);
                circularImageWithShadow.setVisibility(View.GONE);
                break;
            case R.drawable.onboarding_start_image:
                ((ImageView) rootView.findViewById(R.id.image2)).setImageResource(imageResource);
                circularImage.setVisibility(View.GONE);
                circularImageWithShadow.setVisibility(View.GONE);
                break;
            default:
                ((ImageView) rootView.findViewById(R.id.image2)).setImageResource(imageResource);
                circularImage.setVisibility(View.VISIBLE);
                circularImageWithShadow.setVisibility(View.VISIBLE);
                circularImage.setImageDrawable(ContextCompat.getDrawable(getContext(), iconResource));
                break;
        }

        return rootView;
    }

}
