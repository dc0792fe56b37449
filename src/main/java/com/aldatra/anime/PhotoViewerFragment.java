/*
 * Builds one photo page from its arguments. onCreateView fills the title and caption texts,
 * applies the stored caption visibility and asks ImageLoader for the photo. Before the load it
 * tags the ImageView with the asset path, so a late ImageLoadCallback can tell the view still
 * waits for that file. setCaptionsVisible records the flag in the arguments before touching the
 * view, and captionPanel is non-null only between onCreateView and onDestroyView.
 */
package com.aldatra.anime;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of a photo screen: the photo with its title and caption in a panel that can be hidden.
 * Its values live in its arguments, so the pager adapter can recreate it.
 */
public class PhotoViewerFragment extends Fragment {

    private static final String ARG_PATH = "path";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTIONS_VISIBLE = "captionsVisible";

    private ImageLoader imageLoader;
    private View captionPanel;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
                                                  boolean captionsVisible, ImageLoader imageLoader) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
        fragment.setArguments(args);
        // The loader is kept only in a field, not in the arguments, so a fragment recreated by the
        // system starts with null here and onCreateView falls back to the shared instance.
        fragment.imageLoader = imageLoader;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.photo_viewer, container, false);
        // A long press opens the screen's photo menu.
        registerForContextMenu(view);
        ((TextView) view.findViewById(R.id.title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.caption)).setText(args.getString(ARG_CAPTION));
        captionPanel = view.findViewById(R.id.caption_panel);
        // Animate is false, so a freshly built page shows its saved caption state without a fade.
        setCaptionsVisible(args.getBoolean(ARG_CAPTIONS_VISIBLE), false);

        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance(getActivity());
        }
        String path = args.getString(ARG_PATH);
        ImageView photo = view.findViewById(R.id.photo);
        photo.setTag(path);
        BitmapDrawable cached = imageLoader.load(path, new ImageLoadCallback(photo, path));
        // load returns non-null only on a cache hit, and then it starts no Glide load and never
        // calls back, so the view is filled and untagged here.
        if (cached != null) {
            photo.setImageDrawable(cached);
            photo.setTag(null);
        }
        return view;
    }

    /**
     * Shows or hides the caption panel, fading it when animate is set.
     */
    public void setCaptionsVisible(boolean visible, boolean animate) {
        getArguments().putBoolean(ARG_CAPTIONS_VISIBLE, visible);
        // When no view exists, before onCreateView or after onDestroyView, only the argument
        // changes; the next onCreateView applies it.
        if (captionPanel == null) {
            return;
        }
        captionPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (animate) {
            // Visibility is already set; the fade runs alpha 0 to 1 when showing or 1 to 0 when
            // hiding, over 200 ms.
            Animation fade = visible ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
            fade.setDuration(200);
            captionPanel.startAnimation(fade);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        captionPanel = null;
    }
}
