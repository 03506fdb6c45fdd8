/*
 * Wraps the fragment_series_detail layout in an object with typed, non-null references to ten of
 * its child views plus the root. Both inflate overloads end in bind, which looks each child up
 * once by ID and either returns a complete binding or throws, so no field is ever null afterwards.
 * All references are final, so a binding belongs to exactly one view tree, and a fresh one is
 * needed whenever the layout is inflated again.
 */
package com.obdaren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaren.app.R;

public final class FragmentSeriesDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnVoltar;

  @NonNull
  public final RecyclerView episodiosRv;

  @NonNull
  public final LinearLayout serieContent;

  @NonNull
  public final TextView serieLoading;

  @NonNull
  public final ImageView seriePoster;

  @NonNull
  public final TextView serieRating;

  @NonNull
  public final TextView serieSinopse;

  @NonNull
  public final TextView serieTitulo;

  @NonNull
  public final TextView serieTituloHeader;

  @NonNull
  public final RecyclerView temporadasRv;

  /**
   * Private so that instances come only from bind, after every argument has been found.
   */
  private FragmentSeriesDetailBinding(@NonNull LinearLayout rootView, @NonNull Button btnVoltar,
      @NonNull RecyclerView episodiosRv, @NonNull LinearLayout serieContent,
      @NonNull TextView serieLoading, @NonNull ImageView seriePoster,
      @NonNull TextView serieRating, @NonNull TextView serieSinopse, @NonNull TextView serieTitulo,
      @NonNull TextView serieTituloHeader, @NonNull RecyclerView temporadasRv) {
    this.rootView = rootView;
    this.btnVoltar = btnVoltar;
    this.episodiosRv = episodiosRv;
    this.serieContent = serieContent;
    this.serieLoading = serieLoading;
    this.seriePoster = seriePoster;
    this.serieRating = serieRating;
    this.serieSinopse = serieSinopse;
    this.serieTitulo = serieTitulo;
    this.serieTituloHeader = serieTituloHeader;
    this.temporadasRv = temporadasRv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSeriesDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater has nothing to build layout parameters from, so the root's
    // layout_ attributes are ignored; pass the container to the other overload when one exists.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSeriesDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters for the root, but attachment stays false here because
    // LayoutInflater would otherwise return the parent, and bind needs the layout's own root;
    // attaching is done separately below.
    View root = inflater.inflate(R.layout.fragment_series_detail, parent, false);
    // attachToParent may be true only when parent is non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSeriesDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup sets id first, so a failed one breaks out of this block with id naming the
    // missing view; control reaches the return only after all ten lookups succeed, and the search
    // stops at the first failure.
    missingId: {
      id = R.id.btn_voltar;
      Button btnVoltar = ViewBindings.findChildViewById(rootView, id);
      if (btnVoltar == null) {
        break missingId;
      }

      id = R.id.episodios_rv;
      RecyclerView episodiosRv = ViewBindings.findChildViewById(rootView, id);
      if (episodiosRv == null) {
        break missingId;
      }

      id = R.id.serie_content;
      LinearLayout serieContent = ViewBindings.findChildViewById(rootView, id);
      if (serieContent == null) {
        break missingId;
      }

      id = R.id.serie_loading;
      TextView serieLoading = ViewBindings.findChildViewById(rootView, id);
      if (serieLoading == null) {
        break missingId;
      }

      id = R.id.serie_poster;
      ImageView seriePoster = ViewBindings.findChildViewById(rootView, id);
      if (seriePoster == null) {
        break missingId;
      }

      id = R.id.serie_rating;
      TextView serieRating = ViewBindings.findChildViewById(rootView, id);
      if (serieRating == null) {
        break missingId;
      }

      id = R.id.serie_sinopse;
      TextView serieSinopse = ViewBindings.findChildViewById(rootView, id);
      if (serieSinopse == null) {
        break missingId;
      }

      id = R.id.serie_titulo;
      TextView serieTitulo = ViewBindings.findChildViewById(rootView, id);
      if (serieTitulo == null) {
        break missingId;
      }

      id = R.id.serie_titulo_header;
      TextView serieTituloHeader = ViewBindings.findChildViewById(rootView, id);
      if (serieTituloHeader == null) {
        break missingId;
      }

      id = R.id.temporadas_rv;
      RecyclerView temporadasRv = ViewBindings.findChildViewById(rootView, id);
      if (temporadasRv == null) {
        break missingId;
      }

      // The root is cast only here, after the lookups, so a layout whose root is not a
      // LinearLayout fails with ClassCastException rather than a missing-view error.
      return new FragmentSeriesDetailBinding((LinearLayout) rootView, btnVoltar, episodiosRv,
          serieContent, serieLoading, seriePoster, serieRating, serieSinopse, serieTitulo,
          serieTituloHeader, temporadasRv);
    }
    // Turns the numeric ID back into its resource name for the message; for example, if
    // serie_poster and serie_titulo are both absent, the search stops at serie_poster and only
    // that name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
