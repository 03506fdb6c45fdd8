/*
 * Wraps the view tree of R.layout.fragment_livetv: the root LinearLayout plus eleven child views,
 * including two RecyclerViews, a media3 PlayerView and a search EditText. Both inflate overloads
 * lead into bind, which resolves each id in turn and hands the complete set to the private
 * constructor, or throws naming the first id it could not find. Every field is final and non-null
 * once an instance exists.
 */
package com.obdaren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaren.app.R;

public final class FragmentLivetvBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAz;

  @NonNull
  public final Button btnVoltar;

  @NonNull
  public final RecyclerView canaisRv;

  @NonNull
  public final TextView canaisTitulo;

  @NonNull
  public final TextView canalNome;

  @NonNull
  public final RecyclerView categoriasRv;

  @NonNull
  public final TextView epgTexto;

  @NonNull
  public final PlayerView miniPlayer;

  @NonNull
  public final EditText searchInput;

  /**
   * Typed as plain View, so only View methods are available without a cast.
   */
  @NonNull
  public final View statusDot;

  @NonNull
  public final TextView statusText;

  /**
   * Only bind calls this, after checking each argument.
   */
  private FragmentLivetvBinding(@NonNull LinearLayout rootView, @NonNull Button btnAz,
      @NonNull Button btnVoltar, @NonNull RecyclerView canaisRv, @NonNull TextView canaisTitulo,
      @NonNull TextView canalNome, @NonNull RecyclerView categoriasRv, @NonNull TextView epgTexto,
      @NonNull PlayerView miniPlayer, @NonNull EditText searchInput, @NonNull View statusDot,
      @NonNull TextView statusText) {
    this.rootView = rootView;
    this.btnAz = btnAz;
    this.btnVoltar = btnVoltar;
    this.canaisRv = canaisRv;
    this.canaisTitulo = canaisTitulo;
    this.canalNome = canalNome;
    this.categoriasRv = categoriasRv;
    this.epgTexto = epgTexto;
    this.miniPlayer = miniPlayer;
    this.searchInput = searchInput;
    this.statusDot = statusDot;
    this.statusText = statusText;
  }

  /**
   * Returns the root received by bind, typed as LinearLayout instead of View.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLivetvBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the inflated root is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLivetvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded to the inflater; the manual addView below keeps the
    // returned root the layout's own view rather than the parent.
    View root = inflater.inflate(R.layout.fragment_livetv, parent, false);
    if (attachToParent) {
      // Calling with attachToParent true and a null parent fails here, before any binding.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in declaration order, and the first null one stops the rest. For example, if
   * canal_nome and search_input are both missing, canal_nome comes earlier, so its name appears in
   * the error.
   */
  @NonNull
  public static FragmentLivetvBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btn_az;
      Button btnAz = ViewBindings.findChildViewById(rootView, id);
      if (btnAz == null) {
        break missingId;
      }

      id = R.id.btn_voltar;
      Button btnVoltar = ViewBindings.findChildViewById(rootView, id);
      if (btnVoltar == null) {
        break missingId;
      }

      id = R.id.canais_rv;
      RecyclerView canaisRv = ViewBindings.findChildViewById(rootView, id);
      if (canaisRv == null) {
        break missingId;
      }

      id = R.id.canais_titulo;
      TextView canaisTitulo = ViewBindings.findChildViewById(rootView, id);
      if (canaisTitulo == null) {
        break missingId;
      }

      id = R.id.canal_nome;
      TextView canalNome = ViewBindings.findChildViewById(rootView, id);
      if (canalNome == null) {
        break missingId;
      }

      id = R.id.categorias_rv;
      RecyclerView categoriasRv = ViewBindings.findChildViewById(rootView, id);
      if (categoriasRv == null) {
        break missingId;
      }

      id = R.id.epg_texto;
      TextView epgTexto = ViewBindings.findChildViewById(rootView, id);
      if (epgTexto == null) {
        break missingId;
      }

      id = R.id.mini_player;
      PlayerView miniPlayer = ViewBindings.findChildViewById(rootView, id);
      if (miniPlayer == null) {
        break missingId;
      }

      id = R.id.search_input;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.status_dot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws.
      return new FragmentLivetvBinding((LinearLayout) rootView, btnAz, btnVoltar, canaisRv,
          canaisTitulo, canalNome, categoriasRv, epgTexto, miniPlayer, searchInput, statusDot,
          statusText);
    }
    // Runs only after a break, with id still set to the failed lookup; the message carries the
    // full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
