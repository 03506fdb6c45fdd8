/*
 * Binds the item_episodio layout, a LinearLayout root holding text views for number, title and
 * duration, a thumbnail image, and a progress container with a fill view. bind looks up the six
 * children by ID in order, takes the root itself as epRoot, and constructs the binding only if
 * every lookup succeeds; both inflate overloads delegate to bind after inflating.
 */
package com.obdaren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaren.app.R;

public final class ItemEpisodioBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView epDuracao;

  @NonNull
  public final TextView epNum;

  @NonNull
  public final FrameLayout epProgressContainer;

  /**
   * Typed as plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View epProgressFill;

  @NonNull
  public final LinearLayout epRoot;

  @NonNull
  public final ImageView epThumb;

  @NonNull
  public final TextView epTitulo;

  private ItemEpisodioBinding(@NonNull LinearLayout rootView, @NonNull TextView epDuracao,
      @NonNull TextView epNum, @NonNull FrameLayout epProgressContainer,
      @NonNull View epProgressFill, @NonNull LinearLayout epRoot, @NonNull ImageView epThumb,
      @NonNull TextView epTitulo) {
    this.rootView = rootView;
    this.epDuracao = epDuracao;
    this.epNum = epNum;
    this.epProgressContainer = epProgressContainer;
    this.epProgressFill = epProgressFill;
    this.epRoot = epRoot;
    this.epThumb = epThumb;
    this.epTitulo = epTitulo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEpisodioBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload with no container; suitable only where the root's layout_ attributes do
    // not matter, since none are applied without a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEpisodioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the returned view is the item root, which bind requires.
    View root = inflater.inflate(R.layout.item_episodio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEpisodioBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every lookup writes id before searching, so the break leaves id naming the first missing
    // view in the order ep_duracao, ep_num, ep_progress_container, ep_progress_fill, ep_thumb,
    // ep_titulo.
    missingId: {
      id = R.id.ep_duracao;
      TextView epDuracao = ViewBindings.findChildViewById(rootView, id);
      if (epDuracao == null) {
        break missingId;
      }

      id = R.id.ep_num;
      TextView epNum = ViewBindings.findChildViewById(rootView, id);
      if (epNum == null) {
        break missingId;
      }

      id = R.id.ep_progress_container;
      FrameLayout epProgressContainer = ViewBindings.findChildViewById(rootView, id);
      if (epProgressContainer == null) {
        break missingId;
      }

      id = R.id.ep_progress_fill;
      View epProgressFill = ViewBindings.findChildViewById(rootView, id);
      if (epProgressFill == null) {
        break missingId;
      }

      // epRoot is the root view cast to LinearLayout rather than a searched child, so it is the
      // same object getRoot returns; a root of another type throws ClassCastException here, after
      // four lookups have already succeeded.
      LinearLayout epRoot = (LinearLayout) rootView;

      id = R.id.ep_thumb;
      ImageView epThumb = ViewBindings.findChildViewById(rootView, id);
      if (epThumb == null) {
        break missingId;
      }

      id = R.id.ep_titulo;
      TextView epTitulo = ViewBindings.findChildViewById(rootView, id);
      if (epTitulo == null) {
        break missingId;
      }

      return new ItemEpisodioBinding((LinearLayout) rootView, epDuracao, epNum, epProgressContainer,
          epProgressFill, epRoot, epThumb, epTitulo);
    }
    // For example, if ep_thumb and ep_titulo are both absent, the search stops at ep_thumb and the
    // message names only that ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
