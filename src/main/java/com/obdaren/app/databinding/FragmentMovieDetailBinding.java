/*
 * Wraps the view tree of R.layout.fragment_movie_detail, whose root is a ScrollView, together with
 * fourteen child views: four buttons, text fields, two images and a progress container with its
 * fill view. Callers go through inflate, or directly through bind with an existing root. bind
 * looks up each id in a fixed order and either builds the binding or throws naming the first
 * absent id. The private constructor and final fields mean every instance holds a full, fixed set
 * of non-null references.
 */
package com.obdaren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaren.app.R;

public final class FragmentMovieDetailBinding implements ViewBinding {
  /**
   * Unlike the other bindings here, the root is a ScrollView, so getRoot and the cast in bind use
   * that type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnAssistir;

  @NonNull
  public final Button btnFavorito;

  @NonNull
  public final Button btnRecomecar;

  @NonNull
  public final Button btnVoltar;

  @NonNull
  public final TextView detailAno;

  @NonNull
  public final ImageView detailBackdrop;

  @NonNull
  public final TextView detailDuracao;

  @NonNull
  public final TextView detailGenero;

  @NonNull
  public final ImageView detailPoster;

  /**
   * detailProgressFill is looked up separately, so the binding holds no record of whether it sits
   * inside this container.
   */
  @NonNull
  public final FrameLayout detailProgressContainer;

  /**
   * Declared as plain View; any size or background changes go through View methods.
   */
  @NonNull
  public final View detailProgressFill;

  @NonNull
  public final TextView detailRating;

  @NonNull
  public final TextView detailSinopse;

  @NonNull
  public final TextView detailTitulo;

  /**
   * Private: instances come only from bind, which has already ruled out null for every argument.
   */
  private FragmentMovieDetailBinding(@NonNull ScrollView rootView, @NonNull Button btnAssistir,
      @NonNull Button btnFavorito, @NonNull Button btnRecomecar, @NonNull Button btnVoltar,
      @NonNull TextView detailAno, @NonNull ImageView detailBackdrop,
      @NonNull TextView detailDuracao, @NonNull TextView detailGenero,
      @NonNull ImageView detailPoster, @NonNull FrameLayout detailProgressContainer,
      @NonNull View detailProgressFill, @NonNull TextView detailRating,
      @NonNull TextView detailSinopse, @NonNull TextView detailTitulo) {
    this.rootView = rootView;
    this.btnAssistir = btnAssistir;
    this.btnFavorito = btnFavorito;
    this.btnRecomecar = btnRecomecar;
    this.btnVoltar = btnVoltar;
    this.detailAno = detailAno;
    this.detailBackdrop = detailBackdrop;
    this.detailDuracao = detailDuracao;
    this.detailGenero = detailGenero;
    this.detailPoster = detailPoster;
    this.detailProgressContainer = detailProgressContainer;
    this.detailProgressFill = detailProgressFill;
    this.detailRating = detailRating;
    this.detailSinopse = detailSinopse;
    this.detailTitulo = detailTitulo;
  }

  /**
   * Covariant override: returns ScrollView where ViewBinding declares View.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMovieDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attach, giving a free-standing root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMovieDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is called with attach false in all cases. A non-null parent still supplies
    // layout params, and attaching is left to the explicit addView so the returned root stays the
    // ScrollView.
    View root = inflater.inflate(R.layout.fragment_movie_detail, parent, false);
    // Needs a non-null parent when true, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so on a missing view the root can already be in parent when the
    // exception propagates.
    return bind(root);
  }

  /**
   * Fourteen lookups run in order; the first null one breaks out with id naming it, and nothing
   * after it is looked up. For example, if detail_poster and detail_titulo are both absent, only
   * detail_poster is reported because it is checked first.
   */
  @NonNull
  public static FragmentMovieDetailBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btn_assistir;
      Button btnAssistir = ViewBindings.findChildViewById(rootView, id);
      if (btnAssistir == null) {
        break missingId;
      }

      id = R.id.btn_favorito;
      Button btnFavorito = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorito == null) {
        break missingId;
      }

      id = R.id.btn_recomecar;
      Button btnRecomecar = ViewBindings.findChildViewById(rootView, id);
      if (btnRecomecar == null) {
        break missingId;
      }

      id = R.id.btn_voltar;
      Button btnVoltar = ViewBindings.findChildViewById(rootView, id);
      if (btnVoltar == null) {
        break missingId;
      }

      id = R.id.detail_ano;
      TextView detailAno = ViewBindings.findChildViewById(rootView, id);
      if (detailAno == null) {
        break missingId;
      }

      id = R.id.detail_backdrop;
      ImageView detailBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (detailBackdrop == null) {
        break missingId;
      }

      id = R.id.detail_duracao;
      TextView detailDuracao = ViewBindings.findChildViewById(rootView, id);
      if (detailDuracao == null) {
        break missingId;
      }

      id = R.id.detail_genero;
      TextView detailGenero = ViewBindings.findChildViewById(rootView, id);
      if (detailGenero == null) {
        break missingId;
      }

      id = R.id.detail_poster;
      ImageView detailPoster = ViewBindings.findChildViewById(rootView, id);
      if (detailPoster == null) {
        break missingId;
      }

      id = R.id.detail_progress_container;
      FrameLayout detailProgressContainer = ViewBindings.findChildViewById(rootView, id);
      if (detailProgressContainer == null) {
        break missingId;
      }

      id = R.id.detail_progress_fill;
      View detailProgressFill = ViewBindings.findChildViewById(rootView, id);
      if (detailProgressFill == null) {
        break missingId;
      }

      id = R.id.detail_rating;
      TextView detailRating = ViewBindings.findChildViewById(rootView, id);
      if (detailRating == null) {
        break missingId;
      }

      id = R.id.detail_sinopse;
      TextView detailSinopse = ViewBindings.findChildViewById(rootView, id);
      if (detailSinopse == null) {
        break missingId;
      }

      id = R.id.detail_titulo;
      TextView detailTitulo = ViewBindings.findChildViewById(rootView, id);
      if (detailTitulo == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a ScrollView, even though every child
      // was found.
      return new FragmentMovieDetailBinding((ScrollView) rootView, btnAssistir, btnFavorito,
          btnRecomecar, btnVoltar, detailAno, detailBackdrop, detailDuracao, detailGenero,
          detailPoster, detailProgressContainer, detailProgressFill, detailRating, detailSinopse,
          detailTitulo);
    }
    // Only reachable by a break; the message gets the full package:type/entry resource name of the
    // failed id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
