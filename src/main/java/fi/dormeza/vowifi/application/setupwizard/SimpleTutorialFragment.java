package fi.dormeza.vowifi.application.setupwizard;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.mci.vowifi.R;

/**
 * Simple-mode tutorial fragment.
 *
 * Provides only an image without animations
 */
public final class SimpleTutorialFragment extends com.heinrichreimersoftware.materialintro.app.SlideFragment {

    /**
     * Creates a new instance of the fragment.
     * @param text_id The string identifier for the text of this fragment
     * @param page_idx the current page index of this tutorial view
     * @return a SimpleTutorialFragment instance that is bound to the given
     * text and information
     */
    public static SimpleTutorialFragment newInstance(int text_id, int page_idx) {
        SimpleTutorialFragment tutorial_fragment = new SimpleTutorialFragment();

        Bundle args = new Bundle();
        args.putInt("SimpleTutorialFragment_TEXT_ID", text_id);
        args.putInt("SimpleTutorialFragment_PAGE_IDX", page_idx);

        // Stores the text id and page number as fragment arguments, which are kept when the
        // fragment is recreated.
        tutorial_fragment.setArguments(args);

        return tutorial_fragment;
    }

    private int pageIndex;

    @Override
    public final View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {
        final Context context = getContext();
        final String package_name = context.getPackageName();

        pageIndex = getArguments().getInt("SimpleTutorialFragment_PAGE_IDX");
        int descriptionId = getArguments().getInt("SimpleTutorialFragment_TEXT_ID");

        View rootView = inflater.inflate(R.layout.simple_tutorial_fragment, container, false);

        // text view
        AppCompatTextView textView = (AppCompatTextView) rootView.findViewById(R.id.simple_tutorial_fragment_description);
        textView.setText(descriptionId);

        // simple image view
        final AppCompatImageView imageView = (AppCompatImageView) rootView
                .findViewById(R.id.simple_tutorial_fragment_image);
        // The image name follows the page number, e.g. page 2 loads ic_simple_welcome_page_2.
        final String imageName = "ic_simple_welcome_page_" + pageIndex;
        final int imageId = getResources().getIdentifier(imageName, "drawable", package_name);
        if (imageId != 0) {
            imageView.setImageResource(imageId);
        } else {
            // A missing image hides the view and leaves only the text.
            imageView.setVisibility(View.GONE);
        }

        return rootView;
    }

}
