// Stand-in for AppIntro 6's AppIntroFragment (the library is not served here): one slide with its
// title (in the slide's font), image, description and background colour, built without resources.
package com.github.appintro;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.github.appintro.model.SliderPage;

public class AppIntroFragment extends Fragment {

    public static AppIntroFragment newInstance(SliderPage page) {
        Bundle args = new Bundle();
        args.putCharSequence("title", page.title);
        args.putCharSequence("description", page.description);
        args.putInt("imageDrawable", page.imageDrawable);
        args.putInt("backgroundColor", page.backgroundColor);
        args.putInt("titleTypefaceFontRes", page.titleTypefaceFontRes);
        AppIntroFragment fragment = new AppIntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the slide in code with a fixed 24sp title, whereas AppIntro 6 inflates a layout
     * resource for it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(args.getInt("backgroundColor"));

        TextView title = new TextView(requireContext());
        title.setText(args.getCharSequence("title"));
        title.setTextSize(24);
        title.setGravity(Gravity.CENTER);
        int fontRes = args.getInt("titleTypefaceFontRes");
        if (fontRes != 0) {
            Typeface typeface = ResourcesCompat.getFont(requireContext(), fontRes);
            title.setTypeface(typeface);
        }
        layout.addView(title);

        ImageView image = new ImageView(requireContext());
        if (args.getInt("imageDrawable") != 0) {
            image.setImageResource(args.getInt("imageDrawable"));
        }
        layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1f));

        TextView description = new TextView(requireContext());
        description.setText(args.getCharSequence("description"));
        description.setGravity(Gravity.CENTER);
        layout.addView(description);
        return layout;
    }
}
