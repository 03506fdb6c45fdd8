/*
 * Wraps the view tree of R.layout.fragment_profiles: a root LinearLayout, three TextViews and an
 * inner LinearLayout. inflate leads into bind, which checks the four ids in order and either
 * builds the binding through the private constructor or throws naming the first one missing.
 */
package com.obdaren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaren.app.R;

public final class FragmentProfilesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dicaText;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final LinearLayout perfisGrid;

  @NonNull
  public final TextView tituloText;

  /**
   * Only bind calls this, after every view has been found.
   */
  private FragmentProfilesBinding(@NonNull LinearLayout rootView, @NonNull TextView dicaText,
      @NonNull TextView loadingText, @NonNull LinearLayout perfisGrid,
      @NonNull TextView tituloText) {
    this.rootView = rootView;
    this.dicaText = dicaText;
    this.loadingText = loadingText;
    this.perfisGrid = perfisGrid;
    this.tituloText = tituloText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfilesBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach, so the root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfilesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches through the inflater, so the result is the layout root and not the parent; a
    // true flag is handled by addView with a required non-null parent.
    View root = inflater.inflate(R.layout.fragment_profiles, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * If, say, both loading_text and titulo_text are missing, loading_text is reported because it is
   * looked up first.
   */
  @NonNull
  public static FragmentProfilesBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.dica_text;
      TextView dicaText = ViewBindings.findChildViewById(rootView, id);
      if (dicaText == null) {
        break missingId;
      }

      id = R.id.loading_text;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      id = R.id.perfis_grid;
      LinearLayout perfisGrid = ViewBindings.findChildViewById(rootView, id);
      if (perfisGrid == null) {
        break missingId;
      }

      id = R.id.titulo_text;
      TextView tituloText = ViewBindings.findChildViewById(rootView, id);
      if (tituloText == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws.
      return new FragmentProfilesBinding((LinearLayout) rootView, dicaText, loadingText, perfisGrid,
          tituloText);
    }
    // Runs only after a break, putting the failed id's full resource name in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
